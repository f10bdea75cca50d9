/*
 * Sends up to three firmware images (bins 0 to 2) to a connected band over BLE. A broadcast
 * receiver takes start, stop, progress, force and restart commands. A start sends OTA_CHECK_STATE,
 * and OtaCheckCallback reads the device's state for each bin, then either resumes at an offset the
 * device reports or opens a bin and sends OTA_START. OtaStartCallback streams the loaded bin in
 * packetSize chunks, each packet's success callback sends the next, and OTA_END follows the last
 * chunk. OtaEndCallback then moves on to the next bin or finishes, while the fields binIndex,
 * fileOffset, fileSize, firmwareData and otaRunning carry transfer state between callbacks, a
 * one-shot retry timer and a periodic stall monitor.
 */
package com.obdarel.wearable.smartband2.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.l.UserInformation;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.ble.BleProtocol;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Task whose onCreate must run before anything else, because it sets packetSize and registers
 * the command callbacks and the receiver that drive every other method here.
 */
public class OtaManager extends Task {
    private final boolean enabled = false;
    private final long timeoutMillis = 5000;

    private InputStream firmwareStream;
    private byte[] firmwareData; // File data.
    /**
     * openFile fills this with the first 20 bytes of firmwareData; sendOtaStart copies it into the
     * OTA_START payload, and OtaCheckCallback compares it with the revision the device reports.
     */
    private byte[] firmwareVersion; // Version header of the file.

    /**
     * Static, so every instance shares it; it is the data bytes per packet once sendPacket's
     * 4-byte offset prefix is taken from the maximum BLE payload.
     */
    private static int packetSize;

    /**
     * Index of the bin currently loaded, from 0 to 2; only a successful openFile changes it.
     */
    private int binIndex = 0;
    /**
     * Advanced by sendPacket as soon as a packet is queued, not when it is acknowledged;
     * OtaCheckCallback can also set it to a resume offset reported by the device.
     */
    private int fileOffset = 0; // Send size.
    private int fileSize = 0; // File size.

    /**
     * Sum of the three bin sizes, rebuilt by getCumulativeSize; it is the denominator of the
     * progress percent and sets the 1 percent reporting step in sendNextPacket.
     */
    private int totalSize = 0;
    private int firstBinSize = 0;
    private int secondBinSize = 0;
    private int thirdBinSize = 0;

    /**
     * Set by sendOtaStart and sendPacket, cleared by stop, disconnect, abortOta and onOtaComplete;
     * while set, OtaCheckCallback ignores replies, and packet acknowledgements only continue the
     * chain while it stays set.
     */
    private boolean otaRunning = false;
    /**
     * 1 when the receiver's start command sent the state check, 0 when checkOtaState sent it; only
     * mode 1 lets OtaCheckCallback begin a full transfer when the device has no package or a
     * failed download.
     */
    private int updateMode;
    /**
     * Bit i is set when bin i is reported with no package (-1); for example bin 1 gives 0b010.
     */
    private int needUpdateBits = 0;

    /**
     * Wall-clock time taken when each state reply is parsed; getSpeed divides totalSentBytes by
     * the time elapsed since it.
     */
    private long startTime;
    /**
     * lastProgressTime and lastReportedBytes throttle the progress broadcasts sent from
     * sendNextPacket.
     */
    private long lastProgressTime = 0;
    private int totalSentBytes = 0;
    private int lastReportedBytes;
    /**
     * Cleared only by the force command, after which checkOtaState no longer holds back at a
     * battery level below 40.
     */
    private boolean checkBattery = true;

    private BleCmdManager bleInstance;

    /**
     * Uptime of the last accepted start or stop; another start or stop arriving within 3000 ms of
     * it is only logged.
     */
    private long lastCommandTime = 0;

    /**
     * One-shot timer armed by run(); it repeats the state query after 10 s unless a state reply
     * cancels it first.
     */
    private Timer retryTimer;
    private Timer monitorTimer;

    /**
     * Handles the values 3 (start), 4 (stop), 5 (force), 6 (restart from bin 0) and 7 (report
     * progress) of the "extra.ota.command" extra; any other value does nothing.
     */
    private BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Logger.debug("OtaTag", "BroadcastReceiver:" + intent);

            if (action.equals(BleStateManager.ACTION_OTA_COMMAND)) {
                int command = intent.getIntExtra("extra.ota.command", -1);
                Logger.info("OtaTag", "EXTRA_OTA_COMMAND:" + command);
                if (command == 3) {
                    // Start the update.
                    if (Math.abs(SystemClock.uptimeMillis() - lastCommandTime) > 3000) {

                        // Recording the time here is what makes a repeated start within 3 s get
                        // dropped by the check above.
                        lastCommandTime = SystemClock.uptimeMillis();

                        // Needs all three bins to have a positive size; if any is missing, the
                        // start is refused and only a warning is logged.
                        boolean checkBin = hasFirmwareBins();

                        if (checkBin) {

                            // Marks this check as user-started, so OtaCheckCallback may begin from
                            // bin 0 when the device has no usable package.
                            updateMode = 1;

                            bleInstance = BleCmdManager
                                    .getInstance();
                            bleInstance.resetSpeedCounter();

                            // Clears the pause flag that the stop command sets; while that flag is
                            // set, checkOtaState will not query the device.
                            Tracker.setOtaPause(context, false);

                            Tracker.markRomUpdateReminder(context);

                            Intent changeIntent = new Intent(BleStateManager.ACTION_BLE_HIGH_SPEED);
                            context.sendBroadcast(changeIntent);

                            // Sent directly rather than through checkOtaState, so a user start
                            // skips that method's battery threshold.
                            CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_CHECK_STATE,
                                    null);
                        } else {
                            Logger.warn("OtaTag", "cant ota :" + checkBin + "file size is zero");
                        }
                    } else {
                        Logger.info(
                                "OtaTag",
                                "mUpdateCommandTime:" + lastCommandTime + ","
                                + SystemClock.uptimeMillis());
                    }

                } else if (command == 4) {
                    // Stop the update.
                    if (Math.abs(SystemClock.uptimeMillis() - lastCommandTime) > 3000) {
                        lastCommandTime = SystemClock.uptimeMillis();
                        if (otaRunning) {
                            // The pause flag set here blocks later checkOtaState calls until a
                            // start command clears it.
                            Tracker.setOtaPause(context, true);
                            closeFile();
                            cancelRetryTimer();
                            cancelMonitorTimer();
                            Intent otaResult = new Intent(BleStateManager.ACTION_OTA_RESULT);
                            otaResult.putExtra("extra.ota.command", 4);
                            context.sendBroadcast(otaResult);
                            // Moves the reporting baseline up to the bytes already sent, so the
                            // next progress threshold is measured from here.
                            lastReportedBytes = totalSentBytes;
                            otaRunning = false;
                            lastProgressTime = 0;
                        } else {
                            Logger.debug("OtaTag", "mOtaRunning:" + otaRunning);
                        }
                    } else {
                        Logger.info(
                                "OtaTag",
                                "mUpdateCommandTime:" + lastCommandTime + ","
                                + SystemClock.uptimeMillis());
                    }
                } else if (command == 7) {
                    // Report the progress.
                    notifyProgress(getPriority(), getSpeed());
                } else if (command == 5) {
                    // Force the update, ignoring the battery level.
                    VersionUtil.setCanUpdate(true);
                    VersionUtil.setAllNeedUpdate(true);
                    // Affects only checkOtaState, which from now on ignores the battery level.
                    checkBattery = false;
                } else if (command == 6) {
                    // Start again from the first bin.
                    binIndex = 0;
                    // Unlike start and stop, this command is not debounced; openFile resets
                    // fileOffset to 0, and sendOtaStart begins the OTA_START and packet chain
                    // again for bin 0.
                    if (openFile(0)) {
                        sendOtaStart();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // The 4 bytes removed hold the packet's offset header; for example, a maximum payload of
        // 20 leaves 16 data bytes per packet.
        packetSize = BleProtocol.maxPayloadLength() - 4;

        firstBinSize = VersionUtil.getOtaFileSize(context, 0);
        secondBinSize = VersionUtil.getOtaFileSize(context, 1);
        thirdBinSize = VersionUtil.getOtaFileSize(context, 2);

        // totalSize stays 0 until the first getPriority call during a transfer runs
        // getCumulativeSize, so until then the percent is 0.
        totalSize = 0;
        // Register for the callback.
        CommandProtocol.Command.OTA_CHECK_STATE.registerCallback(new OtaCheckCallback());
        // Each reply for these commands reaches the matching inner callback class, which is how
        // the transfer moves forward step by step.
        CommandProtocol.Command.OTA_START.registerCallback(new OtaStartCallback());
        CommandProtocol.Command.OTA_END.registerCallback(new OtaEndCallback());
        CommandProtocol.Command.OTA_COMPLETE.registerCallback(new OtaCompleteCallback());
        CommandProtocol.Command.OTA_SEND_PACKET.registerCallback(new OtaSendPacketCallback());

        // Intent filter.
        IntentFilter intentFilter = new IntentFilter(BleStateManager.ACTION_OTA_COMMAND);

        // On API level 33 and later the flag overload is used; RECEIVER_NOT_EXPORTED stops other
        // apps from delivering ACTION_OTA_COMMAND to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(otaReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(otaReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(otaReceiver);

        super.onDestroy();
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // A new connection starts with no transfer in progress, so the next state reply decides
        // where to continue.
        fileOffset = 0;
        fileSize = 0;

        otaRunning = false;
    }

    @Override
    public void onDisconnect() {
        // Releases the loaded bin and stops both timers; fileOffset and binIndex are kept, though
        // the next state check may replace them with the device's report.
        closeFile();
        otaRunning = false;
        cancelRetryTimer();
        cancelMonitorTimer();
        BleStateManager.getInstance().setTrackerEnabled(false);
        super.onDisconnect();
    }

    boolean hasFirmwareBins() {
        // The loop goes through all three bins even after a failure, so every size gets logged
        // before the result is returned.
        boolean enabled = true;
        for (int i = 0; i <= 2; i++) {
            int binSize = VersionUtil.getOtaFileSize(context, i);
            Logger.info("OtaTag", "Bin (" + i + ") getFirmwareBinSize: size=" + binSize);
            if (binSize <= 0)
                enabled = false;
        }
        return enabled;
    }

    /**
     * Stall watchdog. It ticks every 10 s, and each packet acknowledgement resets timeoutCount;
     * the check passes on the fifth tick with no acknowledgement (counts 0 to 3 fail, 4 passes),
     * so about 50 s of silence aborts the transfer and queries the device state again.
     */
    private synchronized void startMonitorTimer() {
        // Cancelling first ensures only one monitor timer ever runs.
        cancelMonitorTimer();
        monitorTimer = new Timer("OtaTagOTA_Monitor_Timer");
        timeoutCount = 0;
        TimerTask monitorTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (timeoutCount++ > 3) {
                    abortOta();
                    checkOtaState();
                    timeoutCount = 0;
                }
            }
        };
        // First tick after 10 s, then every 10 s until cancelled.
        monitorTimer.schedule(monitorTimerTask, 10 * 1000, 10 * 1000);
    }

    /**
     * Drops only the file and the running flag; checkOtaState then lets the device's reported
     * state decide whether to resume or restart.
     */
    private void abortOta() {
        closeFile();
        otaRunning = false;
    }

    private synchronized void cancelMonitorTimer() {

        try {
            if (monitorTimer != null) {
                monitorTimer.cancel();
                monitorTimer.purge();
                // Setting the field to null lets notifyProgress start a new monitor on the next
                // progress report that is below 100.
                monitorTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void cancelRetryTimer() {

        try {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer.purge();
                // Null here means run() or the retry task itself has disarmed the retry.
                retryTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the state query only when there is a context, the update is not paused, and the
     * battery is at least 40 or the force command has disabled that check; updateMode 0 means the
     * reply can resume or complete a transfer but will not start one from scratch.
     */
    public synchronized void checkOtaState() {
        Logger.debug("OtaTag", "==>checkOtaCheckState");
        if (context == null) {
            Logger.debug("OtaTag", "mContext is null ");
        } else if (Tracker.isOtaPaused(context)) {
            Logger.info("OtaTag", "getOtaPause is true");
        } else {
            WearableSettings wearableSettings = WearableSettings.getInstance(context);
            if (checkBattery && wearableSettings.getBatteryProgress() < 40) {
                Logger.info("OtaTag", "Do not send OTA_CHECK_STATE, because battery level = "
                        + wearableSettings.getBatteryProgress());
            } else {
                updateMode = 0;

                bleInstance = BleCmdManager.getInstance();

                CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_CHECK_STATE, null);
            }
        }

    }

    @Override
    public void run() {
        // Checks the state right away, then arms a 10 s retry in case no reply comes;
        // OtaCheckCallback cancels that retry when any reply arrives.
        update();
        checkOtaState();
        retryTimer = new Timer("OtaTag timer");

        TimerTask retryTask = new TimerTask() {
            @Override
            public void run() {
                // Cancels its own timer first, so its thread ends and the field is null before the
                // query is sent again.
                cancelRetryTimer();
                checkOtaState();
            }
        };
        retryTimer.schedule(retryTask, 10 * 1000);
    }

    /**
     * The percent travels in the "extra.ota.command" extra; a value below 100 also starts the
     * stall monitor if none is running, and the tracker stays enabled only while the percent is
     * between 1 and 99.
     */
    public void notifyProgress(int progress, float speed) {
        Intent intentProgress = new Intent(BleStateManager.ACTION_OTA_PROGRESS);
        intentProgress.putExtra("extra.ota.command", progress);
        intentProgress.putExtra("extra.ota.speed", speed);
        context.sendBroadcast(intentProgress);
        if (progress != 100 && monitorTimer == null) {
            startMonitorTimer();
        }

        if (progress < 100 && progress > 0) {
            BleStateManager.getInstance().setTrackerEnabled(true);
        } else {
            BleStateManager.getInstance().setTrackerEnabled(false);
        }
    }

    /**
     * Overall percent across all bins while a transfer runs, otherwise 0. For example, with bins
     * of 1000, 2000 and 3000 bytes, binIndex 1 and fileOffset 500: bin 0 counts 1000, so (500 +
     * 1000) * 100 / 6000 = 25.
     */
    @Override
    public synchronized int getPriority() {
        int priority = 0;

        if (otaRunning) {
            // Counts the bins before the current one as fully sent; for bin 0 the argument is -1,
            // the loop does not run and the result is 0.
            int result = getCumulativeSize(binIndex - 1);
            int ratio = totalSize != 0 ? ((fileOffset + result) * 100)
                    / totalSize : 0;
            priority = ratio;
            Logger.info("OtaTag",
                    "send : " + (result + fileOffset) + " / " + totalSize
                    + " ;" + totalSentBytes + " ," + startTime
                    + " " + ratio + "%");
        }

        return priority;
    }

    private int getBinSize(int binIndex) {
        return VersionUtil.getOtaFileSize(context, binIndex);
    }

    /**
     * Besides returning the sizes of bins 0 through binIndex, it rebuilds totalSize from all three
     * bins as a side effect.
     */
    private int getCumulativeSize(int binIndex) {
        int result = 0;
        int i;
        for (i = 0; i <= binIndex; i++) {
            int size = VersionUtil.getOtaFileSize(context, i);
            result += size;
        }
        totalSize = 0;
        for (i = 0; i <= 2; i++) {
            int size = VersionUtil.getOtaFileSize(context, i);
            totalSize += size;
        }
        return result;
    }

    /**
     * Payload is the bin index followed by fileSize as four little-endian bytes; for example,
     * 70000 (0x11170) gives [binIndex, 0x70, 0x11, 0x01, 0x00]. The file is closed right after,
     * and the reply is matched against binIndex in OtaEndCallback.
     */
    private void sendOtaEnd() {
        if (binIndex >= 0 && fileSize > 0) {
            byte[] data = new byte[5];

            data[0] = (byte) (0xff & binIndex);

            data[1] = (byte) (0xff & fileSize);
            data[2] = (byte) ((0xff & (fileSize >> 8)));
            data[3] = (byte) ((0xff & (fileSize >> 16)));
            data[4] = (byte) ((0xff & (fileSize >> 24)));
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_END, data);
            Logger.info("OtaTag", "OTA_END:" + binIndex + ", mFileSize=" + fileSize);
            closeFile();
        } else {
            Logger.warn("OtaTag", "Send command otaEnd fail:" + binIndex + ", " + fileSize);
        }
    }

    /**
     * Moves on to the next bin, and reports success only when bin 2 has just finished; if bin 0
     * ends and bin 1 cannot be opened, the update completes as failed.
     */
    private void onOtaEndSuccess() {
        Logger.verbose("OtaTag", "OtaEndCallback:SUCCESS");

        if ((binIndex >= 2)
                || !openFile(binIndex + 1)) {
            onOtaComplete(binIndex == 2);
        } else {
            sendOtaStart();
        }
    }

    /**
     * Average rate in KB per second since startTime; for example, 51200 bytes in 10000 ms gives
     * 5120 B/s, which is 5.0. With no elapsed time it returns 0.
     */
    private float getSpeed() {
        long currentTime = System.currentTimeMillis();
        long spendTime = currentTime - startTime;
        long otaSpeed = spendTime > 0 ? (long) totalSentBytes * 1000 / (spendTime) : 0;
        float KB = 1024.0f;
        return otaSpeed / KB;
    }

    private void logCompletion() {
        // Log the status.
        Logger.debug("OtaTag", "OTA complete ,time : " + (System.currentTimeMillis() - startTime));

        Logger.debug("OtaTag", "file size:" + totalSize);

    }

    /**
     * Result code 0 means success and 2 means failure, carried in the same extra that the stop
     * command fills with 4.
     */
    private void sendResultBroadcast(boolean result) {
        Intent intentOTAResult = new Intent(BleStateManager.ACTION_OTA_RESULT);
        intentOTAResult.putExtra("extra.ota.command", result ? 0 : 2);
        context.sendBroadcast(intentOTAResult);
    }

    /**
     * On success with all bins present, it clears two read flags, sends crash-count, entry-count,
     * format-flag and OTA_COMPLETE commands in that order, and reports 100 percent. Either way it
     * closes the file, broadcasts the result and resets the counters. The monitor is cancelled
     * first, and a 100 percent report never restarts it.
     */
    private void onOtaComplete(boolean result) {
        cancelMonitorTimer();
        boolean checkBin = hasFirmwareBins();

        if (result & checkBin) {
            UserInformation.getInstance(context)
                    .setReadWatchCrashTimesOk(false);
            UserInformation.getInstance(context)
                    .setReadWatchEntryTimesOk(false);

            bleInstance = BleCmdManager.getInstance();

            byte[] byteValue = new byte[1];
            // A single byte, 1 when formatting is enabled and 0 when it is not.
            byteValue[0] = (byte) (VersionUtil.isFormatEnable(context) ? 0x01 : 0x00);

            CommandManager.getInstance().sendCommand(CommandProtocol.Command.WATCH_CRASH_TIMES, null);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.WATCH_APP_ENTRY_TIMES, null);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_FORMAT_FLAG, byteValue);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_COMPLETE, null);
            VersionUtil.setOtaState(2);

            notifyProgress(100, getSpeed());
        } else {
            Logger.warn("OtaTag", "otaComplete: Failed result=" + result + " checkBin=" + checkBin);
        }

        logCompletion();

        // Close file.
        closeFile();

        Intent intentOTAResult = new Intent(BleStateManager.ACTION_OTA_RESULT);
        intentOTAResult.putExtra("extra.ota.command", result ? 0 : 2);
        context.sendBroadcast(intentOTAResult);
        totalSentBytes = 0;
        lastReportedBytes = 0;
        lastProgressTime = 0;
        otaRunning = false;
    }

    /**
     * Builds a 25-byte payload: byte 0 is the bin index, bytes 1 to 20 are the version header, and
     * bytes 21 to 24 are fileSize in little-endian order. openFile must have run first. The
     * device's reply, handled in OtaStartCallback, starts the packet stream.
     */
    private void sendOtaStart() {
        bleInstance = BleCmdManager
                .getInstance();

        byte[] byteValue = new byte[25];
        byteValue[0] = (byte) binIndex;
        if (null != firmwareVersion)
            System.arraycopy(firmwareVersion, 0, byteValue, 1,
                    firmwareVersion.length);
        byteValue[21] = (byte) (0xff & fileSize);
        byteValue[22] = (byte) ((0xff & (fileSize >> 8)));
        byteValue[23] = (byte) ((0xff & (fileSize >> 16)));
        byteValue[24] = (byte) ((0xff & (fileSize >> 24)));

        CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_START, byteValue);
        Logger.info("OtaTag", "OTA_START:" + binIndex);
        Logger.debug("OtaTag", firmwareVersion);

        // The header's version series is saved as the version being downloaded, and the OTA state
        // moves to 1 while the transfer runs.
        String mCurrentVersion = new String(firmwareVersion);
        mCurrentVersion = VersionUtil.getVersionSeries(mCurrentVersion);
        VersionUtil.setOtaDownLoadedVersion(mCurrentVersion);
        VersionUtil.setOtaState(1);
        otaRunning = true;
        BleStateManager.getInstance().setTrackerEnabled(true);
    }

    /**
     * Each packet is the 4-byte little-endian fileOffset followed by size bytes of the bin; for
     * example, offset 0x012345 gives the header 0x45, 0x23, 0x01, 0x00. The caller must keep
     * fileOffset + size within fileSize.
     */
    private void sendPacket(int size) {
        if (null != firmwareData) {
            byte[] byteValue = new byte[size + 4];
            // The byte cast keeps the low 8 bits, just as the masks on the next lines do.
            byteValue[0] = (byte) fileOffset;
            byteValue[1] = (byte) ((0xff & (fileOffset >> 8)));
            byteValue[2] = (byte) ((0xff & (fileOffset >> 16)));
            byteValue[3] = (byte) ((0xff & (fileOffset >> 24)));

            System.arraycopy(firmwareData, fileOffset, byteValue, 4, size);

            CommandManager.getInstance().sendCommand(CommandProtocol.Command.OTA_SEND_PACKET, byteValue, new CommandManager.ResultCallback() {
                @Override
                public void onResult(long sid) {
                    // Any acknowledgement counts as progress for the stall monitor.
                    timeoutCount = 0;
                    // The chain stops as soon as stop, disconnect, abort or completion has cleared
                    // otaRunning.
                    if (otaRunning) {
                        sendNextPacket();
                    } else {
                        Logger.verbose("OtaTag", "OTA is complete");
                    }
                }

                @Override
                public void onResultCode(long sid, int resultCode) {
                    Logger.warn("OtaTag", "OTA_SEND_PACKET onFailure: sid= " + sid + "; errorCode=" + resultCode);
                    // A failure code on any packet ends the whole update as failed.
                    onOtaComplete(false);
                }
            });

            // Advances before the acknowledgement arrives, so the next sendNextPacket call reads
            // the following chunk.
            fileOffset += size;
            totalSentBytes += size;
            otaRunning = true;
        }
    }

    /**
     * Shared by the monitor timer's thread and the packet callbacks; it counts 10 s ticks since
     * the last acknowledgement.
     */
    private int timeoutCount = 0;

    /**
     * The last chunk is shortened to fit; for example, with fileSize 1000, packetSize 240 and
     * fileOffset 960, it sends 40 bytes, and the next call sees size 0 and sends OTA_END.
     */
    private void sendNextPacket() {
        if (null != firmwareData) {
            bleInstance = BleCmdManager.getInstance();

            int size = packetSize;
            if ((fileOffset + packetSize) > fileSize) {
                size = fileSize - fileOffset;
            }

            if (size > 0) {
                sendPacket(size);
            } else if (fileSize > 0) {
                sendOtaEnd();
            }

            // Reports at most every 5 s unless more than 1 percent of totalSize has been sent
            // since the last report; while totalSize is still 0, any byte sent since then triggers
            // a report.
            if (System.currentTimeMillis() - lastProgressTime > 5 * 1000
                    || totalSentBytes - lastReportedBytes > totalSize / 100) {
                // notifyProgress runs on a new thread, so the packet callback carries on without
                // waiting for the broadcast.
                new Thread() {
                    @Override
                    public void run() {
                        notifyProgress(getPriority(), getSpeed());
                    }
                }.start();

                // The baselines are updated on this thread straight away, before the reporting
                // thread runs.
                lastReportedBytes = totalSentBytes;
                lastProgressTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Open the file.
     */
    public synchronized boolean openFile(int binIndex) {
        // Closes any previous stream, then reads the whole bin into memory, using available() as
        // its size. binIndex, fileSize and fileOffset change only when the stream opens. A bin
        // shorter than 20 bytes makes the header copy throw, which is caught, and false is
        // returned.
        boolean result = false;

        try {
            closeFile();

            firmwareStream = VersionUtil.getRealOtaFileInputStream(context,
                    binIndex);

            if (firmwareStream == null) {
                Logger.warn("OtaTag", "file open fail mFileStream is null");
            } else {
                this.binIndex = binIndex;

                fileSize = firmwareStream.available();
                fileOffset = 0;

                firmwareData = new byte[fileSize];
                firmwareStream.read(firmwareData, 0, firmwareData.length);

                firmwareVersion = new byte[20];
                System.arraycopy(firmwareData, 0, firmwareVersion, 0,
                        firmwareVersion.length);
                result = true;

                Logger.verbose("OtaTag", "OTA openFile : mFileSize = " + fileSize);
                Logger.debug("OtaTag", firmwareVersion);
            }
        } catch (IOException e) {
            Logger.error("OtaTag", "file open IOException", e);
            closeFile();
        } catch (Exception e) {
            Logger.error("OtaTag", "file open Exception", e);
            closeFile();
        }

        return result;
    }

    /**
     * Close file.
     */
    public synchronized void closeFile() {
        // Does nothing when no stream is open; it clears firmwareData and fileSize, which stops
        // sendPacket and sendNextPacket, but keeps fileOffset and binIndex.
        if (firmwareStream != null) {
            try {
                firmwareData = null;
                fileSize = 0;
                firmwareStream.close();
                firmwareStream = null;
                Logger.verbose("OtaTag", "OTA closeFile");
            } catch (IOException e) {
                Logger.error("OtaTag", "file close IOException", e);
            }
        }
    }

    /**
     * Reads the reply as a series of records: a bin index and a state byte, then, where present, a
     * 20-byte revision and, for the downloading state (-2), a 4-byte little-endian offset. Parsing
     * runs under the OtaManager lock and returns true, except when isSameCUReference blocks a
     * resume.
     */
    class OtaCheckCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long sid, int resultCode, byte[] data) {
            Logger.info("OtaTag", "OtaCheckCallback mUpdate = " + updateMode + ", mOtaRunning = "
                    + otaRunning);
            Logger.info("OtaTag", data);

            // Any reply, even a short or ignored one, disarms the retry set up by run().
            cancelRetryTimer();

            synchronized (OtaManager.this) {
                // A reply that arrives mid-transfer does not reset anything.
                if (otaRunning) {
                    return true;
                }

                if (null == data || data.length < 2) {
                    Logger.warn("OtaTag",
                            "OtaCheckCallback :buf error " + (data != null ? data.length : 0));
                    return true;
                }

                VersionUtil.resetOtaFileSizes();

                int index = 0;
                boolean result = false;

                // Each parsed reply restarts the speed clock and the byte counters.
                startTime = System.currentTimeMillis();

                totalSentBytes = 0;
                lastReportedBytes = 0;
                needUpdateBits = 0;

                while (index < data.length) {
                    // This local binIndex shadows the field; the field changes only when openFile
                    // succeeds.
                    int binIndex = data[index++];
                    byte otaState = data[index++];
                    Logger.info("OtaTag", "check :" + binIndex + " state=" + otaState);
                    // Download failed.
                    if (-8 == otaState) {
                        Logger.info("OtaTag", "DOWNLOAD_FAIL_OTA_PACKAGE @" + binIndex + " , mUpdate = "
                                + updateMode);
                        // A failed download sets result, so a user-started update below restarts
                        // from the first bin.
                        result = true;
                        VersionUtil.setOtaState(0);
                        VersionUtil.setOtaDownLoadedVersion("");
                        break;
                    }
                    // No package on the device.
                    if (-1 == otaState) {
                        needUpdateBits |= 1 << binIndex;
                        Logger.info("OtaTag", "NO_OTA_PACKAGE :" + binIndex + "  needUpdate:true");
                        VersionUtil.setOtaState(0);
                        VersionUtil.setOtaDownLoadedVersion("");
                        result = false;
                        break;
                    }

                    boolean nextPack = true;
                    // Loads the phone's copy of this bin so its header can be checked against the
                    // device's revision.
                    if (openFile(binIndex)) {

                        // Check the version.
                        if (data.length >= index + 20) {
                            int i = 0;
                            Logger.debug("OtaTag", "check version ");

                            byte[] revision = new byte[20];
                            System.arraycopy(data, index, revision, 0, revision.length);

                            String mCurrentVersion = new String(revision);
                            mCurrentVersion = VersionUtil
                                    .getVersionSeries(mCurrentVersion);
                            VersionUtil.setOtaDownLoadedVersion(mCurrentVersion);
                            mCurrentVersion = "";
                            // Compares the two byte by byte, where a zero byte in the local header
                            // matches anything; the first other difference marks a mismatch,
                            // resets fileOffset and cancels a resume.
                            for (byte b : firmwareVersion) {
                                if (i < revision.length) {
                                    mCurrentVersion += String.format("%c", revision[i]);
                                    if (!(b == 0 || revision[i] == b)) {
                                        Logger.warn("OtaTag", "binIndex:" + binIndex
                                                + " OtaCheckCallback : Version not match "
                                                + mCurrentVersion);
                                        Logger.info("OtaTag", firmwareVersion);
                                        Logger.info("OtaTag", revision);
                                        fileOffset = 0;
                                        nextPack = false;
                                        break;
                                    }
                                    i++;
                                } else {
                                    break;
                                }
                            }
                            // Steps past the revision, so an offset or the next record can be
                            // read.
                            index += 20;

                            // Downloaded (-4) or succeeded (0).
                            if (nextPack && (otaState == -4 || otaState == 0)) {
                                Logger.info("OtaTag", "DOWNLOADED_OTA_PACKAGE otaComplete @" + binIndex);
                                // Only a finished bin 2 ends the whole update here; a finished bin
                                // 0 or 1 lets the loop move on to the next record.
                                result = binIndex == 2;
                                if (result) {
                                    onOtaComplete(result);
                                    VersionUtil.setOtaState(2);
                                    return true;
                                }
                            }
                        }

                        // Downloading.
                        if (otaState == -2) {
                            VersionUtil.setOtaState(1);
                            // Unless the value is 1, the reply handler returns false without
                            // resuming.
                            int sameCUReference = VersionUtil.isSameCUReference(context);
                            if (sameCUReference != 1) {
                                return false;
                            }

                            // Send size offset
                            if (data.length >= index + 4) {
                                // The offset is read in little-endian order; for example, bytes
                                // 0x00, 0x10, 0x00, 0x00 give 4096.
                                fileOffset = data[index] & 0xff | ((data[index + 1] & 0xff) << 8)
                                        | ((data[index + 2] & 0xff) << 16)
                                        | ((data[index + 3] & 0xff) << 24);
                                Logger.info("OtaTag", "OtaCheckCallback: get mSendSize = " + fileOffset
                                        + ", ota state = " + otaState);
                                // A resume offset outside 0 to fileSize - 1 is discarded, which
                                // sends this bin back to a fresh OTA_START below.
                                if (fileOffset >= fileSize || fileOffset < 0) {
                                    Logger.warn("OtaTag", "OtaCheckCallback: mSendSize err = "
                                            + fileOffset);
                                    nextPack = false;
                                    fileOffset = 0;
                                }
                                index += 4;
                            } else {
                                Logger.warn("OtaTag", "OtaCheckCallback : no SendSize ");
                            }
                        }

                        // Resumes by queueing two packets; because every acknowledgement calls
                        // sendNextPacket, two packets stay in flight until the bin ends.
                        if (nextPack && otaState == -2) {
                            // Resume.
                            Logger.info("OtaTag",
                                    "DOWNLOADING_OTA_PACKAGE : " + fileOffset + " / " + fileSize);

                            int size = packetSize;
                            if ((fileOffset + packetSize) > fileSize) {
                                size = fileSize - fileOffset;
                            }

                            if (size > 0) {
                                sendPacket(size);
                                sendNextPacket();
                            } else if (fileSize > 0) {
                                sendOtaEnd();
                            }
                            return true;
                        }

                        // Restarts the current bin from offset 0 when a download has no usable
                        // offset, or when a finished bin's version did not match.
                        if (otaState == -2
                                || (!nextPack && (otaState == -4 || otaState == 0))) {

                            VersionUtil.setOtaState(1);

                            int size = getBinSize(binIndex);
                            if (size > 0) {
                                Logger.info("OtaTag", "OtaCheckCallback: OTA_START "
                                        + OtaManager.this.binIndex);
                                fileOffset = 0;

                                sendOtaStart();
                                return true;
                            }
                            Logger.warn("OtaTag", "OtaCheckCallback: do OTA_START fail size=" + size);
                        } else {
                            // A matched bin that is downloaded or done is only marked complete,
                            // and parsing continues with the next record.
                            if (otaState == -4
                                    || (otaState == 0)) {
                                VersionUtil.setOtaState(2);
                            }
                        }
                    } else {
                        Logger.warn("OtaTag", "openFile fail " + binIndex);
                        // Without a local file, the state is recorded from what the device
                        // reports; the revision is skipped only for -4, and any other state stops
                        // the parsing.
                        if (-4 == otaState
                                || 0 == otaState) {
                            VersionUtil.setOtaState(2);
                        } else if (-2 == otaState) {
                            VersionUtil.setOtaState(1);
                        } else if (otaState == -2) {
                            VersionUtil.setOtaState(1);
                        }

                        if (data.length >= index + 20) {
                            Logger.debug("OtaTag", "check version ");
                            byte[] revision = new byte[20];
                            System.arraycopy(data, index, revision, 0, revision.length);
                            String mCurrentVersion = new String(revision);
                            mCurrentVersion = VersionUtil.getVersionSeries(mCurrentVersion);
                            VersionUtil.setOtaDownLoadedVersion(mCurrentVersion);
                        }

                        if (-4 == otaState) {
                            index += 20;
                        } else {
                            break;
                        }
                    }
                }

                // A user-started update with a missing package or a failed download starts over at
                // the first bin with a positive size, returning after that one attempt whether or
                // not the file opened.
                if (updateMode == 1
                        && (needUpdateBits != 0 || result)) {
                    for (int i = 0; i <= 2; i++) {
                        int size = getBinSize(i);
                        if (size > 0) {
                            if (openFile(i)) {
                                fileOffset = 0;
                                sendOtaStart();
                                Logger.info("OtaTag", "NONE_PACK and OTA_START " + OtaManager.this.binIndex);
                            } else {
                                Logger.warn("OtaTag", "openFile faile" + i);
                            }
                            return true;
                        }
                        Logger.info("OtaTag", "not need update " + i + " size:" + size);
                    }
                }

                return true;
            }
        }
    }

    /**
     * The reply's contents are not read; it starts streaming from fileOffset with two packets in
     * flight, or sends OTA_END when nothing is left to send.
     */
    class OtaStartCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long sid, int resultCode, byte[] data) {

            bleInstance = BleCmdManager.getInstance();

            int size = packetSize;
            if ((fileOffset + packetSize) > fileSize) {
                size = fileSize - fileOffset;
            }

            if (size > 0) {
                sendPacket(size);
                sendNextPacket();
            } else if (fileSize > 0) {
                sendOtaEnd();
            }
            return true;
        }
    }

    /**
     * A 1-byte reply is a status byte, and a 2-byte reply is the bin index followed by the status;
     * a reply for another bin, or of any other length, is ignored. Status 0 moves on to the next
     * bin, anything else fails the update, and null data is ignored.
     */
    class OtaEndCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long sid, int resultCode, byte[] data) {
            boolean result = false;

            if (data != null) {
                if (data.length == 1) {
                    result = data[0] == 0;
                } else {
                    if (data.length != 2 || binIndex != data[0]) {
                        return true;
                    }
                    result = data[1] == 0;
                }
                if (result) {
                    onOtaEndSuccess();
                } else {
                    Logger.verbose("OtaTag", "OtaEndCallback:fail");
                    onOtaComplete(false);
                }
            }
            return true;
        }
    }

    /**
     * Only a first byte of 1 is acted on, by broadcasting the failure result; any other value is
     * only logged.
     */
    class OtaCompleteCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long sid, int resultCode, byte[] data) {
            boolean result = true;

            Logger.info("OtaTag", "OtaCompleteCallback:" + (data != null ? data[0] : ""));

            if (data != null) {
                if (data[0] == 1) {
                    sendResultBroadcast(false);
                }
            }
            return result;
        }
    }

    /**
     * Reads a 6-byte report of bin index, result byte and a 4-byte size that is only logged; a
     * different bin index or a nonzero result ends the update as failed.
     */
    class OtaSendPacketCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long sid, int resultCode, byte[] data) {
            if (null != data && data.length >= 6) {
                int index = data[0];
                boolean result = data[1] == 0;

                int size = data[2] + (data[3] << 8) + (data[4] << 16) + (data[5] << 24);
                Logger.info("OtaTag", "OtaSendPktCallback:index=" + index + " result=" + result
                        + " size=" + size);

                if ((index != binIndex) || !result) {
                    Logger.warn("OtaTag", "ota error @ binIndex=" + binIndex + " mSendSize="
                            + fileOffset);
                    onOtaComplete(false);
                }
            }
            return true;
        }
    }

}
