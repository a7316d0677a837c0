// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.logging.Level;

import lombok.Data;

/** Stand-in for the host's incident report: a message the host logs and tells listeners of. */
@Data
public class IncidentReport {
    private final String _message;
    private Level _level = Level.SEVERE;
    private Map<String, String> _metadata;
    private boolean _internal;

    @JsonIgnore
    public Level getLevel() {
        return _level;
    }

    public String getLevelName() {
        return _level.getName();
    }
}
