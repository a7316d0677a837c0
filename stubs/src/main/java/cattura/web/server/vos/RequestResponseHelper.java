// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.vos;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/** Stand-in for the host web server's request helper. */
public class RequestResponseHelper {
    private final HttpRequest _request;

    public RequestResponseHelper(HttpRequest request, HttpResponse response) {
        _request = request;
    }

    /** The request's path, without its query. */
    public String uri() {
        return URI.create(_request.uri()).getRawPath();
    }

    /** The query's values, then the form fields', one value each. */
    public Map<String, Object> parameters() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        _request.queryParamKeys().forEach(key -> parameters.put(key, _request.queryParam(key)));
        _request.postParamKeys().forEach(key -> parameters.put(key, _request.postParam(key)));
        return parameters;
    }
}
