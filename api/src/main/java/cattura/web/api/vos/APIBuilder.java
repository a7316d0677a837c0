package cattura.web.api.vos;

import cattura.utils.data_structures.Tuple;
import cattura.utils.parsing.JSON;
import cattura.web.api.exceptions.ForbiddenException;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.annotations.API;
import cattura.web.api.vos.helpers.ParameterHelper;
import cattura.web.api.vos.reflection.APIMethodReflectionHTTPHandler;
import cattura.web.api.vos.reflection.APIMethodReflectionRequestHandler;
import cattura.web.server.interfaces.User;
import cattura.web.server.vos.Parameters;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.ConstructorProperties;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.rest.UriTemplateProcessor;
import org.webbitserver.rest.furi.FuriProcessor;
import org.webbitserver.stub.StubHttpControl;
import org.webbitserver.stub.StubHttpResponse;

/**
 * HttpHandler for the API
 */
@SuppressWarnings("unused,WeakerAccess")
public final class APIBuilder implements HttpHandler {

    /**
     * Variable name for full map of parsed parameters
     */
    public static final String PARSED_API_PARAMETERS = "api-parameters";

    /**
     * Variable name for individual parameter in API request
     */
    public static final String API_PARAMETER_FORMAT = "api-parameter-%s";

    /**
     * Variable name for raw request body object
     */
    public static final String API_REQUEST_BODY = "api-request-body";

    private static final Logger LOGGER = Logger.getLogger(APIBuilder.class.getName());

    /**
     * Variable name for request URI
     */
    private static final String API_REQUEST_URI = "api-request-uri";

    /**
     * Empty segments are kept, which the leading-slash removal in selectMethodForRequest relies
     * on.
     */
    private static final Splitter URI_SPLITTER = Splitter.on('/');

    private static final Joiner URI_JOINER = Joiner.on('/');
    /**
     * All the groups for the API
     */
    private List<APIGroup> _groups = Lists.newArrayList();

    /**
     * Root web server
     */
    private WebServer _server;

    /**
     * JSON parser
     */
    private JSON _json;

    private static final String API_PREFIX = "/api/";

    private static final UriTemplateProcessor API_TEMPLATE_ENGINE = new FuriProcessor();

    /**
     * Build a new API builder
     *
     * @param server The root web server
     */
    public APIBuilder(WebServer server, JSON json) {
        _server = server;
        // Registering here means every request reaches handleHttpRequest before later handlers do.
        _server.add(this);
        _json = json;
    }

    /**
     * Get the web server that this API is tied to
     *
     * @return Web server
     */
    public WebServer getWebServer() {
        return _server;
    }

    /**
     * Get the `HttpHandler` that will bind to the web server
     *
     * @return The `HttpHandler`
     */
    public HttpHandler getHandler() {
        return this;
    }

    /**
     * Get the JSON parser used by the API
     *
     * @return JSON parser
     */
    public JSON getJSON() {
        return _json;
    }

    /**
     * Setup a new API group
     *
     * @param name        Name of the group
     * @param title       Title of the group
     * @param description Description of the group
     * @param version     Version to map the group to
     * @return The new group
     */
    public APIGroup group(String name, String title, String description, int version) {
        // Groups created through this overload are public.
        return group(name, title, description, version, true);
    }

    /**
     * Setup a new API group
     *
     * @param name        Name of the group
     * @param title       Title of the group
     * @param description Description of the group
     * @param version     The version that this group maps to
     * @param isPublic    Is the group publicly visible
     * @return The new group
     */
    public APIGroup group(String name, String title, String description, int version, boolean isPublic) {
        // Groups keep registration order, which decides ties during method selection.
        APIGroup group = new APIGroup(name, title, description, version, isPublic);
        _groups.add(group);

        return group;
    }

    /**
     * Get all groups that have been registered in the API
     *
     * @return List of groups
     */
    public List<APIGroup> getGroups() {
        return ImmutableList.copyOf(_groups);
    }

    /**
     * Get all groups that are publicly viewable
     *
     * @return List of groups
     */
    public List<APIGroup> getPublicGroups() {
        List<APIGroup> groups = Lists.newArrayList();
        for (APIGroup group : _groups) {
            if (group.isPublic()) {
                groups.add(group);
            }
        }
        return ImmutableList.copyOf(groups);
    }

    /**
     * Get all groups that are usable for the specified version
     *
     * @param version Version to select groups for
     * @return List of API groups
     */
    public List<APIGroup> getGroupsOfVersion(int version) {
        List<APIGroup> groups = Lists.newArrayList();
        for (APIGroup group : _groups) {
            // Groups newer than the requested version are left out. For example, asking for 2
            // returns groups of versions 1 and 2 but not 3.
            if (group.getVersion() <= version) {
                groups.add(group);
            }
        }
        return ImmutableList.copyOf(groups);
    }

    /**
     * Get all publicly viewable groups for the specified version
     *
     * @param version Version to select groups for
     * @return List of API groups
     */
    public List<APIGroup> getPublicGroupsOfVersion(int version) {
        List<APIGroup> groups = Lists.newArrayList();
        for (APIGroup group : _groups) {
            if (group.isPublic() && group.getVersion() <= version) {
                groups.add(group);
            }
        }
        return ImmutableList.copyOf(groups);
    }

    /**
     * Get every method in the api
     *
     * @return List of all methods
     */
    public List<APIMethod> getMethods() {
        List<APIMethod> methods = Lists.newArrayList();
        for (APIGroup group : _groups) {
            methods.addAll(group.getMethods());
        }
        return ImmutableList.copyOf(methods);
    }

    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        Tuple.TwoTuple<String, APIMethod> method = selectMethodForRequest(request).orElse(null);

        // Requests outside /api/, or with no matching verb and template, are passed on to the next
        // handler.
        if (method == null) {
            control.nextHandler();
            return;
        }

        // The body is parsed only for JSON content with a non-empty body. getParameters reads the
        // stored map, so this step has to come first.
        if (Strings.nullToEmpty(request.header("Content-Type")).startsWith("application/json")
            && !Strings.isNullOrEmpty(request.body())) {
            request.data(API_REQUEST_BODY, _json.parse(request.body(), Map.class).getOrRethrow());
        }
        // This must be stored before getParameters runs. Otherwise URL parameters are matched
        // against the full request URI, which still carries the "/api/<version>" prefix.
        request.data(API_REQUEST_URI, method.first());
        Map<String, Object> parameters = method.second().getParameters(request);
        // Once stored, later getParameters calls on the same request return this map instead of
        // parsing again.
        request.data(PARSED_API_PARAMETERS, parameters);
        // Each parameter is also exposed under its own key. For example, "id" becomes
        // "api-parameter-id".
        parameters.forEach((key, value) -> request.data(String.format(API_PARAMETER_FORMAT, key), value));
        method.second().handleHttpRequest(request, response, control);
    }

    /**
     * Select the correct API method for handling the given request
     *
     * @param request HttpRequest object
     * @return Optional object containing selected method
     */
    private Optional<Tuple.TwoTuple<String, APIMethod>> selectMethodForRequest(HttpRequest request) {
        if (!request.uri().startsWith(API_PREFIX)) {
            return Optional.empty();
        }

        // Splitter keeps empty strings. For example, "/api/2/users/5" splits to ["", "api", "2",
        // "users", "5"], so the first two removals always take "" and "api". The "/api/" prefix
        // check guarantees at least three parts.
        List<String> uriParts = URI_SPLITTER.splitToList(URI.create(request.uri()).getPath());
        List<String> endpointParts = Lists.newArrayList(uriParts);
        endpointParts.remove(0); // remove empty segment before the leading '/'
        endpointParts.remove(0); // remove 'api'

        // The api-version header takes precedence over the URI. When the header is present, the
        // first segment is never treated as a version, even if it is numeric.
        String versionString = request.header("api-version");
        int targetVersion = -1;
        boolean versionInURI = false;
        if (versionString == null) {
            versionString = endpointParts.get(0);
            versionInURI = true;
        }
        try {
            // The version is parsed as a double and then truncated, so "2.5" selects version 2. A
            // non-numeric value such as "users" leaves the version at -1 (latest) and keeps that
            // segment in the endpoint.
            targetVersion = (int) Double.parseDouble(versionString);
        } catch (NumberFormatException ignored) {
            versionInURI = false;
        }
        if (versionInURI) {
            endpointParts.remove(0);
        }

        // The endpoint has no leading slash and no "api" or version segment, for example
        // "users/5". Method templates must be written relative to that form.
        String requestAPIEndpoint = URI_JOINER.join(endpointParts);

        return selectMethodForRequest(targetVersion, request.method(), requestAPIEndpoint)
            .map(method -> Tuple.TwoTuple.make(requestAPIEndpoint, method));
    }

    /**
     * Select the correct API method for handling the given request
     *
     * @param targetVersion The client requested version. Values below 1 mean latest
     * @param verb          HTTP Verb
     * @param requestURI    The request URI
     * @return Selected API method
     */
    private Optional<APIMethod> selectMethodForRequest(int targetVersion, String verb, String requestURI) {
        APIMethod selectedMethod = null;
        // A positive target version limits the search to groups whose version is at most the
        // target. Zero or a negative value searches every group.
        for (APIGroup group : (targetVersion > 0 ? getGroupsOfVersion(targetVersion) : getGroups())) {
            for (APIMethod method : group.getMethods()) {
                if (!method.getMethod().equalsIgnoreCase(verb)) {
                    continue;
                }
                if (!method.extractParametersFromURI(requestURI).isPresent()) {
                    continue;
                }

                // Only group versions are compared with the target. A method's own version just
                // ranks the matches: the highest wins, and on a tie the first registered stays,
                // because the comparison is strict.
                if (selectedMethod == null || method.getVersion() > selectedMethod.getVersion()) {
                    selectedMethod = method;
                }
            }
        }

        return Optional.ofNullable(selectedMethod);
    }

    /**
     * A group of methods in the API
     */
    public final class APIGroup {

        /**
         * Group name
         */
        private final String _name;

        /**
         * Group description
         */
        private final String _description;

        /**
         * Group pretty-name
         */
        private final String _title;

        /**
         * Is this group publicly viewable?
         */
        private final boolean _public;

        /**
         * What version does this group bind to?
         */
        private final int _version;
        /**
         * List of methods that this group contains
         */
        private final List<APIMethod> _methods = new ArrayList<>();

        /**
         * Create a new API group
         *
         * @param name        Name of the group
         * @param title       Title of the group
         * @param description Description of the method
         * @param version     Which version does the group bind to?
         */
        APIGroup(String name, String title, String description, int version) {
            this(name, title, description, version, true);
        }

        /**
         * Create a new API group
         *
         * @param name        Name of the group
         * @param title       Title of the group
         * @param description Description of the method
         * @param version     Which version does the group bind to?
         * @param isPublic    Is the group viewable through the API request
         */
        APIGroup(String name, String title, String description, int version, boolean isPublic) {
            _name = name;
            _title = title;
            _description = description;
            _public = isPublic;
            _version = version;
        }

        /**
         * Get the name of the group
         *
         * @return Name of the group
         */
        public String getName() {
            return _name;
        }

        /**
         * Get the pretty-name of the group
         *
         * @return Pretty-name of group
         */
        public String getTitle() {
            return _title;
        }

        /**
         * Get the description of the group
         *
         * @return Group description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Is the group publicly viewable?
         *
         * @return Is group publicly viewable?
         */
        public boolean isPublic() {
            return _public;
        }

        /**
         * Get the version that this group binds to
         *
         * @return Group version
         */
        public int getVersion() {
            return _version;
        }

        /**
         * Add a new method to the group
         *
         * @param name        Name of the method
         * @param uri         URI that the method tethers to
         * @param description Description of method
         * @return Method object
         */
        public APIMethod method(String name, String uri, String description) {
            return method(name, ImmutableList.of(uri), description);
        }

        /**
         * Add a new method to the group
         *
         * @param name        Name of the method
         * @param uris        URI that the method tethers to
         * @param description Description of method
         * @return Method object
         */
        public APIMethod method(String name, List<String> uris, String description) {
            return method(name, uris, description, _version);
        }

        /**
         * Add a new method to the group
         *
         * @param name        Name of the method
         * @param uri         URI that the method tethers to
         * @param description Description of method
         * @param version     Mount point version for the API
         * @return Method object
         */
        public APIMethod method(String name, String uri, String description, int version) {
            return method(name, ImmutableList.of(uri), description, version);
        }

        /**
         * Add a new method to the group
         *
         * @param name        Name of the method
         * @param uris        URI that the method tethers to
         * @param description Description of method
         * @param version     Mount point version for the API
         * @return Method object
         */
        public APIMethod method(String name, List<String> uris, String description, int version) {
            APIMethod method = new APIMethod(name, uris, description, version);

            _methods.add(method);

            return method;
        }

        /**
         * Add all methods from the given object to the group
         *
         * @param object Object to add methods from
         * @return API group that method was added to
         */
        public APIGroup addMethodsFrom(Object object) {
            // getMethods returns public methods only, including inherited ones; only those
            // carrying API.Method are registered.
            for (Method method : object.getClass().getMethods()) {
                if (!method.isAnnotationPresent(API.Method.class)) {
                    continue;
                }
                API.Method annotation = method.getAnnotation(API.Method.class);

                String methodName = !Strings.isNullOrEmpty(annotation.name()) ? annotation.name() : method.getName();
                // If no endpoint is given, the method name doubles as the URI template. A version
                // of 0 or less falls back to the group's version.
                String endpoint = !Strings.isNullOrEmpty(annotation.endpoint()) ? annotation.endpoint() : methodName;
                int version = annotation.version() > 0 ? annotation.version() : _version;

                APIMethod apiMethod = method(methodName, endpoint, annotation.description(), version);
                apiMethod.verb(annotation.verb());
                // Explicit permissions take precedence; requireValidUser is only consulted when
                // none are listed.
                if (annotation.requiresPermissions().length > 0) {
                    apiMethod.requireAuth(annotation.requiresPermissions());
                } else if (annotation.requireValidUser()) {
                    apiMethod.requireAuth();
                }
                for (ParameterHelper.Parameter parameter : new ParameterHelper(method).getParameters()) {
                    // Request, response and control arguments are supplied by the handler itself,
                    // not by the client, so they are not listed as API parameters.
                    if (ImmutableSet.of(HttpRequest.class, HttpResponse.class, HttpControl.class).contains(parameter.getType())) {
                        continue;
                    }

                    String description = "";
                    String type = parameter.getType().getName();
                    String name = parameter.getName();
                    Object defaultValue = null;

                    // A single leading "$" or "_" is dropped, so "_id" is exposed as "id". An
                    // API.Parameter name still overrides this.
                    if (name.startsWith("$") || name.startsWith("_")) {
                        name = name.substring(1);
                    }
                    for (Annotation methodAnnotation : parameter.getAnnotations()) {
                        if (methodAnnotation instanceof API.Parameter) {
                            API.Parameter parameterAnnotation = (API.Parameter) methodAnnotation;

                            if (!Strings.isNullOrEmpty(parameterAnnotation.name())) {
                                name = parameterAnnotation.name();
                            }
                            if (!Strings.isNullOrEmpty(parameterAnnotation.type())) {
                                type = parameterAnnotation.type();
                            }
                            // The default is parsed with the same rules as request values, so a
                            // default that does not parse as a number for a numeric type throws
                            // during registration. A non-optional parameter keeps a null default,
                            // which makes it required.
                            if (parameterAnnotation.optional()) {
                                defaultValue = new APIParameterParser(type)
                                    .apply(parameterAnnotation.defaultValue())
                                    .orElse(null);
                            }
                        }
                    }

                    apiMethod.param(type, name, description, defaultValue);
                }

                // The match on "http" ignores case. Any other handler type gets the request
                // handler, which is given the JSON parser.
                if (annotation.handlerType().equalsIgnoreCase("http")) {
                    apiMethod.handler(new APIMethodReflectionHTTPHandler(apiMethod, object, method));
                } else {
                    apiMethod.handler(new APIMethodReflectionRequestHandler(apiMethod, object, method, _json));
                }
            }

            return this;
        }

        /**
         * Get all API methods in the group
         *
         * @return List of API methods
         */
        public List<APIMethod> getMethods() {
            return ImmutableList.copyOf(_methods);
        }
    }

    /**
     * API Parameter
     */
    public final class APIParameter {
        /**
         * Parameter name
         */
        private String _name;

        /**
         * Parameter description
         */
        private String _description;

        /**
         * Parameter type
         */
        private String _type;

        /**
         * Default parameter value (if parameter not required)
         */
        private Object _default;

        /**
         * Create new parameter object
         *
         * @param type        Type (string, int, boolean, objects)
         * @param name        Parameter name
         * @param description Parameter description
         */
        public APIParameter(String type, String name, String description) {
            this(type, name, description, null);
        }

        /**
         * Create new parameter object
         *
         * @param type         Type (string, int, boolean, objects)
         * @param name         Parameter name
         * @param description  Parameter description
         * @param defaultValue Default value
         */
        public APIParameter(String type, String name, String description, Object defaultValue) {
            _name = name;
            _type = type;
            _description = description;
            _default = defaultValue;
        }

        /**
         * Get the parameter name
         *
         * @return Parameter name
         */
        public String getName() {
            return _name;
        }

        /**
         * Get the parameter description. Used in the docs.
         *
         * @return Parameter description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Is this parameter optional?
         *
         * @return Is the parameter optional
         */
        public boolean isOptional() {
            // A parameter counts as optional exactly when it has a non-null default. There is no
            // separate flag.
            return _default != null;
        }

        /**
         * Get the default value
         *
         * @return Default value
         */
        public Object getDefault() {
            return _default;
        }

        /**
         * Parse the supplied string and return the parsed value for this parameter
         *
         * @param rawValue The string value of the parameter
         * @return Parsed value of the parameter
         */
        Object parseValue(String rawValue) {
            // A null raw value yields the default. Text that does not parse as the numeric type
            // throws rather than falling back to the default.
            return new APIParameterParser(_type).apply(rawValue).orElse(_default);
        }

        /**
         * Get the type of parameter
         *
         * @return Parameter type
         */
        public String getType() {
            return _type;
        }

    }

    /**
     * Method in the API that is accessed via a specified URI
     */
    public final class APIMethod implements HttpHandler, Function<HttpRequest, HttpResponse> {

        /**
         * The uri that the method tethers to
         */
        private List<String> _uris;

        /**
         * Method description
         */
        private String _description;

        /**
         * HTTP method name
         */
        private String _method = "POST";

        /**
         * Version of this method, used only to rank methods whose templates both match a request.
         */
        private int _version;

        /**
         * All the parameters (including those specified in the URI)
         */
        private List<APIParameter> _parameters = Lists.newArrayList();

        /**
         * Access restrictions for API method, null while it is open to everyone
         */
        private Predicate<User> _authorization;

        /**
         * Access restrictions description
         */
        private String _authDescription;

        /**
         * API method name
         */
        private String _name;

        /**
         * The actual handler for the request
         */
        private HttpHandler _handler;

        /**
         * Create a new APIMethod object
         *
         * @param name        Name of the method
         * @param uris        URIs that the method tethers to
         * @param description Description of the method
         */
        APIMethod(String name, List<String> uris, String description, int version) {
            _name = name;
            _uris = ImmutableList.copyOf(uris);
            _description = description;
            _version = version;
        }

        /**
         * Set the HTTP method that the API method is invoked with
         *
         * @param method HTTP method
         * @return Self for inline calls
         */
        public APIMethod verb(String method) {
            _method = method;
            return this;
        }

        /**
         * Add a new parameter to the method
         *
         * @param type        Type of the parameter
         * @param name        Name of the parameter
         * @param description Description of the parameter
         * @return Self for inline calls
         */
        public APIMethod param(String type, String name, String description) {
            _parameters.add(new APIParameter(type, name, description));
            return this;
        }

        /**
         * Add a new parameter to the method
         *
         * @param type        Type of the parameter
         * @param name        Name of the parameter
         * @param description Description of the parameter
         * @param defaultVal  Default value for the parameter
         * @return Self for inline calls
         */
        public APIMethod param(String type, String name, String description, Object defaultVal) {
            _parameters.add(new APIParameter(type, name, description, defaultVal));

            return this;
        }

        /**
         * Restrict method to requests that provide an authenticated user
         *
         * @return Self for inline calls
         */
        public APIMethod requireAuth() {
            return requireAuth(Predicates.notNull(),
                "any valid user");
        }

        /**
         * Restrict method to requests that provide an authenticated user with the specified permissions
         *
         * @param permissions Permissions to require for access to method
         * @return Self for inline calls
         */
        public APIMethod requireAuth(String... permissions) {
            // The description lists the permissions; for example, {"read", "write"} gives
            // "...permissions: read, write".
            return requireAuth(user -> user.can(permissions),
                "This method requires the following permissions: "
                    + Joiner.on(", ").join(permissions));
        }

        /**
         * Restrict method to requests that provide an authenticated user and who match an arbitrary predicate
         *
         * @param predicate   Restrictions on the method
         * @param description Description of the restrictions
         * @return Self for inline calls
         */
        public APIMethod requireAuth(Predicate<User> predicate, String description) {
            // A null user is always rejected, whatever the predicate says. Each call replaces the
            // previous restriction instead of combining with it.
            _authorization = user -> user != null && predicate.apply(user);
            _authDescription = description;
            return this;
        }

        /**
         * Use a method on an object as the handler for this API method
         *
         * @param handler Handler for this method
         * @return Self for inline calls
         */
        public APIMethod handler(APIBuilder.Handler handler) {
            // If several methods are named "handle", the last one returned by getMethods is used.
            // That order is not fixed by reflection.
            Method handle = null;
            for (Method method : handler.getClass().getMethods()) {
                if (method.getName().equals("handle")) {
                    handle = method;
                }
            }
            if (handle == null) {
                throw new IllegalArgumentException("Handler object must contain a method called `handle`");
            }
            return handler(new APIMethodReflectionRequestHandler(this, handler, handle, APIBuilder.this._json));
        }

        /**
         * Set the handler for the method
         *
         * @param handler HttpHandler for the method
         * @return Self for inline calls
         */
        public APIMethod handler(HttpHandler handler) {
            // Every handler is wrapped so the authorization check runs before it.
            _handler = new APIHandlerDelegate(handler);

            return this;
        }

        /**
         * Get the method name
         *
         * @return Method name
         */
        public String getName() {
            return _name;
        }

        /**
         * Get the URI that binds to the method
         *
         * @return Method URI
         */
        public String getURI() {
            // The first URI is the primary one. Docs, getSimplifiedURI and getURLParameters look
            // only at it, while matching tries every URI.
            return _uris.get(0);
        }

        /**
         * Get the description of the method
         *
         * @return The method description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Get the HTTP method
         *
         * @return HTTP method
         */
        public String getMethod() {
            return _method;
        }

        /**
         * Get the authentication restrictions, described in plain text
         *
         * @return Description of authentication restrictions
         */
        public String getAuthDescription() {
            return _authDescription;
        }

        /**
         * Get the version that this method is tied to
         *
         * @return Method's version
         */
        public int getVersion() {
            return _version;
        }

        /**
         * Is authentication required to access the method
         *
         * @return Is auth required
         */
        public boolean requiresAuth() {
            return _authorization != null;
        }

        /**
         * Get all the parameters for the method
         *
         * @return List of parameters
         */
        public List<APIParameter> getParameters() {
            return ImmutableList.copyOf(_parameters);
        }

        /**
         * Get all the parameters that are specified in the URI
         *
         * @return List of parameters
         */
        public List<APIParameter> getURLParameters() {
            ImmutableList.Builder<APIParameter> parameters = ImmutableList.builder();
            String uriWithoutOperators = getSimplifiedURI();
            for (APIParameter parameter : getParameters()) {
                // A parameter is a URL parameter when "{name}" appears in the simplified first
                // URI.
                if (uriWithoutOperators.contains("{" + parameter.getName() + "}")) {
                    parameters.add(parameter);
                }
            }

            return parameters.build();
        }

        /**
         * Get the parsed parameter values for the specified request
         *
         * @param request HttpRequest to extract the parameters from
         * @return Parsed map of parameters
         */
        @SuppressWarnings("unchecked")
        public Parameters getParameters(HttpRequest request) {
            // This returns the map stored by APIBuilder.handleHttpRequest, if present, to avoid
            // parsing twice.
            if (request.dataKeys().contains(APIBuilder.PARSED_API_PARAMETERS)) {
                return (Parameters) request.data(APIBuilder.PARSED_API_PARAMETERS);
            }
            Object parsedBody = request.data(APIBuilder.API_REQUEST_BODY);
            Map<String, Object> returnValue = Maps.newLinkedHashMap();
            // The stored endpoint is preferred. Without it, the raw URI, including the prefix and
            // query, is matched against the templates.
            Map parameters = extractParametersFromURI(MoreObjects.firstNonNull(
                (String) request.data(APIBuilder.API_REQUEST_URI),
                request.uri())
            ).orElse(null);
            if (parameters != null) {
                for (APIParameter parameter : getURLParameters()) {
                    // URL parameters are always put, even when their value is null. Request
                    // parameters below are omitted when null.
                    returnValue.put(parameter.getName(), parameter.parseValue((String) parameters.get(parameter.getName())));
                }
            }

            Object value;
            for (APIParameter parameter : getRequestParameters()) {
                // POST reads from the parsed JSON body, if present, or else from form fields.
                // Every other verb reads the query string.
                if (getMethod().equalsIgnoreCase("post")) {
                    if (parsedBody instanceof Map) {
                        // Only string JSON values go through type parsing. Numbers, lists and
                        // objects from the body pass through unchanged.
                        value = ((Map) parsedBody).get(parameter.getName());
                        if (value == null) {
                            value = parameter.getDefault();
                        } else if (value instanceof String) {
                            value = parameter.parseValue((String) value);
                        }
                    } else {
                        value = parameter.parseValue(request.postParam(parameter.getName()));
                    }
                } else {
                    value = parameter.parseValue(request.queryParam(parameter.getName()));
                }

                // Missing values without a default are left out of the map rather than stored as
                // null.
                if (value != null) {
                    returnValue.put(parameter.getName(), value);
                }
            }

            return new Parameters(returnValue);
        }

        /**
         * Get all the request parameters for the method
         *
         * @return List of request parameters
         */
        public List<APIParameter> getRequestParameters() {
            ImmutableList.Builder<APIParameter> parameters = ImmutableList.builder();
            List<APIParameter> urlParameters = getURLParameters();
            for (APIParameter parameter : getParameters()) {
                // This relies on identity, since APIParameter does not override equals, so the
                // same instances must come from _parameters.
                if (!urlParameters.contains(parameter)) {
                    parameters.add(parameter);
                }
            }
            return parameters.build();
        }

        /**
         * Get the real URI (with URI template operators removed)
         *
         * @return URI without operators
         */
        public String getSimplifiedURI() {
            // These are the URI template operator characters. They are stripped inside braces, so
            // "{+path}" becomes "{path}" and "search{?q}" becomes "search{q}".
            final String URI_TEMPLATE_OPERATORS = "+#./;?&=,!@|";
            // In "users{/id}", the slash is moved outside the braces to give "users/{id}", keeping
            // it as a literal path separator.
            String returnURI = getURI().replace("{/", "/{");

            Matcher matcher = Pattern.compile("\\{(.*?)\\}").matcher(returnURI);
            while (matcher.find()) {
                String expression = matcher.group();
                String variable = expression;

                for (char character : URI_TEMPLATE_OPERATORS.toCharArray()) {
                    variable = variable.replace(Character.toString(character), "");
                }

                // replace rewrites every occurrence of the same expression, not just the one
                // found.
                if (!expression.equals(variable)) {
                    returnURI = returnURI.replace(expression, variable);
                }
            }

            return returnURI;
        }

        @Override
        public String toString() {
            return String.format(
                "APIMethod(name=%s; version=%s: %s %s)",
                getName(),
                getVersion(),
                getMethod(),
                getURI()
            );
        }

        /**
         * Extract the parameters from the specified request URI
         *
         * @param uri The URI of the request
         * @return Map of extracted parameters
         */
        public Optional<Map<String, Object>> extractParametersFromURI(String uri) {
            // The first template that matches wins. A null result from extract means no match.
            for (String targetUri : _uris) {
                Map<String, Object> matches = API_TEMPLATE_ENGINE.extract(targetUri, uri);
                if (matches != null) {
                    return Optional.of(matches);
                }
            }
            return Optional.empty();
        }

        @Override
        public HttpResponse apply(HttpRequest request) {
            // This runs the wrapped handler, including its authorization check, against a stub
            // response and control, and returns that stub. Checked exceptions are wrapped in
            // RuntimeException.
            StubHttpResponse response = new StubHttpResponse();
            try {
                _handler.handleHttpRequest(request, response, new StubHttpControl());
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
            return response;
        }

        @Override
        public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
            _handler.handleHttpRequest(req, res, control);
        }

        /**
         * Overrides handler with authentication checking
         */
        private class APIHandlerDelegate implements HttpHandler {

            /**
             * Actual HttpHandler
             */
            private final HttpHandler _delegate;

            /**
             * Create a new handler delegate
             *
             * @param delegate Actual HttpHandler
             */
            APIHandlerDelegate(HttpHandler delegate) {
                _delegate = delegate;
            }

            @Override
            public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
                // On failure, the error response is written and the exception goes no further:
                // the request has been answered.
                try {
                    if (authorize(req, res)) {
                        _delegate.handleHttpRequest(req, res, control);
                    }
                } catch (Exception exception) {
                    handleException(res, exception);
                }
            }

            /**
             * Checks to see if the user has access to the method
             *
             * @param req HttpRequest object
             * @param res Http response
             * @return Is the user authorized
             */
            private boolean authorize(HttpRequest req, HttpResponse res) throws ForbiddenException {
                // The user is read from the "user" data key; an absent entry is treated as an
                // unauthenticated request.
                User user = (User) req.data("user");
                String forbiddenMessage = "Access to '" + _name + "' is forbidden";
                if (user == null) {
                    forbiddenMessage += " for non-authenticated user";
                } else {
                    forbiddenMessage += " for user '" + user.getUsername() + "'";
                }

                // A denied request gets a 403 response and the delegate is skipped. The exception
                // is written, not thrown.
                if (_authorization != null && !_authorization.apply(user)) {
                    ForbiddenException exception = new ForbiddenException(forbiddenMessage);
                    handleException(res, exception);

                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Handle exception and return the result
     *
     * @param response HttpResponse object
     * @param error    Encountered exception
     */
    public void handleException(HttpResponse response, Exception error) {
        int status = 500;
        // Only the exception and its direct cause are checked. A NotFoundException wrapped twice
        // gives 500.
        if (error instanceof NotFoundException || error.getCause() instanceof NotFoundException) {
            status = 404;
        } else if (error instanceof ForbiddenException || error.getCause() instanceof ForbiddenException) {
            status = 403;
        }
        // The body has the form {"error": {"type", "message", "cause"?}} and the response is ended
        // here.
        response.status(status)
            .content(_json.stringify(ImmutableMap.builder()
                .put("error", simpleConvertToMap(error))
                .build()).getVal())
            .end();
    }

    /**
     * Simple interface for an object that handles events in the API
     */
    public interface Handler {

        /**
         * Annotate a method parameter to indicate it's name
         */
        @Target(ElementType.PARAMETER)
        @Retention(RetentionPolicy.RUNTIME)
        @interface Parameter {

            /**
             * Get the name of the parameter
             *
             * @return Parameter name
             */
            String value() default "";

        }

    }

    /**
     * A simple function that will parse parameter values for the API
     */
    private static class APIParameterParser implements Function<String, Optional<Object>> {

        /**
         * Input parameter type
         */
        private final String _type;

        /**
         * Create a new parser for the specified type
         *
         * @param type Input parameter type
         */
        @ConstructorProperties("type")
        public APIParameterParser(String type) {
            _type = type;
        }

        @Override
        public Optional<Object> apply(String rawValue) {
            if (rawValue == null) {
                return Optional.empty();
            }

            // Type names are matched case-insensitively. Unknown types, including "string", return
            // the raw text.
            String type = _type.toLowerCase();

            if (type.equals("int") || type.equals("integer") || type.equals("long")) {
                // All integer types become Long; for example, "42" yields 42L. Integer lists yield
                // Integer elements instead.
                return Optional.of(Long.parseLong(rawValue));
            } else if (type.equals("float") || type.equals("double")) {
                return Optional.of(Double.parseDouble(rawValue));
            } else if (type.equals("list")
                || type.equals("string list")
                || type.equals("list of strings")) {

                // Items are trimmed, so "a, b" gives ["a", "b"]. An empty string gives a
                // one-element list [""].
                return Optional.of(ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")), String::trim)));
            } else if (type.equals("int list")
                || type.equals("integer list")
                || type.equals("list of integers")) {

                return Optional.of(ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")), s -> Integer.parseInt(s.trim()))));
            } else if (type.equals("double list")
                || type.equals("float list")
                || type.equals("list of floats")
                || type.equals("list of doubles")) {

                return Optional.of(ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")), s -> Double.parseDouble(s.trim()))));
            } else if (type.equals("boolean")) {
                // Only "true", in any case, gives true. Any other text gives false and never
                // fails.
                return Optional.of(Boolean.valueOf(rawValue));
            } else {
                return Optional.of(rawValue);
            }
        }

    }

    /**
     * Convert the exception to a hashmap
     *
     * @param error Exception to convert
     * @return The converted map
     */
    private static Map<String, Object> simpleConvertToMap(Throwable error) {
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("type", error.getClass().getSimpleName());
        map.put("message", error.getMessage());
        if (error.getCause() != null) {
            // The cause chain is followed recursively, nesting one map per cause.
            map.put("cause", simpleConvertToMap(error.getCause()));
        }

        return Collections.unmodifiableMap(map);
    }

}
