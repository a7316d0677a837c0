// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.legacy;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Stand-in for the host's video device, with its preview thumbnail. */
@Data
@EqualsAndHashCode(callSuper = true)
public class VideoDeviceVO extends DeviceVO {
    private File _thumbnail;
}
