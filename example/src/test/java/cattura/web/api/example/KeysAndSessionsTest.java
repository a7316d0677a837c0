/*
 * Checks API keys, bearer-key access, the multicall endpoint and user-session login against the
 * shared example server, and supplies the json and login helpers that the other test classes
 * import. json parses a response body into a map; login posts credentials, asserts that a session
 * cookie was set, and returns the session id from the body. Tests then send that id as a session=
 * cookie, or a key as an Authorization bearer header.
 */
package cattura.web.api.example;

import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.request;
import static cattura.web.api.example.ExampleServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** API keys, bearer authentication, multicall and user sessions. */
class KeysAndSessionsTest {
    /**
     * The raw Map class forces an unchecked cast; callers read values by key and cast them
     * themselves.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> json(HttpResponse<String> response) {
        return JSON.JSON.parse(response.body(), Map.class).getOrRethrow();
    }

    static String login(String user, String password) throws Exception {
        HttpResponse<String> started = send(post("/api/1/userSessions/start", "username", user, "password", password));
        // orElse("") turns a missing Set-Cookie header into a failed assertion instead of an
        // exception.
        assertTrue(started.headers().firstValue("Set-Cookie").orElse("").startsWith("session="));
        // The body is a JSON string, so removing the quotes leaves the bare id: "abc" becomes abc.
        return started.body().replace("\"", "");
    }

    @Test
    void managesApiKeys() throws Exception {
        // Permissions are split on commas, trimmed, and empty items dropped, so " view , start
        // capture,," gives [view, start capture]; the unknown role nope is dropped and viewer
        // comes back with its own permissions.
        Map<String, Object> created = json(send(post("/api/1/api/keys",
            "label", "robot", "permissions", " view , start capture,,", "roles", "viewer, nope")));
        String id = (String) created.get("id");
        // The key is 32 characters and appears only in this answer; the listing must hold the id
        // but neither the key value nor a key field.
        assertEquals(32, ((String) created.get("key")).length());
        assertEquals(List.of("view", "start capture"), created.get("permissions"));
        assertEquals(List.of(Map.of("name", "viewer", "permissions", List.of("view"))), created.get("roles"));
        String listed = get("/api/1/api/keys").body();
        assertTrue(listed.contains(id) && !listed.contains((String) created.get("key")) && !listed.contains("\"key\""));

        assertEquals("renamed", json(send(post("/api/1/api/keys/" + id, "label", "renamed"))).get("label"));
        // Replacing permissions or roles answers the new list as JSON.
        assertEquals("[\"view\"]", send(post("/api/1/api/keys/" + id + "/permissions", "permissions", "view")).body());
        assertEquals("[\"operator\"]", send(post("/api/1/api/keys/" + id + "/roles", "roles", "operator")).body());
        // An unknown id is 404; assertStaysQuiet then checks that this answer did not keep setting
        // off the server's fault handlers for a second.
        assertEquals(404, send(post("/api/1/api/keys/nope", "label", "x")).statusCode());
        ExampleServer.assertStaysQuiet();
        assertEquals(404, send(post("/api/1/api/keys/nope/permissions", "permissions", "x")).statusCode());
        assertEquals(404, send(post("/api/1/api/keys/nope/roles", "roles", "x")).statusCode());
        // Deleting twice answers true, then false once the key is gone.
        assertEquals("true", send(request("/api/1/api/keys/" + id).DELETE()).body());
        assertEquals("false", send(request("/api/1/api/keys/" + id).DELETE()).body());
    }

    @Test
    void bearerKeyActsAsItsUser() throws Exception {
        // One key with the view permission and one with only an unrelated permission.
        String viewer = (String) json(send(post("/api/1/api/keys", "label", "v", "permissions", "view"))).get("key");
        String other = (String) json(send(post("/api/1/api/keys", "label", "o", "permissions", "other"))).get("key");
        // The key with view may list sessions; the other gets 403, and the message names the key's
        // user by its label.
        assertEquals(200, send(request("/api/2/sessions").header("Authorization", "Bearer " + viewer)).statusCode());
        HttpResponse<String> refused = send(request("/api/2/sessions").header("Authorization", "Bearer " + other));
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("for user '(API user 'o')'"), refused.body());
        // An unknown key, or a valid key sent without the Bearer prefix, is treated as
        // non-authenticated.
        for (String header : List.of("Bearer unknown", viewer))
            assertTrue(send(request("/api/2/sessions").header("Authorization", header)).body().contains("non-authenticated"));
    }

    @Test
    void multicallAnswersEachCallInTheSameShape() throws Exception {
        // The three calls use three shapes: a bare path, an object with endpoint and verb, and an
        // object with path and parameters; results come back in the same order.
        String session = login("viewer", "viewer");
        String calls = "[\"/api/1/userSessions/me\", {\"endpoint\": \"/api/2/sessions\", \"verb\": \"GET\"},"
            + " {\"path\": \"/api/1/api/keys/nope\", \"parameters\": {\"label\": \"x\"}}]";
        List<?> results = JSON.JSON.parse(send(post("/api/1/api/multicall", "calls", calls)
            .header("Cookie", "session=" + session)).body(), List.class).getOrRethrow();
        // The multicall's cookie applies to each call, so me answers the viewer's session; the
        // listing is empty and the unknown key gives an error object.
        assertEquals(session, ((Map<?, ?>) results.get(0)).get("id"));
        assertEquals(List.of(), results.get(1));
        assertTrue(((Map<?, ?>) results.get(2)).containsKey("error"));

        // An object of named calls answers an object with the same names; with no cookie, me is
        // present with a null value.
        Map<String, Object> byName = json(send(post("/api/1/api/multicall", "calls", "{\"me\": {\"uri\": \"/api/1/userSessions/me\"}}")));
        assertTrue(byName.containsKey("me") && byName.get("me") == null, byName.toString());
    }

    @Test
    void userSessionsLogInReadAndStop() throws Exception {
        // The session id works on me, on the user lookup by id, and as a cookie for the sessions
        // listing.
        String session = login("operator", "operator");
        assertEquals(session, json(send(request("/api/1/userSessions/me").header("Cookie", "session=" + session))).get("id"));
        assertEquals("operator", json(get("/api/1/userSessions/" + session + "/user")).get("username"));
        assertEquals(200, send(request("/api/2/sessions").header("Cookie", "session=" + session)).statusCode());
        // After deletion the session reads as 404 with body null, and its cookie is refused with
        // 403.
        assertEquals("true", send(request("/api/1/userSessions/" + session).DELETE()).body());
        HttpResponse<String> gone = get("/api/1/userSessions/" + session);
        assertEquals(404, gone.statusCode());
        assertEquals("null", gone.body());
        assertEquals(403, send(request("/api/2/sessions").header("Cookie", "session=" + session)).statusCode());
        // A wrong password must not answer 200; the exact status is left open.
        assertFalse(send(post("/api/1/userSessions/start", "username", "operator", "password", "wrong")).statusCode() == 200);
        String admin = login("admin", "admin");
        assertEquals(200, send(request("/api/2/sessions").header("Cookie", "session=" + admin)).statusCode());
    }
}
