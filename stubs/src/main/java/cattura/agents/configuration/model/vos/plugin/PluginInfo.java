// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.plugin;

import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.processor.engine.service.ServiceInspector;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/** Stand-in for the host's record of a loaded plug-in: its name, root folder and instance. */
public class PluginInfo extends cattura.plugins.loader.PluginInfo {
    private final String _name;
    private Object _instance;

    public PluginInfo(String name, File root) {
        super(root);
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setInstance(Object instance) {
        _instance = instance;
    }

    public List<ServiceInspector.Service> getServicesByName(String name) {
        return ServiceInspector.servicesOf(_instance, name);
    }

    /** What the host hands a plug-in about itself: root folder, data store, logger. */
    public static class Configuration extends PluginInfo {
        private final DataStorageProxy.Store _dataStore = new DataStorageProxy.Store();

        public Configuration(String name, File root) {
            super(name, root);
        }

        public Optional<File> getRoot() {
            return Optional.of(root());
        }

        public DataStorageProxy.Store getDataStore() {
            return _dataStore;
        }

        public Logger getLogger() {
            return Logger.getLogger(getName());
        }
    }
}
