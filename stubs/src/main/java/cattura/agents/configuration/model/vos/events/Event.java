// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.events;

/** Stand-in for the host application's event: a type and its data. */
public class Event {
    private final EventType _eventType;
    private final Object _data;

    public Event(EventType eventType, Object data) {
        _eventType = eventType;
        _data = data;
    }

    public EventType getEventType() {
        return _eventType;
    }

    public String getType() {
        return _eventType.getType();
    }

    public Object getData() {
        return _data;
    }
}
