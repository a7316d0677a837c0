// Stand-in for the host application, which is not available (see README.md).
package cattura.processor.engine.service;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/** Stand-in for the host's services of one name, chosen by the number of arguments given. */
public class ServiceList {
    private final List<ServiceInspector.Service> _services;

    public ServiceList(List<ServiceInspector.Service> services) {
        _services = services;
    }

    public Optional<ServiceInspector.Service> getPreferredServiceForArguments(StringMimeType arguments) {
        int count = argumentsOf(arguments).size();
        return _services.stream().filter(service -> service.getArity() == count).findFirst();
    }

    /** The JSON array's items; a single JSON value is one argument and an empty text none. */
    static List<?> argumentsOf(StringMimeType arguments) {
        if (Strings.isNullOrEmpty(arguments.getContent())) return ImmutableList.of();
        Object parsed = JSON.JSON.parse(arguments.getContent()).getOrRethrow();
        return parsed instanceof List ? (List<?>) parsed : java.util.Collections.singletonList(parsed);
    }
}
