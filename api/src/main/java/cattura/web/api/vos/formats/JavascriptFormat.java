/*
 * Builds a JavaScript API client as text by rendering a Groovy template that is loaded from the
 * plugin's resources on every describe call. The template receives the descriptor, base URL, API
 * version, caller options and this object as "format", so it can call back into encodeURL,
 * encodeData and encodeArgument to emit each method's URL expression, request body and argument
 * expressions. The class keeps no per-call state, so one instance can serve repeated calls.
 */
package cattura.web.api.vos.formats;

import cattura.web.api.APIPlugin;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class JavascriptFormat implements APIDescriptionFormat
{
    private final static String CLASS_NAME = "CaptureCastAPI";
    private final static TemplateEngine TEMPLATE_ENGINE = new TemplateEngine.GroovyTemplateEngine();

    private APIPlugin _plugin;

    private static class Options
    {
        public final static String CLASS_NAME = "className";
        public final static String CLIENT_VERSION = "clientVersion";
    }

    @Override
    public String contentType()
    {
        return "application/javascript";
    }

    public JavascriptFormat(APIPlugin plugin)
    {
        _plugin = plugin;
    }

    @Override
    public String describe(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        return describeVersion3(descriptor, apiVersion, baseURL, options);
    }

    private String describeVersion3(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        // A "className" option overrides the default class name, and a missing or null option
        // falls back to it; a non-String value fails the cast with ClassCastException.
        String className = MoreObjects.firstNonNull((String)options.get(Options.CLASS_NAME), CLASS_NAME);
        String templateText = _plugin._info.getResource("templates", "javascriptFormat3.gtmpl").read().getVal();
        // ImmutableMap.builder rejects null values, so a null baseURL or options throws
        // NullPointerException here; the bindings are then copied into a mutable LinkedHashMap for
        // the engine.
        return TEMPLATE_ENGINE.render(templateText, Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
            .put("className", className)
            .put("host", baseURL)
            .put("options", options)
            .put("descriptor", descriptor)
            .put("format", this)
            .put("version", apiVersion)
            .build()));
    }

    /**
     * Builds a JavaScript string-concatenation expression. Example: URI "users/{id}", prefix
     * "args.", group version 3 gives "url + '/api/3/users/' + args.id + ''".
     */
    public String encodeURL(APIBuilder.APIGroup group, APIBuilder.APIMethod method, String apiPrefix)
    {
        String url = method.getSimplifiedURI();
        for (APIBuilder.APIParameter parameter : method.getURLParameters())
            url = url.replace("{" + parameter.getName() + "}", "' + " + apiPrefix + parameter.getName() + " + '");
        // URIs already starting with "/" are kept as absolute paths; only relative ones get the
        // versioned "/api/<version>/" prefix.
        if (!url.startsWith("/"))
            url = "/api/" + group.getVersion() + "/" + url;
        return "url + '" + url + "'";
    }

    public String encodeData(List<APIBuilder.APIParameter> parameters, String apiPrefix)
    {
        // Emits an object literal with CRLF line breaks and a trailing comma after every entry; an
        // empty list yields "{\r\n}".
        StringBuilder builder = new StringBuilder("{\r\n");
        for (APIBuilder.APIParameter parameter : parameters)
            builder.append("                ").append(parameter.getName()).append(": ").append(encodeArgument(parameter, apiPrefix)).append(",\r\n");
        return builder.append("}").toString();
    }

    public String encodeArgument(APIBuilder.APIParameter parameter, String apiPrefix)
    {
        // Any type name containing "json", in any letter case, is serialized with JSON.stringify;
        // every other type is passed through, wrapped in parentheses.
        if (parameter.getType().toLowerCase().contains("json"))
            return "JSON.stringify(" + apiPrefix + parameter.getName() + ")";
        else
            return "(" + apiPrefix + parameter.getName() + ")";
    }
}
