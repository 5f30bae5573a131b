/*
 * NetworkException subtype built from a message only, so a catch of NetworkException also catches
 * it.
 */
package com.ixdevo.abb.exceptions;

public class NotFoundException extends NetworkException
{
    public NotFoundException(String message) {
        super(message);
    }

}
