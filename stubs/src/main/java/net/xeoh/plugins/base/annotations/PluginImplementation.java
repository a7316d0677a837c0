// Stand-in for the host application, which is not available (see README.md).
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the plug-in framework's marker of a plug-in class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginImplementation {
}
