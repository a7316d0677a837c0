package cattura.web.api.vos.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jodd.paramo.MethodParameter;
import jodd.paramo.Paramo;

import lombok.Data;

/**
 * Helper that is used to parse method parameters and return a list of
 * parameter descriptions.
 */
public class ParameterHelper {

    /**
     * Method that's being profiled.
     */
    private final Method _method;

    /**
     * Creates a new parameter parser that will profile the provided method's parameters.
     * @param method method to process parameters of
     */
    public ParameterHelper(Method method) {
        _method = method;
    }

    /**
     * Returns the parameters of the associated method.
     *
     * @return list of parameters
     */
    public List<Parameter> getParameters() {
        List<Parameter> parameters = Lists.newArrayList();

        // Names come from Paramo, while types and annotations come from reflection. The three
        // arrays are matched by index, so they must describe the same parameters in the same
        // order.
        MethodParameter[] parameterNames = Paramo.resolveParameters(_method);
        Annotation[][] parameterAnnotations = _method.getParameterAnnotations();
        Class[] parameterTypes = _method.getParameterTypes();

        // A method with no parameters gives an empty list.
        for (int i = 0; i < parameterAnnotations.length; i++) {
            parameters.add(new Parameter(
                    parameterTypes[i],
                    parameterNames[i].getName(),
                    Arrays.asList(parameterAnnotations[i])
            ));
        }

        // Each call resolves the parameters again, and each call returns a new immutable copy.
        return ImmutableList.copyOf(parameters);
    }


    /**
     * Represents a method parameter detailed description.
     */
    @Data
    public static class Parameter {

        private final Class _type;
        private final String _name;
        private final List<Annotation> _annotations;

        /**
         * Creates a new parameter description.
         *
         * @param type parameter type
         * @param name parameter name
         * @param annotations parameter annotations
         */
        @ConstructorProperties({"type", "name", "annotations"})
        public Parameter(Class type, String name, List<Annotation> annotations) {
            // The annotations list is kept as given. Entries are in declaration order on the
            // parameter.
            _type = type;
            _name = name;
            _annotations = annotations;
        }
    }
}
