/*
 * Checks that ChunkWriter answers with chunked transfer encoding by running a real webbit server
 * and reading its raw bytes off a socket. answer starts a server on a free local port with a
 * single handler, sends one GET, returns everything received and stops the server.
 */
package cattura.web.api.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.webbitserver.HttpHandler;
import org.webbitserver.WebServer;
import org.webbitserver.netty.NettyWebServer;

class ChunkWriterTest {
    /** The raw answer of a webbit server whose only handler is the given one. */
    private static String answer(HttpHandler handler) throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, which is released again for the
        // server to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WebServer server = new NettyWebServer(Executors.newSingleThreadExecutor(), new InetSocketAddress("127.0.0.1", port), URI.create("http://127.0.0.1:" + port));
        server.add(handler).start().get();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Reads until the stream ends; the 5-second timeout set above bounds each wait and
            // throws when it expires.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        } finally {
            // Stopping in finally frees the port even when the read fails.
            server.stop().get();
        }
    }

    @Test
    void sendsChunksWithoutContentLengthAndEndsAnEmptyBody() throws Exception {
        String written = answer((request, response, control) -> {
            // The Content-Length set before the writer is made must not appear in the answer.
            response.header("Content-Length", "5");
            ChunkWriter writer = new ChunkWriter(response);
            writer.write("hello".getBytes(StandardCharsets.US_ASCII));
            writer.close();
        });
        assertTrue(written.startsWith("HTTP/1.1 200") && written.contains("Transfer-Encoding: chunked") && !written.contains("Content-Length"), written);
        // After the blank line that ends the headers comes a chunk of size 5 in hex with its data,
        // then the zero-size chunk that ends the body.
        assertTrue(written.endsWith("\r\n\r\n5\r\nhello\r\n0\r\n\r\n"), written);
        // A writer closed without writing still sends the terminating zero-size chunk.
        String empty = answer((request, response, control) -> new ChunkWriter(response).close());
        assertTrue(empty.startsWith("HTTP/1.1 200") && empty.endsWith("\r\n\r\n0\r\n\r\n"), empty);
    }
}
