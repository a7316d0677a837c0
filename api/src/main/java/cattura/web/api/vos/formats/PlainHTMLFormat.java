/*
 * Renders an HTML documentation page for the web API from an APIBuilder descriptor. describe walks
 * the public groups of the requested version and, within each, every method, writing its name,
 * description, endpoint, verb, an optional auth line and two parameter lists. When a javascript
 * format is registered, it also appends the generated client script and a live event stream
 * viewer. The whole page is built in one StringBuilder and returned as a single string.
 */
package cattura.web.api.vos.formats;

import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;

import java.util.Map;

public class PlainHTMLFormat implements APIDescriptionFormat
{
    @Override
    public String contentType()
    {
        return "text/html";
    }

    @Override
    public String describe(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><head><title>Cattura CaptureCast Web API Documentation</title></head><body>");

        // Only the public groups of the requested version are listed.
        for (APIBuilder.APIGroup group : descriptor.getPublicGroupsOfVersion(apiVersion)) {
            builder.append("<h2>").append(group.getTitle()).append("</h2>");
            builder.append("<i>").append(group.getDescription()).append("</i><br /><br />");

            for (APIBuilder.APIMethod method : group.getMethods()) {
                builder.append("<h3>").append(method.getName()).append("</h3>");
                builder.append("<i>").append(method.getDescription()).append("</i><br /><br />");
                // The simplified URI is shown as it is, so relative URIs lack the
                // "/api/<version>/" prefix that JavascriptFormat.encodeURL adds.
                builder.append("<b>Endpoint: </b> ").append(method.getSimplifiedURI()).append("<br />");
                builder.append("<b>Verb: </b> ").append(method.getMethod()).append("<br />");

                // The "Requires" line appears only for methods that need authentication.
                if (method.requiresAuth())
                    builder.append("<b>Requires: </b> ").append(method.getAuthDescription()).append("<br />");

                // A method with no URL parameters still gets this heading followed by an empty
                // list.
                builder.append("<b>URL Parameters: </b><ul>");
                for (APIBuilder.APIParameter param : method.getURLParameters())
                    builder.append("<li>").append(param.getType()).append(" <var>").append(param.getName()).append("</var>: ").append(param.getDescription()).append("</li>");
                builder.append("</ul>");

                builder.append("<b>Post/Query Parameters: </b><ul>");
                // Optional parameters get their default appended, so an optional int "limit" with
                // default 10 shows "int limit: ... (default value: 10)". Required ones get nothing
                // extra.
                for (APIBuilder.APIParameter param : method.getRequestParameters())
                    builder.append("<li>").append(param.getType()).append(" <var>").append(param.getName()).append("</var>: ").append(param.getDescription()).append(param.isOptional() ? " (default value: " + param.getDefault() + ")" : "").append("</li>");
                builder.append("</ul>");

            }
        }

        // The script tag and event panel are emitted only when a "javascript" entry exists in
        // FORMATS, because the page loads the generated client from /api/describe/javascript.
        if (FORMATS.containsKey("javascript")) {
            builder.append("<script type='text/javascript' src='http://").append(baseURL).append("/api/describe/javascript'></script>");

            builder.append("<h2>Event Stream</h2>\r\n")
                    .append("<b>Endpoint:</b> /api/events\r\n");
                builder.append("<hr />\r\n")
                        .append("<textarea readonly='readonly' id='events' style='width: 100%; height: 200px;'></textarea>");
                // The data of each message from /api/events is appended to the
                // textarea, one per line.
                builder.append("<script type='text/javascript'>")
                        .append("var eventSource = new EventSource('http://").append(baseURL).append("/api/events');\r\n")
                        .append("eventSource.onmessage = function (event) {\r\n")
                        .append("    document.getElementById('events').value += event.data + \"\\r\\n\";\r\n")
                        .append("};\r\n")
                        .append("</script>");
        }

        // The closing tags are written whether or not the javascript section was added.
        return builder.append("</body></html>").toString();
    }
}
