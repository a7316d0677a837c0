// Stand-in for the host application, which is not available (see README.md).
package cattura.plugin.javascript;

import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** Stand-in for the host's helper modules offered to plug-in scripts. */
public final class JavascriptHelpers {
    private JavascriptHelpers() {
    }

    public static Map<String, Object> getJavaScriptHelperModules() {
        return ImmutableMap.of("json", JSON.JSON);
    }
}
