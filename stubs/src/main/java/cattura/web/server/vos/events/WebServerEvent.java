// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.vos.events;

import cattura.web.server.interfaces.Authenticator;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.UserSessionProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;

/**
 * Stand-in for the host's event that its web server was created. It adds the host's request
 * handler first: it puts the request's "session" (from the session cookie) and "user" (the
 * session's user, else the first authenticator's) into the request data.
 */
public class WebServerEvent {
    private final WebServer _server;
    private final List<Authenticator> _authenticators = new CopyOnWriteArrayList<>();

    public WebServerEvent(WebServer server, UserSessionProxy sessions) {
        _server = server;
        server.add(new RequestHandler(sessions));
    }

    public WebServer getWebServer() {
        return _server;
    }

    public void addAuthenticator(Authenticator authenticator) {
        _authenticators.add(authenticator);
    }

    private class RequestHandler implements HttpHandler {
        private final UserSessionProxy _sessions;

        RequestHandler(UserSessionProxy sessions) {
            _sessions = sessions;
        }

        @Override
        public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
            UserSessionProxy.Session session = _sessions.getSessionForRequest(request, response, false);
            User user = session == null ? null : session.getUser();
            for (Authenticator authenticator : _authenticators) {
                if (user != null) break;
                user = authenticator.apply(request).orElse(null);
            }
            request.data("session", session);
            request.data("user", user);
            control.nextHandler();
        }
    }
}
