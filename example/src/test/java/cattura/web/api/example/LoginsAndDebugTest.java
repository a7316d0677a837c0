/*
 * Covers stored logins for external providers, the redirect flow that creates them, and the debug
 * endpoints for processes and the live log. The create helper starts a flow and returns its 302
 * redirect target; state cuts the state parameter out of such a URL, so the test can play the
 * provider's part by calling finalize itself. One test starts a second server from a copy of the
 * host data with a portal URL and token added, to check portal logins. Incident events and log
 * lines are read through CaptureTest's stream and await.
 */
package cattura.web.api.example;

import static cattura.web.api.example.CaptureTest.await;
import static cattura.web.api.example.CaptureTest.stream;
import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.request;
import static cattura.web.api.example.ExampleServer.send;
import static cattura.web.api.example.KeysAndSessionsTest.json;
import static cattura.web.api.example.KeysAndSessionsTest.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.os.RuntimeUtilities;
import cattura.utils.parsing.JSON;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Logins and debug. */
class LoginsAndDebugTest {
    /**
     * Asserts a redirect, using the body as the message, and returns its target; orElseThrow fails
     * the test if Location is absent.
     */
    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static String create(String base, String query) throws Exception {
        // A default JDK client follows no redirects, so the 302 and its Location header are seen
        // directly.
        return location(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/2/logins/new/create?" + query)).build(),
            HttpResponse.BodyHandlers.ofString()));
    }

    private static String state(String location) {
        // Takes the text after state= up to the next & or %, so an encoded tail is cut off too:
        // ...?state=abc&x=1 gives abc.
        return location.substring(location.indexOf("state=") + "state=".length()).replaceAll("[&%].*", "");
    }

    @Test
    void managesLogins() throws Exception {
        // Providers can be listed and looked up by id; an unknown provider is 404.
        assertTrue(get("/api/2/logins/providers").body().contains("\"id\":\"vimeo\""));
        assertEquals("Vimeo", json(get("/api/2/logins/providers/vimeo")).get("name"));
        assertEquals(404, get("/api/2/logins/providers/nope").statusCode());

        // A login added by form fields answers its provider as service, its label, and valid true.
        Map<String, Object> added = json(send(post("/api/2/logins/logins", "provider", "vimeo", "label", "Mine", "token", "mytoken", "secret", "s")));
        assertEquals(List.of("vimeo", "Mine", true), List.of(added.get("service"), added.get("label"), added.get("valid")));
        // A JSON body typed by @class supplies the label through its name field.
        Map<String, Object> fromJson = json(send(CaptureTest.postJson("/api/2/logins/logins",
            "{\"@class\": \"OAuthToken\", \"service\": \"youtube\", \"token\": \"tubetoken\", \"name\": \"Tube\"}")));
        assertEquals("Tube", fromJson.get("label"));
        // Stored tokens appear both in the listing and in the reload answer.
        assertTrue(get("/api/2/logins/logins").body().contains("\"tubetoken\""));
        assertTrue(get("/api/2/logins/reload").body().contains("\"mytoken\""));
        // A login can be fetched by its token or by its id.
        assertEquals(added.get("id"), json(get("/api/2/logins/logins/mytoken")).get("id"));
        assertEquals("Mine", json(get("/api/2/logins/logins/" + added.get("id"))).get("label"));
        assertEquals(404, get("/api/2/logins/logins/nope").statusCode());
        // Update, validation and deletion are addressed by token; deletion answers the removed
        // login, after which the token reads as null.
        assertEquals("Ours", json(send(post("/api/2/logins/logins/mytoken", "label", "Ours"))).get("label"));
        assertEquals(true, json(send(post("/api/2/logins/logins/mytoken/validate"))).get("valid"));
        assertEquals(added.get("id"), json(send(request("/api/2/logins/logins/mytoken").DELETE())).get("id"));
        assertEquals("null", get("/api/2/logins/logins/mytoken").body());
    }

    @Test
    void createsLoginsThroughProvidersAndThePortal() throws Exception {
        // The return URL already has a query, x=1, so the values sent back must be appended with
        // &.
        String returnUrl = URLEncoder.encode("http://127.0.0.1/done?x=1", StandardCharsets.UTF_8);
        String local = create(ExampleServer.BASE, "provider=youtube&returnUrl=" + returnUrl);
        assertTrue(local.startsWith("http://127.0.0.1:8080/provider/youtube/authorize?oauth_callback="), local);
        // Calling finalize with the saved state and provider parameters stands in for the
        // provider's callback; the redirect back carries the new token, the provider and
        // source=local.
        String done = location(get("/api/2/logins/new/finalize?state=" + state(local) + "&oauth_token=rt&oauth_verifier=v"));
        assertTrue(done.startsWith("http://127.0.0.1/done?x=1&token="), done);
        assertTrue(done.endsWith("&provider=youtube&source=local"), done);
        // Keeps only the token value, up to the next &.
        String token = done.replaceAll(".*token=([^&]*).*", "$1");
        assertEquals("youtube", json(get("/api/2/logins/logins/" + token)).get("service"));
        // This server refuses a portal source with 500; the portal case is checked below on a
        // second server.
        assertEquals(500, get("/api/2/logins/new/create?provider=youtube&source=portal&returnUrl=" + returnUrl).statusCode());
        // The token goes to no other host, and only through a flow that this server began.
        assertEquals(500, get("/api/2/logins/new/create?provider=youtube&returnUrl=http%3A%2F%2Fapp.test%2Fdone").statusCode());
        // A state that no flow began is 404.
        assertEquals(404, get("/api/2/logins/new/finalize?state=nope&token=t&returnUrl=" + returnUrl).statusCode());

        // The admin stream is opened before the failing flow so that it can receive the incident.
        List<String> internal = stream("/api/1/events/internal", "session=" + login("admin", "admin"));
        // A provider error given to finalize goes back on the return URL as error=denied and is
        // also raised as an internal incident.
        String denied = location(get("/api/2/logins/new/finalize?state=" + state(create(ExampleServer.BASE, "provider=vimeo&returnUrl=" + returnUrl)) + "&error=denied"));
        assertEquals("http://127.0.0.1/done?x=1&error=denied", denied);
        assertTrue(internal.get(await(internal, "data:", await(internal, "event: incident", -1))).contains("Failed to create vimeo account in portal: denied"));

        // A host with a portal sends portal logins there, and keeps what the portal sends back.
        Map<String, Object> host = JSON.JSON.parse(Files.readString(new File("../stubs/host.json").toPath()), Map.class).getOrRethrow();
        // The copy with portal settings is written under target, leaving the shared stub host data
        // as it is.
        host.put("portalUrl", "http://127.0.0.1:9/portal");
        host.put("portalToken", "pt");
        File hostData = new File("../stubs/target/portal-host.json");
        Files.writeString(hostData.toPath(), JSON.JSON.stringify(host).getOrRethrow());
        String base = ExampleServer.start(hostData);
        // A portal flow redirects to the portal's create URL with the return URL and the portal
        // token.
        String portal = create(base, "provider=youtube&source=portal&returnUrl=" + returnUrl);
        assertTrue(portal.startsWith("http://127.0.0.1:9/portal/login/create/youtube?returnUrl=") && portal.endsWith("&token=pt"), portal);
        // The state sits inside the encoded return URL, so the redirect is decoded before state is
        // cut out; finalize with a token then reports provider portal.
        String back = location(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base
            + "/api/2/logins/new/finalize?state=" + state(URLDecoder.decode(portal, StandardCharsets.UTF_8)) + "&token=portal-login")).build(), HttpResponse.BodyHandlers.ofString()));
        assertTrue(back.endsWith("&provider=portal&source=portal"), back);
    }

    @Test
    void showsProcessesAndFollowsTheLog() throws Exception {
        List<?> processes = JSON.JSON.parse(get("/api/2/debug/processes").body(), List.class).getOrRethrow();
        // Three processes are listed; each must carry this JVM's pid, the same JMX port and host,
        // and stats for the same pid.
        assertEquals(3, processes.size());
        for (Object process : processes) {
            Map<?, ?> values = (Map<?, ?>) process;
            assertEquals(List.of(RuntimeUtilities.getPIDOfSelf(), 9010, "127.0.0.1"), List.of(values.get("pid"), values.get("jmxPort"), values.get("jmxHost")));
            assertEquals(RuntimeUtilities.getPIDOfSelf(), ((Map<?, ?>) values.get("stats")).get("pid"));
        }

        // The log is followed before the request that should appear in it.
        List<String> log = stream("/api/2/debug/log", null);
        // A follower that went away is dropped at the next record.
        try (Socket dropped = new Socket("127.0.0.1", URI.create(ExampleServer.BASE).getPort())) {
            // A raw socket sends one request, reads one byte of the answer and closes, leaving a
            // follower whose connection is gone.
            dropped.getOutputStream().write("GET /api/2/debug/log HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            dropped.getInputStream().read();
        }
        // Followers still follow after webbit's 5 s check for stale keep-alive connections.
        Thread.sleep(8000);
        // A capture stopped through the session route must log an API request line ending in the
        // package id and /stop.
        String id = (String) CaptureTest.capture("logged").get("id");
        send(post("/api/2/sessions/" + id + "/stop").header("Cookie", "session=" + login("admin", "admin")));
        assertTrue(log.get(await(log, "INFO: API request: sessions/", -1)).endsWith(id + "/stop"));
        // The closed follower must not keep setting off the server's fault handlers.
        ExampleServer.assertStaysQuiet();
    }
}
