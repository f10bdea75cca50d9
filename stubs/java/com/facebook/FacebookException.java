/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK (not served as a usable
 * jar): the exception the stand-in SDK reports failures with.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
