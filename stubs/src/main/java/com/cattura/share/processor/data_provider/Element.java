// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.OAuthToken;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Stand-in for the host's data elements: JSON objects named by their "@class". */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@class")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Asset.class, name = "Asset"),
    @JsonSubTypes.Type(value = OAuthToken.class, name = "OAuthToken"),
    @JsonSubTypes.Type(value = TableOfContents.class, name = "TableOfContents"),
    @JsonSubTypes.Type(value = TableOfContents.Entry.class, name = "TableOfContents.Entry"),
    @JsonSubTypes.Type(value = Timestamp.class, name = "Timestamp"),
    @JsonSubTypes.Type(value = Transcript.class, name = "Transcript")
})
public abstract class Element {
    /** The element as JSON text; the argument names a format and is not used by the stand-in. */
    public StringMimeType to(String format) {
        return StringMimeType.ofJSON(JSON.JSON.stringify(this).getOrRethrow());
    }
}
