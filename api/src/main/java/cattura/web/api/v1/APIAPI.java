/*
 * Exposes API-key management and a multicall endpoint through the builder's "api" group. The
 * constructor registers the group and calls build. Build adds the multicall handler by hand, then
 * lets the builder collect the @API.Method methods of this object. Key methods read and write keys
 * through APIKeyProxy, which stores only a hash of each generated key string. Multicall turns each
 * item of a JSON array or object into a stub sub-request that reuses the parent's session, user,
 * headers and cookies. It routes each sub-request back through the same builder and returns the
 * parsed responses in the same shape as the input.
 */
package cattura.web.api.v1;

import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.network.HTTPUtilities;
import cattura.utils.string.StringUtilities;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.model.APIKeyProxy;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.annotations.API;
import cattura.web.server.interfaces.User;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import java.beans.ConstructorProperties;
import java.net.HttpCookie;
import java.net.SocketAddress;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.webbitserver.HttpRequest;
import org.webbitserver.stub.StubHttpControl;
import org.webbitserver.stub.StubHttpRequest;
import org.webbitserver.stub.StubHttpResponse;

public
class APIAPI
{
    /**
     * Used for both permissions and roles. For example, `"read, write,,admin"` becomes `[read,
     * write, admin]`.
     */
    private final static Splitter PERMISSIONS_SPLITTER =
        Splitter.on(',').trimResults().omitEmptyStrings();

    private final APIBuilder _builder;
    private final APIBuilder.APIGroup _group;
    private final APIKeyProxy _proxy;

    public APIAPI(APIKeyProxy      proxy,
                  APIBuilder       builder)
    {
        _proxy = proxy;
        _builder = builder;
        _group  = builder.group("api",
                               "API",
                               "Methods to work with the API.",
                               1);
        // Must run last, because build uses both `_builder` and `_group`.
        build();
    }

    private
    void build()
    {
        _group.method("multicall", "api/multicall", "Perform a multicall.")
                .verb("post")
                .param("json", "calls", "JSON array or object containing objects which each describe a single call to be made. The available keys are `uri` (alias `url`, `path`, `endpoint`) and `parameters`.")
                .handler((request, response, control) ->
                {
                    // The parsed value is a Map or a List; performMulticall rejects any other
                    // shape.
                    final Object calls =
                        _builder.getJSON()
                            .parse((String) request.data("api-parameter-calls"))
                            .getOrRethrow();

                    // The response is written only after every sub-call has finished, as one JSON
                    // document.
                    response.header("Content-Type", "application/json")
                        .content(_builder
                            .getJSON()
                            .stringify(performMulticall(request, calls))
                            .getOrRethrow())
                        .end();
                });

        // Registers the annotated key methods after the hand-built multicall method.
        _group.addMethodsFrom(this);
    }

    @API.Method(endpoint = "api/keys",
                description = "Returns a list of all API keys.",
                verb = "GET")
    public
    List<Key> getKeys()
    {
        return _proxy.getKeys()
            .stream()
            .map(Key::new)
            .collect(Collectors.toList());
    }

    @API.Method(endpoint = "api/keys",
                description = "Create an API key.",
                verb = "POST")
    public
    AddKeyResult addKey(String label,
                        String permissions,
                        String roles)
    {
        final APIKeyProxy.APIKey key = new APIKeyProxy.APIKey();
        // The plain 32-character string leaves this method only inside the AddKeyResult. The key
        // stores its hash, so the plain string cannot be read back later.
        final String keyString = StringUtilities.createRandomString(32);

        key.setLabel(label);
        key.setId(UUID.randomUUID().toString());
        key.setKey(_proxy.getKeyHashFunction().newHasher()
            .putString(keyString, Charsets.UTF_8)
            .hash().toString());

        // A null argument leaves the field unset. Key.getRoles copes with a key that has no roles.
        if (permissions != null)
        {
            key.setPermissions(PERMISSIONS_SPLITTER.splitToList(permissions));
        }

        if (roles != null)
        {
            key.setRoles(PERMISSIONS_SPLITTER.splitToList(roles));
        }

        _proxy.addKey(key);

        return new AddKeyResult(keyString, new Key(key));
    }

    @API.Method(endpoint = "api/keys/{id}",
                description = "Create an API key.",
                verb = "POST")
    public
    Key updateKey(String id,
                  String label,
                  String permissions,
                  String roles) throws NotFoundException
    {
        // Fields passed as null keep their current values, so callers can change just one of
        // label, permissions or roles.
        final APIKeyProxy.APIKey key = _proxy.getKeyById(id).orElse(null);

        if (key == null)
        {
            throw new NotFoundException("No such API key " + id);
        }

        if (label != null)
        {
            key.setLabel(label);
        }

        if (permissions != null)
        {
            key.setPermissions(PERMISSIONS_SPLITTER.splitToList(permissions));
        }

        if (roles != null)
        {
            key.setRoles(PERMISSIONS_SPLITTER.splitToList(roles));
        }

        // The edited key is written back through addKey, as the two setters below also do.
        _proxy.addKey(key);

        return new Key(key);
    }

    @API.Method(endpoint = "api/keys/{id}/permissions",
                description = "Set permissions on an API key.",
                verb = "POST")
    public
    List<String> setKeyPermissions(String id,
                                   String permissions) throws NotFoundException
    {
        final APIKeyProxy.APIKey key = _proxy.getKeyById(id).orElse(null);

        if (key == null)
        {
            throw new NotFoundException("No such API key " + id);
        }

        // Replaces the whole list rather than merging with it; an empty string gives an empty
        // list.
        key.setPermissions(PERMISSIONS_SPLITTER.splitToList(permissions));
        _proxy.addKey(key);

        return key.getPermissions();
    }

    @API.Method(endpoint = "api/keys/{id}/roles",
                description = "Set roles on an API key.",
                verb = "POST")
    public
    List<String> setKeyRoles(String id,
                             String roles) throws NotFoundException
    {
        final APIKeyProxy.APIKey key = _proxy.getKeyById(id).orElse(null);

        if (key == null)
        {
            throw new NotFoundException("No such API key " + id);
        }

        key.setRoles(PERMISSIONS_SPLITTER.splitToList(roles));
        _proxy.addKey(key);

        return key.getRoles();
    }

    @API.Method(endpoint = "api/keys/{id}",
                description = "Remove an API key.",
                verb = "DELETE")
    public
    boolean removeKey(String id)
    {
        // An unknown id answers false here, whereas the update methods throw NotFoundException.
        final APIKeyProxy.APIKey key = _proxy.getKeyById(id).orElse(null);

        if (key == null)
        {
            return false;
        }

        _proxy.removeKey(key);

        return true;
    }

    /**
     * Flattens the plain key string and the key's view fields into one object for the response.
     */
    public static class AddKeyResult
    {
        private final String _key;
        private final Key _keyObject;

        public String getId()
        {
            return _keyObject.getId();
        }

        public String getKey()
        {
            return _key;
        }

        public String getLabel()
        {
            return _keyObject.getLabel();
        }

        public List<String> getPermissions()
        {
            return _keyObject.getPermissions();

        }

        public List<User.Role> getRoles()
        {
            return _keyObject.getRoles();
        }

        /**
         * @param key The API key
         * @param keyObject The view object of the key.
         */
        @ConstructorProperties({"key", "keyObject"})
        public AddKeyResult(String key, Key keyObject)
        {
            _key = key;
            _keyObject = keyObject;
        }
    }

    /**
     * Read-only view that exposes the id, label, permissions and roles of a stored key but not its
     * stored hash.
     */
    public static class Key
    {
        private final APIKeyProxy.APIKey _key;

        public String getId()
        {
            return _key.getId();
        }

        public String getLabel()
        {
            return _key.getLabel();
        }

        public List<String> getPermissions()
        {
            return _key.getPermissions();

        }

        public List<User.Role> getRoles()
        {
            // Stored role names that User.Role::get does not recognise are silently dropped from
            // the view. A key made without roles has none.
            return Optional.ofNullable(_key.getRoles()).orElse(ImmutableList.of())
                .stream()
                .map(User.Role::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        }

        /**
         * Create a view object of the given API key.
         *
         * @param key The API key
         */
        @ConstructorProperties("key")
        public Key(APIKeyProxy.APIKey key)
        {
            _key = key;
        }
    }

    /**
     * Perform a multicall.
     *
     * @param parent The request which spawned the call.
     * @param calls The JSON object describing the calls to make.
     *
     * @return The JSON object containing the results of those calls.
     */
    private
    Object performMulticall(HttpRequest parent,
                            Object      calls)
    {
        // The shape of the result follows the shape of the input: an object gives an object, and
        // an array gives an array.
        if (calls instanceof Map)
        {
            return multicallFromMap(parent, (Map) calls);
        }
        else if (calls instanceof List)
        {
            return multicallFromList(parent, (List) calls);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported argument type (must be array or object)");
        }
    }

    /**
     * Perform the specific calls represented by a JSON map.
     *
     * @param parent The request which spawned the call.
     * @param calls The JSON object describing the calls to make.
     *
     * @return The JSON object containing the results of those calls.
     */
    private
    Map multicallFromMap(HttpRequest            parent,
                         Map<String, Object> calls)
    {
        // Each input name becomes the result name for that call. For example,
        // `{"keys":"api/keys"}` becomes `{"keys":[...]}`.
        return calls.entrySet()
                .stream()
                .map(entry -> new AbstractMap.SimpleImmutableEntry<>(
                    entry.getKey(),
                    performCall(parent, entry.getValue())))
                // Collected into a HashMap by hand, since a call may answer null, which toMap refuses.
                .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), Map::putAll);
    }

    /**
     * Perform the specific calls represented by a JSON list.
     *
     * @param parent The request which spawned the call.
     * @param calls The JSON object describing the calls to make.
     *
     * @return The JSON object containing the results of those calls.
     */
    private
    List multicallFromList(HttpRequest       parent,
                           List<Object> calls)
    {
        // Results keep the order of the input array, one entry per call.
        return calls.stream()
            .map(call -> performCall(parent, call))
            .collect(Collectors.toList());
    }

    /**
     * Perform a single multicall call item.
     *
     * @param parent The request which spawned the call.
     * @param call The JSON object describing the call to make.
     *
     * @return The JSON object representing an object to return.
     */
    private
    Object performCall(HttpRequest parent,
                       Object      call)
    {
        try
        {
            // SubRequest takes cookies, timestamp, remote address and fallback headers from the
            // parent, so handlers see the caller's context.
            final StubHttpRequest request = new SubRequest(parent);
            /*
             * Copy over all the requisite data points to allow some of the API
             * handlers to work.
             */
            Stream.of("session", "user")
                    .forEach(sessionKey ->
                            request.data(sessionKey, parent.data(sessionKey)));

            /*
             * Make sure that we can handle the incoming request.
             */
            if (call instanceof String)
            {
                /*
                 * For compactness you can provide just a string as the
                 * specification for what to call.
                 */
                request.uri((String) call);
            }
            else if (call instanceof Map)
            {
                // Only the first alias found is used. If both "uri" and "path" are present, "uri"
                // wins.
                final Map<String, Object> description = (Map<String, Object>) call;

                for (final String key : ImmutableList.of("uri", "url", "endpoint", "path"))
                {
                    if (description.containsKey(key))
                    {
                        request.uri((String) description.get(key));

                        break;
                    }
                }

                for (final String key : ImmutableList.of("method", "verb"))
                {
                    if (description.containsKey(key))
                    {
                        request.method((String) description.get(key));

                        break;
                    }
                }

                // Any parameters force a POST with a form-encoded body, even if the call named
                // another method. For example, `{"uri":"api/keys","parameters":{"label":"x"}}`
                // posts `label=x`, as encoded by makeQueryString.
                final Map<String, Object> parameters =
                    (Map<String, Object>) description.get("parameters");

                if (parameters != null)
                {
                    request
                        .method("post")
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .body(HTTPUtilities.makeQueryString(parameters));
                }
            }
            else
            {
                throw new IllegalArgumentException("Unsupported argument type (must be string or object)");
            }

            /*
             * Create a response & control and route the request through the
             * builder.
             */
            final StubHttpResponse response = new StubHttpResponse();

            // The same builder that serves real requests handles the sub-request; its content is
            // read right after this call returns.
            _builder.handleHttpRequest(request,
                                       response,
                                       new StubHttpControl(request, response));

            // A body that parses as JSON is returned as structure; otherwise the raw text is
            // returned.
            return _builder.getJSON()
                .parse(response.contentsString())
                .or(response.contentsString());
        }
        /*
         * All exceptions are handled.
         */
        catch (final Exception exception)
        {
            // A failing call becomes an error map in its own slot, so the other calls in the batch
            // still produce results.
            return ExceptionUtils.convertToMap(exception);
        }
    }

    /**
     * Inner class so it can be built per call; it keeps a reference to the request that started
     * the multicall.
     */
    private
    class SubRequest
        extends StubHttpRequest
    {
        private HttpRequest _parent;

        SubRequest(HttpRequest parent)
        {
            _parent = parent;
        }

        /**
         * Timestamp and remote address come from the parent, since the stub was never received
         * over a connection.
         */
        @Override
        public
        long timestamp()
        {
            return _parent.timestamp();
        }

        @Override
        public
        SocketAddress remoteAddress()
        {
            return _parent.remoteAddress();
        }

        @Override
        public
        List<Map.Entry<String, String>> allHeaders()
        {
            // Parent headers come first, followed by any headers set on the sub-request itself.
            return Streams.concat(_parent.allHeaders().stream(),
                                  super.allHeaders().stream())
                .collect(Collectors.toList());
        }

        @Override
        public
        List<String> headers(String name)
        {
            return Streams.concat(_parent.headers(name).stream(),
                                  super.headers(name).stream())
                .collect(Collectors.toList());
        }

        @Override
        public
        boolean hasHeader(String name)
        {
            // True if either the parent request or the sub-request has the header.
            return _parent.hasHeader(name) ||
                   super.hasHeader(name);
        }

        @Override
        public
        String header(String key)
        {
            // The sub-request's own value wins. For example, the form Content-Type set for
            // parameters hides the parent's Content-Type.
            if (super.hasHeader(key))
            {
                return super.header(key);
            }
            else
            {
                return _parent.header(key);
            }
        }

        @Override
        public
        List<HttpCookie> cookies()
        {
            // Cookies come only from the parent; a sub-request cannot add its own.
            return _parent.cookies();
        }

        @Override
        public
        HttpCookie cookie(String name)
        {
            return _parent.cookie(name);
        }

        @Override
        public
        String cookieValue(String name)
        {
            return _parent.cookieValue(name);
        }
    }
}
