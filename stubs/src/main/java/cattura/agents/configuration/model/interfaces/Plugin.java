// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host's plug-in type, with the annotations the host's loader acts on. */
public interface Plugin {
    /** Fields the loader sets before the plug-in is loaded. */
    interface Inject {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Info {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Facade {
        }
    }

    /** Methods the loader calls at points of the plug-in's life. */
    interface On {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Load {
        }
    }
}
