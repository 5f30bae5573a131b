/*
 * Base checked exception of the app, built from a message and optionally a cause.
 */
package com.ixdevo.abb.exceptions;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }



}
