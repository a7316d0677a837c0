// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.exception;

import cattura.utils.data_structures.Either;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Stand-in for the host's exception helpers. */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static <T> Either<T> asEither(Callable<T> callable) {
        try {
            return Either.of(callable.call());
        } catch (Exception exception) {
            return Either.error(exception);
        }
    }

    /** The exception as {"error": {"type", "message", "cause"?}}. */
    public static Object convertToMap(Exception exception) {
        return Map.of("error", describe(exception));
    }

    private static Map<String, Object> describe(Throwable error) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", error.getClass().getSimpleName());
        map.put("message", error.getMessage());
        if (error.getCause() != null) map.put("cause", describe(error.getCause()));
        return map;
    }
}
