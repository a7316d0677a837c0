package cattura.web.api.vos.reflection;

import cattura.web.api.vos.APIBuilder;
import cattura.web.server.vos.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Reflection based generic API HTTP request handler that invokes the
 * public API method when a HTTP request comes.
 */
public class APIMethodReflectionHTTPHandler implements HttpHandler {

    /**
     * Object instance, on which the {@link #_targetMethod} gets invoked.
     */
    private final Object _targetInstance;

    /**
     * Actual method to invoke upon processing a HTTP request.
     */
    private final Method _targetMethod;

    /**
     * Reference to the owning public API method.
     */
    private final APIBuilder.APIMethod _owner;

    /**
     * Creates a new reflection-based HTTP request handler that processes method invocation requests.
     *
     * @param owner reference to the owning API method
     * @param targetInstance target method object instance
     * @param targetMethod target method to call upon reception of a request
     */
    public APIMethodReflectionHTTPHandler(APIBuilder.APIMethod owner, Object targetInstance, Method targetMethod) {
        _owner = owner;
        _targetMethod = targetMethod;
        _targetInstance = targetInstance;
    }

    /*
    @see org.webbitserver.HttpHandler#handleHttpRequest(org.webbitserver.HttpRequest, org.webbitserver.HttpResponse, org.webbitserver.HttpControl)
     */
    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {

        try {
            // Accessibility is switched on only for this call. The finally block resets it even
            // when invoke throws.
            _targetMethod.setAccessible(true);
            // The return value is ignored, so the target method has to write and end the response
            // itself. Exceptions from the target arrive wrapped in InvocationTargetException and
            // propagate to the server.
            _targetMethod.invoke(_targetInstance, collectArguments(request, response, control));
        } finally {
            // reset the accessibility after the call
            _targetMethod.setAccessible(false);
        }
    }

    /**
     * Creates a list of method arguments, filling in HTTP specific things
     * and creating a parameters instance.
     *
     * @param request HTTP request that the reflection handler is being called for
     * @param response HTTP response that will be sent to the client
     * @param control control object, see {@link org.webbitserver.HttpControl org.webbitserver.HttpControl}
     * @return argument list
     */
    private Object[] collectArguments(HttpRequest request, HttpResponse response, HttpControl control) {
        // Arguments are chosen only by declared type, in parameter order. Any other type receives
        // null, so a primitive parameter of another type makes invoke throw
        // IllegalArgumentException.
        return Arrays.asList(_targetMethod.getParameterTypes())
                .stream()
                .map(type -> {
                    // Types are compared with ==, so a subtype or supertype of these classes is
                    // not matched and receives null.
                    if (type == HttpRequest.class) {
                        return request;
                    } else if (type == HttpResponse.class) {
                        return response;
                    } else if (type == HttpControl.class) {
                        return control;
                    } else if (type == Parameters.class) {
                        // A new Parameters object is built for each parameter of this type.
                        return _owner.getParameters(request);
                    }
                    return null;
                })
                .collect(Collectors.toList())
                .toArray();
    }

}
