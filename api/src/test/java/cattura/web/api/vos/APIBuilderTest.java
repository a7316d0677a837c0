/*
 * Runs an APIBuilder on a real webbit server to check choice by version, typed parameter parsing,
 * permission checks and JSON error answers. start registers a handler that turns an X-User header
 * into a user and then the API methods, before it starts the server. stop shuts the server down
 * after all tests. send and get build requests against the shared base URL.
 */
package cattura.web.api.vos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.server.interfaces.User;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webbitserver.WebServer;
import org.webbitserver.netty.NettyWebServer;

class APIBuilderTest {
    /**
     * Shared by all tests: set once in start and stopped in stop.
     */
    private static WebServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        server = new NettyWebServer(Executors.newSingleThreadExecutor(), new InetSocketAddress("127.0.0.1", port), URI.create(base));
        // As the host does, the user is put into the request data before the API sees the request.
        server.add((request, response, control) -> {
            String name = request.header("X-User");
            // A named user gets one role, named after the user, that grants only "view"; without
            // the header the user is null.
            request.data("user", name == null ? null : new User() {
                public String getUsername() {
                    return name;
                }

                public List<Role> getRoles() {
                    return List.of(new Role(name, new String[] {"view"}));
                }
            });
            // Passes the request on to the handlers that the APIBuilder adds next.
            control.nextHandler();
        });
        APIBuilder builder = new APIBuilder(server, JSON.JSON);
        // Two groups with the same title, one for version 1 and one for version 2.
        APIBuilder.APIGroup v1 = builder.group("things", "Things", "Version 1", 1);
        APIBuilder.APIGroup v2 = builder.group("things2", "Things", "Version 2", 2);
        // The same method name in both versions, answering "1" and "2", shows which version
        // handled a call.
        v1.method("which", "which", "Version one").verb("GET")
            .handler((request, response, control) -> response.content("1").end());
        v2.method("which", "which", "Version two").verb("GET")
            .handler((request, response, control) -> response.content("2").end());
        v1.addMethodsFrom(new Handlers());
        v1.method("view", "secret/view", "Needs view").verb("GET").requireAuth("view")
            .handler((request, response, control) -> response.content("seen").end());
        v1.method("edit", "secret/edit", "Needs edit").verb("GET").requireAuth("edit")
            .handler((request, response, control) -> response.content("edited").end());
        // The predicate accepts every user, yet a request with no user is still refused with 403,
        // as the test below expects.
        v1.method("anyone", "secret/anyone", "Any user").verb("GET").requireAuth(user -> true, "anyone")
            .handler((request, response, control) -> response.content("welcome").end());
        v1.method("missing", "missing/{id}", "Never found").verb("GET").param("string", "id", "Id")
            .handler((request, response, control) -> {
                // The path placeholder id reaches the handler as request data "api-parameter-id".
                throw new NotFoundException("No such thing " + request.data("api-parameter-id"));
            });
        // Started only after every method is registered.
        server.start().get();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop().get();
    }

    public static class Handlers {
        /**
         * id comes from the path; the other arguments come from the query or the body and are
         * converted to the parameter types.
         */
        @cattura.web.api.vos.annotations.API.Method(endpoint = "echo/{id}", verb = "GET")
        public String echoQuery(long id, long count, double ratio, boolean flag,
                                @cattura.web.api.vos.annotations.API.Parameter(type = "list") List<String> names) {
            return id + "|" + count + "|" + ratio + "|" + flag + "|" + names;
        }

        @cattura.web.api.vos.annotations.API.Method(endpoint = "echo", verb = "POST")
        public String echoPost(long count, String label) {
            return count + "|" + label;
        }
    }

    /** A new client each time: after an error answer, webbit writes a second one on the connection. */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Waits for the whole answer and reads the body as a string.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    @Test
    void choosesTheMethodByVersion() throws Exception {
        // A version can be chosen by path or by the api-version header. In this setup, the
        // unversioned path without the header is served by version 2.
        assertEquals("1", send(get("/api/1/which")).body());
        assertEquals("2", send(get("/api/2/which")).body());
        assertEquals("1", send(get("/api/which").header("api-version", "1")).body());
        assertEquals("2", send(get("/api/which")).body());
    }

    @Test
    void parsesParametersByTypeFromQueryFormAndJson() throws Exception {
        // "TRUE" parses as true, and "a, b" becomes a two-item list. The returned String is sent
        // as a JSON string, hence the quotes.
        assertEquals("\"7|3|0.5|true|[a, b]\"",
            send(get("/api/1/echo/7?count=3&ratio=0.5&flag=TRUE&names=a,%20b")).body());
        assertEquals("\"4|form\"", send(get("/api/1/echo")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("count=4&label=form"))).body());
        // A JSON body gives the same result as a form, and the string "5" still converts to a
        // long.
        assertEquals("\"5|json\"", send(get("/api/1/echo")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"count\": \"5\", \"label\": \"json\"}"))).body());
    }

    @Test
    void answersForbiddenAndNotFoundAsJsonErrors() throws Exception {
        assertEquals("seen", send(get("/api/1/secret/view").header("X-User", "ann")).body());
        HttpResponse<String> anonymous = send(get("/api/1/secret/view"));
        assertEquals(403, anonymous.statusCode());
        // The error body names the exception type in its "type" field.
        assertTrue(anonymous.body().contains("\"type\":\"ForbiddenException\""), anonymous.body());
        // The role of ann grants "view" only, so "edit" is refused.
        assertEquals(403, send(get("/api/1/secret/edit").header("X-User", "ann")).statusCode());
        assertEquals("welcome", send(get("/api/1/secret/anyone").header("X-User", "ann")).body());
        assertEquals(403, send(get("/api/1/secret/anyone")).statusCode());

        HttpResponse<String> missing = send(get("/api/1/missing/42"));
        assertEquals(404, missing.statusCode());
        // The NotFoundException answers 404 with its message in the body.
        assertTrue(missing.body().contains("No such thing 42"), missing.body());
    }
}
