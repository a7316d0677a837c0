// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/** Stand-in for the host web server's user sessions, kept in memory and found by the session cookie. */
public class UserSessionProxy extends Proxy {
    public static final String NAME = "UserSessionProxy";
    public static final String COOKIE = "session";

    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();

    public UserSessionProxy() {
        super(NAME);
    }

    public Session getSessionForRequest(HttpRequest request, HttpResponse response) {
        return getSessionForRequest(request, response, true);
    }

    /** The request's live session from its cookie; a new one (with its cookie set) when asked to create. */
    public Session getSessionForRequest(HttpRequest request, HttpResponse response, boolean create) {
        Session session = getSessionById(request.cookieValue(COOKIE)).orElse(null);
        if (session == null && create) {
            session = new Session(UUID.randomUUID().toString());
            _sessions.put(session.getID(), session);
            response.header("Set-Cookie", COOKIE + "=" + session.getID() + "; Path=/");
        }
        return session;
    }

    public Optional<Session> getSessionById(String id) {
        return Optional.ofNullable(id == null ? null : _sessions.get(id)).filter(session -> !session.isExpired());
    }

    public static class Session {
        private final String _id;
        private volatile User _user;
        private volatile boolean _expired;

        Session(String id) {
            _id = id;
        }

        public String getID() {
            return _id;
        }

        public User getUser() {
            return _user;
        }

        public void setUser(User user) {
            _user = user;
        }

        public boolean isExpired() {
            return _expired;
        }

        public void expire() {
            _expired = true;
        }
    }
}
