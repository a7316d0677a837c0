// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.parsing;

import cattura.utils.data_structures.Either;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/** Stand-in for the host application's JSON service, backed by Jackson. */
public class JSON {
    public static final JSON JSON = new Default();

    protected final ObjectMapper _mapper = JsonMapper.builder()
        .addModule(new Jdk8Module())
        .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    public Either<String> stringify(Object object) {
        try {
            return Either.of(_mapper.writeValueAsString(object));
        } catch (Exception exception) {
            return Either.error(exception);
        }
    }

    public <T> Either<T> parse(String text, Class<T> type) {
        try {
            return Either.of(_mapper.readValue(text, type));
        } catch (Exception exception) {
            return Either.error(exception);
        }
    }

    public Either<Object> parse(String text) {
        return parse(text, Object.class);
    }

    /** Converts a parsed structure (maps, lists) into the given type. */
    public <T> Either<T> convert(Object value, Class<T> type) {
        try {
            return Either.of(_mapper.convertValue(value, type));
        } catch (Exception exception) {
            return Either.error(exception);
        }
    }

    public static class Default extends JSON {
    }
}
