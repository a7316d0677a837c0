package cattura.web.api.vos.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for additional annotation types used to provide
 * details about public API methods.
 */
public class API {

    /**
     * Annotation that tells details about a public API method, for example description and parameters.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Method {
        /**
         * Publicly visible name for the method. If not set, procedure name will be used.
         *
         * @return name of the method
         */
        String name() default "";

        /**
         * Publicly visible endpoint for the method. If not set, method name will be used.
         *
         * @return name of the endpoint this method is available at
         */
        String endpoint() default "";

        /**
         * Description of the method that's visible to public API consumers.
         *
         * @return the description string
         */
        String description() default "";

        /**
         * The HTTP verb to use when executing this API method.
         *
         * @return HTTP verb
         */
        String verb();

        /**
         * Behavior version for this API call.
         *
         * @return API version
         */
        int version() default -1;

        /**
         * Handler type for this public API method.
         *
         * @return handler type implementation
         */
        String handlerType() default "";

        /**
         * Whether the method should NOT allow requests from guests.
         * Defaults to false.
         */
        boolean requireValidUser() default false;

        /**
         * List of permissions names that should be required to access this API method.
         * User must have all of these permissions in order to be able to access the method.
         *
         * By default is nothing, so no permissions are required.
         *
         * @return list of permission names required
         */
        String[] requiresPermissions() default {};
    }

    /**
     * Annotation that defines a parameter visible to public API consumers.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Parameter {
        /**
         * Public name of the API parameter.
         * If not set, original parameter name is used.
         *
         * @return name
         */
        String name() default "";

        /**
         * Type of the parameter.
         *
         * A blank value means that no type checking is required.
         *
         * @return type name
         */
        String type() default "";

        /**
         * Human-readable description of the parameter.
         *
         * @return description string
         */
        String description() default "";

        /**
         * Tells whether this parameter is optional or not.
         *
         * @return true if optional, false if this is a required parameter
         */
        boolean optional() default false;

        /**
         * Default value for the parameter.
         * Empty if there is no default value.
         *
         * @return default value
         */
        String defaultValue() default "";
    }

}
