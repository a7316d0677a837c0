// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import cattura.utils.settings.Settings;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's settings: the system settings of the host data. */
public class SettingsProxy extends Proxy {
    public static final String NAME = "SettingsProxy";
    private final Settings _systemSettings;

    public SettingsProxy(Settings systemSettings) {
        super(NAME);
        _systemSettings = systemSettings;
    }

    public Settings getSystemSettings() {
        return _systemSettings;
    }
}
