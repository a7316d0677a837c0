// Stand-in for the host application, which is not available (see README.md).
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Stand-in for the host's OAuth token element. */
@Data
@EqualsAndHashCode(callSuper = false)
public class OAuthToken extends Element {
    private String _name;
    private String _service;
    private String _token;
    private String _secret;
    private String _refreshToken;

    public void populateFromMap(Map<String, Object> values) {
        OAuthToken parsed = JSON.JSON.convert(values, OAuthToken.class).getOrRethrow();
        _name = parsed._name;
        _service = parsed._service;
        _token = parsed._token;
        _secret = parsed._secret;
        _refreshToken = parsed._refreshToken;
    }

    /** Fills the token from a JSON object; anything else is an IllegalArgumentException. */
    public void populate(StringMimeType text) {
        Object parsed = JSON.JSON.parse(text.getContent()).or(null);
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("Not a token object: " + text.getContent());
        populateFromMap((Map<String, Object>) parsed);
    }

    public Map<String, Object> toMap() {
        return JSON.JSON.convert(this, Map.class).getOrRethrow();
    }
}
