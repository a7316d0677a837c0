/*
 * Produces a Python API client as plain text by rendering a Groovy template from the plugin's
 * resources. The template receives the descriptor, the base URL, the options and this object as
 * "format". The public helpers turn parameter lists into Python source fragments: a method
 * signature, keyword arguments and a dict literal. Each argument expression maps None to an empty
 * string and JSON-encodes parameters whose type mentions json.
 */
package cattura.web.api.vos.formats;

import cattura.web.api.APIPlugin;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PythonFormat implements APIDescriptionFormat
{
    /**
     * Joins with a bare comma and no space, so generated argument lists read "a,b".
     */
    private final static Joiner PARAMETER_JOINER = Joiner.on(',');
    private final static String CLASS_NAME = "CaptureCastAPI";
    private final static TemplateEngine TEMPLATE_ENGINE = new TemplateEngine.GroovyTemplateEngine();

    private APIPlugin _plugin;

    private static class Options
    {
        public final static String CLASS_NAME = "className";
    }

    public PythonFormat(APIPlugin plugin)
    {
        _plugin = plugin;
    }

    @Override
    public String contentType()
    {
        return "text/plain";
    }

    @Override
    public String describe(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        // A missing or null "className" option falls back to the default; a non-String value fails
        // the cast.
        String className = MoreObjects.firstNonNull((String)options.get(Options.CLASS_NAME), CLASS_NAME);
        String templateText = _plugin._info.getResource("templates", "pythonFormat.gtmpl").read().getVal();
        return TEMPLATE_ENGINE.render(templateText, Maps.newLinkedHashMap(ImmutableMap.<String, Object>builder()
            .put("className", className)
            .put("host", baseURL)
            .put("options", options)
            .put("descriptor", descriptor)
            .put("format", this)
            .put("version", apiVersion)
            .build())
        );
    }

    /**
     * Example: a (required), b (optional), c (required) gives "self,a,c,b=None". Required names
     * are moved first because Python forbids a non-default parameter after one with a default. An
     * empty list yields just "self".
     */
    public String encodeFunctionParameters(List<APIBuilder.APIParameter> parameters)
    {
        StringBuilder builder = new StringBuilder("self");
        List<APIBuilder.APIParameter> requiredParameters = Lists.newArrayList(), optionalParameters = Lists.newArrayList();
        for (APIBuilder.APIParameter parameter : parameters)
            (parameter.isOptional() ? optionalParameters : requiredParameters).add(parameter);

        List<APIBuilder.APIParameter> orderedParameters = ImmutableList.<APIBuilder.APIParameter>builder().addAll(requiredParameters).addAll(optionalParameters).build();
        // Checking the input list is equivalent to checking the reordered one, since both hold the
        // same parameters.
        if (!parameters.isEmpty())
            builder.append(",").append(PARAMETER_JOINER.join(orderedParameters.stream().map(p -> p.getName() + (p.isOptional() ? "=None" : "")).iterator()));
        return builder.toString();
    }

    public String encodeArgumentsAsFormat(List<APIBuilder.APIParameter> parameters)
    {
        // Example: parameter "x" gives "x=('' if x is None else x)"; several are joined with
        // commas.
        return PARAMETER_JOINER.join(parameters.stream().map( p -> p.getName() + "=" + encodeArgument(p) ).iterator());
    }

    public String encodeArgumentsAsDict(List<APIBuilder.APIParameter> parameters)
    {
        // Example: parameters a and b give "{'a': ('' if a is None else a),'b': ('' if b is None
        // else b)}".
        return "{" + PARAMETER_JOINER.join(parameters.stream().map( p -> "'" + p.getName() + "': " + encodeArgument(p) ).iterator()) + "}";
    }

    private String encodeArgument(APIBuilder.APIParameter parameter)
    {
        String parameterValue = parameter.getName();
        if (parameter.getType().toLowerCase().contains("json"))
            parameterValue = "json.dumps(" + parameterValue + ")";
        // The None test wraps the whole expression, so json.dumps is never applied to None and an
        // omitted argument is sent as an empty string.
        return "('' if " + parameter.getName() + " is None else " + parameterValue + ")";
    }
}
