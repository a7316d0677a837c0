/*
 * Checks that the example server starts with the plug-in loaded and that the API it builds
 * answers: the keys endpoint, the plug-in's temp folder, script endpoints for device thumbnails
 * and plug-in services, the API description in JSON, Python, Java, JavaScript and HTML, and the
 * browsable docs pages. Each test makes plain HTTP calls through the ExampleServer helpers and
 * checks status codes, headers and fragments of the bodies.
 */
package cattura.web.api.example;

import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The start, the script APIs, descriptions and docs. */
class StartAndDescriptionTest {
    @Test
    void startLoadsThePluginAndBuildsTheApi() throws Exception {
        assertEquals(200, get("/api/1/api/keys").statusCode());
        // Loading the plug-in creates this temp folder under the plug-in root.
        assertTrue(new File(ExampleServer.PLUGIN_ROOT, "temp").isDirectory());
        assertTrue(get("/api/2/describe/json").body().contains("\"configuration\""));
    }

    @Test
    void scriptApisServeThumbnailsAndPluginServices() throws Exception {
        HttpResponse<String> thumbnail = get("/api/1/devices/video0/thumbnail");
        assertEquals("image/png", thumbnail.headers().firstValue("Content-Type").orElse(""));
        assertTrue(thumbnail.body().startsWith("\u0089PNG") || thumbnail.body().contains("PNG"));
        HttpResponse<String> none = get("/api/1/devices/video1/thumbnail");
        assertEquals(404, none.statusCode());
        // The device without a thumbnail gets this exact text with the 404.
        assertEquals("404: Video device Screen thumbnail NOT FOUND!", none.body());

        String service = "/api/1/plugins/cattura.web.api.APIPlugin/services/";
        // args is a JSON array of the arguments, so [[1, 2]] passes one list; its JSON text is
        // returned as a JSON string, hence the escaped quotes.
        assertEquals("\"[1,2]\"", send(post(service + "stringify", "args", "[[1, 2]]")).body());
        HttpResponse<String> unknown = send(post(service + "nothing", "args", "[]"));
        assertEquals(404, unknown.statusCode());
        // A service name the plug-in lacks gives 404 with the exception's name in the body.
        assertTrue(unknown.body().contains("NotFoundException"));
    }

    @Test
    void describesTheApiInEachFormat() throws Exception {
        HttpResponse<String> redirect = get("/api/1/describe");
        // Asking for a description without a format redirects to the basic one.
        assertEquals(302, redirect.statusCode());
        assertEquals("/api/1/describe/basic", redirect.headers().firstValue("Location").orElse(""));
        assertEquals("application/json", get("/api/1/describe/basic").headers().firstValue("Content-Type").orElse(""));
        String python = get("/api/2/describe/python").body();
        assertTrue(python.contains("def getSessions(self"));
        // One getKeys, for the API keys: debug/processes has its own name.
        assertEquals(List.of("api/keys"), Pattern.compile("def getKeys\\(.*?'(\\S+)'\\.format", Pattern.DOTALL)
            .matcher(python).results().map(match -> match.group(1)).toList());
        assertTrue(get("/api/2/describe/java").body().contains("public String getSessions(Object includeMediaPackages)"));
        assertTrue(get("/api/1/describe/javascript").body().contains("startCapture: function (args, callback)"));
        String html = get("/api/1/describe/html").body();
        assertTrue(html.contains("<h3>startCapture</h3>") && html.contains("<b>Requires: </b> any valid user"));
        // A method with no requirement must not print the text null.
        assertTrue(!html.contains("<b>Requires: </b> null"));
        // Version 1 leaves out the groups of version 2.
        assertTrue(!get("/api/1/describe/NONSENSE").body().contains("\"tasks\""));
    }

    @Test
    void servesDocsAndPassesOnPathsLeavingThem() throws Exception {
        // The docs root without a trailing slash redirects to the same path with one.
        assertEquals("/api/1/docs/", get("/api/1/docs").headers().firstValue("Location").orElse(""));
        assertTrue(get("/api/2/docs/").body().contains("href=\"/api/2/docs/tasks\""));
        assertTrue(get("/api/1/docs/capture").body().contains("href=\"/api/1/docs/capture/startCapture\""));
        assertTrue(get("/api/1/docs/capture/startCapture").body().contains("<b>POST</b> /api/1/capture/start"));
        // request() sends the .. segments as written; the docs handler does not resolve them to
        // the describe endpoint, so the answer is 404.
        assertEquals(404, send(ExampleServer.request("/api/1/docs/capture/../../describe")).statusCode());
    }
}
