/*
 * Provides login and session endpoints in a "userSessions" group that the constructor creates
 * itself from the builder. startSession authenticates a username and password and attaches the
 * user to the caller's session. The other three endpoints resolve a session through
 * getSessionForAPIRequest, where the id "me" means the session of the calling request. The two
 * lookup endpoints answer 404 with "null" when the session is missing, expired or has no user.
 */
package cattura.web.api.v1;

import cattura.web.api.APIPlugin;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.APIBuilder;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserSessionProxy;

import java.util.Map;
import java.util.Optional;

import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SessionAPI {

	private final UserSessionProxy _sessionProxy;
	private final AuthenticationProxy _authenticationProxy;
	private final APIBuilder.APIGroup _group;

	public SessionAPI(UserSessionProxy sessionProxy, AuthenticationProxy authenticationProxy, APIBuilder builder) {
		_sessionProxy = sessionProxy;
		_authenticationProxy = authenticationProxy;

		_group = builder.group("userSessions", "User Sessions", "Methods to start and stop user sessions (i.e. login).", 1);

		build();
	}

	private void build() {
		_group.method("startSession", "userSessions/start", "Start a user session. Returns the session id.")
				.param("string", "username", "Username")
				.param("string", "password", "Password")
				.handler((httpRequest, httpResponse, httpControl) -> {
					// Parameters are read from the request data that APIBuilder has already
					// parsed, so this handler needs no reference to its own method object.
					Map<String, Object> parameters = (Map) httpRequest.data(APIBuilder.PARSED_API_PARAMETERS);
					User user = _authenticationProxy.authenticate(
							(String) parameters.get("username"),
							(String) parameters.get("password")
					).orElse(null);

					if (user == null) {
						// A failed login ends the handler with an exception instead of writing a
						// response.
						throw new RuntimeException("Invalid user or incorrect password supplied");
					} else {
						// The session is taken from the current request and response. The user is
						// attached to it, and its ID is returned as a quoted JSON string, for
						// example an ID abc comes back as "abc".
						UserSessionProxy.Session session = _sessionProxy.getSessionForRequest(httpRequest, httpResponse);
						session.setUser(user);
						httpResponse.header("Content-Type", "application/json").content(String.format("\"%s\"", session.getID())).end();
					}
				});

		_group.method("getSessionUser", "userSessions/{id}/user", "Get user info for a session. Returns null (404) if session does not exist.")
				.verb("get")
				.param("string", "id", "Session ID")
				.handler((httpRequest, httpResponse, httpControl) -> {
					UserSessionProxy.Session session = getSessionForAPIRequest(httpRequest, httpResponse).orElse(null);
					// A session counts only if it exists, has not expired and still has a user;
					// one emptied by stopSession fails the last check.
					if (session != null && !session.isExpired() && session.getUser() != null) {
						httpResponse.header("Content-Type", "application/json").content(APIPlugin.stringify(session.getUser())).end();
					} else {
						httpResponse.status(404).content("null").end();
					}
				});

		_group.method("getSession", "userSessions/{id}", "Get a user session.")
				.verb("get")
				.param("string", "id", "Session ID")
				.handler((httpRequest, httpResponse, httpControl) -> {
					UserSessionProxy.Session session = getSessionForAPIRequest(httpRequest, httpResponse).orElse(null);
					if (session != null && !session.isExpired() && session.getUser() != null) {
						// Unlike getSessionUser, this serializes the whole session object rather
						// than just its user.
						httpResponse.header("Content-Type", "application/json").content(APIPlugin.stringify(session)).end();
					} else {
						httpResponse.status(404).content("null").end();
					}
				});

		_group.method("stopSession", "userSessions/{id}", "Stop a user session.")
				.verb("delete")
				.param("string", "id", "Session ID")
				.handler((httpRequest, httpResponse, httpControl) -> {
					// Only a session that cannot be found gives NotFoundException; one that has
					// already expired is cleared and expired again, and the reply is still "true".
					UserSessionProxy.Session session = getSessionForAPIRequest(httpRequest, httpResponse).orElseThrow(() -> new NotFoundException("No such session"));
					session.setUser(null);
					session.expire();
					httpResponse.header("Content-Type", "application/json").content("true").end();
				});


	}

	private Optional<UserSessionProxy.Session> getSessionForAPIRequest(HttpRequest httpRequest, HttpResponse httpResponse) {
		// The {id} path segment is read from request data under "api-parameter-id".
		String sessionId = (String) httpRequest.data("api-parameter-id");
		UserSessionProxy.Session session;
		// "me" selects the caller's own session. The false argument is passed only on this path,
		// while any other value is looked up by ID.
		if (sessionId.equals("me")) {
			session = _sessionProxy.getSessionForRequest(httpRequest, httpResponse, false);
		} else {
			session = _sessionProxy.getSessionById(sessionId).orElse(null);
		}
		return Optional.ofNullable(session);
	}
}
