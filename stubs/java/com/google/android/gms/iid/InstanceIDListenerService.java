/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService of Google Play services, which
 * is not served on Maven Central. Written from its callers in this app: a service whose
 * onTokenRefresh() runs when the tokens of this install were renewed. Whoever renews them (a
 * test, the stand-in push server) starts the subclass declared in the manifest with
 * ACTION_INSTANCE_ID and EXTRA_REFRESH; any other start just keeps the service running.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** The action InstanceID starts the listener with when the tokens were renewed. */
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** Extra of ACTION_INSTANCE_ID telling that the tokens must be fetched again. */
    public static final String EXTRA_REFRESH = "refresh";

    /**
     * The tokens of this install were renewed: fetch them again with InstanceID.getToken and send
     * them to the app server.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())
                && intent.getBooleanExtra(EXTRA_REFRESH, false)) {
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
