/*
 * An Apache HTTP request that reports its method as DELETE but, being entity-enclosing, can also
 * carry a request body.
 */
package com.obdarel.wearable.smartband2.cloud;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class DeleteHttpRequest extends HttpEntityEnclosingRequestBase {

    public String getMethod() {

        return "DELETE";
    }

    public DeleteHttpRequest(String uri) {
        super();
        setURI(URI.create(uri));
    }

    public DeleteHttpRequest() {
        super();
    }
}
