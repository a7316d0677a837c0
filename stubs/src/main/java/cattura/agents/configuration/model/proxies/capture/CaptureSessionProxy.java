// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.helpers.TemplateHelper;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.utils.time.Time;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host's capture sessions. A capture records nothing: it makes a media package
 * with the template's devices as sources and a running session, and sends each change of the
 * session's state as a public event through EMIT_EVENT.
 */
public class CaptureSessionProxy extends Proxy {
    public static final String NAME = "CaptureSessionProxy";
    private final String _defaultCaptureTitle;
    private final boolean _concurrent;

    public CaptureSessionProxy(String defaultCaptureTitle, boolean concurrent) {
        super(NAME);
        _defaultCaptureTitle = defaultCaptureTitle;
        _concurrent = concurrent;
    }

    public String getDefaultCaptureTitle() {
        return _defaultCaptureTitle;
    }

    public boolean canCaptureConcurrently() {
        return _concurrent;
    }

    /** Starts a capture of the request's template; a device the host lacks fails it at once. */
    public MediaProcessingModule.Session start(CaptureRequest request) {
        TemplateGraph template = this.<CaptureTemplateProxy>proxy(CaptureTemplateProxy.NAME).findTemplate(request.getTemplateID())
            .orElseThrow(() -> new IllegalArgumentException("No such template: " + request.getTemplateID()));
        MediaPackage mediaPackage = new MediaPackage();
        mediaPackage.setID(UUID.randomUUID().toString());
        mediaPackage.setTitle(request.getTitle());
        File root = new File(this.<FileStorageProxy>proxy(FileStorageProxy.NAME).getFolder(), mediaPackage.getID());
        root.mkdirs();
        mediaPackage.setRoot(root.getPath());
        DeviceProxy devices = proxy(DeviceProxy.NAME);
        for (DeviceVO source : new TemplateHelper(template).getSources()) {
            DeviceVO device = devices.getDevice(source.getPath());
            if (device == null) mediaPackage.setFailureReason("No such device: " + source.getPath());
            else mediaPackage.getSources().put(device.getPath(), device);
        }
        request.setMediaPackageID(mediaPackage.getID());
        this.<MediaPackageProxy>proxy(MediaPackageProxy.NAME).addMediaPackage(mediaPackage);

        MediaProcessingModule.Session session = new MediaProcessingModule.Session(mediaPackage.getRoot());
        this.<CaptureStateProxy>proxy(CaptureStateProxy.NAME).getCaptureState()
            .addSession(new CaptureStateProxy.SessionState(session, request));
        if (mediaPackage.getFailureReason() != null) {
            session.stop();
            emit(EventType.CAPTURE_FAILED, mediaPackage);
        } else {
            session.onStateChange(state -> {
                if (state == MediaProcessingModule.Session.STATE.IDLE) mediaPackage.setComplete(true);
                emit(state == MediaProcessingModule.Session.STATE.IDLE ? EventType.CAPTURE_STOPPED
                    : state == MediaProcessingModule.Session.STATE.PAUSED ? EventType.CAPTURE_PAUSED
                    : EventType.CAPTURE_RESUMED, mediaPackage);
            });
            emit(EventType.CAPTURE_STARTED, mediaPackage);
            if (request.getDuration() > 0) Time.VO.Timeout.countdown(request.getDuration() * 1000, session::stop);
        }
        request.started(session);
        return session;
    }

    public List<MediaProcessingModule.Session> stop() {
        return act(MediaProcessingModule.Session::stop);
    }

    public List<MediaProcessingModule.Session> pause() {
        return act(MediaProcessingModule.Session::pause);
    }

    public List<MediaProcessingModule.Session> resume() {
        return act(MediaProcessingModule.Session::resume);
    }

    /** The running sessions that the action changed. */
    private List<MediaProcessingModule.Session> act(Predicate<MediaProcessingModule.Session> action) {
        return this.<CaptureStateProxy>proxy(CaptureStateProxy.NAME).getCaptureState().getAllSessions().stream()
            .map(CaptureStateProxy.SessionState::getSession)
            .filter(action)
            .collect(Collectors.toList());
    }

    private void emit(EventType type, MediaPackage mediaPackage) {
        sendNotification("EMIT_EVENT", new Event(type, ImmutableMap.of(
            "mediaPackageId", mediaPackage.getID(), "title", String.valueOf(mediaPackage.getTitle()))));
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(String name) {
        return (T) getFacade().retrieveProxy(name);
    }
}
