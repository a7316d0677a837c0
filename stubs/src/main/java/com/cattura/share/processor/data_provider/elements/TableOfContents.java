// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Stand-in for the host's table of contents element: entries, each for a source at a time. */
@Data
@EqualsAndHashCode(callSuper = false)
public class TableOfContents extends Element {
    private List<Entry> _entries = new ArrayList<>();

    public TableOfContents forSourceId(String sourceId) {
        TableOfContents result = new TableOfContents();
        result._entries = _entries.stream().filter(e -> sourceId.equals(e.getSourceID())).collect(Collectors.toList());
        return result;
    }

    public List<Entry> asList() {
        return _entries;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Entry extends Element {
        private String _sourceID;
        private String _title;
        private String _description;
        private Timestamp _timestamp;
    }
}
