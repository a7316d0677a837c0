/*
 * Exercises the publishing and task endpoints of the example server over HTTP. The first test
 * verifies folder publishing configurations, checks that only a passing verification adds to the
 * saved history, edits and deletes a saved entry by its timestamp, then publishes a stopped
 * capture and polls the target folder for the written JSON. The second queues three delayed
 * publishes of one media package and reads, fetches and cancels the resulting tasks.
 */
package cattura.web.api.example;

import static cattura.web.api.example.CaptureTest.capture;
import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.send;
import static cattura.web.api.example.KeysAndSessionsTest.json;
import static cattura.web.api.example.KeysAndSessionsTest.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.parsing.JSON;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Publishing and tasks. */
class PublishingAndTasksTest {
    /**
     * Builds the request body by concatenation: backslashes in the path are doubled so a Windows
     * path stays a valid JSON string, and the delay goes in unquoted as a number.
     */
    private static String publishRequest(File folder, long delay) {
        return "{\"platform\": \"folder\", \"configuration\": {\"folder\": \"" + folder.getPath().replace("\\", "\\\\") + "\", \"delay\": " + delay + "}}";
    }

    /**
     * Reads the saved configurations of the "folder" platform with the given session cookie and
     * parses the body as a JSON list; its size is what the first test counts.
     */
    private static List<?> saved(String cookie) throws Exception {
        return JSON.JSON.parse(send(ExampleServer.request("/api/1/publishing/configurations?id=folder").header("Cookie", cookie)).body(), List.class).getOrRethrow();
    }

    @Test
    void verifiesSavesAndPublishes() throws Exception {
        // The Cookie header value; it is needed because the configuration endpoints answer 403
        // without it.
        String admin = "session=" + login("admin", "admin");
        File folder = Files.createTempDirectory("publish").toFile();
        File other = Files.createTempDirectory("publish").toFile();
        // Counted first so the later checks hold whatever configurations already exist on the
        // server.
        int before = saved(admin).size();
        // A subfolder that does not exist must fail verification, and the next check shows a
        // failed verification saves nothing.
        assertTrue(send(post("/api/1/publishing/test", "publishRequest", publishRequest(new File(folder, "missing"), 0))).body().contains("\"FAIL\""));
        assertEquals(before, saved(admin).size());
        assertTrue(send(post("/api/1/publishing/test", "publishRequest", publishRequest(folder, 0))).body().contains("\"PASS\""));
        List<?> configurations = saved(admin);
        assertEquals(before + 1, configurations.size());
        assertTrue(send(ExampleServer.request("/api/1/publishing/configurations").header("Cookie", admin)).body().startsWith("{\"folder\":["));
        assertEquals(403, get("/api/1/publishing/configurations").statusCode());

        // With size before + 1, index before is the last entry, the one just added; its timestamp
        // is what addresses it in the path.
        Object timestamp = ((Map<?, ?>) configurations.get(before)).get("timestamp");
        String path = "/api/1/publishing/configurations/folder/" + timestamp;
        // A config with an existing folder is accepted and the answer is the updated entry, whose
        // config.folder is the new path.
        assertEquals(other.getPath(), ((Map<?, ?>) json(send(post(path, "config", "{\"folder\": \"" + other.getPath() + "\"}")
            .header("Cookie", admin))).get("config")).get("folder"));
        assertEquals("false", send(post(path, "config", "{\"folder\": \"" + other.getPath() + "/missing\"}").header("Cookie", admin)).body());
        // The first delete finds the entry and gives true; the second, and the update after it,
        // find nothing and give false.
        assertEquals("true", send(ExampleServer.request(path).DELETE().header("Cookie", admin)).body());
        assertEquals("false", send(ExampleServer.request(path).DELETE().header("Cookie", admin)).body());
        assertEquals("false", send(post(path, "config", "{\"folder\": \"" + other.getPath() + "\"}").header("Cookie", admin)).body());
        // An unknown platform id gives an empty list rather than an error.
        assertEquals("[]", send(ExampleServer.request("/api/1/publishing/configurations?id=nope").header("Cookie", admin)).body());

        // The argument is the title that is later searched for in the published file.
        String id = (String) capture("published").get("id");
        send(post("/api/1/capture/stop"));
        // success only means the publish was accepted; the file is written later, hence the
        // polling below.
        assertEquals(true, json(send(post("/api/1/mediaPackages/" + id + "/publish", "publishRequest", publishRequest(folder, 0)))).get("success"));
        File output = new File(folder, id + ".json");
        String published = "";
        // Up to 100 tries 50 ms apart, about five seconds; the file is reread each time because it
        // may exist before its content is complete.
        for (int i = 0; i < 100 && !published.contains("\"title\":\"published\""); i++) {
            Thread.sleep(50);
            if (output.exists()) published = Files.readString(output.toPath());
        }
        assertTrue(published.contains("\"title\":\"published\""));
    }

    @Test
    void listsGetsAndCancelsTasks() throws Exception {
        File folder = Files.createTempDirectory("tasks").toFile();
        String id = (String) capture("tasks").get("id");
        send(post("/api/1/capture/stop"));
        // The delay of 3000 in the configuration keeps this publish running while the next two
        // wait behind it.
        send(post("/api/1/mediaPackages/" + id + "/publish", "publishRequest", publishRequest(folder, 3000)));
        // Sent asynchronously with the body discarded so the test does not block on these two;
        // they become the queued tasks.
        for (int i = 0; i < 2; i++)
            HttpClient.newHttpClient().sendAsync(post("/api/1/mediaPackages/" + id + "/publish", "publishRequest", publishRequest(folder, 3000)).build(),
                HttpResponse.BodyHandlers.discarding());
        // Gives the server time to receive both asynchronous requests before the task list is
        // read.
        Thread.sleep(300);

        // With perPage=1, the queue's list holds one of the two waiting tasks, so total 2 gives 2
        // pages and page 1.
        Map<String, Object> tasks = json(get("/api/2/tasks?perPage=1&page=1"));
        Map<?, ?> running = (Map<?, ?>) ((List<?>) tasks.get("running")).get(0);
        Map<?, ?> queue = (Map<?, ?>) tasks.get("queue");
        assertEquals(List.of(2, 2, 1), List.of(queue.get("total"), queue.get("pages"), queue.get("page")));
        Map<?, ?> queued = (Map<?, ?>) ((List<?>) queue.get("tasks")).get(0);
        // The running task names its media package only by id, with no embedded mediaPackage
        // field.
        assertEquals(List.of("PublishTask", id, false), List.of(running.get("type"), running.get("mediaPackageId"), running.containsKey("mediaPackage")));
        // A creation time counted in epoch milliseconds clears this bound; one counted in seconds
        // would be far below it.
        assertTrue(((Number) queued.get("creationDate")).longValue() > 1_600_000_000_000L);
        assertEquals(queued.get("id"), json(get("/api/2/tasks/" + queued.get("id"))).get("id"));
        assertEquals(404, get("/api/2/tasks/nope").statusCode());

        // Cancelling the waiting task and the running one each give true; cancelling the running
        // one again gives false.
        assertEquals("true", send(ExampleServer.request("/api/2/tasks/" + queued.get("id")).DELETE()).body());
        assertEquals("true", send(ExampleServer.request("/api/2/tasks/" + running.get("id")).DELETE()).body());
        assertEquals("false", send(ExampleServer.request("/api/2/tasks/" + running.get("id")).DELETE()).body());
        // Two of the three tasks are cancelled, so one remains; summing running and queued makes
        // the check hold whether or not it has started yet.
        assertEquals(1, ((List<?>) ((Map<?, ?>) json(get("/api/2/tasks")).get("queue")).get("tasks")).size()
            + ((List<?>) json(get("/api/2/tasks")).get("running")).size());
    }
}
