// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.interfaces;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host web server's user: a name and roles; a role named admin may do everything. */
public interface User {
    String getUsername();

    List<Role> getRoles();

    default boolean can(String... permissions) {
        List<Role> roles = getRoles();
        if (roles.stream().anyMatch(role -> Role.ADMIN.equals(role.getName()))) return true;
        for (String permission : permissions) {
            if (roles.stream().noneMatch(role -> role.getPermissions().contains(permission))) return false;
        }
        return true;
    }

    class Role {
        public static final String ADMIN = "admin";
        private static final Map<String, Role> KNOWN = new ConcurrentHashMap<>();

        private final String _name;
        private final List<String> _permissions;

        public Role(String name, String[] permissions) {
            _name = name;
            _permissions = ImmutableList.copyOf(permissions);
        }

        /** Makes a role known to the host, so that it can be found by name. */
        public static Role register(Role role) {
            KNOWN.put(role.getName(), role);
            return role;
        }

        public static Optional<Role> get(String name) {
            return Optional.ofNullable(name == null ? null : KNOWN.get(name));
        }

        public String getName() {
            return _name;
        }

        public List<String> getPermissions() {
            return _permissions;
        }
    }
}
