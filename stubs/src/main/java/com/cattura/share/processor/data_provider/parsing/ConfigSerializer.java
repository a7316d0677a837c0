// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import java.util.Optional;

/** Stand-in for the host's element serializer: reads elements from their JSON. */
public interface ConfigSerializer {
    <T> Optional<T> elementFromString(StringMimeType text, Class<T> type);

    class Default implements ConfigSerializer {
        @Override
        public <T> Optional<T> elementFromString(StringMimeType text, Class<T> type) {
            return text.getContent() == null ? Optional.empty() : Optional.ofNullable(JSON.JSON.parse(text.getContent(), type).or(null));
        }
    }
}
