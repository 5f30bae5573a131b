/*
 * AppException subtype that carries only a message, so callers can catch it separately.
 */
package com.ixdevo.abb.exceptions;

public class ConfigException extends AppException {
    public ConfigException(String message) {
        super(message);
    }
}
