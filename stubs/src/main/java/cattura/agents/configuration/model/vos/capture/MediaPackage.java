// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture;

import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** Stand-in for the host's media package: what one capture recorded, with its outputs. */
@Data
public class MediaPackage {
    private String _ID;
    private String _title;
    private String _root;
    private Date _creationDate = new Date();
    private Map<String, DeviceVO> _sources = new LinkedHashMap<>();
    private Map<String, Element> _outputs = new LinkedHashMap<>();
    private List<String> _tags = new ArrayList<>();
    private boolean _complete;
    private String _failureReason;

    public void attach(String key, Element element) {
        _outputs.put(key, element);
    }

    /** A media package that could not be had. */
    public static class Option extends MediaPackage {
        public static final Option INVALID = new Option();
    }
}
