/*
 * Sets up notifications around one channel whose id is the app package name.
 * getNotificationManager creates that channel on Android 8.0 (API 26) and later if it does not
 * exist yet. createNotificationBuilder attaches the same id on those versions, so
 * getNotificationManager should run before a built notification is posted there.
 */
package com.obdarel.wearable.smartband2.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtil {

    public static NotificationManager getNotificationManager(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannelIfNeeded(manager);
        return manager;
    }
    private static void createChannelIfNeeded(NotificationManager manager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The existence check means repeated calls create the channel only once.
            if (manager.getNotificationChannel("com.obdarel.wearable.smartband2") == null) {
                NotificationChannel channel = new NotificationChannel("com.obdarel.wearable.smartband2", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, "com.obdarel.wearable.smartband2");
        }
        return new NotificationCompat.Builder(context);
    }
}
