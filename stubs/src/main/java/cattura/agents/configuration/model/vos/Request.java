// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos;

import cattura.utils.settings.Settings;

/** Stand-in for the host application's request VO: settings in, the handling command's result out. */
public class Request {
    private final Settings _settings;
    private Object _result;

    public Request(Settings settings) {
        _settings = settings;
    }

    public Settings getSettings() {
        return _settings;
    }

    public Object get() {
        return _result;
    }

    public void set(Object result) {
        _result = result;
    }
}
