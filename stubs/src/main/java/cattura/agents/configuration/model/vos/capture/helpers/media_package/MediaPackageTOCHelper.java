// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.share.processor.data_provider.elements.TableOfContents;

/** Stand-in for the host's table of contents reader: the package's "tableOfContents" output. */
public class MediaPackageTOCHelper {
    public static final String OUTPUT = "tableOfContents";
    private final MediaPackage _mediaPackage;

    public MediaPackageTOCHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    /** The package's table of contents, attached empty if it has none yet. */
    public TableOfContents getTableOfContents() {
        if (!(_mediaPackage.getOutputs().get(OUTPUT) instanceof TableOfContents))
            _mediaPackage.attach(OUTPUT, new TableOfContents());
        return (TableOfContents) _mediaPackage.getOutputs().get(OUTPUT);
    }
}
