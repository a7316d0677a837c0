// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.parsing.mapping;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;

import java.util.function.Function;

/** Stand-in for the host application's transformer: turns a parsed structure or JSON text into a type. */
public class Transformer<T> implements Function<Object, Either<T>> {
    private final Class<T> _type;

    public Transformer(Class<T> type) {
        _type = type;
    }

    @Override
    public Either<T> apply(Object value) {
        return value instanceof String
            ? JSON.JSON.parse((String) value, _type)
            : JSON.JSON.convert(value, _type);
    }
}
