// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.interfaces;

import java.util.Optional;
import java.util.function.Function;

import org.webbitserver.HttpRequest;

/** Stand-in for the host web server's authenticator: finds the user a request acts as, if any. */
public interface Authenticator extends Function<HttpRequest, Optional<User>> {
}
