/*
 * Stand-in for com.facebook.FacebookGraphResponseException of the Facebook Android SDK (not served
 * as a usable jar): a failure that carries the response of the failed request.
 */
package com.facebook;

public class FacebookGraphResponseException extends FacebookException {
    private final GraphResponse graphResponse;

    public FacebookGraphResponseException(GraphResponse graphResponse, String message) {
        super(message);
        this.graphResponse = graphResponse;
    }

    public final GraphResponse getGraphResponse() {
        return graphResponse;
    }
}
