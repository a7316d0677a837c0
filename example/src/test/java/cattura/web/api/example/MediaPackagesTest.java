/*
 * Checks media package listing with paging and filters, attached outputs, deletion,
 * table-of-contents entries, transcripts and package updates, on packages made with
 * CaptureTest.capture. titles runs a v1 listing query and maps each package to its title, keeping
 * the order the server answers. The first test stops any running capture before and after its own,
 * and leaves its third capture running until the end so that deleting an active package can be
 * checked.
 */
package cattura.web.api.example;

import static cattura.web.api.example.CaptureTest.capture;
import static cattura.web.api.example.ExampleServer.get;
import static cattura.web.api.example.ExampleServer.post;
import static cattura.web.api.example.ExampleServer.request;
import static cattura.web.api.example.ExampleServer.send;
import static cattura.web.api.example.KeysAndSessionsTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Media packages, v1 and v2. */
class MediaPackagesTest {
    /**
     * Returns titles in the order the listing answers them, so callers can check sorting.
     */
    private static List<Object> titles(String query) throws Exception {
        List<?> packages = (List<?>) json(get("/api/1/mediaPackages?" + query)).get("packages");
        return packages.stream().map(p -> ((Map<?, ?>) p).get("title")).collect(Collectors.toList());
    }

    @Test
    void listsFiltersAttachesAndDeletes() throws Exception {
        // Three captures, the last left running; the 5 ms sleeps keep creation times apart so the
        // newest-first order below is settled.
        send(post("/api/1/capture/stop"));
        Map<String, Object> first = capture("filtered first");
        send(post("/api/1/capture/stop"));
        Thread.sleep(5);
        capture("filtered second");
        send(post("/api/1/capture/stop"));
        Thread.sleep(5);
        Map<String, Object> running = capture("filtered third");
        String id = (String) first.get("id");

        // titleFilter ignores case, so FILTERED matches all three; with two per page that is two
        // pages, and page 1 is echoed back.
        Map<String, Object> page = json(get("/api/1/mediaPackages?titleFilter=FILTERED&perPage=2&page=1"));
        assertEquals(List.of(3, 2, 1), List.of(page.get("total"), page.get("pages"), page.get("page")));
        // Packages are listed newest first.
        assertEquals(List.of("filtered third", "filtered second", "filtered first"), titles("titleFilter=filtered"));
        // completed matches the two stopped packages, running only the third, and !completed the
        // opposite of completed.
        assertEquals(List.of("filtered second", "filtered first"), titles("titleFilter=filtered&statusFilter=completed"));
        assertEquals(List.of("filtered third"), titles("titleFilter=filtered&statusFilter=running"));
        assertEquals(List.of("filtered third"), titles("titleFilter=filtered&statusFilter=!completed"));
        assertEquals(List.of(), titles("titleFilter=filtered&statusFilter=failed"));
        // A range whose start and end are equal matches only a package created at that exact
        // millisecond, here the first.
        long created = ((Number) first.get("creationDate")).longValue();
        assertEquals(List.of("filtered first"), titles("titleFilter=filtered&dateFilterRangeStart=" + created + "&dateFilterRangeEnd=" + created));
        // Tags are set through the v2 update, with the title sent again; PHYS matching Physics
        // shows tagFilter ignores case and matches part of a tag.
        send(post("/api/2/mediaPackages/" + id, "title", "filtered first", "tags", "[\"Physics\"]"));
        assertEquals(List.of("filtered first"), titles("titleFilter=filtered&tagFilter=PHYS"));

        assertEquals("filtered first", json(get("/api/1/mediaPackages/" + id)).get("title"));
        assertEquals(404, get("/api/1/mediaPackages/nope").statusCode());
        // The asset path is given relative to stubs/target/storage, and the answer holds the
        // resolved path, compared in canonical form.
        File slides = new File("../stubs/target/storage/files/slides.pdf");
        slides.getParentFile().mkdirs();
        Files.writeString(slides.toPath(), "slides");
        Map<String, Object> asset = json(send(post("/api/1/mediaPackages/" + id + "/outputs/slides",
            "element", "{\"@class\": \"Asset\", \"path\": \"files/slides.pdf\"}")));
        assertEquals(slides.getCanonicalPath(), new File((String) asset.get("path")).getCanonicalPath());
        assertTrue(get("/api/1/mediaPackages/" + id).body().contains("\"slides\":{\"@class\":\"Asset\""));

        // The running package refuses deletion with 400 and a message, while the stopped one is
        // deleted and then reads as 404.
        HttpResponse<String> active = send(request("/api/1/mediaPackages/" + running.get("id")).DELETE());
        assertEquals(400, active.statusCode());
        assertTrue(active.body().contains("currently active session"));
        assertEquals("true", send(request("/api/1/mediaPackages/" + id).DELETE()).body());
        assertEquals(404, get("/api/1/mediaPackages/" + id).statusCode());
        // Stops the third capture so later tests start with none running.
        send(post("/api/1/capture/stop"));
    }

    @Test
    void editsTableOfContentsTranscriptAndPackage() throws Exception {
        String id = (String) capture("contents").get("id");
        send(post("/api/1/capture/stop"));
        String contents = "/api/2/mediaPackages/" + id + "/tableOfContents/";
        // An entry posted at second 30 without its own timestamp gets 30000 ms; the one posted at
        // 60 with a timestamp keeps 90000 and is then found at 90, not at 60.
        assertTrue(send(post(contents + "video0/30", "entry", "{\"title\": \"Intro\"}")).body().contains("\"milliseconds\":30000"));
        assertTrue(send(post(contents + "video0/60", "entry", "{\"title\": \"Own\", \"timestamp\": {\"milliseconds\": 90000}}")).body().contains("\"milliseconds\":90000"));
        // A body that is not valid JSON gives 400.
        assertEquals(400, send(post(contents + "video0/60", "entry", "[1")).statusCode());
        // The doubled slash before video0 still reaches the entry.
        assertEquals("Intro", json(get(contents + "/video0/30")).get("title"));
        assertEquals("Own", json(get(contents + "video0/90")).get("title"));
        assertEquals(404, get(contents + "video0/60").statusCode());
        assertEquals(2, ((List<?>) json(get(contents + "video0")).get("entries")).size());
        assertEquals("true", send(request(contents + "video0/30").DELETE()).body());
        HttpResponse<String> gone = send(request(contents + "video0/30").DELETE());
        // Deleting the entry again answers 404 with body false.
        assertEquals(List.of(404, "false"), List.of(gone.statusCode(), gone.body()));

        // An output for an unknown package answers null rather than 404.
        assertEquals("null", send(post("/api/2/mediaPackages/nope/outputs/x", "element", "{\"@class\": \"Asset\"}")).body());
        send(post("/api/2/mediaPackages/" + id + "/outputs/transcript", "element",
            "{\"@class\": \"Transcript\", \"segments\": [{\"speaker\": \"A\", \"text\": \"Hello\"}]}"));
        assertTrue(get("/api/2/mediaPackages/" + id + "/transcript").body().contains("\"speaker\":\"A\""));
        // Renaming a speaker answers the whole transcript with the new name.
        assertTrue(send(post("/api/2/mediaPackages/" + id + "/transcript/speaker", "oldSpeakerName", "A", "newSpeakerName", "Ann"))
            .body().contains("\"speaker\":\"Ann\""));
        assertTrue(send(post("/api/2/mediaPackages/" + id + "/transcript/highlights", "highlights", "[{\"start\": 1}]"))
            .body().contains("\"highlights\":[{\"start\":1}]"));
        assertEquals("true", send(request("/api/2/mediaPackages/" + id + "/transcript").DELETE()).body());
        // Once the transcript is deleted, reading it gives 500.
        assertEquals(500, get("/api/2/mediaPackages/" + id + "/transcript").statusCode());

        // Tags in the update are sent as a JSON array and come back as a list.
        Map<String, Object> updated = json(send(post("/api/2/mediaPackages/" + id, "title", "contents renamed", "tags", "[\"a\", \"b\"]")));
        assertEquals(List.of("contents renamed", List.of("a", "b")), List.of(updated.get("title"), updated.get("tags")));
    }
}
