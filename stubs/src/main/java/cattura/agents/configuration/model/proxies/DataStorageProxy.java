// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the host's data storage. */
public final class DataStorageProxy {
    private DataStorageProxy() {
    }

    /** A plug-in's store, in memory: values under path keys such as "keys[abc]". */
    public static class Store {
        private static final Pattern PATH = Pattern.compile("^(\\w+)\\[(.*)]$");
        private final Map<String, Map<String, Object>> _collections = new ConcurrentSkipListMap<>();

        /** "name[*]" gives every value of the collection, "name[key]" the one value. */
        public Collection<Object> select(String path) {
            Matcher matcher = parse(path);
            Map<String, Object> collection = _collections.getOrDefault(matcher.group(1), Map.of());
            if (matcher.group(2).equals("*")) return ImmutableList.copyOf(collection.values());
            Object value = collection.get(matcher.group(2));
            return value == null ? ImmutableList.of() : ImmutableList.of(value);
        }

        public void set(String path, Object value) {
            Matcher matcher = parse(path);
            _collections.computeIfAbsent(matcher.group(1), name -> new ConcurrentSkipListMap<>()).put(matcher.group(2), value);
        }

        public void remove(String path) {
            Matcher matcher = parse(path);
            _collections.getOrDefault(matcher.group(1), new ConcurrentSkipListMap<>()).remove(matcher.group(2));
        }

        private static Matcher parse(String path) {
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches()) throw new IllegalArgumentException("Not a store path: " + path);
            return matcher;
        }
    }
}
