// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.plugin.PluginInfo;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's plug-in registry: the loaded plug-ins by name. */
public class PluginProxy extends Proxy {
    public static final String NAME = "PluginProxy";
    private final Map<String, PluginInfo> _plugins = new ConcurrentHashMap<>();

    public PluginProxy() {
        super(NAME);
    }

    public void addPlugin(PluginInfo info) {
        _plugins.put(info.getName(), info);
    }

    public Optional<PluginInfo> getPluginInfo(String name) {
        return Optional.ofNullable(name == null ? null : _plugins.get(name));
    }
}
