// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Stand-in for the host's transcript element: spoken segments and highlights. */
@Data
@EqualsAndHashCode(callSuper = false)
public class Transcript extends Element {
    private List<Segment> _segments = new ArrayList<>();
    private List<Object> _highlights = new ArrayList<>();

    @Data
    public static class Segment {
        private String _speaker;
        private String _text;
        private double _start;
        private double _end;
    }
}
