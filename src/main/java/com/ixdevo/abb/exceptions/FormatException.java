/*
 * AppException subtype constructed from a message and a url string.
 */
package com.ixdevo.abb.exceptions;

public class FormatException extends AppException
{

    public FormatException(String message, String url) {
        super(message);

    }

}
