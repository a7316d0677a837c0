package cattura.web.api.vos;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Format for outputting the API
 */
public interface APIDescriptionFormat {

    /**
     * The description formats that have been registered for the API
     */
    Map<String, APIDescriptionFormat> FORMATS = Maps.newLinkedHashMap();

    /**
     * Get the content type that the output of 'describe' is, which will be set as a header
     *
     * @return Content type of the output
     */
    String contentType();

    /**
     * Get a description of the API for the given version
     *
     * @param api        The API
     * @param version    The version to describe
     * @param requestURI The base URI of the API
     * @return The description of the API
     */
    String describe(APIBuilder api, int version, String requestURI, Map<String, Object> replacements);

}
