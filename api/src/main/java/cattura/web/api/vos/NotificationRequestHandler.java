package cattura.web.api.vos;

import cattura.agents.configuration.model.vos.Request;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.web.server.proxies.UserSessionProxy;

import com.cattura.share.processor.data_provider.Element;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * HTTP handler that sends a notification to the PureMVC facade with a request VO
 * and returns the VO's result to the API client.
 */
public class NotificationRequestHandler implements HttpHandler {

    private final Facade _facade;
    private final String _notification;
    private final APIBuilder.APIMethod _method;
    private final JSON _json;

    /**
     * Creates a new notification request handler.
     *
     * @param facade       PureMVC facade
     * @param notification notification name to send
     * @param method       routable method instance of this handler
     * @param json         JSON formatter instance
     */
    public NotificationRequestHandler(Facade facade, String notification, APIBuilder.APIMethod method, JSON json) {
        _facade = facade;
        _notification = notification;
        _method = method;
        _json = json;
    }

    /*
    @see org.webbitserver.HttpHandler#handleHttpRequest(org.webbitserver.HttpRequest, org.webbitserver.HttpResponse, org.webbitserver.HttpControl)
     */
    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        try {
            // The session is looked up before the request VO is built and the notification is
            // sent. The session it returns is not used here.
            UserSessionProxy sessionProxy = (UserSessionProxy) _facade.retrieveProxy(UserSessionProxy.NAME);
            sessionProxy.getSessionForRequest(request, response);

            // prepare the API call request VO
            Request requestVo = new Request(prepareParameters(request));

            // send the notification
            _facade.sendNotification(_notification, requestVo);

            // finally process its result
            // note that we can get a cattura data provider element object that needs special handling
            Object value = prepareReturnValue(requestVo.get());
            // An Element is serialized through its own to("") content, not through the JSON
            // formatter.
            String content;
            if (value instanceof Element) {
                content = ((Element) value).to("").getContent();
            } else {
                // A failure here is thrown inside the try block, so it reaches onError like any
                // other exception.
                content = _json.stringify(value).getOrRethrow();
            }

            // write response
            response.header("Content-Type", "application/json")
                    .content(content)
                    .end();
        } catch (Exception exception) {
            // Every exception from the try block ends up here, including those thrown while the
            // notification is handled. The response is not ended here, so an override that wants
            // to reply must write and end it itself.
            onError(exception, request, response, control);
        }
    }

    /**
     * Prepares effective parameters for the request.
     * Methods that extend NotificationRequestHandler can add stuff to the settings, e.g. for getting headers.
     *
     * @param request original request to extract parameters from
     * @return settings object
     */
    protected Settings prepareParameters(HttpRequest request) throws Exception {
        // Subclasses override this to add entries, such as header values, to the settings passed
        // in the request VO.
        return _method.getParameters(request).toSettings();
    }

    /**
     * Can be used to modify the object before returning results to the client.
     *
     * @param retval the original return value
     * @return the filtered return value
     */
    protected Object prepareReturnValue(Object retval) {
        return retval;
    }

    /**
     * Called when processing the request resulted in an exception.
     *
     * @param exception error
     * @param request   original request
     * @param response  response to be sent to the client
     * @param control   control from the HTTP server implementation
     */
    protected void onError(Exception exception, HttpRequest request, HttpResponse response, HttpControl control) {
        // By default the exception is wrapped and rethrown to the HTTP server, and nothing is
        // written to the response.
        throw new RuntimeException(exception);
    }
}
