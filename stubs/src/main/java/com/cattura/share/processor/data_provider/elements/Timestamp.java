// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** Stand-in for the host's timestamp element: a point in a recording, in milliseconds. */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class Timestamp extends Element {
    private long _milliseconds;

    public Timestamp(int amount, TimeUnit unit) {
        _milliseconds = unit.toMillis(amount);
    }

    @JsonIgnore
    public Duration getTimestamp() {
        return Duration.ofMillis(_milliseconds);
    }
}
