package com.obdarel.wearable.smartband2.receiver;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obdarel.wearable.smartband2.ServiceStarter;
import com.obdarel.wearable.smartband2.ota.ApkOtaManager;
import com.obdarel.wearable.smartband2.util.Logger;
import com.ralsadex.fota.service.DownloadService;

/**
 * Starts the app's services on boot, connectivity change or Bluetooth state change. Each trigger
 * passes its own code to startServices; boot and connectivity also let a paused FOTA download resume.
 * A finished APK download goes to ApkOtaManager, and any other action is ignored.
 */
public class ServiceStartReceiver extends BroadcastReceiver {
    private static final String TAG = "ServiceStartReceiverTag";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "ServiceStartReceiver onReceive " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.info(TAG, "ACTION_BOOT_COMPLETED start service");
            ServiceStarter.startServices(context, 0);
            context.startService(new Intent(context, DownloadService.class).setAction(DownloadService.ACTION_CHECK_NEED_RESUME).putExtra(DownloadService.EXTRA_CHECK_NEED_RESUME_FROM_BOOT, true));
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.info(TAG, "CONNECTIVITY_ACTION start service");
            ServiceStarter.startServices(context, 1);
            context.startService(new Intent(context, DownloadService.class).setAction(DownloadService.ACTION_CHECK_NEED_RESUME));
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Logger.info(TAG, "ACTION_STATE_CHANGED start service");
            ServiceStarter.startServices(context, 3);
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            ApkOtaManager.onDownloadComplete(context, intent);
        }
    }
}
