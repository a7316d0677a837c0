// Stand-in for the host application, which is not available (see README.md).
package cattura.web.server.vos;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host web server's template engines. */
public interface TemplateEngine {
    String render(String template, Map<?, ?> variables);

    /** Groovy's simple templates: ${...}, <%= ... %> and <% ... %>. */
    class GroovyTemplateEngine implements TemplateEngine {
        private final SimpleTemplateEngine _engine = new SimpleTemplateEngine();
        private final Map<String, Template> _templates = new ConcurrentHashMap<>();

        @Override
        public String render(String template, Map<?, ?> variables) {
            return _templates.computeIfAbsent(template, text -> {
                try {
                    return _engine.createTemplate(text);
                } catch (Exception exception) {
                    throw new IllegalArgumentException("Bad template", exception);
                }
            }).make(variables).toString();
        }
    }
}
