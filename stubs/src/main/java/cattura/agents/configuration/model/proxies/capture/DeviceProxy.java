// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.utils.media.properties.MediaTypes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's capture devices, from the host data. */
public class DeviceProxy extends Proxy {
    public static final String NAME = "DeviceProxy";
    private final Map<String, DeviceVO> _devices = new LinkedHashMap<>();

    /** Each device: "path", "name", "type" (VIDEO or AUDIO) and, for video, a "thumbnail" file below base. */
    public DeviceProxy(List<Map<String, Object>> devices, File base) {
        super(NAME);
        for (Map<String, Object> description : devices) {
            MediaTypes.Device type = MediaTypes.Device.valueOf((String) description.get("type"));
            DeviceVO device = type == MediaTypes.Device.VIDEO ? new VideoDeviceVO() : new DeviceVO();
            device.setPath((String) description.get("path"));
            device.setName((String) description.get("name"));
            device.setType(type);
            if (description.get("thumbnail") != null)
                ((VideoDeviceVO) device).setThumbnail(new File(base, (String) description.get("thumbnail")));
            _devices.put(device.getPath(), device);
        }
    }

    public DeviceVO getDevice(String path) {
        return path == null ? null : _devices.get(path);
    }

    public boolean isDeviceCaptureAvailable() {
        return !_devices.isEmpty();
    }
}
