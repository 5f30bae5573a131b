/*
 * AppException subtype with message-only and message-plus-cause constructors, extended by
 * NotFoundException.
 */
package com.ixdevo.abb.exceptions;

public class NetworkException extends AppException
{

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

}
