/*
 * Drives the running example server over HTTP to check templates, starting and stopping captures,
 * capture sessions under cookie logins, and the event streams. The static helpers capture,
 * postJson, stream and await are imported by the other test classes; capture posts the template
 * "lecture" on every call, so any test can start a capture with no setup. Several tests post
 * /api/1/capture/stop before their own capture, and the checks after a stop expect 400 when
 * nothing is running. Event streams are read on background clients into thread-safe lists that
 * await scans by index.
 */
package cattura.web.api.example;

import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.request;
import static cattura.web.api.example.ExampleServer.send;
import static cattura.web.api.example.KeysAndSessionsTest.json;
import static cattura.web.api.example.KeysAndSessionsTest.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Templates, capture, capture sessions and the event stream. */
class CaptureTest {
    /**
     * Source graph with one video and one audio source; managesTemplates expects each path under
     * videoSources and audioSources, and a started capture lists both, in this order, as the keys
     * of its sources.
     */
    static final String GRAPH = "{\"sources\": [{\"path\": \"/video0\", \"type\": \"VIDEO\"}, {\"path\": \"/mic0\", \"type\": \"AUDIO\"}]}";

    /** Makes the template "lecture" and starts a capture of it; answers the media package. */
    static Map<String, Object> capture(String title) throws Exception {
        // A post with an existing id replaces that template, as managesTemplates shows, so
        // repeating it here is harmless.
        send(post("/api/1/templates", "id", "lecture", "title", "Lecture", "graph", GRAPH));
        // The capture request is a JSON object carried in the captureRequest form field; the
        // answer is parsed as the media package map, from which callers read the id.
        return json(send(post("/api/1/capture/start", "captureRequest", "{\"templateID\": \"lecture\", \"title\": \"" + title + "\"}")));
    }

    /**
     * Sends a raw JSON body instead of form fields, for requests whose captureRequest or login is
     * a nested JSON object.
     */
    static HttpRequest.Builder postJson(String path, String body) {
        return request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
    }

    @Test
    void managesTemplates() throws Exception {
        send(post("/api/1/templates", "id", "t1", "title", "First", "graph", GRAPH));
        // A second post to t1 without a graph changes the title to Talk, and the lookup by Talk
        // below still finds both sources of the first post.
        assertEquals("Talk", json(send(post("/api/1/templates", "id", "t1", "title", "Talk", "description", "d"))).get("title"));
        Map<String, Object> byTitle = json(get("/api/1/templates/Talk"));
        assertEquals("t1", byTitle.get("id"));
        assertEquals("/video0", ((Map<?, ?>) ((List<?>) byTitle.get("videoSources")).get(0)).get("path"));
        assertEquals("/mic0", ((Map<?, ?>) ((List<?>) byTitle.get("audioSources")).get(0)).get("path"));
        assertTrue(json(get("/api/1/templates")).containsKey("t1"));
        // An unknown template answers the literal body null with no error status.
        assertEquals("null", get("/api/1/templates/nope").body());

        // Testing a template starts a capture titled Template Test Request, which the package
        // filter must find exactly once; it is stopped at once so later checks start with no
        // capture running.
        assertEquals("true", send(post("/api/1/templates/t1/test")).body());
        assertTrue(get("/api/1/mediaPackages?titleFilter=Template%20Test%20Request").body().contains("\"total\":1"));
        send(post("/api/1/capture/stop"));
        assertEquals("false", send(post("/api/1/templates/nope/test")).body());
        assertEquals("true", send(request("/api/1/templates/t1").DELETE()).body());
        assertEquals("null", get("/api/1/templates/t1").body());
    }

    @Test
    void capturesATemplateByIdOrTitle() throws Exception {
        // Clears any capture left running, because the stop, pause and resume checks below expect
        // 400 once this test's capture ends.
        send(post("/api/1/capture/stop"));
        send(post("/api/1/templates", "id", "lecture", "title", "Lecture", "graph", GRAPH));
        // The template is named by its title, not its id; with no title in the request the package
        // is called Untitled capture.
        Map<String, Object> started = json(send(postJson("/api/1/capture/start", "{\"captureRequest\": {\"template\": \"Lecture\"}}")));
        assertEquals("Untitled capture", started.get("title"));
        // An unknown template name gives 500; the five-second timeout makes the test fail rather
        // than wait if no answer comes.
        assertEquals(500, send(postJson("/api/1/capture/start", "{\"captureRequest\": {\"template\": \"Nope\"}}").timeout(Duration.ofSeconds(5))).statusCode());
        // List.copyOf keeps the key order, so this also checks that the sources follow the order
        // of the graph.
        assertEquals(List.of("/video0", "/mic0"), List.copyOf(((Map<?, ?>) started.get("sources")).keySet()));
        assertEquals("true", send(post("/api/1/capture/pause")).body());
        assertEquals("true", send(post("/api/1/capture/resume")).body());
        // Stop answers the same package as start, now marked complete.
        Map<String, Object> stopped = json(send(post("/api/1/capture/stop")));
        assertEquals(started.get("id"), stopped.get("id"));
        assertEquals(true, stopped.get("complete"));
        // With nothing running, each action answers 400 and a JSON error beginning "Failed to";
        // the body is passed as the assertion message.
        for (String action : List.of("stop", "pause", "resume")) {
            HttpResponse<String> none = send(post("/api/1/capture/" + action));
            assertEquals(400, none.statusCode());
            assertTrue(none.body().startsWith("{\"error\":\"Failed to "), none.body());
        }

        // A template whose device does not exist still answers a package, which carries the
        // failure reason rather than an error status.
        send(post("/api/1/templates", "id", "broken", "graph", "{\"sources\": [{\"path\": \"/video9\", \"type\": \"VIDEO\"}]}"));
        Map<String, Object> failed = json(send(post("/api/1/capture/start", "captureRequest", "{\"templateID\": \"broken\"}")));
        assertEquals("No such device: /video9", failed.get("failureReason"));
        assertEquals("true", get("/api/1/capture/deviceCaptureIsAvailable").body());
        assertEquals("false", get("/api/1/capture/concurrentCaptureIsEnabled").body());
    }

    @Test
    void actsOnCaptureSessionsByMediaPackage() throws Exception {
        // Session routes under /api/2/sessions are keyed by the media package id of the capture.
        String id = (String) capture("Sessions").get("id");
        // login answers the bare session id; each request sends it as a session= cookie.
        String operator = "session=" + login("operator", "operator");
        String viewer = "session=" + login("viewer", "viewer");
        assertTrue(send(request("/api/2/sessions").header("Cookie", viewer)).body().contains(id));
        // With includeMediaPackages the listing embeds each package, so the capture title appears
        // in it.
        assertTrue(send(request("/api/2/sessions?includeMediaPackages=true").header("Cookie", viewer)).body().contains("\"title\":\"Sessions\""));
        assertEquals("RUNNING", json(send(request("/api/2/sessions/" + id).header("Cookie", viewer))).get("state"));
        // The viewer may read sessions but not pause them, so only the operator's pause succeeds.
        assertEquals(403, send(post("/api/2/sessions/" + id + "/pause").header("Cookie", viewer)).statusCode());
        assertEquals("PAUSED", json(send(post("/api/2/sessions/" + id + "/pause").header("Cookie", operator))).get("state"));
        assertEquals("RUNNING", json(send(post("/api/2/sessions/" + id + "/resume").header("Cookie", operator))).get("state"));
        // Stopping through the session answers the session in state IDLE together with its
        // package.
        Map<String, Object> stopped = json(send(post("/api/2/sessions/" + id + "/stop").header("Cookie", operator)));
        assertEquals("IDLE", stopped.get("state"));
        assertEquals(id, ((Map<?, ?>) stopped.get("mediaPackage")).get("id"));
        // An unknown session answers the literal null.
        assertEquals("null", send(request("/api/2/sessions/nope").header("Cookie", viewer)).body());
    }

    /** The lines of an event stream, read as they come. */
    static List<String> stream(String path, String cookie) {
        HttpRequest.Builder request = request(path);
        if (cookie != null) request.header("Cookie", cookie);
        // The client thread appends while the test thread reads, so a copy-on-write list lets
        // await read by index without locking.
        List<String> lines = new CopyOnWriteArrayList<>();
        // sendAsync returns at once; lines are appended as they arrive, for as long as the server
        // keeps the response open.
        HttpClient.newHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.ofLines())
            .thenAccept(response -> response.body().forEach(lines::add));
        // The list is returned before anything arrives, so callers must await lines rather than
        // read them directly.
        return lines;
    }

    /** Waits up to 20 seconds for a line with the prefix after the given index; answers its index. */
    static int await(List<String> lines, String prefix, int after) throws InterruptedException {
        // Polls every 50 ms until the deadline, rescanning from after + 1 each pass, so lines that
        // arrive between passes are still found.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(50)) {
            // Passing -1 scans from index 0; passing the index of an "event:" line then finds the
            // "data:" line that follows it, as in the test below.
            for (int index = after + 1; index < lines.size(); index++)
                if (lines.get(index).startsWith(prefix)) return index;
        }
        // On timeout the message lists every line received, to show what did arrive.
        throw new AssertionError("No '" + prefix + "' in " + lines);
    }

    @Test
    void streamsEventsByTypeAndCategory() throws Exception {
        // Four streams: every event, a single event type, the internal category with an admin
        // cookie, and the internal category without one.
        List<String> all = stream("/api/1/events", null);
        List<String> stops = stream("/api/1/events/captureStopped", null);
        List<String> internal = stream("/api/1/events/internal", "session=" + login("admin", "admin"));
        List<String> refused = stream("/api/1/events/internal", null);
        // Gives the asynchronous requests time to connect before the events they should receive
        // are raised.
        Thread.sleep(500);

        String id = (String) capture("Events").get("id");
        send(post("/api/1/capture/stop"));
        int started = await(all, "event: captureStarted", -1);
        assertTrue(all.get(await(all, "data:", started)).contains(id));
        // Searching after the captureStarted index also checks that the stop event comes after the
        // start.
        await(all, "event: captureStopped", started);
        // The first event line of the type-filtered stream must be captureStopped, so
        // captureStarted was left out of it.
        int stopped = await(stops, "event: ", -1);
        assertEquals("event: captureStopped", stops.get(stopped));
        assertTrue(stops.get(await(stops, "data:", stopped)).contains(id));

        // A capture of an unknown template is handed to HANDLE_EXCEPTION, which sends an internal event.
        HttpClient.newHttpClient().sendAsync(post("/api/1/capture/start", "captureRequest", "{\"templateID\": \"nope\"}").build(),
            HttpResponse.BodyHandlers.discarding());
        int incident = await(internal, "event: incident", -1);
        assertTrue(internal.get(await(internal, "data:", incident)).contains("No such template: nope"));
        // The internal stream opened without a cookie has received no lines at all.
        assertEquals(List.of(), refused);
        // The ping comment comes every 15 seconds.
        await(all, ":", -1);
    }
}
