// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Stand-in for the host's request to capture a template, told of the session once it starts. */
@Data
@NoArgsConstructor
public class CaptureRequest {
    private String _title;
    private String _templateID;
    private String _mediaPackageID;
    /** Seconds after which the host stops the capture by itself; 0 for none. */
    private int _duration;
    @Getter(AccessLevel.NONE)
    private final List<Consumer<MediaProcessingModule.Session>> _startCallbacks = new CopyOnWriteArrayList<>();

    public CaptureRequest(String title, TemplateGraph template) {
        _title = title;
        _templateID = template.getID();
    }

    public void addStartCallback(Consumer<MediaProcessingModule.Session> callback) {
        _startCallbacks.add(callback);
    }

    public void started(MediaProcessingModule.Session session) {
        _startCallbacks.forEach(callback -> callback.accept(session));
    }
}
