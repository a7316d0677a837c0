// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.validators;

import java.net.URI;

/** Stand-in for the host's validators. */
public final class Validate {
    private Validate() {
    }

    /** Whether the text is an absolute http or https URL. */
    public static boolean isValid(String url) {
        try {
            URI uri = new URI(url);
            return uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        } catch (Exception exception) {
            return false;
        }
    }
}
