// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.data_structures.Either;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Transcript;

import java.util.NoSuchElementException;

/** Stand-in for the host's transcript reader: the package's first transcript output. */
public class MediaPackageTranscriptHelper {
    private final MediaPackage _mediaPackage;

    public MediaPackageTranscriptHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    public Either<Element> getTranscript() {
        return _mediaPackage.getOutputs().values().stream()
            .filter(element -> element instanceof Transcript)
            .findFirst()
            .map(Either::of)
            .orElseGet(() -> Either.error(new NoSuchElementException("No transcript in media package " + _mediaPackage.getID())));
    }
}
