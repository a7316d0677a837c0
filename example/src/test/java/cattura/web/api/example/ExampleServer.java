package cattura.web.api.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.webbitserver.WebServer;

/** The example started once for all tests, with the host data of stubs/, and requests to it. */
final class ExampleServer {
    static final File PLUGIN_ROOT = new File("../api/target/classes");
    /** What reached the servers' uncaught-exception and connection-exception handlers. */
    static final AtomicInteger FAULTS = new AtomicInteger();
    static final String BASE = start(new File("../stubs/host.json"));

    private ExampleServer() {
    }

    /** Starts the example with the host data on a free port; answers its base URL. */
    static String start(File hostData) {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            WebServer server = Example.start(hostData, PLUGIN_ROOT, port);
            server.uncaughtExceptionHandler((thread, error) -> FAULTS.incrementAndGet())
                .connectionExceptionHandler((thread, error) -> FAULTS.incrementAndGet());
            return "http://127.0.0.1:" + port;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(BASE + path));
    }

    /** Form fields from name, value pairs. */
    static HttpRequest.Builder post(String path, String... fields) {
        String form = Stream.iterate(0, i -> i < fields.length, i -> i + 2)
            .map(i -> fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        return request(path).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form));
    }

    /** A new client each time. */
    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(request(path));
    }

    /** Fails when the servers' handlers are reached again and again within a second from now. */
    static void assertStaysQuiet() throws InterruptedException {
        int before = FAULTS.get();
        Thread.sleep(1000);
        assertTrue(FAULTS.get() - before < 10, FAULTS.get() - before + " faults");
    }
}
