// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.settings;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

/** Stand-in for the host application's settings: named values read as typed options. */
public class Settings {
    private final Map<String, Object> _values;

    public Settings(Map<String, ?> values) {
        _values = Maps.newLinkedHashMap(values);
    }

    public Optional<Object> get(String key) {
        return Optional.ofNullable(_values.get(key));
    }

    public Optional<String> getString(String key) {
        return get(key).map(String::valueOf);
    }

    public Optional<Integer> getInteger(String key) {
        return get(key).map(v -> v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
    }

    public Optional<Boolean> getBoolean(String key) {
        return get(key).map(v -> v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()));
    }

    public void set(String key, Object value) {
        _values.put(key, value);
    }

    public static class Default extends Settings {
        public Default(Map<String, ?> values) {
            super(values);
        }
    }
}
