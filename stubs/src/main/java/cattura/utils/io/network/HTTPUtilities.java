// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.io.network;

import cattura.utils.parsing.JSON;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for the host's HTTP helpers. */
public final class HTTPUtilities {
    private HTTPUtilities() {
    }

    /** Form-encodes the values; a value that is not text is sent as its JSON. */
    public static String makeQueryString(Map<String, Object> values) {
        return values.entrySet().stream()
            .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue() instanceof String
                ? (String) entry.getValue()
                : JSON.JSON.stringify(entry.getValue()).getOrRethrow()))
            .collect(Collectors.joining("&"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
