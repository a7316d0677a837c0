// Stand-in for the host application, which is not available (see README.md).
package cattura.plugins.loader.scripting;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.script.ScriptEngine;

/** Stand-in for the host's script modules: require(name) gives a module object or runs a script file. */
public class Modules {
    private final ScriptEngine _engine;
    private final Map<String, Object> _modules = new ConcurrentHashMap<>();
    private List<File> _includePaths = List.of();

    private Modules(ScriptEngine engine) {
        _engine = engine;
    }

    public static Modules forEngine(ScriptEngine engine) {
        return new Modules(engine);
    }

    public void setIncludePaths(List<File> paths) {
        _includePaths = paths;
    }

    public void addModule(String name, Object module) {
        _modules.put(name, module);
    }

    /** Called from scripts as require.apply(name). */
    public Function<String, Object> requirer() {
        return name -> _modules.computeIfAbsent(name, this::load);
    }

    private Object load(String name) {
        for (File folder : _includePaths) {
            File file = new File(folder, name.endsWith(".js") ? name : name + ".js");
            if (!file.isFile()) continue;
            try (FileReader reader = new FileReader(file)) {
                return _engine.eval(reader);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
        throw new IllegalArgumentException("No such module: " + name);
    }
}
