/*
 * Registers the version 2 "logins" HTTP routes on an API group when the object is built, and
 * answers them from the OAuth integration proxy. Read routes list providers and stored logins,
 * turning each login into a plain map through loginToReturnObject. Update, delete and validate
 * requests are passed on as facade notifications by RequestHandler. New logins come from addLogin,
 * which validates and stores a token directly, or from a redirect flow in two steps. In that flow,
 * createLogin must run first: it stores its parameters in _flows under a random state string, and
 * finalizeLogin later looks them up by that state.
 */
package cattura.web.api.v2;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;
import cattura.utils.validators.Validate;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.NotificationRequestHandler;
import cattura.web.server.vos.Parameters;

import com.cattura.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.stub.StubHttpRequest;

/**
 * Public interface for working with logins.
 */
public class LoginsAPI {

	private ApplicationFacade _facade;
    private OAuthProxy _proxy;
    private APIBuilder _builder;
	private APIBuilder.APIGroup _group;
	/**
	 * Pending redirect flows, keyed by the UUID state string issued in createLogin, holding that
	 * request's parameters plus the oauthCallback and rootUrl added later. An entry is removed
	 * only when finalizeLogin reaches its final redirect step.
	 */
	private final Map<String, Settings> _flows = Maps.newLinkedHashMap();

    /**
     * Construct login API interface.
     * @param facade Application facade
     * @param proxy OAuth integration proxy
     * @param builder API builder
     */
    public LoginsAPI(Facade facade, OAuthProxy proxy, APIBuilder builder) {
        // The facade must really be an ApplicationFacade, or construction fails with
        // ClassCastException; it is used later to send notifications.
        _facade = (ApplicationFacade) facade;
        _builder = builder;
        _proxy = proxy;
		// The group must exist before build() runs, because every route is registered on _group.
		_group = _builder.group("logins", "Logins", "Methods to work with logins.", 2);
        build();
    }

    /**
     * Build APIs and routes.
     */
    private void build() {

		// Simple request to get all known login providers
		_group.method("getKnownProviders", "logins/providers", "Get all known providers of logins.")
			.verb("GET")
			.handler(new HttpHandler() {
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					// getOrRethrow passes any JSON serialization failure up to the server instead
					// of writing a partial body.
					response
						.header("Content-Type", "application/json")
						.content(_builder.getJSON().stringify(_proxy.getProviders()).getOrRethrow())
						.end();
				}
			});

		_group.method("getKnownProvider", "logins/providers/{id}", "Get a specific known login provider.")
			.param("string", "id", "ID of provider to request")
			.verb("GET")
			.handler((request, response, control) -> {
				// APIBuilder stores the already parsed route parameters in the request data under
				// PARSED_API_PARAMETERS.
				Settings parameters = ((Parameters) request.data(APIBuilder.PARSED_API_PARAMETERS)).toSettings();
				String id = parameters.getString("id").orElseThrow(() -> new IllegalArgumentException("missing parameter: id"));
				// Linear search with an exact, case-sensitive id match; an unknown id raises
				// NotFoundException and a missing id raises IllegalArgumentException.
				OAuthProxy.Provider provider = _proxy.getProviders().stream().filter(p -> p.getId().equals(id)).findFirst()
					.orElseThrow(() -> new NotFoundException("No provider found with id: " + id));
				response
					.header("Content-Type", "application/json")
					.content(_builder.getJSON().stringify(provider).getOrRethrow())
					.end();
			});

		_group.method("getLogins", "logins/logins", "Get all logins.")
			.verb("GET")
			.handler(new HttpHandler() {
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					// Each stored credential is converted with loginToReturnObject, so the JSON
					// array holds maps, not the credential objects.
					List retval = Lists.newArrayList();
					for (OAuthProxy.OAuthServiceCredentials login : _proxy.getAllCredentials()) {
						retval.add(loginToReturnObject(login));
					}
					response
						.header("Content-Type", "application/json")
						.content(_builder.getJSON().stringify(retval).getOrRethrow())
						.end();
				}
		});

		_group.method("reloadLogins", "logins/reload", "Refresh the logins cache, then get all logins.")
			.verb("GET")
			.handler(new HttpHandler() {
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					// The cache is reloaded before reading, so the list reflects the refreshed
					// state; otherwise this route matches getLogins.
					_proxy.refresh();
					List retval = Lists.newArrayList();
					for (OAuthProxy.OAuthServiceCredentials login : _proxy.getAllCredentials()) {
						retval.add(loginToReturnObject(login));
					}
					response
						.header("Content-Type", "application/json")
						.content(_builder.getJSON().stringify(retval).getOrRethrow())
						.end();
				}
			});

		// The handler needs the APIMethod it belongs to in order to parse its parameters, but that
		// object exists only after the chain returns; the reference is filled before any request
		// can arrive and is read at request time.
		AtomicReference<APIBuilder.APIMethod> getLogin = new AtomicReference<>();
		getLogin.set(_group.method("getLogin", "logins/logins/{token}", "Get a single login.")
			.param("string", "token", "Login token to get")
			.verb("GET")
			.handler(new HttpHandler() {
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					String token = getLogin.get().getParameters(request).getString("token");
					// The path value may be either a login id or its token; no match gives status
					// 404 with a JSON null body.
					OAuthProxy.OAuthServiceCredentials login = _proxy.findLoginByIdOrToken(token).orElse(null);
					response.header("Content-Type", "application/json");
					if (login != null) {
						response
							.content(_builder.getJSON().stringify(loginToReturnObject(login)).getOrRethrow())
							.end();
					} else {
						response
							.status(404)
							.content("null")
							.end();
					}
				}
			}));

		APIBuilder.APIMethod updateLogin = _group.method("updateLogin", "logins/logins/{token}", "Update a single login.")
			.param("string", "token", "Login token to update")
			.param("string", "label", "The label of the login")
			.param("boolean", "shared", "Whether the login is shared (portal logins only)")
			.param("json", "oauthToken", "OAuth token element for updating OAuth credentials (local logins only)", "")
			.verb("POST");
		// The handler is attached after the method is built because RequestHandler needs the
		// method itself to parse parameters.
		updateLogin.handler(new RequestHandler("UPDATE_LOGIN", updateLogin));

		APIBuilder.APIMethod deleteLogin = _group.method("deleteLogin", "logins/logins/{token}", "Delete a single login.")
			.param("string", "token", "Login token to delete")
			.verb("DELETE");
		deleteLogin.handler(new RequestHandler("DELETE_LOGIN", deleteLogin));

		APIBuilder.APIMethod validateLogin = _group.method("validateLogin", "logins/logins/{token}/validate", "Validates a single login.")
			.param("string", "token", "Login token to validate")
			.verb("POST");
		validateLogin.handler(new RequestHandler("VALIDATE_LOGIN", validateLogin));

		_group.method("addLogin", "logins/logins", "Adds a login directly to the database.")
			.param("string", "provider", "Name of provider for this login")
			.param("string", "service", "Alias for provider", "")
			.param("string", "label", "Label for login (default to username)", "")
			.param("string", "token", "OAuth token string", "")
			.param("string", "secret", "OAuth token secret", "")
			.param("string", "refreshToken", "OAuth refresh token", "")
			.verb("POST")
			.handler((request, response, control) -> {
				OAuthToken token = null;
				// A JSON body whose map has an "@class" key is taken as a serialized OAuthToken;
				// any other body falls through to the form parameters.
				if (request.data(APIBuilder.API_REQUEST_BODY) instanceof Map) {
					Map<String, Object> jsonBody = (Map) request.data(APIBuilder.API_REQUEST_BODY);
					if (jsonBody.containsKey("@class")) {
						token = new OAuthToken();
						token.populateFromMap(jsonBody);
					}
				}
				if (token == null) {
					token = new OAuthToken();
					Parameters parameters = (Parameters) request.data(APIBuilder.PARSED_API_PARAMETERS);
					String tokenString = parameters.getString("token", "");
					try {
						// The token parameter may itself hold a JSON token. If parsing it throws
						// IllegalArgumentException, the string is used as the raw token and the
						// other fields come from separate parameters, with service falling back to
						// provider and then to "".
						token.populate(StringMimeType.ofJSON(tokenString));
					} catch (IllegalArgumentException exception) {
						token.setName(parameters.getString("label", ""));
						token.setService(parameters.getString("service", parameters.getString("provider", "")));
						token.setToken(tokenString);
						token.setSecret(parameters.getString("secret", ""));
						token.setRefreshToken(parameters.getString("refreshToken", ""));
					}
				}
				// An empty result from validate, invalid credentials and a failed create each end
				// the request with a RuntimeException.
				OAuthProxy.OAuthServiceCredentials loginCreds = _proxy.validate(OAuthProxy.OAuthServiceCredentials.fromToken(token))
					.orElseThrow(() -> new RuntimeException("Failed to validate login"));
				if (!loginCreds.isValid()) {
					throw new RuntimeException("OAuth credentials are invalid");
				}
				if (!_proxy.createLogin(loginCreds)) {
					throw new RuntimeException("Failed to create login");
				}
				// The stored login is read back by service and token, so the response shows what
				// was saved, including its id.
				OAuthProxy.OAuthServiceCredentials createdLogin = _proxy.getCredentialsForServiceWithToken(token.getService(), token.getToken()).orElse(null);
				if (createdLogin == null) {
					throw new RuntimeException("Failed to find created login");
				}
				response
					.content(_builder.getJSON().stringify(loginToReturnObject(createdLogin)).getOrRethrow())
					.end();
			});

		// A ridiculous number of redirects to create a login. Note
		// that the returnURL parameter should point back to the client on this host,
		// NOT to the API!
		AtomicReference<APIBuilder.APIMethod> createLogin = new AtomicReference<>();
		createLogin.set(_group.method("createLogin", "logins/new/create", "Add a new login.")
			.param("string", "root", "Root URL of this capturecast instance, will be guessed if not given")
			.param("string", "source", "Source of the new login (local or portal)", "")
			.param("string", "provider", "Provider of the login (e.g. google, vimeo, twitter)")
			.param("string", "returnUrl", "URL on this host to redirect to at the end of the flow.", "")
			.verb("GET")
			.handler(new HttpHandler() {
				private static final String PORTAL = "portal";
				private static final String LOCAL = "local";
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					// The parameters are copied into a new map, so the oauthCallback and rootUrl
					// set below land in this copy, which is also the object kept in _flows.
					Settings parameters = new Settings.Default(Maps.newLinkedHashMap(createLogin.get().getParameters(request)));
					String providerId = parameters.getString("provider").get();
					// The login's token is sent to returnUrl at the end, so it must stay on this host
					String returnHost = new URI(parameters.getString("returnUrl").orElse("")).getHost();
					if (returnHost != null && !returnHost.equalsIgnoreCase(URI.create("http://" + request.header("Host")).getHost())) {
						throw new IllegalArgumentException("returnUrl must point to this host: " + returnHost);
					}
					OAuthProxy.Provider provider = _proxy.getProviders().stream()
						.filter(p -> providerId.equals(p.getId())).findFirst()
						.orElseThrow(() -> new NotFoundException("No such provider with id: " + providerId));
					String source = parameters.getString("source").orElse("");
					// Any source other than "portal" or "local" is replaced by the provider's
					// allowed sources, with local preferred. For example, an empty source with a
					// provider that allows only PORTAL becomes "portal"; a provider allowing
					// neither raises RuntimeException.
					if (!source.equals(PORTAL) && !source.equals(LOCAL)) {
						if (provider.getAllowedLoginSources().contains(OAuthProxy.OAuthServiceCredentials.Source.LOCAL)) {
							source = LOCAL;
						} else if (provider.getAllowedLoginSources().contains(OAuthProxy.OAuthServiceCredentials.Source.PORTAL)) {
							source = PORTAL;
						} else {
							throw new RuntimeException("No valid login source found for provider id: " + providerId);
						}
					}
					// The state is stored before redirecting, so finalizeLogin can find the flow
					// when the provider or portal sends the browser back.
					String state = UUID.randomUUID().toString();
					_flows.put(state, parameters);
					String rootUrl = parameters.getString("root")
						.filter(v -> !v.isEmpty())
						.orElseGet(() -> ((requestIsHTTPS(request)) ? "https://" : "http://") + request.header("Host"));
					if (rootUrl.endsWith("/")) {
						rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
					}
					String returnUrl = rootUrl + "/api/2/logins/new/finalize";
					// finalizeLogin passes this exact callback to validateRequest for local
					// logins.
					parameters.set("oauthCallback", returnUrl);
					parameters.set("rootUrl", rootUrl);
					String portalURL = _proxy.getPortalURL().orElse(null);
					if (source.equals(PORTAL)) {
						if (!Validate.isValid(portalURL)) {
							throw new IllegalArgumentException("Requested to create a portal login but no valid portal URL is known to this CaptureCast");
						}
						StringBuilder query = new StringBuilder("?returnUrl=");
						// The state travels inside the encoded return URL, so the portal sends it
						// back as part of that URL; the portal token is added only when one is
						// known.
						query.append(URLEncoder.encode(returnUrl + "?state=" + state, "UTF-8"));
						String token = _proxy.getPortalToken().orElse(null);
						if (token != null) {
							query.append("&token=").append(token);
						}
						response
							.status(302)
							.header("Location", portalURL + "/login/create/" + provider.getId() + query)
							.end();
					} else if (source.equals(LOCAL)) {
						// The state is added with '&', so it follows the query of the URL
						// generated by the proxy.
						response
							.status(302)
							.header("Location", _proxy.generateRedirectURL(_proxy.getServiceWithCallbackURL(provider.getId(), returnUrl)) + "&state=" + state)
							.end();
					} else {
						response
							.status(400)
							.content("null")
							.end();
					}
				}
			}));

		AtomicReference<APIBuilder.APIMethod> finalizeLogin = new AtomicReference<>();
		finalizeLogin.set(_group.method("finalizeLogin", "logins/new/finalize", "Finalize an OAuth login added locally or through the portal.")
			.param("string", "token", "Token returned by the portal.")
			.param("string", "error", "Error returned by the portal.")
			.param("string", "state", "State string generated by logins/new/create")
			.param("string", "returnUrl", "URL to redirect to, provided to logins/new/create", "")
			.param("string", "provider", "Provider.")
			.param("string", "oauth_token", "Token returned by the provider.")
			.param("string", "oauth_verifier", "Verifier returned by the provider.")
			.param("string", "code", "Authorization code returned by the provider.")
			.verb("GET")
			.handler(new HttpHandler() {
				// limit(2) splits only at the first '?', leaving any later '?' inside the second
				// part.
				private final Splitter QUERY_SPLITTER = Splitter.on('?').limit(2).omitEmptyStrings().trimResults();
				@Override
				public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
					// Clean up request URI and force parameter parsing
					List<String> uriParts = QUERY_SPLITTER.splitToList(request.uri());
					StubHttpRequest stubRequest = new StubHttpRequest();
					// A callback that already carries "?state=" can come back with another '?'
					// added, so each '?' after the first becomes '&': "/finalize?state=a?token=b"
					// becomes "/finalize?state=a&token=b". A URI with no query has no second part
					// and throws here.
					stubRequest.uri(uriParts.get(0) + '?' + uriParts.get(1).replace('?', '&'));
					// Now build the real parameter map
					Parameters parameters = finalizeLogin.get().getParameters(stubRequest);
					// Attempt to get the final credentials
					String token = parameters.getString("token", "");
					OAuthProxy.OAuthServiceCredentials loginCreds;
					// It's possible the portal was using a different provider
					// name than CaptureCast, so we look up our provider info
					// using the state parameter from the initial request
					// (which was saved in the _flows map). A state that was
					// never issued ends the flow here.
					String state = parameters.getProperty("state", "");
					// An unknown state raises NotFoundException. The provider and returnUrl come
					// from the stored flow, not from this request.
					Settings flowParameters = Optional.ofNullable(_flows.get(state)).orElseThrow(() -> new NotFoundException("No login flow with state: " + state));
					String provider = flowParameters.getString("provider").orElse("");
					String returnUrl = flowParameters.getString("returnUrl").get();
					URI parsedReturnUri = new URI(returnUrl);
					StringBuilder query = new StringBuilder();
					// The raw query already on returnUrl is kept, and the new pairs are joined
					// after it with '&'.
					if (!Strings.isNullOrEmpty(parsedReturnUri.getRawQuery())) {
						query.append(parsedReturnUri.getRawQuery()).append("&");
					}
					// Order of cases: a returned error wins, then a portal token, and otherwise
					// the local OAuth exchange.
					String error = parameters.getString("error", "");
					if (!error.isEmpty()) {
						// No credentials because we have an error
						loginCreds = null;
					} else if (!token.isEmpty()) {
						loginCreds = _proxy.finalizeRemoteLogin(token).orElse(null);
					} else {
						// Get the OAuth parameters returned by the provider
						String oauthToken = parameters.getString("oauth_token", "");
						// oauth_verifier falls back to the code parameter, so both verifier and
						// authorization-code replies are accepted.
						String oauthVerifier = parameters.getString("oauth_verifier", parameters.getString("code", ""));
						String callback = flowParameters.getString("oauthCallback").get();

						// The access token returned here is used to look up the credentials just
						// stored for this provider.
						String accessToken = _proxy.validateRequest(provider, callback, oauthToken, oauthVerifier);
						loginCreds = _proxy.getCredentialsForServiceWithToken(provider, accessToken).get();
					}

					if (loginCreds != null) {
						// Each value is URL-encoded. The source is reported as "portal" when the
						// credential's source starts with "portal:", and as "local" otherwise.
						query.append("token=").append(URLEncoder.encode(loginCreds.getToken(), "UTF-8")).append("&label=").append(URLEncoder.encode(loginCreds.getLabel(), "UTF-8")).append("&provider=").append(URLEncoder.encode(loginCreds.getService(), "UTF-8")).append("&source=").append((loginCreds.getSource().startsWith("portal:")) ? "portal" : "local");
					} else {
						// Missing credentials with no error from the caller are reported as
						// "Failed to save token", so the incident below is raised in that case
						// too.
						error = (!error.isEmpty())? error : "Failed to save token";
						query.append("error=").append(URLEncoder.encode(error, "UTF-8"));
					}

					// If there was an error, then all of the credential
					// mechanisms should fail, so log an incident so the
					// client knows what happened.
					if (!Strings.isNullOrEmpty(error)) {
						// The incident is a non-internal warning tagged with the provider, and it
						// is sent to HANDLE_EXCEPTION through a 1000 ms countdown rather than at
						// once.
						IncidentReport incident = new IncidentReport("Failed to create " + provider + " account in portal: " + error);
						incident.setLevel(Level.WARNING);
						incident.setMetadata(ImmutableMap.of("provider", provider));
						incident.setInternal(false);
						Time.VO.Timeout.countdown(1000, new Time.VO.Timeout.Listener() {
							public void onTimeout() {
								_facade.sendNotification("HANDLE_EXCEPTION", incident);
							}
						});
					}

					// Removing the entry makes each state single-use: a repeated finalize with the
					// same state gets NotFoundException.
					_flows.remove(state);

					// Manually rebuild URI; the query is encoded already, so it
					// is appended as it is, with the fragment after it
					response
						.status(302)
						.header("Location", new URI(
								parsedReturnUri.getScheme(),
								parsedReturnUri.getUserInfo(),
								parsedReturnUri.getHost(),
								parsedReturnUri.getPort(),
								parsedReturnUri.getPath(),
								null,
								null
						).toString() + "?" + query + (parsedReturnUri.getRawFragment() == null ? "" : "#" + parsedReturnUri.getRawFragment()))
						.end();
				}
		}));
    }

	/**
	 * Basic request handler used to process simple pushes
	 * to logins-related notifications.
	 */
	private class RequestHandler extends NotificationRequestHandler {
		/**
		 * As an inner class it takes the outer facade and the builder's JSON serializer, and the
		 * notification name picks which login action runs.
		 */
		public RequestHandler(String notification, APIBuilder.APIMethod method) {
			super(_facade, notification, method, _builder.getJSON());
		}

		@Override
		protected Object prepareReturnValue(Object retval) {
			// The reply to the notification is expected to be credentials; a null reply comes back
			// as null.
			return loginToReturnObject((OAuthProxy.OAuthServiceCredentials) retval);
		}
	}

    /**
     * Convert credentials to an object for returning over the API.
     * @param login Credentials to convert
     * @return Object to return
     */
    private Object loginToReturnObject(OAuthProxy.OAuthServiceCredentials login) {
        // A null login maps to null. Otherwise a LinkedHashMap keeps the keys in the order they
        // are put, with the token given as a nested map.
        if (login == null) {
            return null;
        } else {
			Map retval = Maps.newLinkedHashMap();
			retval.put("id", login.getId());
			retval.put("token", login.asToken().toMap());
			retval.put("username", login.getUsername());
			retval.put("label", login.getLabel());
			retval.put("service", login.getService());
			retval.put("valid", login.isValid());
			retval.put("tiedToPortalToken", login.isTiedToPortalToken());
			retval.put("isFromPortal", login.isFromPortal());
			return retval;
        }
    }

	private boolean requestIsHTTPS(HttpRequest request) {
		return (request.hasHeader("X-Forwarded-Proto") && request.header("X-Forwarded-Proto").equals("https"))
			|| (request.hasHeader("Referer") && request.header("Referer").startsWith("https://"));
	}
}
