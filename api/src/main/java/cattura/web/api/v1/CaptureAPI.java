/*
 * Registers the capture HTTP endpoints on an API group: start, stop, pause and resume a capture,
 * plus two GET queries for device-capture availability and concurrent-capture support. The
 * constructor stores the facade, proxies, builder and group and then calls build, so every route
 * exists once the object is constructed. Starting a capture turns the request body or the request
 * parameters into a CaptureRequest and sends it to the facade as a notification. That response is
 * finished later by a start callback that writes the session's media package. Stopping answers at
 * once if the first stopped session has already stopped, and otherwise waits for that session's
 * stop event. Handler errors go to the facade as HANDLE_EXCEPTION notifications.
 */
package cattura.web.api.v1;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.mapping.Transformer;
import cattura.web.api.APIPlugin;
import cattura.web.api.vos.APIBuilder;
import cattura.web.server.vos.RequestResponseHelper;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class CaptureAPI {

    /**
     * Typed as ApplicationFacade because the constructor casts the Facade it is given, so any
     * other Facade type fails with a ClassCastException at construction.
     */
    private ApplicationFacade _facade;
    private CaptureSessionProxy _sessionProxy;
    private CaptureTemplateProxy _templateProxy;
    private MediaPackageProxy _mediaPackageProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public CaptureAPI(Facade facade, CaptureSessionProxy sessionProxy, CaptureTemplateProxy templateProxy, MediaPackageProxy
                      mediaPackageProxy, APIBuilder builder, APIBuilder.APIGroup group) {
        _facade = (ApplicationFacade)facade;
        _builder = builder;
        _sessionProxy = sessionProxy;
        _templateProxy = templateProxy;
        _mediaPackageProxy = mediaPackageProxy;
        _group = group;
        // Runs after all fields are assigned, because build reads _group to register each route
        // and the handlers it installs use the proxies, facade and builder.
        build();
    }

    private void build() {
        _group.method("startCapture", "capture/start", "Start a capture session")
                .param("json", "captureRequest", "CaptureRequest object")
                .handler(new HttpHandler() {
                    @Override
                    public void handleHttpRequest(HttpRequest httpRequest, HttpResponse httpResponse, HttpControl httpControl) throws Exception {
                        try {
                            Map<String, Object> values;
                            // A body already decoded by the API layer under API_REQUEST_BODY is
                            // used only when it is a Map; otherwise the plain request parameters
                            // are used.
                            if( httpRequest.data(APIBuilder.API_REQUEST_BODY) instanceof Map ) {
                                values = (Map<String, Object>)httpRequest.data(APIBuilder.API_REQUEST_BODY);
                            } else {
                                values = new RequestResponseHelper(httpRequest, httpResponse).parameters();
                            }

                            CaptureRequest request = null;

                            Object requestObject = null;
                            // The request may be wrapped or bare. With {"captureRequest": "{...}"}
                            // the inner value is used, and here it is a JSON string. With
                            // {"title": "x"} the whole map is treated as the request.
                            if( values.containsKey("captureRequest") ) {
                                requestObject = values.get("captureRequest");
                            } else {
                                requestObject = values;
                            }

                            if( requestObject instanceof String ) {
                                // String values are read as JSON text and parsed straight into a
                                // CaptureRequest.
                                request = JSON.JSON.parse((String)requestObject, CaptureRequest.class).getOrRethrow();
                            } else {
                                if( requestObject instanceof Map ) {
                                    // Copied into a new linked map, so removing and replacing
                                    // "template" does not change the map taken from the request.
                                    Map<String, Object> postValues = Maps.newLinkedHashMap((Map<String, Object>)requestObject);
                                    if( postValues.containsKey("template") ) {
                                        // "template" carries an ID or a name. It is resolved
                                        // through the template proxy and replaced by the resolved
                                        // template's ID under "templateID". A non-String value
                                        // fails the cast and is handled by the catch block below.
                                        String templateIdOrName = (String)postValues.remove("template");
                                        postValues.put("templateID", _templateProxy.findTemplate(templateIdOrName).get().getID());
                                    }
                                    requestObject = postValues;
                                }
                                // Maps and any other non-String values go through the Transformer
                                // to build the CaptureRequest.
                                request = new Transformer<>(CaptureRequest.class).apply(requestObject).getOrRethrow();
                            }

                            // A request that could not be built is answered with 400 and a JSON
                            // error object.
                            if( request == null ) {
                                httpResponse.header("Content-Type", "application/json")
                                        .status(400)
                                        .content(
                                                APIPlugin.stringify(
                                                        ImmutableMap.<String, Object>builder()
                                                                .put("error", "Capture request was null.")
                                                                .build()
                                                )
                                        )
                                        .end();
                                return;
                            }

                            // A null or empty title is replaced with the session proxy's default
                            // capture title.
                            if( Strings.isNullOrEmpty(request.getTitle()) ) {
                                request.setTitle(_sessionProxy.getDefaultCaptureTitle());
                            }

                            // The response is not ended here. The callback writes the media
                            // package for the started session's root and ends the response once
                            // the session starts.
                            request.addStartCallback((session) -> httpResponse.header("Content-Type", "application/json")
                                    .content(APIPlugin.stringify(_mediaPackageProxy.getMediaPackageByRoot(session.getRoot())))
                                    .end());
                            // The callback is added before the notification is sent, so it is
                            // already attached to the request when whatever handles
                            // REQUEST_START_CAPTURE starts the session.
                            _facade.sendNotification("REQUEST_START_CAPTURE", request);
                        } catch( Exception e ) {
                            // Exceptions are handed to the facade as a HANDLE_EXCEPTION
                            // notification, and answered as an error.
                            _facade.sendNotification("HANDLE_EXCEPTION", e);
                            _builder.handleException(httpResponse, e);
                        }
                    }
                });

        // Stop answers with the media package of the first stopped session, or with 400 when
        // nothing stopped.
        _group.method("stopCapture", "capture/stop", "Stop a capture session")
                .handler((request, response, control) -> {
                    try {
                        // The proxy returns the sessions that the stop call affected. An empty
                        // list means nothing was running to stop.
                        List<MediaProcessingModule.Session> stoppedSessions = _sessionProxy.stop();
                        if( stoppedSessions.isEmpty() ) {
                            response.header("Content-Type", "application/json")
                                    .status(400)
                                    .content(
                                            APIPlugin.stringify(
                                                    ImmutableMap.<String, Object>builder()
                                                            .put("error", "Failed to stop any sessions.")
                                                            .build()
                                            )
                                    )
                                    .end();
                            return;
                        }

                        // Only the first session in the list is reported on, even when several
                        // stop.
                        MediaProcessingModule.Session session = stoppedSessions.get(0);

                        // A session that has already finished stopping is answered at once,
                        // without waiting for a stop event.
                        if( session.isStopped() ) {
                            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackageByRoot(session.getRoot());

                            response.header("Content-Type", "application/json")
                                    .content(APIPlugin.stringify(mediaPackage))
                                    .end();
                            return;
                        }

                        session.onSessionStop(new Consumer<MediaProcessingModule.Session.NodeState>() {

                            // The listener can receive more than one NodeState. compareAndSet
                            // flips this flag from false to true exactly once, so only the first
                            // event writes and ends the response.
                            private final AtomicBoolean _stopHandled = new AtomicBoolean();

                            @Override
                            public void accept(MediaProcessingModule.Session.NodeState state) {
                                if( _stopHandled.compareAndSet(false, true) ) {
                                    MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackageByRoot(session.getRoot());

                                    response.header("Content-Type", "application/json")
                                            .content(APIPlugin.stringify(mediaPackage))
                                            .end();
                                }
                            }
                        });

                        // A second stop call is made once the listener is attached. The response
                        // comes from the listener, not from this call.
                        _sessionProxy.stop();
                    } catch( Exception e ) {
                        // Only the notification is sent here; this handler writes no error
                        // response of its own.
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                    }
                });

        // Pause replies with the literal JSON true, or with 400 when the proxy paused no session.
        _group.method("pauseCapture", "capture/pause", "Pause a capture session")
                .handler((request, response, control) -> {
                    try {
                        List<MediaProcessingModule.Session> pausedSessions = _sessionProxy.pause();
                        if( pausedSessions.isEmpty() ) {
                            response.header("Content-Type", "application/json")
                                    .status(400)
                                    .content(
                                            APIPlugin.stringify(
                                                    ImmutableMap.<String, Object>builder()
                                                            .put("error", "Failed to pause any sessions.")
                                                            .build()
                                            )
                                    )
                                    .end();
                            return;
                        }

                        response.header("Content-Type", "application/json")
                                .content("true")
                                .end();
                    } catch( Exception e ) {
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                    }
                });

        // Resume mirrors pause: the literal JSON true on success, or 400 when no session was
        // resumed.
        _group.method("resumeCapture", "capture/resume", "Resume a paused capture session")
                .handler((request, response, control) -> {
                    try {
                        List<MediaProcessingModule.Session> resumedSessions = _sessionProxy.resume();
                        if( resumedSessions.isEmpty() ) {
                            response.header("Content-Type", "application/json")
                                    .status(400)
                                    .content(
                                            APIPlugin.stringify(
                                                    ImmutableMap.<String, Object>builder()
                                                            .put("error", "Failed to resume any sessions.")
                                                            .build()
                                            )
                                    )
                                    .end();
                            return;
                        }

                        response.header("Content-Type", "application/json")
                                .content("true")
                                .end();
                    } catch( Exception e ) {
                        _facade.sendNotification("HANDLE_EXCEPTION", e);
                    }
                });

        // The DeviceProxy is looked up from the facade on each request, so the answer reflects the
        // current device plugins.
        _group.method("isDeviceCaptureAvailable", "capture/deviceCaptureIsAvailable",
                "Device capture is available if at least one device " +
                        "capture plugin is installed.")
                .verb("GET")
                .handler((request, response, control) ->
                        response.header("Content-Type", "application/json")
                                .content(
                                        ((DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME))
                                                .isDeviceCaptureAvailable() ? "true" : "false"
                                )
                                .end());

        // Reports the session proxy's current concurrent-capture setting as the JSON literal true
        // or false.
        _group.method("isConcurrentCaptureEnabled", "capture/concurrentCaptureIsEnabled",
                "Whether concurrent captures is enabled.")
                .verb("GET")
                .handler((request, response, control) ->
                        response.header("Content-Type", "application/json")
                                .content(
                                        _sessionProxy.canCaptureConcurrently() ? "true" : "false"
                                )
                                .end());
    }

}
