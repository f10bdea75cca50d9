/*
 * Keeps the band's do-not-disturb window in step with BlockTimeStore over the command channel. A
 * "Sync_block_time" broadcast from the settings screen and each new connection both call
 * notifyChanged. run sends a six-byte SYNC_SETTINGS_BLOCK_MODE payload built from the store. The
 * band's reply goes to SyncBlockTimeCallback, which marks the store synced on success or schedules
 * a resend 3 s later.
 */
package com.obdarel.wearable.smartband2.blocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.util.Logger;

public class BlockTask extends Task {

    // Guards reads and writes of the stored block settings
    private Object settingsLock = new Object();

    // Sends the stored settings again after the band refused them
    private Runnable resendBlockSettings = new Runnable() {
        @Override
        public void run() {
            sendBlockSettings();
        }
    };

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // From here on, replies to the block-mode command arrive in SyncBlockTimeCallback.
        CommandProtocol.Command.SYNC_SETTINGS_BLOCK_MODE.registerCallback(new SyncBlockTimeCallback());
        IntentFilter timeSyncFilter = new IntentFilter("Sync_block_time");
        context.registerReceiver(timeSyncReceiver, timeSyncFilter);
    }

    @Override
    public void onConnect() {
        Logger.log("BlockTask", "onConnect");
        super.onConnect();
        // Each new connection flags the task as changed, just as a settings broadcast does.
        notifyChanged();
    }

    @Override
    public void onDestroy() {
        Logger.log("BlockTask", "onDestroy");
        // Pairs with the registration in onCreate.
        context.unregisterReceiver(timeSyncReceiver);
        // Drops any pending resend so it cannot fire after teardown.
        removeCallback(resendBlockSettings);
        super.onDestroy();
    }

    @Override
    public void run() {
        Logger.log("BlockTask", "run");
        update();
        sendBlockSettings();
    }

    /**
     * Sends the stored window. When either time is missing, it sends the disabled frame {0x01, 0,
     * 0, 0, 0, 0} instead.
     */
    private void sendBlockSettings() {
        BleCmdManager.getInstance();
        byte[] setValue = buildBlockSettingsBytes();

        if (setValue == null) {
            Logger.log("BlockTask", "setValue is null");
            byte[] data = new byte[] {
                    0x01, (byte) 0x00, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0
            };
            Logger.logBytes("BlockTask", data, data.length);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_SETTINGS_BLOCK_MODE, data);
        } else {
            Logger.logBytes("BlockTask", setValue, setValue.length);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_SETTINGS_BLOCK_MODE, setValue);
        }
    }

    /**
     * Payload layout: byte 0 is 0x01, byte 1 is the enable flag (0 or 1), followed by start hour,
     * start minute, end hour and end minute. Example: enabled, "23:00" and "7:0" give {0x01, 0x01,
     * 23, 0, 7, 0}. Returns null if either time is unset.
     */
    private byte[] buildBlockSettingsBytes() {

        BlockTimeStore blockStore = BlockTimeStore.getInstance(context);
        String get_start;
        String get_end;
        Boolean isSwitchEnable;
        byte[] set_value = null;

        synchronized (settingsLock) {
            get_start = blockStore.getStartTime();
            get_end = blockStore.getEndTime();
            isSwitchEnable = blockStore.isEnabled();
        }

        if ((get_start != null) && (get_end != null)) {
            // Each string must hold a ':' with digits on both sides. Without a ':' the substring
            // call throws, and non-digits make Integer.valueOf throw NumberFormatException.
            String start_hour = get_start.substring(0, get_start.indexOf(":"));
            String start_minute = get_start.substring((get_start.indexOf(":") + 1));
            String end_hour = get_end.substring(0, get_end.indexOf(":"));
            String end_minute = get_end.substring((get_end.indexOf(":") + 1));

            int get_switch_enable = 0x0;
            if (isSwitchEnable) {
                get_switch_enable |= 0x01;
            }
            // Hours 0–23 and minutes 0–59 fit in a byte unchanged.
            set_value = new byte[] {
                    0x01, (byte) get_switch_enable, (byte) Integer.valueOf(start_hour).intValue(),
                    (byte) Integer.valueOf(start_minute).intValue(),
                    (byte) Integer.valueOf(end_hour).intValue(),
                    (byte) Integer.valueOf(end_minute).intValue()
            };
        }

        return set_value;
    }

    private BroadcastReceiver timeSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Intent localIntent = intent;
            final String action = localIntent.getAction();

            if ("Sync_block_time".equals(action)) {

                Logger.log("BlockTask", "onReceive");

                notifyChanged();

            }
        }
    };

    class SyncBlockTimeCallback implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long id, int size, byte[] data) {
            Logger.log("BlockTask", "SyncBlockTimeCallback");
            // A first byte of 0x01 means success. Any other value rebuilds the payload from the
            // store and sends it again 3 s later, so the newest values go out.
            if (0x01 == data[0]) {
                Logger.log("BlockTask", "Send Success");
                BlockTimeStore blockStore = BlockTimeStore.getInstance(context);

                synchronized (settingsLock) {
                    Logger.log("BlockTask", "Save Success");
                    blockStore.setSynced(true);
                }

            } else {

                Logger.log("BlockTask", "Send failed, Try again");
                // Removing first keeps at most one resend pending when several failure replies
                // arrive.
                removeCallback(resendBlockSettings);
                postCallback(resendBlockSettings, 3000);

            }

            return true;
        }
    }

}
