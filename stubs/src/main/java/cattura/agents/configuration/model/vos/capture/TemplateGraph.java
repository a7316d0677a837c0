// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/** Stand-in for the host's capture template: its graph names the sources to record. */
@Data
public class TemplateGraph {
    private String _ID;
    private String _title;
    private String _description;
    private String _root;
    private Date _creationDate = new Date();
    private Map<String, Object> _graph;
}
