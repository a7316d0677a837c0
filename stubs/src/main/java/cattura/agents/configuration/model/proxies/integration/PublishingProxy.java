// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.integration;

import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.task_queue.vos.Task;
import cattura.utils.parsing.JSON;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.Data;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host's publishing. Its platforms are plain stand-ins: each writes the media
 * package's JSON into the folder named by "folder" in its configuration, taking as long as the
 * configuration's "delay" says, as an upload would.
 */
public class PublishingProxy extends Proxy {
    public static final String NAME = "PublishingProxy";
    private final MediaProcessingModule _module;

    public PublishingProxy(MediaProcessingModule module) {
        super(NAME);
        _module = module;
    }

    public MediaProcessingModule getPublishingMediaProcessingModule() {
        return _module;
    }

    /** Passes for a known platform whose configured folder is a writable directory. */
    public Future<AuthenticationResult> verifyPublisherConfiguration(String platform, Map<String, Object> configuration) {
        File folder = configuration == null || configuration.get("folder") == null ? null : new File(configuration.get("folder").toString());
        if (_module.getPlugin(platform) == null)
            return CompletableFuture.completedFuture(new AuthenticationResult(AuthenticationResult.Type.FAIL, "No such platform: " + platform));
        if (folder == null || !folder.isDirectory() || !folder.canWrite())
            return CompletableFuture.completedFuture(new AuthenticationResult(AuthenticationResult.Type.FAIL, "Not a writable folder: " + folder));
        return CompletableFuture.completedFuture(new AuthenticationResult(AuthenticationResult.Type.PASS, "Folder is writable: " + folder));
    }

    /** Writes the package's JSON into the folder, after the configuration's "delay" in milliseconds, if any. */
    public PublishSession.Result publish(PublishRequest request, MediaPackage mediaPackage) throws IOException, InterruptedException {
        Object delay = request.getConfiguration().get("delay");
        if (delay instanceof Number) Thread.sleep(((Number) delay).longValue());
        File output = new File(request.getConfiguration().get("folder").toString(), mediaPackage.getID() + ".json");
        Files.asCharSink(output, StandardCharsets.UTF_8).write(JSON.JSON.stringify(mediaPackage).getOrRethrow());
        return new PublishSession.Result(true, output.getAbsolutePath());
    }

    @Data
    public static class AuthenticationResult {
        public enum Type { PASS, FAIL }

        private final Type _type;
        private final String _message;
    }

    /** Publishing of one media package, run by the task queue. */
    public class PublishTask extends Task {
        private final PublishRequest _request;

        public PublishTask(PublishRequest request, MediaPackage mediaPackage) {
            super(mediaPackage);
            _request = request;
        }

        public String getPlatform() {
            return _request.getPlatform();
        }

        @Override
        public void run() {
            _request.started(this);
            try {
                _request.finished(publish(_request, getMediaPackage()));
            } catch (IOException | InterruptedException exception) {
                _request.finished(new PublishSession.Result(false, String.valueOf(exception.getMessage())));
            }
        }
    }
}
