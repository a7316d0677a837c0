// Stand-in for the host application, which is not available (see README.md).
package cattura.plugins.loader;

import cattura.utils.data_structures.Either;

import com.google.common.io.Files;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host's plug-in loader record: the plug-in's root folder and its resources. */
public class PluginInfo {
    private final File _root;

    public PluginInfo(File root) {
        _root = root;
    }

    protected File root() {
        return _root;
    }

    /** A file below the plug-in root, by its path segments. */
    public Resource getResource(String... path) {
        return new Resource(new File(_root, String.join(File.separator, path)).getPath());
    }

    public static class Resource extends File {
        public Resource(String path) {
            super(path);
        }

        public String extension() {
            return Files.getFileExtension(getName());
        }

        public String type() {
            String type = URLConnection.guessContentTypeFromName(getName());
            return type == null ? "application/octet-stream" : type;
        }

        public Either<String> read() {
            try {
                return Either.of(Files.asCharSource(this, StandardCharsets.UTF_8).read());
            } catch (Exception exception) {
                return Either.error(exception);
            }
        }

        public Either<byte[]> readBytes() {
            try {
                return Either.of(Files.toByteArray(this));
            } catch (Exception exception) {
                return Either.error(exception);
            }
        }
    }
}
