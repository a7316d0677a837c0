// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.os;

/** Stand-in for the host's runtime helpers. */
public final class RuntimeUtilities {
    private RuntimeUtilities() {
    }

    public static int getPIDOfSelf() {
        return (int) ProcessHandle.current().pid();
    }
}
