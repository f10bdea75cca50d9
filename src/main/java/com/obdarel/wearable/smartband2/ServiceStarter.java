/*
 * Starts the app's background services, and the tag on the CoreService start depends on a
 * caller-supplied code.
 */
package com.obdarel.wearable.smartband2;

import android.content.Context;
import android.content.Intent;

import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.cloud.CloudService;

public class ServiceStarter {
    /**
     * Empty body; ActivityTracker calls it when the first activity of a run is pushed.
     */
    static void init(Context context) {
    }

    /**
     * A from value of 2 or 3 starts CoreService with reason 0, and 0 starts it with reason 1. Any
     * other value skips CoreService, but CloudService is started in every case.
     * WearableApplication.onCreate passes 2.
     */
    public static void startServices(Context context, int from) {
        Intent coreService = new Intent(context, CoreService.class);
        if (2 == from || 3 == from) {
            coreService.putExtra("reason", 0);
            context.startService(coreService);
        } else if (from == 0) {
            coreService.putExtra("reason", 1);
            context.startService(coreService);
        }
        context.startService(new Intent(context, CloudService.class));
    }


}
