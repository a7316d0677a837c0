// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's capture state: every capture session by its media package id. */
public class CaptureStateProxy extends Proxy {
    public static final String NAME = "CaptureStateProxy";
    private final CaptureState _state = new CaptureState();

    public CaptureStateProxy() {
        super(NAME);
    }

    public CaptureState getCaptureState() {
        return _state;
    }

    public static class CaptureState {
        private final Map<String, SessionState> _sessions = new ConcurrentHashMap<>();

        public void addSession(SessionState state) {
            _sessions.put(state.getCaptureRequest().getMediaPackageID(), state);
        }

        public Optional<SessionState> getSessionStateForMediaPackageId(String id) {
            return Optional.ofNullable(id == null ? null : _sessions.get(id));
        }

        /** The sessions that have not stopped. */
        public Collection<SessionState> getAllSessions() {
            return _sessions.values().stream()
                .filter(state -> state.getState() != MediaProcessingModule.Session.STATE.IDLE)
                .collect(Collectors.toList());
        }
    }

    public static class SessionState {
        private final MediaProcessingModule.Session _session;
        private final CaptureRequest _captureRequest;

        public SessionState(MediaProcessingModule.Session session, CaptureRequest captureRequest) {
            _session = session;
            _captureRequest = captureRequest;
        }

        public MediaProcessingModule.Session.STATE getState() {
            return _session.getState();
        }

        public MediaProcessingModule.Session getSession() {
            return _session;
        }

        public CaptureRequest getCaptureRequest() {
            return _captureRequest;
        }
    }
}
