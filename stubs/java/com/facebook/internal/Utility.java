/*
 * Stand-in for com.facebook.internal.Utility of the Facebook Android SDK (not served as a usable
 * jar). Only the member this app calls: isNullOrEmpty(collection).
 */
package com.facebook.internal;

import java.util.Collection;

public final class Utility {

    private Utility() {
    }

    public static <T> boolean isNullOrEmpty(Collection<T> c) {
        return c == null || c.isEmpty();
    }
}
