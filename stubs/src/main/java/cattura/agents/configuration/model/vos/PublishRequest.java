// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos;

import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/** Stand-in for the host's request to publish, or to verify a platform's configuration. */
@Data
public class PublishRequest {
    private String _mediaPackageID;
    private String _platform;
    private Map<String, Object> _configuration;
    @Getter(AccessLevel.NONE)
    private final List<Consumer<Object>> _startCallbacks = new CopyOnWriteArrayList<>();
    @Getter(AccessLevel.NONE)
    private final List<Consumer<Object>> _publishCallbacks = new CopyOnWriteArrayList<>();
    @Getter(AccessLevel.NONE)
    private final SettableFuture<Object> _result = SettableFuture.create();

    public void addStartCallback(Consumer<Object> callback) {
        _startCallbacks.add(callback);
    }

    public void addPublishCallback(Consumer<Object> callback) {
        _publishCallbacks.add(callback);
    }

    public void addListener(Runnable listener, Executor executor) {
        _result.addListener(listener, executor);
    }

    public Object get() throws InterruptedException, ExecutionException {
        return _result.get();
    }

    public void started(Object session) {
        _startCallbacks.forEach(callback -> callback.accept(session));
    }

    public void finished(Object result) {
        _result.set(result);
        _publishCallbacks.forEach(callback -> callback.accept(result));
    }
}
