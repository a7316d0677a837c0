// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's capture templates, in memory. */
public class CaptureTemplateProxy extends Proxy {
    public static final String NAME = "CaptureTemplateProxy";
    private final Map<String, TemplateGraph> _templates = new ConcurrentSkipListMap<>();

    public CaptureTemplateProxy() {
        super(NAME);
    }

    public Iterable<TemplateGraph> getTemplates() {
        return List.copyOf(_templates.values());
    }

    /** By id, else by title. */
    public Optional<TemplateGraph> findTemplate(String idOrTitle) {
        if (idOrTitle == null) return Optional.empty();
        return Optional.ofNullable(_templates.get(idOrTitle))
            .or(() -> _templates.values().stream().filter(t -> Objects.equals(t.getTitle(), idOrTitle)).findFirst());
    }

    public void saveTemplate(TemplateGraph template) {
        _templates.put(template.getID(), template);
    }

    public boolean removeTemplate(TemplateGraph template) {
        return _templates.remove(template.getID()) != null;
    }
}
