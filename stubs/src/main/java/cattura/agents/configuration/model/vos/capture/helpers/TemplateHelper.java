// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.helpers;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.utils.parsing.JSON;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the host's template reader: the graph's "sources" as devices. */
public class TemplateHelper {
    private final TemplateGraph _template;

    public TemplateHelper(TemplateGraph template) {
        _template = template;
    }

    public List<DeviceVO> getSources() {
        Object sources = _template.getGraph() == null ? null : _template.getGraph().get("sources");
        if (sources == null) return ImmutableList.of();
        return Arrays.asList(JSON.JSON.convert(sources, DeviceVO[].class).getOrRethrow());
    }
}
