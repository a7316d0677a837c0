package cattura.web.api.vos.reflection;

import cattura.utils.parsing.JSON;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.helpers.ParameterHelper;

import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Reflection based generic API HTTP request handler that invokes the
 * public API method when a HTTP request comes.
 */
public class APIMethodReflectionRequestHandler implements HttpHandler {

    /**
     * JSON formatter instance for responses.
     */
    private final JSON _json;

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
     * List of API method parameters, if any.
     */
    private final List<ParameterHelper.Parameter> _methodParameters;

    /**
     * Creates a new reflection-based HTTP request handler that processes method invocation requests.
     *
     * @param owner reference to the owning API method
     * @param targetInstance target method object instance
     * @param targetMethod target method to call upon reception of a request
     * @param json JSON formatter instance
     */
    public APIMethodReflectionRequestHandler(APIBuilder.APIMethod owner, Object targetInstance, Method targetMethod, JSON json) {
        _owner = owner;
        _targetMethod = targetMethod;
        // Parameter names and annotations are resolved once, at construction, and reused for every
        // request.
        _methodParameters = new ParameterHelper(_targetMethod).getParameters();
        _targetInstance = targetInstance;
        _json = json;

        // Accessibility is set once here and never reset.
        _targetMethod.setAccessible(true);
    }

    /*
    @see org.webbitserver.HttpHandler#handleHttpRequest(org.webbitserver.HttpRequest, org.webbitserver.HttpResponse, org.webbitserver.HttpControl)
     */
    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        Map<String, Object> parameters = _owner.getParameters(request);
        List<Object> arguments = Lists.newArrayListWithCapacity(_methodParameters.size());

        for (ParameterHelper.Parameter parameter : _methodParameters) {
            String name = getAPIParameterName(parameter);
            // A request parameter with a matching name takes precedence over injecting the HTTP
            // objects. Its value is passed as is, without conversion, so a type mismatch makes
            // invoke throw IllegalArgumentException.
            if (parameters.containsKey(name)) {
                arguments.add(parameters.get(name));
            } else if (parameter.getType() == HttpRequest.class) {
                arguments.add(request);
            } else if (parameter.getType() == HttpResponse.class) {
                arguments.add(response);
            } else if (parameter.getType() == HttpControl.class) {
                arguments.add(control);
            } else {
                // A missing parameter of any other type becomes null, which invoke rejects for
                // primitive parameters.
                arguments.add(null);
            }
        }

        // Exceptions are not caught here. They propagate to the HTTP server.
        Object value = _targetMethod.invoke(_targetInstance, arguments.toArray(new Object[arguments.size()]));

        // The return value is always written as JSON. A void method returns null from invoke, and
        // that null is what gets serialized.
        response.header("Content-Type", "application/json")
                .content(_json.stringify(value).getOrRethrow())
                .end();
    }

    /**
     * Returns the name of the provided parameter that will be exposed to the public API.
     *
     * If the parameter has an {@link APIBuilder.Handler.Parameter} annotation, its value is used.
     * Otherwise the parameter's real name is used, with the first character cut if it's either $ or _.
     *
     * @param parameter parameter to get the public name of
     * @return public name
     */
    private static String getAPIParameterName(ParameterHelper.Parameter parameter) {
        String name = parameter.getName();

        // Only one leading character is stripped. For example, "_id" becomes "id" and "__id"
        // becomes "_id".
        if (name.startsWith("$") || name.startsWith("_")) {
            name = name.substring(1);
        }

        // The first Handler.Parameter annotation wins. Its value is used as written, without
        // stripping the prefix.
        for (Annotation annotation : parameter.getAnnotations()) {
            if (annotation instanceof APIBuilder.Handler.Parameter) {
                APIBuilder.Handler.Parameter apiParameterAnnotation = (APIBuilder.Handler.Parameter) annotation;
                return apiParameterAnnotation.value();
            }
        }

        return name;
    }
}
