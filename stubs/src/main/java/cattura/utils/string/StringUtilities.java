// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.string;

import java.security.SecureRandom;

/** Stand-in for the host's string helpers. */
public final class StringUtilities {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtilities() {
    }

    public static String createRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return builder.toString();
    }
}
