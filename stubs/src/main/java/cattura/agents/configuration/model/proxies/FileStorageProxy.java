// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.FileStorageEntry;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's file storage: the storage folder of the host data. */
public class FileStorageProxy extends Proxy {
    public static final String NAME = "FileStorageProxy";
    private final File _folder;

    public FileStorageProxy(File folder) {
        super(NAME);
        _folder = folder;
        _folder.mkdirs();
    }

    public File getFolder() {
        return _folder;
    }

    /** The entry for a path below the storage folder, or null when there is no such file. */
    public FileStorageEntry findEntryByPath(String path) {
        if (path == null) return null;
        File file = new File(_folder, path).toPath().normalize().toFile();
        return file.exists() && file.toPath().startsWith(_folder.toPath().normalize()) ? new FileStorageEntry(file) : null;
    }
}
