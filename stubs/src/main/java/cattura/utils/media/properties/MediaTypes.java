// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.media.properties;

/** Stand-in for the host's media types. */
public final class MediaTypes {
    private MediaTypes() {
    }

    public enum Device { VIDEO, AUDIO }
}
