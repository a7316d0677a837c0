// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import java.util.Collection;
import java.util.Optional;

/** Stand-in for the host's media package reader: tags and status. */
public class MediaPackageHelper {
    private final MediaPackage _mediaPackage;

    public MediaPackageHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    public Collection<String> getTags() {
        return _mediaPackage.getTags();
    }

    public boolean isComplete() {
        return _mediaPackage.isComplete();
    }

    public Optional<String> getFailureReason() {
        return Optional.ofNullable(_mediaPackage.getFailureReason());
    }
}
