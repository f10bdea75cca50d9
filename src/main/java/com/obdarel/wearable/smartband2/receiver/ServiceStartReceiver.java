package com.obdarel.wearable.smartband2.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obdarel.wearable.smartband2.ServiceStarter;
import com.obdarel.wearable.smartband2.util.Logger;

/**
 * Starts the app's services on boot, connectivity change or Bluetooth state change. Each trigger
 * passes its own code to startServices, and any other action is ignored.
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
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.info(TAG, "CONNECTIVITY_ACTION start service");
            ServiceStarter.startServices(context, 1);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            Logger.info(TAG, "ACTION_STATE_CHANGED start service");
            ServiceStarter.startServices(context, 3);
        }
    }
}
