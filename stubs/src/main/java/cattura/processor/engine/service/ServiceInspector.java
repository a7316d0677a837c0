// Stand-in for the host application, which is not available (see README.md).
package cattura.processor.engine.service;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's service inspector: a plug-in's services are its public methods. */
public final class ServiceInspector {
    private ServiceInspector() {
    }

    /** The public methods of the object's class with the given name. */
    public static List<Service> servicesOf(Object target, String name) {
        return Arrays.stream(target.getClass().getMethods())
            .filter(method -> method.getName().equals(name) && method.getDeclaringClass() != Object.class)
            .map(method -> new Service(Modifier.isStatic(method.getModifiers()) ? null : target, method))
            .collect(Collectors.toList());
    }

    /** A method called with arguments given as a JSON array. */
    public static class Service {
        private final Object _target;
        private final Method _method;

        public Service(Object target, Method method) {
            _target = target;
            _method = method;
        }

        public int getArity() {
            return _method.getParameterCount();
        }

        /** Calls the method; a failure inside it comes out wrapped with its InvocationTargetException. */
        public Object invoke(StringMimeType arguments) {
            List<?> values = ServiceList.argumentsOf(arguments);
            Object[] converted = new Object[values.size()];
            for (int index = 0; index < converted.length; index++)
                converted[index] = JSON.JSON.convert(values.get(index), _method.getParameterTypes()[index]).getOrRethrow();
            try {
                return _method.invoke(_target, converted);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                throw new RuntimeException(exception);
            }
        }
    }
}
