// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's media packages, in memory, each with a folder below the storage folder. */
public class MediaPackageProxy extends Proxy {
    public static final String NAME = "MediaPackageProxy";
    private final Map<String, MediaPackage> _mediaPackages = new ConcurrentHashMap<>();

    public MediaPackageProxy() {
        super(NAME);
    }

    public void addMediaPackage(MediaPackage mediaPackage) {
        _mediaPackages.put(mediaPackage.getID(), mediaPackage);
    }

    public Collection<MediaPackage> getMediaPackages() {
        return List.copyOf(_mediaPackages.values());
    }

    public MediaPackage getMediaPackage(String id) {
        return id == null ? null : _mediaPackages.get(id);
    }

    public MediaPackage getMediaPackageByRoot(String root) {
        return _mediaPackages.values().stream().filter(m -> Objects.equals(m.getRoot(), root)).findFirst().orElse(null);
    }

    public void deleteMediaPackage(MediaPackage mediaPackage) throws IOException {
        _mediaPackages.remove(mediaPackage.getID());
        Path root = Path.of(mediaPackage.getRoot());
        if (root.toFile().exists()) MoreFiles.deleteRecursively(root, RecursiveDeleteOption.ALLOW_INSECURE);
    }
}
