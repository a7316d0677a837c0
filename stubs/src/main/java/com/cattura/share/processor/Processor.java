// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host's event processor: marks the methods that receive events. */
public final class Processor {
    private Processor() {
    }

    /** The method receives every event of the given type (any event when left out). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscribe {
        Class<?> type() default Object.class;
    }
}
