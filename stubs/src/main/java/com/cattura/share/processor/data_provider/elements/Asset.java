// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Stand-in for the host's asset element: a file by path. */
@Data
@EqualsAndHashCode(callSuper = false)
public class Asset extends Element {
    private String _path;
    private String _mimeType;
    private String _title;
}
