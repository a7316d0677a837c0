// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host web server's user accounts, from the host data. */
public class AuthenticationProxy extends Proxy {
    public static final String NAME = "AuthenticationProxy";
    private final List<Map<String, Object>> _accounts;

    /** Each account: "name", "password" and role names under "roles". */
    public AuthenticationProxy(List<Map<String, Object>> accounts) {
        super(NAME);
        _accounts = accounts;
    }

    public Optional<? extends User> authenticate(String username, String password) {
        return _accounts.stream()
            .filter(account -> Objects.equals(account.get("name"), username) && Objects.equals(account.get("password"), password))
            .findFirst()
            .map(Account::new);
    }

    /** A host user; its password stays out of its JSON. */
    public static class Account implements User {
        private final String _username;
        private final List<String> _roles;

        Account(Map<String, Object> account) {
            _username = (String) account.get("name");
            _roles = (List<String>) account.getOrDefault("roles", List.of());
        }

        @Override
        public String getUsername() {
            return _username;
        }

        @Override
        public List<Role> getRoles() {
            return _roles.stream().map(Role::get).flatMap(Optional::stream).collect(Collectors.toList());
        }
    }
}
