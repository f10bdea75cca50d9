/*
 * Stand-in for com.facebook.AccessTokenTracker of the Facebook Android SDK (not served as a usable
 * jar). Written from its callers in this app: a tracker that starts tracking when made, is told
 * through onCurrentAccessTokenChanged(old, current) on the main thread whenever the current token
 * changes (sign-in, new permissions, logout), and stops with stopTracking().
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    public void stopTracking() {
        trackers.remove(this);
    }

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
