// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.events;

/** Stand-in for the host application's event types, each with its name and category. */
public enum EventType {
    CAPTURE_STARTED("captureStarted", false, false),
    CAPTURE_STOPPED("captureStopped", false, false),
    CAPTURE_PAUSED("capturePaused", false, false),
    CAPTURE_RESUMED("captureResumed", false, false),
    CAPTURE_FAILED("captureFailed", false, false),
    INCIDENT("incident", true, false),
    USER_INTERFACE("userInterfaceUpdate", true, true),
    OTHER_INTERNAL("otherInternal", true, false);

    private final String _type;
    private final boolean _internal;
    private final boolean _userInterface;

    EventType(String type, boolean internal, boolean userInterface) {
        _type = type;
        _internal = internal;
        _userInterface = userInterface;
    }

    public String getType() {
        return _type;
    }

    public boolean isInternal() {
        return _internal;
    }

    public boolean isUserInterface() {
        return _userInterface;
    }
}
