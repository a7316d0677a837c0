/*
 * Generates the source text of a standalone Java client class for one API version. describe writes
 * a fixed preamble of imports, an HttpClient, a base URL built from a host and the version, and a
 * private call helper that encodes the parameters. It then appends one public method for each
 * method of each public group of that version. Each generated method takes all of its parameters
 * as Object, splices its URL parameters into the path and collects its request parameters in
 * insertion order before handing them to call. literal escapes text so that it can sit inside a
 * generated Java string literal.
 */
package cattura.web.api.vos.formats;

import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;

import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Describes the API as the source of a Java client class: one method per public API method, which
 * substitutes the URL parameters, sends the request parameters and returns the response body.
 */
public class JavaFormat implements APIDescriptionFormat
{
    /**
     * Class name used when the options carry no "className" entry.
     */
    private final static String CLASS_NAME = "CaptureCastAPI";

    @Override
    public String contentType()
    {
        return "text/x-java-source";
    }

    @Override
    public String describe(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        // A missing key gives null, so firstNonNull falls back to the default; a non-String value
        // fails the cast with a ClassCastException.
        String className = (String) MoreObjects.firstNonNull(options.get("className"), CLASS_NAME);
        StringBuilder builder = new StringBuilder()
            .append("import java.io.IOException;\n")
            .append("import java.net.URI;\n")
            .append("import java.net.URLEncoder;\n")
            .append("import java.net.http.HttpClient;\n")
            .append("import java.net.http.HttpRequest;\n")
            .append("import java.net.http.HttpResponse;\n")
            .append("import java.nio.charset.StandardCharsets;\n")
            .append("import java.util.LinkedHashMap;\n")
            .append("import java.util.Map;\n\n")
            .append("public class ").append(className).append(" {\n")
            .append("    private final HttpClient client = HttpClient.newHttpClient();\n")
            .append("    private final String base;\n\n")
            .append("    public ").append(className).append("(String host) {\n")
            .append("        base = \"http://\" + host + \"/api/").append(apiVersion).append("/\";\n")
            .append("    }\n\n")
            .append("    public ").append(className).append("() {\n")
            .append("        this(\"").append(literal(baseURL)).append("\");\n")
            .append("    }\n\n")
            .append("    private static String encode(Object value) {\n")
            .append("        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);\n")
            .append("    }\n\n")
            .append("    private String call(String verb, String path, Map<String, Object> parameters) throws IOException, InterruptedException {\n")
            .append("        StringBuilder query = new StringBuilder();\n")
            .append("        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {\n")
            .append("            if (parameter.getValue() == null) continue;\n")
            .append("            query.append(query.length() == 0 ? \"\" : \"&\").append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));\n")
            .append("        }\n")
            .append("        boolean post = verb.equalsIgnoreCase(\"post\");\n")
            .append("        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path + (post || query.length() == 0 ? \"\" : \"?\" + query)))\n")
            .append("            .method(verb.toUpperCase(), post ? HttpRequest.BodyPublishers.ofString(query.toString()) : HttpRequest.BodyPublishers.noBody());\n")
            .append("        if (post) request.header(\"Content-Type\", \"application/x-www-form-urlencoded\");\n")
            .append("        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();\n")
            .append("    }\n");

        // Methods of the same name in different groups are told apart by their group's name.
        Set<String> names = new HashSet<>();
        // names is shared by all groups, so the first method met under a name keeps the bare name.
        for (APIBuilder.APIGroup group : descriptor.getPublicGroupsOfVersion(apiVersion)) {
            for (APIBuilder.APIMethod method : group.getMethods()) {
                // With methods "list" in group "a" and then in group "b", the first becomes list
                // and the second b_list.
                String name = names.add(method.getName()) ? method.getName() : group.getName() + "_" + method.getName();
                // The prefixed name is recorded too, so a later method literally named b_list is
                // also prefixed.
                names.add(name);
                StringBuilder arguments = new StringBuilder();
                // URL and request parameters alike become Object arguments, in declaration order.
                for (APIBuilder.APIParameter parameter : method.getParameters())
                    arguments.append(arguments.length() == 0 ? "" : ", ").append("Object ").append(parameter.getName());

                String path = "\"" + literal(method.getSimplifiedURI()) + "\"";
                // Each "{name}" placeholder closes the literal, encodes the argument and reopens
                // it: "items/{id}" becomes "items/" + encode(id) + "".
                for (APIBuilder.APIParameter parameter : method.getURLParameters())
                    path = path.replace("{" + parameter.getName() + "}", "\" + encode(" + parameter.getName() + ") + \"");

                builder.append("\n    /** ").append(method.getDescription().replace("*/", "* /")).append(" */\n")
                    .append("    public String ").append(name).append("(").append(arguments)
                    .append(") throws IOException, InterruptedException {\n")
                    .append("        Map<String, Object> parameters = new LinkedHashMap<>();\n");
                // Only request parameters go into the map, because URL parameters are already in
                // the path.
                for (APIBuilder.APIParameter parameter : method.getRequestParameters())
                    builder.append("        parameters.put(\"").append(parameter.getName()).append("\", ").append(parameter.getName()).append(");\n");
                // The verb is written as given; the generated call uppercases it and compares it
                // with "post" ignoring case.
                builder.append("        return call(\"").append(method.getMethod()).append("\", ").append(path).append(", parameters);\n")
                    .append("    }\n");
            }
        }
        // Closes the class brace opened in the preamble.
        return builder.append("}\n").toString();
    }

    private static String literal(String text)
    {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would itself be doubled. A null text becomes "null".
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
