// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.utilities;

import cattura.agents.configuration.model.vos.events.Event;

/** Stand-in for the host's event reader: the event's category. */
public class EventHelper {
    private final Event _event;

    public EventHelper(Event event) {
        _event = event;
    }

    public boolean isInternalEvent() {
        return _event.getEventType().isInternal();
    }

    public boolean isUserInterfaceEvent() {
        return _event.getEventType().isUserInterface();
    }
}
