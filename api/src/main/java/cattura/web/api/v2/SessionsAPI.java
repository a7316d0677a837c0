/*
 * Serves capture sessions through a "sessions" API group: listing them, fetching one, and
 * stopping, pausing or resuming it. The public annotated methods are the endpoints. Each reads the
 * current capture state from the CaptureStateProxy, where sessions are found by media package id.
 * Every result is wrapped in a SessionStateVO, which can also carry the session's media package,
 * fetched through the MediaPackageProxy when asked for or after a control action.
 */
package cattura.web.api.v2;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.annotations.API;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A collection of API methods for a Session.
 */
public class SessionsAPI
{
    /**
     * Logs each stop, pause and resume request with the id it was given.
     */
    private static final Logger LOGGER = Logger.getLogger(SessionsAPI.class.getName());
    private final CaptureStateProxy _stateProxy;
    private final MediaPackageProxy _mediaPackageProxy;
    private final APIBuilder _builder;
    private final APIBuilder.APIGroup _group;

    public SessionsAPI(CaptureStateProxy stateProxy,
                       MediaPackageProxy mediaPackageProxy,
                       APIBuilder builder)
    {
        _builder = builder;
        _stateProxy = stateProxy;
        _mediaPackageProxy = mediaPackageProxy;

        _group = _builder.group("sessions", "Capture Sessions",
                "Methods to view and manage capture sessions.", 2);

        // Runs last, after every field is assigned, because this object is handed to the group
        // here.
        _group.addMethodsFrom(this);
    }

    @API.Method(
            endpoint = "sessions",
            description = "Returns a list of all currently running sessions.",
            verb = "GET",
            requiresPermissions = "view")
    public List<SessionStateVO> getSessions(
            @API.Parameter(name = "includeMediaPackages",
                    description = "Whether to include the media package associated with each session.",
                    type = "boolean", optional = true, defaultValue = "false")
            boolean includeMediaPackages)
    {
        // Each session in the current capture state is wrapped individually; with no sessions the
        // result is an empty list.
        return _stateProxy.getCaptureState()
                .getAllSessions()
                .stream()
                .map(sessionState -> wrap(sessionState, includeMediaPackages))
                .collect(Collectors.toList());
    }

    @API.Method(
            endpoint = "sessions/{id}",
            description = "Returns the session with the given id.",
            verb = "GET",
            requiresPermissions = "view")
    public SessionStateVO getSessionById(
            String id,
            @API.Parameter(name = "includeMediaPackage",
                    description = "Whether to include the media package associated with the session.",
                    type = "boolean", optional = true, defaultValue = "false")
            boolean includeMediaPackage)
    {
        // The id is matched as a media package id. An unknown id returns null rather than
        // throwing.
        return _stateProxy.getCaptureState()
                .getSessionStateForMediaPackageId(id)
                .map(sessionState -> wrap(sessionState, includeMediaPackage))
                .orElse(null);
    }

    @API.Method(
            endpoint = "sessions/{id}/stop",
            description = "Stops the session with the given id.",
            verb = "POST",
            requiresPermissions = "start capture")
    public SessionStateVO stopSession(String id)
    {
        // An unknown id returns null before anything is logged or any session is touched.
        CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState()
                .getSessionStateForMediaPackageId(id)
                .orElse(null);

        if (sessionState == null)
            return null;

        LOGGER.log(Level.INFO, "API request: sessions/{0}/stop", id);

        // Acts on the live session object, then returns its state with the media package always
        // included.
        sessionState.getSession().stop();

        return wrap(sessionState, true);
    }

    @API.Method(
            endpoint = "sessions/{id}/pause",
            description = "Pauses the session with the given id.",
            verb = "POST",
            requiresPermissions = "start capture")
    public SessionStateVO pauseSession(String id)
    {
        CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState()
                .getSessionStateForMediaPackageId(id)
                .orElse(null);

        if (sessionState == null)
            return null;

        LOGGER.log(Level.INFO, "API request: sessions/{0}/pause", id);

        // Same lookup and null handling as stopSession; only the session call differs.
        sessionState.getSession().pause();

        return wrap(sessionState, true);
    }

    @API.Method(
            endpoint = "sessions/{id}/resume",
            description = "Resumes the session with the given id.",
            verb = "POST",
            requiresPermissions = "start capture")
    public SessionStateVO resumeSession(String id)
    {
        CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState()
                .getSessionStateForMediaPackageId(id)
                .orElse(null);

        if (sessionState == null)
            return null;

        LOGGER.log(Level.INFO, "API request: sessions/{0}/resume", id);

        // Same pattern as stop and pause, calling resume on the live session.
        sessionState.getSession().resume();

        return wrap(sessionState, true);
    }

    /**
     * Wrap the given session state into a SessionStateVO object.
     *
     * @param sessionState        Session state to wrap.
     * @param includeMediaPackage Whether to include the media package that this
     *                            session is associated with or not.
     * @return SessionStateVO object with the given information.
     */
    private SessionStateVO wrap(CaptureStateProxy.SessionState sessionState,
                                boolean includeMediaPackage)
    {
        // Stays null unless the caller asked for it and the session has a capture request to take
        // the package id from.
        MediaPackage mediaPackage = null;
        CaptureRequest captureRequest = sessionState.getCaptureRequest();

        if (includeMediaPackage && captureRequest != null)
            mediaPackage = _mediaPackageProxy.getMediaPackage(captureRequest.getMediaPackageID());

        return new SessionStateVO(sessionState, mediaPackage);
    }

    /**
     * A wrapped up SessionState object that includes a MediaPackage.
     */
    private static class SessionStateVO
    {
        /**
         * The wrapped state is kept by reference, not copied.
         */
        private final CaptureStateProxy.SessionState _sessionState;
        private final MediaPackage _mediaPackage;

        SessionStateVO(CaptureStateProxy.SessionState sessionState, MediaPackage mediaPackage)
        {
            _sessionState = sessionState;
            _mediaPackage = mediaPackage;
        }

        /**
         * Each getter reads through to the wrapped state on every call, so serialising the VO
         * reports state as of that moment, not as of wrap().
         */
        public MediaProcessingModule.Session.STATE getState()
        {
            return _sessionState.getState();
        }

        public CaptureRequest getCaptureRequest()
        {
            return _sessionState.getCaptureRequest();
        }

        public MediaProcessingModule.Session getSession()
        {
            return _sessionState.getSession();
        }

        public MediaPackage getMediaPackage()
        {
            return _mediaPackage;
        }
    }
}
