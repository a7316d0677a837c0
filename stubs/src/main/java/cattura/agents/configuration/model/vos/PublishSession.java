// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos;

import lombok.Data;

/** Stand-in for the host's publishing session. */
public final class PublishSession {
    private PublishSession() {
    }

    /** Whether publishing succeeded, and where the output went. */
    @Data
    public static class Result {
        private final boolean _success;
        private final String _location;
    }
}
