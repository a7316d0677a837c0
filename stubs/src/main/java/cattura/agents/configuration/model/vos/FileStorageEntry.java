// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos;

import java.io.File;

import lombok.Data;

/** Stand-in for the host's file storage entry: a file in the storage folder. */
@Data
public class FileStorageEntry {
    private final File _file;
}
