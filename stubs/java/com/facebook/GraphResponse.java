/*
 * Stand-in for com.facebook.GraphResponse of the Facebook Android SDK (not served as a usable
 * jar). Written from its callers in this app: the error of a failed request, null on success.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }
}
