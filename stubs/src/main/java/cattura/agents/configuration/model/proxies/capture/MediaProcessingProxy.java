// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's processing modules: one recording module, run in this process. */
public class MediaProcessingProxy extends Proxy {
    public static final String NAME = "MediaProcessingProxy";
    private final MediaProcessingModule _captureModule;

    public MediaProcessingProxy(MediaProcessingModule captureModule) {
        super(NAME);
        _captureModule = captureModule;
    }

    public MediaProcessingModule getCaptureModule() {
        return _captureModule;
    }

    public Iterable<MediaProcessingModule> getAllMediaProcessingModules() {
        return List.of(_captureModule);
    }
}
