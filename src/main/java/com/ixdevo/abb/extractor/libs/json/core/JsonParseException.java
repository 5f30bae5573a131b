package com.ixdevo.abb.extractor.libs.json.core;

/**
 * Text that JsonParser could not read as a JSON object or array.
 */
public class JsonParseException extends Exception {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
