// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.vos;

import cattura.utils.settings.Settings;

import com.google.common.base.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host web server's parsed request parameters. */
public class Parameters extends LinkedHashMap<String, Object> {
    public Parameters(Map<String, Object> values) {
        super(values);
    }

    public Settings toSettings() {
        return new Settings.Default(this);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** Answers the default when the value is absent or empty. */
    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public String getProperty(String name, String defaultValue) {
        return getString(name, defaultValue);
    }
}
