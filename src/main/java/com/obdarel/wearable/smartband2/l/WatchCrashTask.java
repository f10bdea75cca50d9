/*
 * Task that sends usage reports through UserInformation when a watch connects and when two watch
 * data commands arrive. onCreate stores the context and registers listeners for the app entry
 * counts and the crash count. Each listener stores its data and sets its read-ok flag; once both
 * flags are set, the listener uploads the watch report, or marks it pending when there is no
 * network. onConnect checks whether the connected watch is the one seen before and, after the
 * upload-time check passes, uploads both reports.
 */
package com.obdarel.wearable.smartband2.l;

import android.content.Context;

import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

public class WatchCrashTask extends Task {

    /**
     * Set in onCreate and used by the connect handler and both data listeners.
     */
    private Context context2;

    @Override
    public void onBindSuccess() {
        super.onBindSuccess();
    }

    @Override
    protected void onConnect() {
        super.onConnect();
        // Both addresses are compared with colons removed and in upper case, so
        // "aa:bb:cc:dd:ee:ff" matches "AABBCCDDEEFF".
        if (Tracker.getPrevWatchMacAddress(context2) != ""
                && Tracker.getAddress(context2).replace(":", "").toUpperCase()
                        .compareTo(Tracker.getPrevWatchMacAddress(context2).replace(":", "").toUpperCase()) == 0) {
            Logger.i("TaskTag",
                    "WatchCrashTask ThePrevWatchMACAddress is same: " + Tracker.getPrevWatchMacAddress(context2));
            // The stored upload time from Tracker is checked against the current time with
            // DateTimeUtil.isOverThirtyDays.
            if (DateTimeUtil.isOverThirtyDays(Tracker.getUserInfoUploadTime(context2), System.currentTimeMillis())) {
                Logger.i("TaskTag", "WatchCrashTask isMoreThanOneMonth");
                if (NetworkUtil.isNetworkConnected(context2)) {
                    Logger.i("TaskTag", "WatchCrashTask upload user information");
                    // The phone report is sent before the watch report; only a successful watch
                    // upload records a new upload time through Tracker.
                    UserInformation.getInstance(context2).uploadUserInformation(true);
                    UserInformation.getInstance(context2).uploadUserInformation(false);
                } else {
                    // Without a network, both need-upload flags are set instead, so no upload is
                    // tried now.
                    UserInformation.getInstance(context2).setNeedUploadWatchInformation(true);
                    UserInformation.getInstance(context2).setNeedUploadPhoneInformation(true);
                }
            }
        } else {
            Logger.i("TaskTag", "WatchCrashTask ThePrevWatchMACAddress is: " + Tracker.getPrevWatchMacAddress(context2));
            Logger.i("TaskTag", "WatchCrashTask TheCurrentWatchMACAddress is: " + Tracker.getAddress(context2));
            // For a different watch, its address is stored and the upload is marked as done, so
            // the first connection to a new watch sends no report.
            Tracker.setPrevWatchMacAddress(context2, Tracker.getAddress(context2));
            Tracker.markUserInfoUploaded(context2);
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // onConnect and both callbacks read context2, so they depend on onCreate having run first.
        context2 = context;
        CommandProtocol.Command.WATCH_APP_ENTRY_TIMES.registerCallback(new CommandProtocol.DataListener() {
            @Override
            public boolean onData(long messageId, int command, byte[] data) {

                // Each count takes four bytes; for example, 10 bytes give 2 counts and the last 2
                // bytes are ignored.
                int[] entrytimes = new int[data.length / 4];

                for (int i = 0; i < data.length / 4; ++i) {
                    // Each four-byte group is read as an unsigned little-endian value and then
                    // cast to int, so values above the int range wrap to negative.
                    entrytimes[i] = (int) readLittleEndianLong(data, i * 4);
                    Logger.i("TaskTag", " WATCH_APP_ENTRY_TIMES entrytimes[" + i + "] = " + entrytimes[i]);
                }
                UserInformation.getInstance(context2).setAppEntryTimes(entrytimes);
                UserInformation.getInstance(context2).setReadWatchEntryTimesOk(true);
                // Whichever of the two listeners finishes the pair starts the watch upload; the
                // one that arrives first only stores its data.
                if (UserInformation.getInstance(context2).isReadWatchDataOk()) {
                    Logger.i("TaskTag", " WATCH_APP_ENTRY_TIMES ReadWatchDataOKFlag");
                    if (NetworkUtil.isNetworkConnected(context2)) {
                        Logger.i("TaskTag", " WATCH_APP_ENTRY_TIMES upload watch information");
                        UserInformation.getInstance(context2).uploadUserInformation(false);
                    } else {
                        UserInformation.getInstance(context2).setNeedUploadWatchInformation(true);
                    }
                }
                return true;
            }
        });
        CommandProtocol.Command.WATCH_CRASH_TIMES.registerCallback(new CommandProtocol.DataListener() {
            @Override
            public boolean onData(long messageId, int command, byte[] data) {
                // The crash count is read from the first four bytes only, so data must hold at
                // least four bytes.
                int crashTimes = (int) readLittleEndianLong(data, 0);
                Logger.i("TaskTag", " WATCH_CRASH_TIMES crashTimes = " + crashTimes);
                UserInformation.getInstance(context2).setWatchCrashTimes(crashTimes);
                UserInformation.getInstance(context2).setReadWatchCrashTimesOk(true);
                if (UserInformation.getInstance(context2).isReadWatchDataOk()) {
                    Logger.i("TaskTag", " WATCH_CRASH_TIMES ReadWatchDataOKFlag");
                    if (NetworkUtil.isNetworkConnected(context2)) {
                        Logger.i("TaskTag", " WATCH_CRASH_TIMES upload watch information");
                        UserInformation.getInstance(context2).uploadUserInformation(false);
                    } else {
                        UserInformation.getInstance(context2).setNeedUploadWatchInformation(true);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void run() {
        // run delegates entirely to update from Task.
        update();

    }

    /**
     * Example: the bytes 0x01, 0x02, 0x00, 0x00 give 1 + 2 × 256 = 513; masking with 0xFFL keeps
     * negative bytes from extending their sign.
     */
    private long readLittleEndianLong(byte[] bytes, int off) {
        return ((bytes[off + 0] & 0xFFL) << 0) + ((bytes[off + 1] & 0xFFL) << 8) + ((bytes[off + 2] & 0xFFL) << 16)
                + ((bytes[off + 3] & 0xFFL) << 24);
    }

}
