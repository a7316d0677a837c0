// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.legacy;

import cattura.utils.media.properties.MediaTypes;

import lombok.Data;

/** Stand-in for the host's capture device: a path, a name and a type. */
@Data
public class DeviceVO {
    private String _path;
    private String _name;
    private MediaTypes.Device _type;
}
