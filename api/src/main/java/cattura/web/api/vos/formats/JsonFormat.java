/*
 * Describes one API version as a JSON document of plain data rather than generated code. Each
 * public group of that version becomes an entry keyed by its name, holding its methods keyed by
 * method name. Each method in turn holds its URL and request parameters keyed by parameter name.
 * The nested maps are built in a single stream pipeline and handed to the JSON serializer in one
 * call. The three encode helpers only throw UnsupportedOperationException.
 */
package cattura.web.api.vos.formats;

import cattura.utils.parsing.JSON;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonFormat implements APIDescriptionFormat
{
    private final JSON _json = new JSON.Default();

    @Override
    public String contentType()
    {
        return "application/json";
    }

    @Override
    public String describe(APIBuilder descriptor, int apiVersion, String baseURL, Map<String, Object> options)
    {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two groups, or two
        // methods in one group, with the same name make the whole describe call fail. It also
        // builds HashMaps, so group and method order in the output is not kept.
        return _json.stringify(ImmutableMap.builder()
                .put("apiVersion", apiVersion)
                .put("formatVersion", "1")
                .put("generationDate", new Date().toString())
                .put("groups", descriptor.getPublicGroupsOfVersion(apiVersion).stream().map(g -> new AbstractMap.SimpleImmutableEntry<>(g.getName(), ImmutableMap.builder()
                        .put("name", g.getName())
                        .put("title", g.getTitle())
                        .put("description", g.getDescription())
                        .put("version", g.getVersion())
                        .put("methods", g.getMethods().stream().map(m -> {
                            // A LinkedHashMap is used here instead of ImmutableMap, so null
                            // descriptions or auth texts are allowed and the key order is kept.
                            Map<String, Object> values = Maps.newLinkedHashMap();
                            values.put("name", m.getName());
                            values.put("url", m.getSimplifiedURI());
                            // The HTTP verb is upper-cased, so "get" becomes "GET"; a null verb
                            // would throw NullPointerException.
                            values.put("verb", m.getMethod().toUpperCase());
                            values.put("description", m.getDescription());
                            values.put("version", m.getVersion());
                            values.put("requires", m.getAuthDescription());
                            values.put("urlParameters", mapParameters(m.getURLParameters()));
                            values.put("requestParameters", mapParameters(m.getRequestParameters()));
                            return new AbstractMap.SimpleImmutableEntry<>(m.getName(), values);
                        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                        .build()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        ).build()).getOrRethrow();
    }

    public String encodeURL(APIBuilder.APIGroup group, APIBuilder.APIMethod method, String apiPrefix)
    {
        throw new UnsupportedOperationException("unused");
    }

    public String encodeData(List<APIBuilder.APIParameter> parameters, String apiPrefix)
    {
        throw new UnsupportedOperationException("unused");
    }

    public String encodeArgument(APIBuilder.APIParameter parameter, String apiPrefix)
    {
        throw new UnsupportedOperationException("unused");
    }

    /**
     * Maps parameters by name. An empty list gives an empty map, duplicate names throw
     * IllegalStateException, and a null default is allowed because each entry is a LinkedHashMap.
     */
    private Map<String, Object> mapParameters(List<APIBuilder.APIParameter> parameters)
    {
        return parameters.stream().map(p -> {
            Map<String, Object> values = Maps.newLinkedHashMap();
            values.put("name", p.getName());
            values.put("type", p.getType());
            values.put("description", p.getDescription());
            values.put("optional", p.isOptional());
            values.put("default", p.getDefault());
            return new AbstractMap.SimpleImmutableEntry<>(p.getName(), values);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
