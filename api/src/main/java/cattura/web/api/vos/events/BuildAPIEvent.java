package cattura.web.api.vos.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.SynchronousEvent;
import cattura.web.api.vos.APIBuilder;

/**
 * Event that is dispatched when the API is being built.
 */
public class BuildAPIEvent extends Event implements SynchronousEvent {

    private APIBuilder _builder;

    /**
     * Creates a new API build event.
     *
     * @param builder API builder instance
     */
    public BuildAPIEvent(APIBuilder builder) {
        // The event implements SynchronousEvent. It carries the builder instance passed in here.
        super(EventType.OTHER_INTERNAL, "Public API is being built");
        _builder = builder;
    }

    /**
     * Returns the same builder given to the constructor.
     */
    public APIBuilder getBuilder() {
        return _builder;
    }
}
