// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.integration;

import com.cattura.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Stand-in for the host's logins at sign-in services. Providers and the portal are plain
 * stand-ins: an access token is derived from what the flow sends, and a login is valid when it
 * names a known provider and has a token.
 */
public class OAuthProxy extends Proxy {
    public static final String NAME = "OAuthProxy";
    private final List<Provider> _providers;
    private final String _portalURL;
    private final String _portalToken;
    private final Map<String, OAuthServiceCredentials> _logins = new ConcurrentHashMap<>();

    public OAuthProxy(List<Provider> providers, String portalURL, String portalToken) {
        super(NAME);
        _providers = providers;
        _portalURL = portalURL;
        _portalToken = portalToken;
    }

    public Collection<Provider> getProviders() {
        return _providers;
    }

    public Iterable<OAuthServiceCredentials> getAllCredentials() {
        return List.copyOf(_logins.values());
    }

    /** The logins are kept in memory, so there is nothing to reload: each is validated again. */
    public void refresh() {
        _logins.values().forEach(this::validate);
    }

    public Optional<OAuthServiceCredentials> findLoginByIdOrToken(String idOrToken) {
        return _logins.values().stream()
            .filter(login -> Objects.equals(login.getId(), idOrToken) || Objects.equals(login.getToken(), idOrToken))
            .findFirst();
    }

    public Optional<OAuthServiceCredentials> validate(OAuthServiceCredentials login) {
        login.setValid(!Strings.isNullOrEmpty(login.getToken()) && provider(login.getService()).isPresent());
        return Optional.of(login);
    }

    public boolean createLogin(OAuthServiceCredentials login) {
        _logins.put(login.getId(), login);
        return true;
    }

    public boolean deleteLogin(OAuthServiceCredentials login) {
        return _logins.remove(login.getId()) != null;
    }

    public Optional<OAuthServiceCredentials> getCredentialsForServiceWithToken(String service, String token) {
        return _logins.values().stream()
            .filter(login -> Objects.equals(login.getService(), service) && Objects.equals(login.getToken(), token))
            .findFirst();
    }

    public Optional<String> getPortalURL() {
        return Optional.ofNullable(_portalURL);
    }

    public Optional<String> getPortalToken() {
        return Optional.ofNullable(_portalToken);
    }

    public OAuthService getServiceWithCallbackURL(String providerId, String callbackURL) {
        return new OAuthService(provider(providerId).orElseThrow(), callbackURL);
    }

    public String generateRedirectURL(OAuthService service) {
        return service.getProvider().getAuthorizeUrl() + "?oauth_callback=" + URLEncoder.encode(service.getCallbackURL(), StandardCharsets.UTF_8);
    }

    /** Exchanges the provider's answer for an access token and stores the login it opens. */
    public String validateRequest(String providerId, String callbackURL, String requestToken, String verifier) {
        provider(providerId).orElseThrow(() -> new IllegalArgumentException("No such provider: " + providerId));
        if (Strings.isNullOrEmpty(requestToken) && Strings.isNullOrEmpty(verifier))
            throw new IllegalArgumentException("The provider sent no token");
        String accessToken = derive(providerId, requestToken, verifier);
        OAuthServiceCredentials login = getCredentialsForServiceWithToken(providerId, accessToken).orElseGet(() -> {
            OAuthToken token = new OAuthToken();
            token.setService(providerId);
            token.setToken(accessToken);
            token.setName(providerId + " login");
            return OAuthServiceCredentials.fromToken(token);
        });
        validate(login);
        createLogin(login);
        return accessToken;
    }

    /** Stores the login that the portal made, known by the token it sent back. */
    public Optional<OAuthServiceCredentials> finalizeRemoteLogin(String portalLoginToken) {
        if (_portalURL == null) return Optional.empty();
        OAuthToken token = new OAuthToken();
        token.setService("portal");
        token.setToken(derive("portal", portalLoginToken, _portalToken));
        token.setName("portal login");
        OAuthServiceCredentials login = OAuthServiceCredentials.fromToken(token);
        login.setSource("portal:" + _portalURL);
        login.setFromPortal(true);
        login.setTiedToPortalToken(_portalToken != null);
        login.setValid(true);
        createLogin(login);
        return Optional.of(login);
    }

    private static String derive(String... parts) {
        return Hashing.sha256().hashString(String.join("|", parts), StandardCharsets.UTF_8).toString().substring(0, 32);
    }

    private Optional<Provider> provider(String id) {
        return _providers.stream().filter(provider -> provider.getId().equals(id)).findFirst();
    }

    @Data
    @NoArgsConstructor
    public static class Provider {
        private String _id;
        private String _name;
        private List<OAuthServiceCredentials.Source> _allowedLoginSources = List.of();
        private String _authorizeUrl;
    }

    @Data
    public static class OAuthService {
        private final Provider _provider;
        private final String _callbackURL;
    }

    @Data
    public static class OAuthServiceCredentials {
        public enum Source { LOCAL, PORTAL }

        private String _id = UUID.randomUUID().toString();
        private String _service;
        private String _token;
        private String _secret;
        private String _refreshToken;
        private String _label;
        private String _username;
        private String _source = "local";
        private boolean _valid;
        private boolean _tiedToPortalToken;
        private boolean _fromPortal;

        public static OAuthServiceCredentials fromToken(OAuthToken token) {
            OAuthServiceCredentials login = new OAuthServiceCredentials();
            login.setService(token.getService());
            login.setToken(token.getToken());
            login.setSecret(token.getSecret());
            login.setRefreshToken(token.getRefreshToken());
            login.setLabel(Strings.isNullOrEmpty(token.getName()) ? token.getService() + " login" : token.getName());
            login.setUsername(login.getLabel());
            return login;
        }

        public OAuthToken asToken() {
            OAuthToken token = new OAuthToken();
            token.setName(_label);
            token.setService(_service);
            token.setToken(_token);
            token.setSecret(_secret);
            token.setRefreshToken(_refreshToken);
            return token;
        }
    }
}
