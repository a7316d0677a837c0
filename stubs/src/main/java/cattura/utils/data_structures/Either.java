// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.data_structures;

import java.util.function.Consumer;

/** Stand-in for the host application's Either: a value, or the exception that prevented it. */
public final class Either<T> {
    private final T _val;
    private final Exception _error;

    private Either(T val, Exception error) {
        _val = val;
        _error = error;
    }

    public static <T> Either<T> of(T val) {
        return new Either<>(val, null);
    }

    public static <T> Either<T> error(Exception error) {
        return new Either<>(null, error);
    }

    public boolean hasValue() {
        return _error == null;
    }

    public T getVal() {
        return _val;
    }

    public T getOrRethrow() {
        if (_error instanceof RuntimeException) throw (RuntimeException) _error;
        if (_error != null) throw new RuntimeException(_error);
        return _val;
    }

    public T or(T other) {
        return hasValue() ? _val : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (hasValue()) consumer.accept(_val);
    }
}
