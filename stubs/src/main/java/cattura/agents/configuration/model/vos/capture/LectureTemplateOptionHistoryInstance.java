// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the host's saved publishing configuration: a platform's config at a time. */
@Data
@AllArgsConstructor
public class LectureTemplateOptionHistoryInstance {
    private String _platform;
    private long _time;
    private Map<String, Object> _data;
}
