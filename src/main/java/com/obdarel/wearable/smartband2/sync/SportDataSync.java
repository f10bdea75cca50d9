/*
 * Pulls stored activity from a connected band over the command channel, parses the binary packets
 * into sport, sleep, heart-rate, workout and climbing rows, and merges the time ranges they touch
 * into derived tables. run starts a batch with SET_SYNC and SYNC_BEGIN_DATA. Each SYNC_SEND_DATA
 * packet is sent by its two-byte type to an analyse method and acknowledged, and SYNC_END_DATA or
 * 30 quiet seconds ends the batch. Parsers widen shared start and end timestamps under dbLock, and
 * message 1 on the sync thread merges and zeroes them. Timers and broadcasts decide when requests
 * go out, and memory dumps and band files are pulled chunk by chunk.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.CommandProtocol.DataListener;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSyncDataUtil;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDetail;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.emotion.EmotionSync;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses inherited members (context, state, isConnected, isSyncPending, notifyChanged, update,
 * finishSync, getConnectedWatchType). onCreate must run before anything else, because it builds
 * the sync thread and handler, registers the receiver and command listeners, and creates the three
 * mergers that the merge step calls.
 */
public class SportDataSync extends BaseSyncTask {
    private static final String logTag = SportDataSync.class.getSimpleName() + "/sportDataSync";
    /**
     * Static like checkStepGoal, so all instances share it. It holds the wall-clock time of the
     * last daily-goal broadcast, which lets the notice fire again once a new day has started.
     */
    private static long lastGoalNotifyTime = 0L;
    /**
     * Set after a goal broadcast and cleared whenever the step count read is below the goal, so
     * one crossing of the goal gives one broadcast.
     */
    private static boolean goalNotified = false;
    /**
     * Guarded by timerLock together with syncTimer. Each start method cancels the previous timer
     * before scheduling its own, so normally either the one-shot sync request or the 15-minute
     * notify task is pending, not both.
     */
    private TimerTask syncTimerTask;
    /**
     * Size announced by the MEMORY_DUMP_START reply; memoryDumpReceived counts bytes appended so
     * far and doubles as the offset requested next.
     */
    private int memoryDumpTotalSize;
    private int memoryDumpReceived;
    /**
     * Same pair for the band file-system transfer: total announced by the BAND_FS_START reply, and
     * the running count, which is also the next offset.
     */
    private int bandFsTotalSize;
    private int bandFsReceived;
    /**
     * Earliest start and latest end, in epoch milliseconds, of sport and sleep records parsed
     * since the last merge; zero means no record has widened that range yet. The parsers write
     * them and message 1 reads and zeroes them, all under dbLock.
     */
    private long sportStartTimestamp;
    private long sleepStartTimestamp;
    private long sportEndTimestamp;
    private long sleepEndTimestamp;
    private DataMerger rangeWriter;
    private WorkoutMerger workoutRangeWriter;
    private MergeTimelineData timelineMerger;
    private HandlerThread sensorThread;
    /**
     * Workout range built by analyseWorkoutData from inserted rows' save times, merged by
     * mergeWorkouts and zeroed with the other ranges.
     */
    private long workoutEndTimestamp;
    private long workoutStartTimestamp;
    /**
     * Last totals broadcast by SportSumCallback. They are zeroed on disconnect, so after
     * reconnecting the first totals that differ from zero are broadcast.
     */
    private int sportStepsSum;
    private int sportCaloriesSum;
    private int sportDistanceSum;
    private int sportDurationSum;
    /**
     * After onCreate this runs on sensorThread and carries message 1 (merge), 2 (30-second batch
     * timeout), 3 (finishSync) and 4 (repeating notifyChanged while a sync is pending).
     */
    private Handler syncHandler;
    private SyncBroadcastReceiver receiver;
    /**
     * 2 after onCreate or GET_DATA_BACKGROUND_ACTION, 1 after GET_DATA_FOREGROUND_ACTION. Mode 1
     * makes isRealTimeSync true, and mode 2 keeps the 15-minute notify timer running.
     */
    private int syncMode;
    private Timer syncTimer;
    /**
     * Guards syncTimer and syncTimerTask against the timer thread and broadcast callers touching
     * them at once.
     */
    private Object timerLock;
    /**
     * Serialises the analyse methods, the merge, resetSyncCounters and SleepCallback. All of them
     * read or write the range timestamps, sleepState or the sync rows.
     */
    private Object dbLock;
    /**
     * True from a SYNC_BEGIN_DATA or SYNC_SEND_DATA until SYNC_END_DATA or disconnect.
     * syncBeginTimestamp is the elapsedRealtime of the latest such event, and run treats a flag
     * older than 10 seconds as stale.
     */
    private boolean syncInProgress = false;
    private long syncBeginTimestamp = 0;
    /**
     * elapsedRealtime of the last run that began a batch. run begins at most one batch per 10
     * seconds, and SCREEN_ON or GET_DATA_AT_ONCE_ACTION start a new pass only after 180 seconds.
     */
    private long lastSyncTimestamp = 0;
    /**
     * 1 after a deep or light sleep record, 0 after an awake record or a real-time report of type
     * 0; SleepCallback compares against it to notice the change to type 0.
     */
    private byte sleepState = 0;
    private final byte enabledValue;
    private final byte disabledValue;
    private DataListener setSyncCallback;
    private DataListener sportSyncCallback;
    private DataListener syncDataTestCallback;
    private DataListener debugTransmitCallback;
    private DataListener sensorDebugCallback;
    private String sensorDataFileName;
    private String memoryDumpFileName;
    private String bandFsFileName;
    private final boolean isEnabled;
    /**
     * True while a merge message is queued, so a burst of real-time packets queues one merge. It
     * is cleared when the merge starts running.
     */
    private boolean mergeScheduled;
    /**
     * Highest sid acknowledged in the current batch; run sets it back to 0 before each
     * SYNC_BEGIN_DATA.
     */
    private int lastSyncSid;
    /**
     * Previous enabled sport record seen by analyseSportData, used to decide whether an UNKNOWN
     * record at the same start time came later than the stored row. It is cleared at each batch
     * packet but kept across real-time packets.
     */
    private CloudSportDetail lastSportDetail;
    /**
     * False after connect and disconnect. It becomes true only when ALLOW_SYNC_DATA_ACTION arrives
     * and the band is still connected 5 seconds later; until then run only logs and calls update.
     */
    private boolean allowSync;
    /**
     * Message 1 on this handler marks the newest workout timeline row dirty; the connection-status
     * broadcast sends it when the band address changes.
     */
    Handler uiHandler;

    public SportDataSync() {
        this.enabledValue = 1;
        this.disabledValue = 0;
        this.timerLock = new Object();
        this.dbLock = new Object();
        this.setSyncCallback = new SetSyncCallback();
        this.sportSyncCallback = new SportDataCallback();
        this.syncDataTestCallback = new SportSumCallback();
        this.debugTransmitCallback = new DebugTransmitCallback();
        this.sensorDebugCallback = new NoopCallback();
        this.sensorDataFileName = null;
        this.memoryDumpFileName = null;
        this.bandFsFileName = null;
        this.isEnabled = true;
        this.mergeScheduled = false;
        this.lastSportDetail = null;
        this.allowSync = false;
        // The no-argument Handler constructor binds to the Looper of the constructing thread and
        // throws if that thread has none, so this object must be built on a thread with a Looper.
        this.uiHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        SportDataSync.this.setLastWorkoutDirty();
                    default:
                        break;
                }
            }
        };
    }

    /**
     * One sync pass. Nothing is requested until allowSync is set and the device clock is past
     * DateTimeUtil.baseEpochMillis, because every record time is an offset from that base. A pass
     * more than 10 seconds after the last batch start begins a new batch; a pass inside that
     * window asks for current data through requestSyncData instead. update runs in every case.
     */
    public void run() {
        boolean timeOK = System.currentTimeMillis() > DateTimeUtil.baseEpochMillis();
        if (this.allowSync && timeOK) {
            CloudRequest.loadLoginState(this.context, false);
            // Example: last batch start at elapsed 50000 ms and now 58000 ms gives 8000, not above
            // 10000, so the else branch calls requestSyncData rather than starting a batch.
            if (SystemClock.elapsedRealtime() - this.lastSyncTimestamp > 10000L) {
                this.lastSyncTimestamp = SystemClock.elapsedRealtime();
                byte[] value = new byte[]{(byte) 0};
                // SET_SYNC 0 goes first. The watchdog then calls requestSyncData 10 seconds later,
                // unless a data packet restarts it or requestSyncData cancels it first.
                CommandManager.getInstance().sendCommand(Command.SET_SYNC, value);
                startSyncTimer();
                // A begin sent less than 10 seconds ago is still awaited, so no second
                // SYNC_BEGIN_DATA goes out. A flag older than that is treated as stale and the
                // batch is restarted.
                if (this.syncInProgress && SystemClock.elapsedRealtime() - this.syncBeginTimestamp <= 10000L) {
                    Logger.info(logTag, "SYNC_BEGIN_DATA is doing... " + this.syncInProgress + " , " + this.syncBeginTimestamp);
                } else {
                    byte[] value2 = new byte[]{(byte) 0, (byte) 0};
                    // sid numbering starts again with each batch, so the acknowledgement test in
                    // SyncSendCallback starts from 0.
                    this.lastSyncSid = 0;
                    this.syncInProgress = true;
                    this.syncBeginTimestamp = SystemClock.elapsedRealtime();
                    CommandManager.getInstance().sendCommand(Command.SYNC_BEGIN_DATA, value2);
                }
            } else {
                requestSyncData();
            }
        } else {
            Logger.info(logTag, "Sync data flag:mAllow = " + this.allowSync + " ," + timeOK);
        }
        update();
    }

    /**
     * Sends the Tracker debug switch as one byte (1 on, 0 off) and forgets the current sensor log
     * file, so DebugTransmitCallback opens a fresh file on its next packet.
     */
    private void sendSensorDebugSwitch() {
        byte[] value = new byte[]{(byte) (Tracker.isSensorDebugSwitchOn(this.context) ? 1 : 0)};
        CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_SWITCH, value);
        this.sensorDataFileName = null;
    }

    /**
     * Schedules a watchdog that fires every 10 seconds, the first time after 10 seconds.
     * SyncSendCallback calls this for every packet, so the follow-up request goes out 10 seconds
     * after the last packet arrived.
     */
    private void startSyncTimer() {
        cancelTimer();
        synchronized (this.timerLock) {
            this.syncTimer = new Timer(logTag + " timer");
            this.syncTimerTask = new TimerTask() {
                // Per task instance: only the first firing calls requestSyncData, and later
                // firings of the same timer do nothing until it is cancelled or replaced.
                boolean started = false;

                public void run() {
                    if (!this.started) {
                        this.started = true;
                        SportDataSync.this.requestSyncData();
                    }
                }
            };
            this.syncTimer.schedule(this.syncTimerTask, 10000, 10000);
        }
    }

    /**
     * Replaces any pending timer with one that calls notifyChanged while connected, first after 15
     * minutes and then every 15 minutes. requestSyncData, the background broadcast and the
     * screen-on path restart it in mode 2.
     */
    private void startSensorDataTimer() {
        cancelTimer();
        synchronized (this.timerLock) {
            this.syncTimer = new Timer(logTag + " timer");
            TimerTask syncTimerTask = new TimerTask() {
                public void run() {
                    if (SportDataSync.this.isConnected()) {
                        SportDataSync.this.notifyChanged();
                        Logger.debug(SportDataSync.logTag, "startTimer SensorDataTask changed: " + System.currentTimeMillis());
                    }
                }
            };
            this.syncTimerTask = syncTimerTask;
            // 900000 ms is 15 minutes, used as both the first delay and the repeat period.
            long period = 900000;
            this.syncTimer.schedule(syncTimerTask, period, period);
        }
    }

    /**
     * cancel stops future firings and purge removes the cancelled task from the timer queue.
     * Nulling both fields leaves no stale reference, and the method does nothing when no timer
     * exists.
     */
    private void cancelTimer() {
        synchronized (this.timerLock) {
            if (this.syncTimer != null) {
                this.syncTimer.cancel();
                this.syncTimer.purge();
                this.syncTimer = null;
                this.syncTimerTask = null;
            }
        }
    }

    /**
     * Clearing lastSyncTimestamp lets the next run begin a batch at once instead of waiting out
     * the 10-second window; clearing syncInProgress stops run from waiting on an old begin.
     */
    public void reset() {
        this.lastSyncTimestamp = 0;
        this.syncInProgress = false;
        super.reset();
    }

    /**
     * Sync stays blocked after a new connection until ALLOW_SYNC_DATA_ACTION arrives; state is the
     * inherited task state.
     */
    public void onConnect() {
        this.allowSync = false;
        this.state = 1;
        Log.v("P-TaskTag", "Task[onConnect][" + this + "]\r\n\r\n\r\n");
    }

    /**
     * Ends a batch. It drops any pending 30-second timeout. If any parser recorded a sport, sleep
     * or workout range, it queues an immediate merge and flags it so real-time packets add no
     * second merge. Otherwise it queues message 3, which calls finishSync.
     */
    private void finishSyncMessage() {
        this.syncHandler.removeMessages(2);
        if (this.sportEndTimestamp > 0 || this.sleepEndTimestamp > 0 || this.workoutEndTimestamp > 0) {
            this.mergeScheduled = true;
            this.syncHandler.sendEmptyMessage(1);
            return;
        }
        this.syncHandler.sendEmptyMessage(3);
    }

    /**
     * A batch cut short by disconnect still goes through finishSyncMessage, so the packets already
     * stored are merged. The totals are zeroed so the next SYNC_DATA_TEST reply is compared
     * against zero.
     */
    public void onDisconnect() {
        this.allowSync = false;
        if (this.syncInProgress) {
            finishSyncMessage();
            this.syncInProgress = false;
        }
        this.sportStepsSum = 0;
        this.sportCaloriesSum = 0;
        this.sportDistanceSum = 0;
        this.sportDurationSum = 0;
        reset();
        super.onDisconnect();
    }

    /**
     * Sets up everything the callbacks rely on: the sync thread and handler, the saved
     * WorkoutState, the broadcast actions, one listener per band command, and the sport, timeline
     * and workout mergers. The object starts in background mode 2 with all ranges empty.
     */
    public void onCreate(Context context) {
        super.onCreate(context);
        this.syncHandler = new Handler();
        // Merges, batch timeouts and the repeating notify check run on this dedicated thread
        // through syncHandler.
        this.sensorThread = new HandlerThread("smartBand2:SensorDataTask");
        this.sensorThread.start();
        this.syncHandler = new SyncHandler(this.sensorThread.getLooper());
        // Restored before any workout packet is parsed; analyseWorkoutData reads WorkoutState
        // values and saves them after each packet it finishes.
        WorkoutState.load(this.context);
        // Each registerAction call below registers this same receiver again with a one-action
        // filter.
        this.receiver = new SyncBroadcastReceiver(context);
        this.receiver.registerAction(BroadcastActions.ALLOW_SYNC_DATA_ACTION);
        this.receiver.registerAction(BroadcastActions.GET_DATA_AT_ONCE_ACTION);
        this.receiver.registerAction(BroadcastActions.GET_DATA_FOREGROUND_ACTION);
        this.receiver.registerAction(BroadcastActions.GET_DATA_BACKGROUND_ACTION);
        this.receiver.registerAction(BroadcastActions.SENSOR_DATA_DEBUG_ACTION);
        this.receiver.registerAction(BleStateManager.ACTION_MEMORY_DUMP_START);
        this.receiver.registerAction(BleStateManager.ACTION_BAND_FS_START);
        this.receiver.registerAction("android.intent.action.SCREEN_ON");
        this.receiver.registerAction("send_two_data_action");
        this.receiver.registerAction(SyncKeys.SPORT_DATA_KEY);
        this.receiver.registerAction(SyncKeys.SLEEP_DATA_KEY);
        this.receiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        // Band responses are routed by command. SYNC_SEND_DATA carries batch records, while
        // SYNC_SPORT_DATA, SYNC_REAL_TIME_CLIMBING_DATA, SYNC_REALTIME_SLEEP_DATA and
        // SYNC_REALTIME_WORKOUT_SPORT_DATA carry real-time ones.
        Command.SET_SYNC.registerCallback(this.setSyncCallback);
        Command.SYNC_SPORT_DATA.registerCallback(this.sportSyncCallback);
        Command.SYNC_DATA_TEST.registerCallback(this.syncDataTestCallback);
        Command.DEBUG_TRANSMIT_DATA.registerCallback(this.debugTransmitCallback);
        Command.SENSOR_DEBUG_SWITCH.registerCallback(this.sensorDebugCallback);
        Command.MEMORY_DUMP_START.registerCallback(new MemoryDumpStartCallback());
        Command.MEMORY_DUMP_DATA.registerCallback(new MemoryDumpDataCallback());
        Command.MEMORY_DUMP_END.registerCallback(new MemoryDumpEndCallback());
        Command.BAND_FS_START.registerCallback(new BandFsStartCallback());
        Command.FS_REQUEST_DATA.registerCallback(new BandFsDataCallback());
        Command.BAND_FS_FS_END.registerCallback(new BandFsEndCallback());
        Command.SYNC_BEGIN_DATA.registerCallback(new SyncBeginCallback());
        Command.SYNC_SEND_DATA.registerCallback(new SyncSendCallback());
        Command.SYNC_END_DATA.registerCallback(new SyncEndCallback());
        Command.SYNC_DATA_ERROR_INFO.registerCallback(new SyncErrorCallback());
        Command.SYNC_REAL_TIME_CLIMBING_DATA.registerCallback(new ClimbingCallback());
        Command.SYNC_REALTIME_SLEEP_DATA.registerCallback(new SleepCallback());
        Command.SYNC_REALTIME_WORKOUT_SPORT_DATA.registerCallback(new WorkoutCallback());
        this.syncMode = 2;
        this.rangeWriter = new DataMerger(this.context);
        this.timelineMerger = new MergeTimelineData(this.context);
        this.workoutRangeWriter = new WorkoutMerger(this.context);
        // All six range timestamps start at zero, which the merge reads as nothing to merge.
        resetSyncCounters();
    }

    /**
     * Stops the timer and unregisters the receiver, which removes every filter registered for it.
     * Quitting the sync looper drops any messages still queued on syncHandler, including a pending
     * merge.
     */
    public void onDestroy() {
        cancelTimer();
        this.context.unregisterReceiver(this.receiver);
        this.syncHandler.getLooper().quit();
        this.sensorThread.interrupt();
        super.onDestroy();
    }

    /**
     * Reads four little-endian bytes as an unsigned value. Each byte is masked with 255 before
     * shifting so negative bytes do not sign-extend, and the long keeps results above
     * Integer.MAX_VALUE positive. Example: 10 27 00 00 gives 0x2710 = 10000.
     */
    private long readUint32(byte[] in, int pos) {
        return (((long) in[pos]) & 255)
                | ((((long) in[pos + 1]) & 255) << 8)
                | ((((long) in[pos + 2]) & 255) << 16)
                | ((((long) in[pos + 3]) & 255) << 24);
    }

    /**
     * Builds the same little-endian 32-bit pattern as readUint32 in an int and reinterprets its
     * bits as an IEEE 754 float; bytes 00 00 80 3F give 1.0f.
     */
    private float readFloat(byte[] in, int pos) {
        return Float.intBitsToFloat(
                        (((in[pos]) & 255)
                                | (((in[pos + 1]) & 255) << 8)
                                | (((in[pos + 2]) & 255) << 16)
                                | (((in[pos + 3]) & 255) << 24)));
    }

    /**
     * Little-endian unsigned 16-bit read; bytes 05 00 give 5, which is how SyncSendCallback gets a
     * packet type.
     */
    private int readUint16(byte[] in, int pos) {
        return (((in[pos]) & 255)
                | (((in[pos + 1]) & 255) << 8));
    }

    /**
     * Parses workout sport samples in one of two layouts. A real-time
     * SYNC_REALTIME_WORKOUT_SPORT_DATA packet (isWorkout true) has no header and 28-byte records;
     * a batch type 9 packet (false) has a 2-byte header and 20-byte records. Each record with a
     * non-zero time goes to the workout merger, and real-time records carrying all three
     * heart-rate bytes also create or update a heart_continuity summary. Status is 0 when the
     * buffer is walked and 1 on a short buffer or exception.
     */
    private synchronized SyncResult analyseHeartSummary(byte[] buf, boolean isWorkout) {
        SyncResult result;
        // Real-time records are 8 bytes longer because they add elapsed seconds and minimum,
        // maximum and average heart rate.
        final int DATA_SIZE = isWorkout ? 28 : 20;

        // Minimum length is one record plus header: 28 for real-time, 2 + 20 = 22 for batch.
        if (buf == null || buf.length < (isWorkout ? 28 : 22)) {
            result = new SyncResult();
            result.status = 1;
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (this.dbLock) {
                try {
                    final long baseTime = DateTimeUtil.baseEpochMillis();
                    final float timezone = DateTimeUtil.timezoneHours();
                    long offset;
                    long timestamp;
                    int express_seconds;
                    int sex_burn_cal;
                    float motion_distance;
                    float current_speed;
                    int step_num;
                    int hr_max = 0, hr_aveg = 0, hr_min = 0;
                    // One reusable little-endian buffer holds the current record so fields are
                    // read by absolute index; rewinding before each put makes writing start again
                    // at index 0.
                    final ByteBuffer buffer = ByteBuffer.allocate(DATA_SIZE);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    int pos = isWorkout ? 0 : 2; // header
                    while (pos < buf.length) {
                        buffer.rewind();
                        // put throws when fewer than DATA_SIZE bytes remain in buf, so a trailing
                        // partial record ends the loop through the catch with status 1, after the
                        // earlier records were already written.
                        buffer.put(buf, pos, DATA_SIZE);
                        // Layout: 0 start offset in seconds from the base epoch, 4 steps, 8
                        // calories, 12 distance float, 16 speed float. Real-time records add 20
                        // elapsed seconds and bytes 24, 25 and 26 for min, max and average heart
                        // rate. Example: offset 3600 gives baseTime + 3600000 ms.
                        offset = 1000L * buffer.getInt(0);
                        timestamp = baseTime + offset;
                        step_num = buffer.getInt(4);
                        sex_burn_cal = buffer.getInt(8);
                        motion_distance = buffer.getFloat(12);
                        current_speed = buffer.getFloat(16);

                        if (isWorkout) {
                            express_seconds = buffer.getInt(20);
                            hr_min = (buffer.get(24) & 255);
                            hr_max = (buffer.get(25) & 255);
                            hr_aveg = (buffer.get(26) & 255);
                        } else {
                            express_seconds = 0;
                        }

                        Logger.info(logTag, "Workout Sport Data " + isWorkout + " " + timestamp + " " + step_num + " " + sex_burn_cal + " " + motion_distance + " " + current_speed + " " + express_seconds + " " + hr_min + " " + hr_max + " " + hr_aveg);

                        // A zero offset carries no time, so the record is skipped. Distance is
                        // multiplied by 1000 and speed divided by 3.6 before reaching
                        // updateWorkout.
                        if (0 < offset) {
                            workoutRangeWriter.updateWorkout(
                                    timestamp,
                                    express_seconds / 1000,
                                    step_num,
                                    sex_burn_cal,
                                    motion_distance * 1000.0f,
                                    (float) (current_speed / 3.6),
                                    isWorkout);
                        }

                        // Only real-time records whose three heart-rate bytes are all non-zero
                        // produce a summary row.
                        if (isWorkout && 0 < offset && 0 < hr_min && 0 < hr_max && 0 < hr_aveg) {
                            CloudUserHealthSummaryInfo healthSummaryInfo = new CloudUserHealthSummaryInfo();
                            healthSummaryInfo.setCheckTime(DateTimeUtil.baseEpochMillis() + offset);
                            healthSummaryInfo.setTimezone(timezone);
                            healthSummaryInfo.setUserId(CloudRequest.getUserId());
                            healthSummaryInfo.setType("heart_continuity");
                            healthSummaryInfo.setMinValue(hr_min);
                            healthSummaryInfo.setMaxValue(hr_max);
                            healthSummaryInfo.setAverage(hr_aveg);
                            healthSummaryInfo.setDirty(true);
                            healthSummaryInfo.setExtraInfo1(1);

                            // The summary ends at the save time of the first finished-workout row
                            // returned between the check time and now. With no such row it ends at
                            // check time plus the elapsed seconds value.
                            List<CloudWorkoutData> workoutDataList =
                                    WorkoutDataOperation.selectHealthInfoByType(
                                            this.context.getContentResolver(),
                                            healthSummaryInfo.getCheckTime(), System.currentTimeMillis(),
                                            WorkoutState.WORKOUT_FINISHED.getCode());
                            if (workoutDataList != null && workoutDataList.size() > 0) {
                                healthSummaryInfo.setEndTime(workoutDataList.get(0).getSaveTime());
                            } else {
                                healthSummaryInfo.setEndTime(healthSummaryInfo.getCheckTime() + 1L * express_seconds);
                            }

                            // A summary already stored at the same check time is updated under its
                            // own row id, so a repeated sample does not add a second row.
                            final List<CloudUserHealthSummaryInfo> preList = HealthDataOperations.selectHealthSummaryInfo(
                                    this.context.getContentResolver(),
                                    healthSummaryInfo.getCheckTime(),
                                    healthSummaryInfo.getCheckTime());
                            if (preList != null && preList.size() > 0) {
                                healthSummaryInfo.setRowId(preList.get(0).getRowId());
                                CloudUserHealthSummaryInfo.updateById(this.context.getContentResolver(), healthSummaryInfo);
                            } else {
                                HealthDataOperations.insertHealthSummaryInfo(this.context.getContentResolver(), healthSummaryInfo);
                            }
                        }

                        pos += DATA_SIZE;
                    }
                    result.status = 0;
                } catch (Exception e) {
                    Logger.error(logTag, e.toString(), e);
                    result.status = 1;
                }
            }
        }
        return result;
    }

    /**
     * Handles type 4 packets by length only. The loop advances in 8-byte steps after the 2-byte
     * header without reading fields, and any buffer of 10 bytes or more yields status 0.
     */
    private synchronized SyncResult analyseSportSummary(byte[] buf) {
        SyncResult result;
        if (buf == null || buf.length < 10) {
            result = new SyncResult();
            result.status = 1;
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            int pos = 2;
            try {
                while (pos < buf.length) {

                    pos += 8;
                }
                result.status = 0;
            } catch (Exception e) {
                Logger.error(logTag, "", e);
                result.status = 1;
            }
        }
        return result;
    }

    /**
     * Parses a batch type 5 packet of workout state records. Each record whose state code
     * WorkoutState.fromCode recognises becomes a CloudWorkoutData row, unless a row with the same
     * save time and data type already exists. Inserted rows widen the workout range later passed
     * to mergeWorkouts, and WorkoutState is saved after the loop.
     */
    private synchronized SyncResult analyseWorkoutData(byte[] buf) {
        SyncResult result;
        int DATA_SIZE;
        if (buf == null || buf.length < 10) {
            result = new SyncResult();
            result.status = 1;
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (this.dbLock) {
                try {
                    final long baseTime = DateTimeUtil.baseEpochMillis();
                    // The version byte lies inside the first record: buf[9] is byte 7 of the
                    // record starting at index 2. Version 0 uses 8-byte records and version 1 uses
                    // 12 bytes with a paused time at offset 8. Any other value returns status 1
                    // before anything is written.
                    final byte version = buf[9];
                    switch (version) {
                        case 0x00:
                            DATA_SIZE = 8;
                            break;

                        case 0x01:
                            DATA_SIZE = 12;
                            break;

                        default:
                            result.status = 1;
                            Logger.warn(logTag, "Workout version not match " + version);
                            return result;
                    }
                    final float timezone = DateTimeUtil.timezoneHours();
                    Logger.info(logTag, "Workout version=" + version + " DATA_SIZE=" + DATA_SIZE + " buf.length=" + buf.length);
                    // Layout: 0 begin seconds, 4 heart rate, 5 lap number, 6 state code, and for
                    // version 1 only, 8 paused seconds. Example: a version 1 packet of 26 bytes
                    // holds (26 - 2) / 12 = 2 records.
                    int pos = 2; // header
                    while (pos < buf.length) {
                        byte workoutByte = buf[pos + 6];
                        WorkoutState ws = WorkoutState.fromCode(workoutByte, version);
                        if (ws != null) {
                            final CloudWorkoutData data = new CloudWorkoutData();
                            data.setWatchType(getConnectedWatchType());
                            data.setTimezone(timezone);
                            final long beginTimeStamp = readUint32(buf, pos + 0);
                            long pausedTimeStamp = 0;

                            // Version 1 rows are saved at the paused time when it is non-zero and
                            // at the begin time otherwise; version 0 rows always use the begin
                            // time. The paused value, 0 for version 0, is also stored as elapsed
                            // time.
                            if (version == 1) {
                                pausedTimeStamp = readUint32(buf, pos + 8);

                                if (pausedTimeStamp > 0) {
                                    data.setSaveTime(ws.computeSaveTime(pausedTimeStamp, baseTime));
                                } else {
                                    data.setSaveTime(ws.computeSaveTime(beginTimeStamp, baseTime));
                                }
                            } else {
                                data.setSaveTime(ws.computeSaveTime(beginTimeStamp, baseTime));
                            }

                            data.setHeartRate((char) buf[pos + 4]);
                            data.setLapNum((char) buf[pos + 5]);

                            data.setUserId(CloudRequest.getUserId());

                            data.setDataType(ws.getCode());
                            data.setElapsedTime(pausedTimeStamp);

                            Logger.info(logTag, "Workout " + ws.getBeginTimeStamp() + " " + data.getSaveTime() + " " + beginTimeStamp + " " + pausedTimeStamp + " " + ws.getPausedTime() + " " + ws.getNewPausedTime() + " " + ws.name() + " " + workoutByte);

                            // Any stored row with the same save time and data type suppresses the
                            // insert, so replayed packets add nothing while different states at
                            // the same instant are all kept.
                            boolean hasData = false;
                            List<CloudWorkoutData> list = WorkoutDataOperation.selectHealthInfo(this.context.getContentResolver(), data.getSaveTime(), data.getSaveTime());
                            if (list != null && list.size() > 0) {
                                for (CloudWorkoutData workout : list) {
                                    hasData = (workout.getDataType() == data.getDataType()) || hasData;
                                }
                            }
                            if (!hasData) {

                                WorkoutDataOperation.insertWorkout(this.context.getContentResolver(), data, true);

                                // The workout range covers every inserted record, from the
                                // earliest save time to the latest.
                                if (workoutStartTimestamp == 0L || data.getSaveTime() < workoutStartTimestamp) {
                                    workoutStartTimestamp = data.getSaveTime();
                                }

                                if (data.getSaveTime() > workoutEndTimestamp) {
                                    workoutEndTimestamp = data.getSaveTime();
                                }
                            } else {
                                Logger.info(logTag, "Workout Action hasData : " + data.getDataType() + " " + data.getSaveTime());
                            }
                        } else {
                            Logger.info(logTag, "Workout Action Unknown: " + buf[pos + 6]);
                        }

                        pos += DATA_SIZE;
                    }
                    result.status = 0;
                    // WorkoutState is saved only when the whole packet was parsed without an
                    // exception.
                    WorkoutState.save(this.context);
                } catch (Exception e) {
                    Logger.error(logTag, "", e);
                    result.status = 1;
                }
            }
        }
        return result;
    }

    /**
     * Parses batch type 2 heart-rate samples: 8-byte records after a 2-byte header. Each record
     * becomes a heart_continuity row when its type byte is 1 and a heartbeat row otherwise. One
     * ACHIEVEMENT_FALL_IN_LOVE_ACTION broadcast follows the loop if any heartbeat value was above
     * 100.
     */
    private synchronized SyncResult analyseHealthData(byte[] buf) {
        final SyncResult result;
        if (buf == null || buf.length < 10) {
            result = new SyncResult();
            result.status = 1;
        } else {
            Logger.debugBytes(logTag, buf);

            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (this.dbLock) {
                try {
                    final float timezone = DateTimeUtil.timezoneHours();
                    boolean checkHearBeat = false;
                    long timestamp;
                    int hrSample;
                    int hrType;

                    int pos = 2; // header
                    while (pos < buf.length) {
                        HealthDataType healthDataType = HealthDataType.HEALTH_RATE;
                        if (healthDataType != null && healthDataType.isEnabled()) {
                            // Layout: 0 seconds from the base epoch, 4 value, 6 sample, 7 type.
                            // Example: 60 seconds and value byte 0xB4 give check time base + 60000
                            // ms and value 180.
                            timestamp = 1000L * readUint32(buf, pos + 0);
                            CloudUserHealthInfo healthInfo = new CloudUserHealthInfo();
                            healthInfo.setTimezone(timezone);
                            healthInfo.setCheckTime(timestamp + DateTimeUtil.baseEpochMillis());
                            healthInfo.setUserId(CloudRequest.getUserId());

                            hrSample = buf[pos + 6];
                            hrType = buf[pos + 7];
                            if (hrType == 1) {
                                healthInfo.setType("heart_continuity");
                            } else {
                                healthInfo.setType("heartbeat");
                            }
                            // Masking with 0xFF keeps values above 127 positive; without it 0xB4
                            // would read as -76 instead of 180.
                            healthInfo.setValue((buf[pos + 4] & 0xFF));
                            healthInfo.setDataType(1);

                            HealthDataOperations.insertHeartRate(this.context.getContentResolver(), healthInfo, true);
                            if (healthInfo.getValue() > 100 &&
                                    healthInfo.getType().equals("heartbeat")) {
                                checkHearBeat = true;
                            }
                            WearableSettings.getInstance(this.context).setLastSportSyncTime(System.currentTimeMillis());
                            Logger.info(logTag, "healthInfo: "
                                    + healthInfo.getCheckTime() + " , "
                                    + DateTimeUtil.formatLogTimestamp(healthInfo.getCheckTime())
                                    + " , " + healthInfo.getValue());
                        }

                        pos += 8;
                    }

                    if (checkHearBeat) {
                        this.context.sendBroadcast(new Intent(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION));
                    }
                    result.status = 0;
                } catch (Exception e) {
                    Logger.error(logTag, "", e);
                    result.status = 1;
                }
            }
        }
        return result;
    }

    /**
     * Parses batch type 0 sleep stages: 12-byte records after a 2-byte header, with start seconds
     * at 0, end seconds at 4 and a stage byte at 8. Enabled stages are collected and written in
     * one bulk insert after the loop, so an exception midway stores nothing from the packet. Deep
     * and light set sleepState to 1 and awake sets it to 0.
     */
    private synchronized SyncResult analyseSleepData(byte[] buf) {
        SyncResult result;
        // Minimum is header plus one record: 2 + 12 = 14 bytes.
        if (buf == null || buf.length < 14) {
            result = new SyncResult();
            result.status = 1;
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (this.dbLock) {
                int pos = 2;
                try {
                    final List<CloudSleepDetail> sleepDetails = new ArrayList<CloudSleepDetail>();
                    Logger.info(logTag, "USER_ID:" + CloudRequest.getUserId());
                    final float timezone = DateTimeUtil.timezoneHours();
                    SleepDataOperations.selectLastSleepDetail(this.context.getContentResolver());
                    long timestamp;
                    byte sleepStageValue;
                    SleepStage sleepStage;

                    while (pos < buf.length) {
                        sleepStageValue = buf[pos + 8];
                        sleepStage = SleepStage.fromByte(sleepStageValue);
                        if (sleepStage != null && sleepStage.isEnabled()) {
                            final CloudSleepDetail sleepDetail = new CloudSleepDetail();
                            sleepDetail.setWatchType(getConnectedWatchType());
                            sleepDetail.setTimezone(timezone);
                            timestamp = 1000L * readUint32(buf, pos + 0);
                            sleepDetail.setState(sleepStage.getCode());
                            sleepDetail.setTimestamp(timestamp + DateTimeUtil.baseEpochMillis());
                            sleepDetail.setTimeEnd((1000L * readUint32(buf, pos + 4)) + DateTimeUtil.baseEpochMillis());
                            sleepDetail.setUsrId(CloudRequest.getUserId());
                            sleepDetail.setDataType(1);

                            Logger.info(logTag, "[SLEEP] state:" + sleepDetail.getState() + " Time:" + sleepDetail.getTimestamp() + " , "
                                    + DateTimeUtil.formatLogTimestamp(sleepDetail.getTimestamp()));

                            if (!sleepStage.equals(SleepStage.DEEP) && !sleepStage.equals(SleepStage.LIGHT)) {
                                if (sleepStage.equals(SleepStage.AWAKE)) {
                                    this.sleepState = 0;
                                }
                            } else {
                                this.sleepState = 1;
                            }

                            sleepDetails.add(sleepDetail);

                            // Only records dated after DateTimeUtil.yearStartMillis(1) widen the
                            // range. Example: a record from base + 3600000 to base + 7200000 ms
                            // lowers sleepStartTimestamp to its start when that is zero or later,
                            // and raises sleepEndTimestamp to its end when that is earlier.
                            if (sleepDetail.getTimestamp() > DateTimeUtil.yearStartMillis(1)) {
                                if (this.sleepStartTimestamp > sleepDetail.getTimestamp() || 0L == sleepStartTimestamp) {
                                    sleepStartTimestamp = sleepDetail.getTimestamp();
                                }
                                if (this.sleepEndTimestamp < sleepDetail.getTimeEnd()) {
                                    sleepEndTimestamp = sleepDetail.getTimeEnd();
                                }
                            }
                        } else {
                            Logger.warn(logTag, "Unknown type or not use " + buf[pos + 8]);
                        }

                        pos += 12;
                    }
                    SleepDataOperations.bulkInsertSleepDetails(this.context.getContentResolver(), sleepDetails);
                    WearableSettings.getInstance(this.context).setLastSportSyncTime(System.currentTimeMillis());
                    result.status = 0;
                } catch (Exception e) {
                    Logger.error(logTag, "", e);
                    result.status = 1;
                }
            }
        }
        return result;
    }//end analyseSleepData

    /**
     * Parses 28-byte sport records, either from a batch type 1 packet (realTime false, 2-byte
     * header, data type 1) or from a SYNC_SPORT_DATA packet (realTime true, no header, data type
     * 0). Each record is reconciled with stored rows that share its start time and activity type.
     * A real-time packet also queues one merge 500 ms later unless one is already queued.
     */
    private synchronized SyncResult analyseSportData(byte[] buf, boolean realTime) {
        final int SPORT_DATA_SIZE = 28;
        int HEADERSIZE = realTime ? 0 : 2;
        SyncResult result;

        // A 2-byte buffer is a header with no records. Anything shorter than header plus 24 bytes,
        // the least that reaches the type byte at offset 23, is rejected.
        if (buf == null || buf.length == 2 || buf.length < HEADERSIZE + 24) {
            result = new SyncResult();
            result.status = 1;
            Log.d(logTag, "analyseSportItem is not more data");
            if (buf != null && buf.length > 2 && buf.length < HEADERSIZE + 24) {
                Logger.warn(logTag, "length <SPORT_DATA_SIZE" + buf.length);
            }
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            // The payload after the header must be whole records. A batch packet of 58 bytes
            // leaves 56, divisible by 28, so it holds two records; a 30-byte real-time packet
            // fails and returns status 1 without touching the database.
            if ((buf.length - HEADERSIZE) % SPORT_DATA_SIZE == 0) {
                synchronized (this.dbLock) {

                    // Cleared for each batch packet so the UNKNOWN comparison below starts fresh;
                    // real-time packets keep it from the previous packet.
                    if (!realTime) {
                        Log.d(logTag, "packageNumber:" + result.packageNumber + " SPORT_DATA_SIZE=" + SPORT_DATA_SIZE);
                        lastSportDetail = null;
                    }

                    try {
                        Logger.info(logTag, "USER_ID=" + CloudRequest.getUserId());
                        String log = "[SportData]";
                        log += " Sport_type";
                        log += " Time";
                        log += " Steps";
                        log += " Calories";
                        log += " Distance";
                        log += " Durations";
                        log += " Data_type";
                        log += " Workout_flag";
                        log += " isDirty";
                        log += " realTime";
                        Logger.debug(logTag, log);

                        final float timezone = DateTimeUtil.timezoneHours();

                        int pos = HEADERSIZE;
                        while (pos < buf.length) {
                            // Layout: 0 start seconds, 4 end seconds, 8 steps, 12 calories, 16
                            // distance float, 23 activity type, 24 workout flag.
                            final byte typeValue = buf[pos + 23];
                            final ActivityType activityType = ActivityType.fromByte(typeValue);
                            if (activityType != null && activityType.isEnabled()) {
                                final CloudSportDetail detail = CloudSportDetail.obtain();
                                detail.setWatchType(getConnectedWatchType());
                                detail.setTimezone(timezone);
                                final long offset = 1000L * readUint32(buf, pos + 0); //in milliseconds, offset of base time
                                final long time = DateTimeUtil.baseEpochMillis() + offset;
                                detail.setTimestamp(time);
                                long timeEnd = DateTimeUtil.baseEpochMillis() + 1000L * readUint32(buf, pos + 4);
                                // An end not after the start is moved to start + 1 ms, so the
                                // duration (1) / 1000 comes out as 0 seconds instead of negative.
                                if (timeEnd <= time) {
                                    Logger.warn(logTag, "endTime <= time," + time + "," + timeEnd + " realTime=" + realTime);
                                    timeEnd = time + 1;
                                }
                                detail.setTimeEnd(timeEnd);
                                detail.setSportType(activityType.name());
                                detail.setSteps(readUint32(buf, pos + 8));
                                detail.setCalories((float) readUint32(buf, pos + 12));
                                detail.setDistance(readFloat(buf, pos + 16));
                                detail.setDurations((timeEnd - time) / 1000L);

                                detail.setDataType(realTime ? 0 : 1);
                                detail.setUsrId(CloudRequest.getUserId());

                                // The workout flag is read only when the buffer has a byte past
                                // offset 24 of this record.
                                if (pos + 24 < buf.length) {
                                    detail.setWorkoutFlag((buf[pos + 24] == 1));
                                }

                                log = "[SportData] " + detail.getSportType();
                                log += " " + detail.getTimestamp() + "(" + formatTimestamp(detail.getTimestamp()) + ")";
                                log += " " + detail.getSteps();
                                log += " " + detail.getCalories();
                                log += " " + detail.getDistance();
                                log += " " + detail.getDurations();
                                log += " " + detail.getDataType();
                                log += " " + detail.isWorkoutFlag();
                                log += " " + detail.isDirty();
                                log += " " + realTime;

                                boolean checkTimestamp = false;
                                // Only records dated after DateTimeUtil.yearStartMillis(1) widen
                                // the merge range or reach the database. The range end is start
                                // plus duration: start T with 300 seconds pushes sportEndTimestamp
                                // to at least T + 300000 ms.
                                if (detail.getTimestamp() > DateTimeUtil.yearStartMillis(1)) {
                                    checkTimestamp = true;
                                    if (sportStartTimestamp > detail.getTimestamp() || 0L == sportStartTimestamp) {
                                        sportStartTimestamp = detail.getTimestamp();
                                    }

                                    if (sportEndTimestamp < detail.getTimestamp() + detail.getDurations() * 1000L) {
                                        sportEndTimestamp = detail.getTimestamp() + detail.getDurations() * 1000L;
                                    }
                                }
                                Logger.info(logTag, log + (checkTimestamp ? "" : " | " + checkTimestamp));

                                // Records with zero steps, or outside the accepted dates, are
                                // logged and not stored.
                                if (checkTimestamp && detail.getSteps() > 0) {
                                    try {
                                        final List<CloudSportDetail> list = SportDataOperations.selectDetailsByStartTime(
                                                this.context.getContentResolver(), detail.getTimestamp(), detail.getSportType());
                                        if (list != null && list.size() != 0) {
                                            // When several rows share the start time and type, a
                                            // real-time row (data type 0) is the one reconciled
                                            // against, if there is one.
                                            CloudSportDetail cur = list.get(0);
                                            if (list.size() > 1) {
                                                for (CloudSportDetail item : list) {
                                                    if (item.getDataType() == 0) {
                                                        cur = item;
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean forceInsert = false;
                                            // Against a batch row (data type 1) the record is
                                            // inserted beside it, not written over it. Against a
                                            // zero-duration real-time row of a known type, the
                                            // record is also inserted when a zero-duration UNKNOWN
                                            // record at the same start is unsaved (id -1) or has a
                                            // higher id than that row.
                                            if (cur.getDataType() == 1) {
                                                forceInsert = true;
                                            } else if (cur.getDurations() == 0 && !cur.getSportType().equals(ActivityType.UNKNOWN.name())) {
                                                // lastSportDetail is normally the previous record;
                                                // when it is null, the stored UNKNOWN row at the
                                                // same start time is used instead.
                                                if (lastSportDetail == null) {
                                                    //noinspection ConstantConditions
                                                    List<CloudSportDetail> unknownList = SportDataOperations.selectDetailsByStartTime(
                                                            this.context.getContentResolver(), detail.getTimestamp(), ActivityType.UNKNOWN.name());
                                                    if (unknownList != null && unknownList.size() > 0) {
                                                        lastSportDetail = unknownList.get(0);
                                                    }
                                                }
                                                if (lastSportDetail != null && lastSportDetail.getDurations() == 0 &&
                                                        lastSportDetail.getTimestamp() == cur.getTimestamp() &&
                                                        ActivityType.UNKNOWN.name().equals(lastSportDetail.getSportType())
                                                        ) {
                                                    if (lastSportDetail.getId() == -1 ||
                                                            lastSportDetail.getId() > cur.getId()) {
                                                        forceInsert = true;
                                                    }
                                                }
                                            }

                                            if (forceInsert) {
                                                SportDataOperations.insertDetail(this.context.getContentResolver(), detail, true);
                                                Logger.info(logTag, "found same timestamp,insertSportDetail, realTime=" + realTime + " mLastAction=" + (lastSportDetail == null ? "null" : lastSportDetail.toString())
                                                        + " list.get(0)=" + cur.toString());
                                            } else {
                                                // A stored row larger in any field than the incoming
                                                // record is only logged; the update below still
                                                // overwrites it.
                                                if (cur.getSteps() > detail.getSteps()
                                                        || cur.getCalories() > detail.getCalories()
                                                        || cur.getDistance() > detail.getDistance()
                                                        || cur.getDurations() > detail.getDurations()) {
                                                    Logger.warn(logTag, "check sport data is less , realTime=" + realTime + cur.toString());
                                                }

                                                // Identical values and data type skip the write;
                                                // otherwise the stored row is updated in place by
                                                // giving the record its id.
                                                if (cur.getSteps() == detail.getSteps()
                                                        && cur.getCalories() == detail.getCalories()
                                                        && cur.getDistance() == detail.getDistance()
                                                        && cur.getDurations() == detail.getDurations()
                                                        && cur.getDataType() == detail.getDataType()
                                                        ) {
                                                    Logger.info(logTag, "sport data is same ,not updateSportDetail to DB , realTime=" + realTime + log);
                                                } else {
                                                    detail.setId(cur.getId());
                                                    SportDataOperations.updateDetail(this.context.getContentResolver(), detail, true);
                                                    Logger.debug(logTag, "updateSportDetail, realTime=" + realTime);
                                                }
                                            }
                                        } else {
                                            SportDataOperations.insertDetail(this.context.getContentResolver(), detail, true);
                                            Logger.debug(logTag, "insertSportDetail, realTime=" + realTime);
                                        }

                                        // Every queried row is passed to recycle once the
                                        // comparison is done; detail itself is kept as
                                        // lastSportDetail and not recycled.
                                        if (list != null) {
                                            for (CloudSportDetail item : list) {
                                                item.recycle();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A database failure on one record is logged and the loop
                                        // continues with the next record.
                                        Logger.warn(logTag, " " + e.toString(), e);
                                    }

                                    WearableSettings.getInstance(this.context).setLastSportSyncTime(System.currentTimeMillis());
                                } else {
                                    Logger.info(logTag, "some is zero, give up it");
                                }


                                // Set for every enabled record, stored or not, so the next
                                // record's UNKNOWN comparison sees it.
                                lastSportDetail = detail;
                            } else {
                                Logger.warn(logTag, "Unknown type or not use " + buf[pos + 27]);
                            }

                            pos += SPORT_DATA_SIZE;
                        }
                        result.status = 0;
                    } catch (Exception e) {
                        Logger.error(logTag, "", e);
                        result.status = 1;
                    }
                    // Queued even when parsing threw. The 500 ms delay lets a burst of real-time
                    // packets share one merge.
                    if (realTime && !mergeScheduled) {
                        mergeScheduled = true;
                        this.syncHandler.sendEmptyMessageDelayed(1, 500L);
                    }
                }
            } else {
                Logger.warn(logTag, "analyseSportItem buf.length is not match " + buf.length);
                result.status = 1;
            }
        }
        return result;
    }

    /**
     * Used only for log lines. A new formatter per call means no SimpleDateFormat instance, which
     * is not thread-safe, is shared between threads.
     */
    private String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.getDefault());
        return simpleFormat.format(date);
    }

    /**
     * Parses batch type 7 heart-rate summaries: 8-byte records after a 2-byte header, with start
     * seconds at 0 and min, max and average bytes at 4, 5 and 6. Records whose three values are
     * all non-zero are inserted or updated by check time. Every stored heart-rate sample between
     * the summary's start and end is then re-typed heart_continuity.
     */
    private SyncResult analyseHealthSummary(byte[] buf, boolean realTime) {
        SyncResult result;
        if (buf == null || buf.length < 10) {
            result = new SyncResult();
            result.status = 1;
        } else {
            Logger.debugBytes(logTag, buf);

            // One ContentValues holding only the type column is reused for every bulk update in
            // this packet.
            ContentValues values = new ContentValues();
            values.put("type", "heart_continuity");

            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (dbLock) {
                try {
                    final float timezone = DateTimeUtil.timezoneHours();
                    long timestamp;
                    int pos = 2; // header
                    while (pos < buf.length) {
                        timestamp = 1000L * readUint32(buf, pos + 0);

                        CloudUserHealthSummaryInfo healthSummaryInfo = new CloudUserHealthSummaryInfo();
                        healthSummaryInfo.setCheckTime(timestamp + DateTimeUtil.baseEpochMillis());
                        healthSummaryInfo.setTimezone(timezone);
                        healthSummaryInfo.setUserId(CloudRequest.getUserId());

                        healthSummaryInfo.setType("heart_continuity");
                        healthSummaryInfo.setMinValue(buf[pos + 4] & 255);
                        healthSummaryInfo.setMaxValue(buf[pos + 5] & 255);
                        healthSummaryInfo.setAverage(buf[pos + 6] & 255);
                        healthSummaryInfo.setDirty(true);
                        healthSummaryInfo.setExtraInfo1(0);

                        if (0 < healthSummaryInfo.getMaxValue() &&
                                0 < healthSummaryInfo.getMinValue() &&
                                0 < healthSummaryInfo.getAverage()) {

                            List<CloudWorkoutData> workoutDataList =
                                    WorkoutDataOperation.selectHealthInfoByType(
                                            this.context.getContentResolver(), healthSummaryInfo.getCheckTime(), System.currentTimeMillis(),
                                            WorkoutState.WORKOUT_FINISHED.getCode());
                            // The end time comes from the first finished-workout row returned
                            // between the check time and now; without one the summary ends at
                            // check time + 1 ms.
                            if (workoutDataList != null && workoutDataList.size() > 0) {
                                healthSummaryInfo.setEndTime(workoutDataList.get(0).getSaveTime());
                            } else {
                                healthSummaryInfo.setEndTime(healthSummaryInfo.getCheckTime() + 1L);
                            }


                            List<CloudUserHealthSummaryInfo> preList = HealthDataOperations.selectHealthSummaryInfo(
                                    this.context.getContentResolver(), healthSummaryInfo.getCheckTime(), healthSummaryInfo.getCheckTime());
                            if (preList != null && preList.size() > 0) {
                                healthSummaryInfo.setRowId(preList.get(0).getRowId());
                                CloudUserHealthSummaryInfo.updateById(
                                        this.context.getContentResolver(), healthSummaryInfo);
                            } else {
                                HealthDataOperations.insertHealthSummaryInfo(this.context.getContentResolver(), healthSummaryInfo);
                            }

                            List<CloudUserHealthInfo> listHRInfo = HealthDataOperations.selectHealthInfo(
                                    this.context.getContentResolver(), healthSummaryInfo.getCheckTime(),
                                    healthSummaryInfo.getEndTime());
                            if (listHRInfo != null && listHRInfo.size() > 0) {
                                HealthDataOperations.bulkUpdateHealthInfo(
                                        this.context.getContentResolver(), listHRInfo, values);
                            }

                        }

                        Logger.info(logTag, "healthSummary: "
                                + healthSummaryInfo.getCheckTime() + " , "
                                + healthSummaryInfo.getEndTime() + " , "
                                + DateTimeUtil.formatLogTimestamp(healthSummaryInfo.getCheckTime())
                                + " , " + healthSummaryInfo.getMaxValue()
                                + " , " + healthSummaryInfo.getMinValue()
                                + " , " + healthSummaryInfo.getAverage()
                        );

                        pos += 8;
                    }

                    WearableSettings.getInstance(this.context).setLastSportSyncTime(System.currentTimeMillis());
                    result.status = 0;
                } catch (Exception e) {
                    Logger.error(logTag, e.toString(), e);
                    result.status = 1;
                }
            }
        }
        return result;
    }

    /**
     * Parses 28-byte climbing records from a batch type 6 packet (2-byte header) or a real-time
     * SYNC_REAL_TIME_CLIMBING_DATA packet (no header), using a little-endian ByteBuffer. Only
     * activity types whose name starts with CLIMBING are stored. Reconciliation follows
     * analyseSportData without the UNKNOWN comparison: a matching batch row gets a new row beside
     * it, and a matching real-time row is updated when values differ.
     */
    private SyncResult analyseClimbData(byte[] buf, boolean realTime) {
        final int SPORT_DATA_SIZE = 28;
        int HEADERSIZE = realTime ? 0 : 2;
        SyncResult result;

        // Unlike analyseSportData, the minimum is a full record after the header, for example 30
        // bytes for a batch packet.
        if (buf == null || buf.length == 2 || buf.length < HEADERSIZE + SPORT_DATA_SIZE) {
            result = new SyncResult();
            result.status = 1;
            Log.d(logTag, "analyseClimbItem is not more data");
            if (buf != null && buf.length > 2 && buf.length < HEADERSIZE + SPORT_DATA_SIZE) {
                Logger.warn(logTag, "length <SPORT_DATA_SIZE" + buf.length);
            }
        } else {
            result = new SyncResult(buf[0] & ((255 & buf[1]) << 8) + 255);
            synchronized (this.dbLock) {
                try {
                    Logger.info(logTag, "USER_ID=" + CloudRequest.getUserId());
                    String log = "[SportData]";
                    log += " Sport_type";
                    log += " Time";
                    log += " Steps";
                    log += " Calories";
                    log += " Distance";
                    log += " Durations";
                    log += " height";
                    log += " Data_type";
                    log += " Workout_flag";
                    log += " isDirty";
                    Logger.debug(logTag, log);
                    final float timezone = DateTimeUtil.timezoneHours();
                    final ByteBuffer buffer = ByteBuffer.allocate(SPORT_DATA_SIZE);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    int pos = HEADERSIZE;
                    // The loop stops when fewer than 28 bytes remain, so a trailing partial record
                    // is ignored rather than failing the packet.
                    while (pos + SPORT_DATA_SIZE <= buf.length) {
                        buffer.rewind();
                        buffer.put(buf, pos, SPORT_DATA_SIZE);

                        // Layout differs from sport records: 0 start and 4 end as signed ints, 8
                        // steps int, 12 calories float, 20 distance float, 24 type, 25 workout
                        // flag.
                        final byte typeValue = buffer.get(24);
                        final ActivityType activityType = ActivityType.fromByte(typeValue);
                        if (activityType != null && activityType.isEnabled() && activityType.name().startsWith(ActivityType.CLIMBING.name())) {
                            final CloudSportDetail detail = CloudSportDetail.obtain();
                            detail.setWatchType(getConnectedWatchType());
                            detail.setTimezone(timezone);
                            final long offset = 1000L * buffer.getInt(0);
                            final long time = DateTimeUtil.baseEpochMillis() + offset;
                            detail.setTimestamp(time);
                            long timeEnd = DateTimeUtil.baseEpochMillis() + 1000L * buffer.getInt(4);
                            if (timeEnd <= time) {
                                Logger.warn(logTag, "endTime <= time," + time + "," + timeEnd);
                                timeEnd = time + 1;
                            }
                            detail.setTimeEnd(timeEnd);
                            detail.setWorkoutFlag(buffer.get(25) == 1);
                            detail.setSportType(activityType.name());
                            detail.setSteps(buffer.getInt(8));
                            detail.setCalories(buffer.getFloat(12));
                            detail.setDistance(buffer.getFloat(20));
                            detail.setDurations((timeEnd - time) / 1000L);
                            detail.setDataType(realTime ? 0 : 1);
                            detail.setUsrId(CloudRequest.getUserId());
                            detail.setExtraLong1(typeValue);

                            log = "[SportData] " + detail.getSportType();
                            log += " " + detail.getTimestamp() + "(" + formatTimestamp(detail.getTimestamp()) + ")";
                            log += " " + detail.getSteps();
                            log += " " + detail.getCalories();
                            log += " " + detail.getDistance();
                            log += " " + detail.getDurations();
                            log += " " + detail.getDataType();
                            log += " " + detail.isWorkoutFlag();
                            log += " " + detail.isDirty();
                            log += " " + ((int) typeValue);
                            log += " " + realTime;

                            boolean checkTimestamp = false;
                            if (detail.getTimestamp() > DateTimeUtil.yearStartMillis(1)) {
                                checkTimestamp = true;
                                if (sportStartTimestamp > detail.getTimestamp() || 0L == sportStartTimestamp) {
                                    sportStartTimestamp = detail.getTimestamp();
                                }
                                if (sportEndTimestamp < detail.getTimestamp() + detail.getDurations() * 1000L) {
                                    sportEndTimestamp = detail.getTimestamp() + detail.getDurations() * 1000L;
                                }
                            }

                            Logger.info(logTag, log + (checkTimestamp ? "" : " | " + checkTimestamp));

                            if ((checkTimestamp) && detail.getSteps() > 0) {
                                try {

                                    List<CloudSportDetail> list = SportDataOperations.selectDetailsByStartTime(
                                            this.context.getContentResolver(), detail.getTimestamp(), detail.getSportType());
                                    if (list != null && list.size() != 0) {

                                        CloudSportDetail cur = list.get(0);
                                        if (list.size() > 1) {
                                            for (CloudSportDetail item : list) {
                                                if (item.getDataType() == 0) {
                                                    cur = item;
                                                    break;
                                                }
                                            }
                                        }
                                        boolean forceInsert = (cur.getDataType() == 1);

                                        if (forceInsert) {
                                            SportDataOperations.insertDetail(this.context.getContentResolver(), detail, true);
                                            Logger.info(logTag, "found same timestamp,insertSportDetail");
                                        } else {
                                            if (cur.getSteps() > detail.getSteps() ||
                                                    cur.getCalories() > detail.getCalories() ||
                                                    cur.getDistance() > detail.getDistance() || cur.getDurations() > detail.getDurations()) {
                                                Logger.warn(logTag, "check sport data is less  " + cur.toString());
                                            }

                                            if (cur.getSteps() == detail.getSteps()
                                                    && cur.getCalories() == detail.getCalories()
                                                    && cur.getDistance() == detail.getDistance()
                                                    && cur.getDurations() == detail.getDurations()
                                                    && cur.getDataType() == detail.getDataType()
                                                    ) {
                                                Logger.info(logTag, "sport data is same ,not updateSportDetail to DB , " + log);
                                            } else {
                                                detail.setId(cur.getId());
                                                SportDataOperations.updateDetail(this.context.getContentResolver(), detail, true);
                                                Logger.debug(logTag, "updateSportDetail");
                                            }
                                        }

                                    } else {
                                        SportDataOperations.insertDetail(this.context.getContentResolver(), detail, true);
                                        Logger.debug(logTag, "insertSportDetail");
                                    }

                                    if (list != null) {
                                        for (CloudSportDetail item : list) {
                                            item.recycle();
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.warn(logTag, " " + e.toString(), e);
                                }

                                WearableSettings.getInstance(this.context).setLastSportSyncTime(System.currentTimeMillis());
                            } else {
                                Logger.info(logTag, "some is zero or checkTimestamp false, give up it");
                            }
                        } else {
                            Logger.warn(logTag, "Unknown type or not use " + ((int) typeValue));
                        }

                        pos += SPORT_DATA_SIZE;
                    }
                    result.status = 0;
                } catch (Exception e) {
                    Logger.error(logTag, "", e);
                    result.status = 1;
                }
                // As in analyseSportData, a real-time packet queues one merge 500 ms later.
                if (realTime && !mergeScheduled) {
                    mergeScheduled = true;
                    this.syncHandler.sendEmptyMessageDelayed(1, 500L);
                }
            }
        }
        return result;
    }


    /**
     * Keeps at most one message 4 queued, 10 seconds ahead. When it runs, message 4 calls
     * notifyChanged and queues itself again while isSyncPending stays true.
     */
    @Override
    protected void scheduleDelayedCheck() {
        if (!this.syncHandler.hasMessages(4)) {
            syncHandler.sendEmptyMessageDelayed(4, 10000L);
        }
    }

    /**
     * True when a sync is pending or in foreground mode 1; background mode 2 with nothing pending
     * gives false.
     */
    private boolean isRealTimeSync() {
        boolean realTimeSync = isSyncPending() || syncMode == 1;
        Logger.debug(logTag, "isRealTimeSync = " + realTimeSync);
        return realTimeSync;
    }

    /**
     * The band's reply is handled by WorkoutCallback through analyseHeartSummary.
     */
    private void requestWorkoutSyncData() {
        CommandManager.getInstance().sendCommand(Command.SYNC_REALTIME_WORKOUT_SPORT_DATA, null);
    }

    /**
     * The band's reply is handled by SleepCallback.
     */
    private void requestSleepSyncData() {
        CommandManager.getInstance().sendCommand(Command.SYNC_REALTIME_SLEEP_DATA, null);
    }

    /**
     * Tells the band through SET_SYNC whether to stream in real time (1) or not (0), and cancels
     * the pending timer. In real-time mode it also asks for the current sleep and workout samples;
     * in background mode it restarts the 15-minute notify timer. Example: foreground mode sends 1
     * and both requests, while background mode with nothing pending sends 0 and only restarts the
     * timer.
     */
    private void requestSyncData() {
        byte[] value = new byte[]{(byte) (isRealTimeSync() ? 1 : 0)};
        CommandManager.getInstance().sendCommand(Command.SET_SYNC, value);
        cancelTimer();
        if (value[0] == 1) {
            requestSleepSyncData();
            requestWorkoutSyncData();
        }
        if (this.syncMode == 2) {
            startSensorDataTimer();
        }
    }

    /**
     * Marks the newest WORKOUT timeline row, by start_time, dirty only when it has no request id
     * yet. A database error is logged and leaves the row unchanged.
     */
    private void setLastWorkoutDirty() {
        try {
            CloudTimelineData timelineData =
                    CloudTimelineData.queryFirst(this.context.getContentResolver(),
                            "( (state = 'WORKOUT') )", null, "start_time DESC");

            if (timelineData != null) {
                if (timelineData.getRequestId() == null) {
                    timelineData.setDirty(true);
                    TimelineDataOperations.updateTimelineData(this.context.getContentResolver(), timelineData);
                }
            }
        } catch (SQLiteException e) {
            Logger.warn(logTag, "setLastWorkoutItemDirty " + e.toString(), e);
        }
    }

    /**
     * Packs both ints little-endian into 8 bytes; for example v1 = 0x01020304 becomes 04 03 02 01.
     */
    private void sendDebugInts(int v1, int v2) {
        final byte[] value = new byte[]{
                (byte) (v1 & 0xff),
                (byte) ((v1 >> 8) & 0xff),
                (byte) ((v1 >> 16) & 0xff),
                (byte) ((v1 >> 24) & 0xff),
                (byte) (v2 & 0xff),
                (byte) ((v2 >> 8) & 0xff),
                (byte) ((v2 >> 16) & 0xff),
                (byte) ((v2 >> 24) & 0xff)
        };
        CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_SEND_INT_DATA, value);
    }

    /**
     * A value of 0, which is also what the receiver passes when the extra is missing, sends
     * nothing.
     */
    private void sendMpuFreq(int v) {
        if (v != 0) {
            final byte[] value = new byte[]{
                    (byte) (v & 0xff),
                    (byte) ((v >> 8) & 0xff),
                    (byte) ((v >> 16) & 0xff),
                    (byte) ((v >> 24) & 0xff)
            };
            CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_MPU_FREQ, value);
        }
    }

    /**
     * Accepts the end reply without action; BandFsDataCallback already broadcast success when it
     * sent BAND_FS_FS_END.
     */
    private static class BandFsEndCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            return true;
        }
    }

    /**
     * Only logs the reply to SYNC_BEGIN_DATA; the batch itself arrives through SyncSendCallback.
     */
    static class SyncBeginCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            Logger.debugBytes(logTag, buff);
            return true;
        }
    }

    /**
     * Accepts the end reply without action; MemoryDumpDataCallback already broadcast success when
     * it sent MEMORY_DUMP_END.
     */
    static class MemoryDumpEndCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            return true;
        }
    }

    static class SetSyncCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            Log.v(logTag, "SetSyncCallback ");
            return true;
        }
    }

    /**
     * Broadcasts ACHIEVEMENT_DAILY_GOAL_ACTION when the highest step count from SportSummary
     * reaches the daily goal: once per crossing, and again on a later day. A SportSummaryException
     * leaves steps at 0, so nothing is sent. A null context does nothing.
     */
    public static void checkStepGoal(Context context) {
        if (context != null) {
            final int goalSteps = GoalPrefs.getInstance(context).getDailySteps();
            boolean timeReachGoal = false;
            int steps = 0;
            SportSummary summary = SportSummary.getInstance(context);
            try {
                steps = (int) summary.getMaxSteps();
                if (steps >= goalSteps) {
                    timeReachGoal = true;
                } else {
                    goalNotified = false;
                }
            } catch (SportSummary.SportSummaryException e) {
                Logger.warn(logTag, "", e);
            }

            // Example: goal 8000, 8500 steps, last notice yesterday; lastGoalNotifyTime is before
            // today's start, so it broadcasts. A later call the same day sends nothing, and a drop
            // to 7000 steps clears goalNotified so the next crossing broadcasts.
            if (timeReachGoal && (!goalNotified || lastGoalNotifyTime < DateTimeUtil.todayStartMillis())) {
                Logger.info(logTag, "checkGoal sendBroadcast " + steps + " >? " + goalSteps + " " + BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
                context.sendBroadcast(new Intent(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION));
                goalNotified = true;
                lastGoalNotifyTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Zeroes the six range timestamps under dbLock so no parser widens a range while it is being
     * cleared.
     */
    private void resetSyncCounters() {
        synchronized (this.dbLock) {
            this.sleepStartTimestamp = 0L;
            this.sleepEndTimestamp = 0L;
            this.sportStartTimestamp = 0L;
            this.sportEndTimestamp = 0L;
            this.workoutStartTimestamp = 0L;
            this.workoutEndTimestamp = 0L;
        }
    }

    /**
     * Ends a batch: it requests current data, clears syncInProgress so the next run may begin a
     * new batch, stamps the last sync time and hands over to finishSyncMessage, which merges or
     * finishes.
     */
    class SyncEndCallback implements DataListener {
        @Override
        public boolean onData(long timestamp, int sid, byte[] buff) {
            SportDataSync.this.requestSyncData();
            Logger.debugBytes(logTag, buff);
            SportDataSync.this.syncInProgress = false;
            WearableSettings.getInstance(SportDataSync.this.context).setLastSportSyncTime(System.currentTimeMillis());
            SportDataSync.this.finishSyncMessage();
            return true;
        }
    }

    /**
     * Accepts SENSOR_DEBUG_SWITCH replies without action.
     */
    static class NoopCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            return true;
        }
    }

    /**
     * Outcome of one analyse call. status is 0 on success and 1 on a short or mismatched buffer or
     * an exception; the no-argument form leaves packageNumber at 0.
     */
    static class SyncResult {
        final int packageNumber;
        byte status;

        SyncResult() {
            this.packageNumber = 0;
        }

        SyncResult(int packageNumber) {
            this.packageNumber = packageNumber;
        }
    }

    /**
     * Handles a real-time sport packet: it parses the packet, acknowledges with SYNC_SPORT_DATA 0,
     * and while a sync is pending keeps the 10-second notify check queued.
     */
    class SportDataCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            Logger.debugBytes(logTag, buff);
            SportDataSync.this.analyseSportData(buff, true);

            byte[] value = new byte[]{(byte) 0};
            CommandManager.getInstance().sendCommand(Command.SYNC_SPORT_DATA, value);

            if (SportDataSync.this.isSyncPending()) {
                SportDataSync.this.scheduleDelayedCheck();
            }

            return true;
        }
    }

    /**
     * Reads the band's running totals from at least 16 bytes: steps, calories, distance float and
     * duration. A broadcast with the four extras is sent only when a value differs from the last
     * one sent. Example: 1234 steps after 1200 broadcasts, and the same four values again are only
     * logged.
     */
    class SportSumCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (buff != null && buff.length >= 16) {
                Logger.debug(logTag, "SyncSportSumCallback");
                Logger.debugBytes(logTag, buff);
                int steps = (int) SportDataSync.this.readUint32(buff, 0);
                int calories = (int) SportDataSync.this.readUint32(buff, 4);
                // The float distance is truncated toward zero, so 2.9 becomes 2.
                int distance = (int) SportDataSync.this.readFloat(buff, 8);
                int duration = (int) SportDataSync.this.readUint32(buff, 12);
                if (steps != SportDataSync.this.sportStepsSum || calories != SportDataSync.this.sportCaloriesSum || distance != SportDataSync.this.sportDistanceSum || duration != SportDataSync.this.sportDurationSum) {
                    SportDataSync.this.sportStepsSum = steps;
                    SportDataSync.this.sportCaloriesSum = calories;
                    SportDataSync.this.sportDistanceSum = distance;
                    SportDataSync.this.sportDurationSum = duration;
                    Intent intent = new Intent(BroadcastActions.SENSOR_SYNC_SUM_ACTION);
                    intent.putExtra("steps_sum", SportDataSync.this.sportStepsSum);
                    intent.putExtra("calories_sum", SportDataSync.this.sportCaloriesSum);
                    intent.putExtra("distance_sum", SportDataSync.this.sportDistanceSum);
                    intent.putExtra("sport_duration", SportDataSync.this.sportDurationSum);
                    SportDataSync.this.context.sendBroadcast(intent);
                    Logger.info(logTag, "SyncSportSumCallback:data " + steps + " " + calories + " " + distance + " " + duration);
                    return true;
                }
                Logger.info(logTag, "SyncSportSumCallback:same data " + steps + " " + calories + " " + distance + " " + duration);
            }
            return true;
        }
    }

    /**
     * Appends each debug packet to a log file that is created on the first packet;
     * sendSensorDebugSwitch clears the name so the next packet starts a new file.
     */
    class DebugTransmitCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (SportDataSync.this.sensorDataFileName == null) {
                SportDataSync.this.sensorDataFileName = Logger.createLogFile(Logger.newLogFileName());
            }
            Logger.appendToFile(SportDataSync.this.sensorDataFileName, buff);
            return true;
        }
    }

    /**
     * Pulls the dump one chunk at a time. Each chunk is appended, progress is broadcast when the
     * whole percentage changes, and the count received so far is sent back as the next offset.
     * When the announced size is reached it sends MEMORY_DUMP_END and a success broadcast.
     * Example: size 1000 and a first chunk of 244 bytes give 24 percent and a request for offset
     * 244, sent as F4 00 00 00.
     */
    class MemoryDumpDataCallback implements DataListener {
        /**
         * Last whole percentage broadcast, so several chunks within the same percent send one
         * progress update.
         */
        int lastPercent = 0;

        public boolean onData(long timestamp, int sid, byte[] buff) {
            int percent;
            if (SportDataSync.this.memoryDumpFileName != null) {
                if (buff != null && buff.length > 0) {
                    Logger.appendToFile(SportDataSync.this.memoryDumpFileName, buff);
                    SportDataSync.this.memoryDumpReceived = SportDataSync.this.memoryDumpReceived + buff.length;
                    percent = (SportDataSync.this.memoryDumpReceived * 100) / SportDataSync.this.memoryDumpTotalSize;
                    if (this.lastPercent != percent) {
                        this.lastPercent = percent;
                        Logger.info(logTag, "percent:" + this.lastPercent);
                        Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_PROGRESS);
                        intent.putExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, this.lastPercent);
                        SportDataSync.this.context.sendBroadcast(intent);
                    }
                    if (SportDataSync.this.memoryDumpReceived < SportDataSync.this.memoryDumpTotalSize) {
                        byte[] value = new byte[]{(byte) (SportDataSync.this.memoryDumpReceived & 255), (byte) ((SportDataSync.this.memoryDumpReceived >> 8) & 255), (byte) ((SportDataSync.this.memoryDumpReceived >> 16) & 255), (byte) ((SportDataSync.this.memoryDumpReceived >> 24) & 255)};
                        CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_DATA, value);
                    } else {
                        CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_END, null);
                        SportDataSync.this.context.sendBroadcast(new Intent(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS));
                        // Clearing the name makes any later chunk only log a warning.
                        SportDataSync.this.memoryDumpFileName = null;
                    }
                }
            } else {
                Logger.warn(logTag, "mMemoryDumpfileName is null");
            }
            return true;
        }
    }

    /**
     * Byte 0 of the reply is a status, and a non-zero status is broadcast as a failure carrying
     * that code. Status 0 with at least 5 bytes creates the dump file, reads the size from bytes 1
     * to 4 and requests the first chunk from offset 0 (four zero bytes). A size of 0 is reported
     * as a failure, and a status-0 reply shorter than 5 bytes is ignored.
     */
    class MemoryDumpStartCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (!(buff == null || buff.length < 1)) {
                Logger.debugBytes(logTag, buff);
                if (buff[0] != (byte) 0) {
                    Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL);
                    intent.putExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, (int) buff[0]);
                    SportDataSync.this.context.sendBroadcast(intent);
                    Logger.info(logTag, "memoryDumpStart fail! " + buff[0]);
                } else if (buff.length >= 5) {
                    try {
                        String prefix = VersionUtil.getVersionSeries(WearableSettings.getInstance(SportDataSync.this.context).getMainCodeVersion());
                        SportDataSync.this.memoryDumpFileName = Logger.createMemoryDumpFile(SportDataSync.this.context, prefix == null ? "" : prefix, true);
                        SportDataSync.this.memoryDumpTotalSize = (int) SportDataSync.this.readUint32(buff, 1);
                        SportDataSync.this.memoryDumpReceived = 0;
                        if (SportDataSync.this.memoryDumpTotalSize > 0) {
                            byte[] value = new byte[4];
                            CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_DATA, value);
                            Logger.info(logTag, "memoryDumpStart success : " + SportDataSync.this.memoryDumpFileName + " size = " + SportDataSync.this.memoryDumpTotalSize);
                        } else {
                            Intent intent2 = new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL);
                            SportDataSync.this.context.sendBroadcast(intent2);
                            Logger.warn(logTag, "memoryDumpStart fail :mMemoryDumpfileSize==0");
                        }
                    } catch (IOException e) {
                        Logger.warn(logTag, "", e);
                        SportDataSync.this.context.sendBroadcast(new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Same handshake as MemoryDumpStartCallback for the band file system: a status byte, the size
     * at bytes 1 to 4, then FS_REQUEST_DATA from offset 0.
     */
    private class BandFsStartCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (!(buff == null || buff.length < 1)) {
                Logger.debugBytes(logTag, buff);
                if (buff[0] != (byte) 0) {
                    Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_FAIL);
                    intent.putExtra(BleStateManager.ACTION_BAND_FS_VALUE, (int) buff[0]);
                    SportDataSync.this.context.sendBroadcast(intent);
                    Logger.info(logTag, "BandFsStart fail! " + buff[0]);
                } else if (buff.length >= 5) {
                    try {
                        String prefix = VersionUtil.getVersionSeries(WearableSettings.getInstance(SportDataSync.this.context).getMainCodeVersion());
                        SportDataSync.this.bandFsFileName = Logger.createBandFsFile(SportDataSync.this.context, prefix == null ? "" : prefix, true);
                        SportDataSync.this.bandFsTotalSize = (int) SportDataSync.this.readUint32(buff, 1);
                        SportDataSync.this.bandFsReceived = 0;
                        if (SportDataSync.this.bandFsTotalSize > 0) {
                            byte[] value = new byte[4];
                            CommandManager.getInstance().sendCommand(Command.FS_REQUEST_DATA, value);
                            Logger.info(logTag, "BandFsStart success : " + SportDataSync.this.bandFsFileName + " size = " + SportDataSync.this.bandFsTotalSize);
                        } else {
                            Intent intent2 = new Intent(BleStateManager.ACTION_BAND_FS_FAIL);
                            SportDataSync.this.context.sendBroadcast(intent2);
                            Logger.warn(logTag, "BandFsStart fail :BandFsSize==0");
                        }
                    } catch (IOException e) {
                        Logger.warn(logTag, "", e);
                        SportDataSync.this.context.sendBroadcast(new Intent(BleStateManager.ACTION_BAND_FS_FAIL));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Mirrors MemoryDumpDataCallback. It appends each chunk, broadcasts progress by whole percent,
     * asks for the next offset with FS_REQUEST_DATA, and sends BAND_FS_FS_END once bandFsReceived
     * reaches bandFsTotalSize.
     */
    private class BandFsDataCallback implements DataListener {
        int lastPercent = 0;

        public boolean onData(long timestamp, int sid, byte[] buff) {
            int percent;
            if (SportDataSync.this.bandFsFileName != null) {
                if (buff != null && buff.length > 0) {
                    Logger.appendToFile(SportDataSync.this.bandFsFileName, buff);
                    SportDataSync.this.bandFsReceived = SportDataSync.this.bandFsReceived + buff.length;
                    percent = (SportDataSync.this.bandFsReceived * 100) / SportDataSync.this.bandFsTotalSize;
                    if (this.lastPercent != percent) {
                        this.lastPercent = percent;
                        Logger.info(logTag, "percent:" + this.lastPercent);
                        Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_PROGRESS);
                        intent.putExtra(BleStateManager.ACTION_BAND_FS_VALUE, this.lastPercent);
                        SportDataSync.this.context.sendBroadcast(intent);
                    }
                    if (SportDataSync.this.bandFsReceived < SportDataSync.this.bandFsTotalSize) {
                        byte[] value = new byte[]{(byte) (SportDataSync.this.bandFsReceived & 255), (byte) ((SportDataSync.this.bandFsReceived >> 8) & 255), (byte) ((SportDataSync.this.bandFsReceived >> 16) & 255), (byte) ((SportDataSync.this.bandFsReceived >> 24) & 255)};
                        CommandManager.getInstance().sendCommand(Command.FS_REQUEST_DATA, value);
                    } else {
                        CommandManager.getInstance().sendCommand(Command.BAND_FS_FS_END, null);
                        SportDataSync.this.context.sendBroadcast(new Intent(BleStateManager.ACTION_BAND_FS_SUCCESS));
                        SportDataSync.this.bandFsFileName = null;
                    }
                }
            } else {
                Logger.warn(logTag, "mBandFsFileName is null");
            }
            return true;
        }
    }

    /**
     * Logs a report of at least 14 bytes: byte 0 in hex, byte 1 as a number, two 16-bit values in
     * hex at 2 and 4, and two 32-bit values at 6 and 10. Shorter reports are only dumped as raw
     * bytes.
     */
    private class SyncErrorCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            Logger.infoBytes(logTag, buff);
            if (buff != null && buff.length >= 14) {
                String text = String.format(Locale.getDefault(), "syncErrorCallback: (%02X),%d,[%x,%x],%d,%d ", buff[0], buff[1], readUint16(buff, 2), readUint16(buff, 4), readUint32(buff, 6), readUint32(buff, 10));
                Logger.info(logTag, text);
            }
            return true;
        }
    }

    /**
     * Real-time workout samples go through analyseHeartSummary with the header-less 28-byte
     * layout.
     */
    private class WorkoutCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            Logger.infoBytes(logTag + "Workout", buff);
            SportDataSync.this.analyseHeartSummary(buff, true);
            return true;
        }
    }

    /**
     * Handles a real-time sleep report whose byte 0 is the sleep type and bytes 4 to 7 a
     * little-endian duration, both passed to BleStateManager. A change of type to 0 from any other
     * value stores one AWAKE row at the current time, so waking is recorded before the next batch.
     * sleepState then takes the reported type.
     */
    private class SleepCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (buff != null) {
                Logger.infoBytes(logTag, buff);

                final float timezone = DateTimeUtil.timezoneHours();
                // ByteBuffer.allocate zero-fills, so bytes a short report does not supply read as
                // zero.
                final ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.rewind();
                buffer.put(buff);

                byte type = buffer.get(0);
                int duration = buffer.getInt(4);

                BleStateManager.getInstance().setRealTimeSleep(type, duration);

                synchronized (SportDataSync.this.dbLock) {
                    // Example: sleepState 1 after a deep-sleep record and a report of type 0 write
                    // one AWAKE row. A second type 0 report finds sleepState 0 and writes nothing.
                    if (sleepState != type && type == 0) {
                        CloudSleepDetail sleepDetail = new CloudSleepDetail();
                        sleepDetail.setWatchType(SportDataSync.this.getConnectedWatchType());
                        sleepDetail.setTimezone(timezone);
                        long currentTime = System.currentTimeMillis();

                        sleepDetail.setState(SleepStage.AWAKE.getCode());
                        sleepDetail.setTimestamp(currentTime);
                        sleepDetail.setTimeEnd(currentTime);
                        sleepDetail.setUsrId(CloudRequest.getUserId());
                        sleepDetail.setDataType(1);
                        sleepDetail.setDirty(true);

                        Logger.info(logTag, "[SLEEP] RealTime state:" + sleepDetail.getState() + " Time:" + sleepDetail.getTimestamp() + " , "
                                + DateTimeUtil.formatLogTimestamp(sleepDetail.getTimestamp()));

                        List<CloudSleepDetail> sleepDetails = new ArrayList<CloudSleepDetail>();
                        sleepDetails.add(sleepDetail);
                        SleepDataOperations.bulkInsertSleepDetails(SportDataSync.this.context.getContentResolver(), sleepDetails);
                    }
                    sleepState = type;
                }
            }
            return true;
        }
    }

    /**
     * Real-time climbing packets use the header-less layout of analyseClimbData; a null packet is
     * ignored.
     */
    private class ClimbingCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            if (buff != null) {
                SportDataSync.this.analyseClimbData(buff, true);
            }
            return true;
        }
    }

    /**
     * Runs on sensorThread. Message 1 merges the collected ranges, 2 is the 30-second batch
     * timeout that ends the batch through finishSyncMessage, 3 calls finishSync, and 4 repeats
     * notifyChanged every 10 seconds while a sync is pending.
     */
    private class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A queued batch timeout is removed so it does not fire while or after this
                    // merge runs.
                    SportDataSync.this.syncHandler.removeMessages(2);
                    // The merge needs the cloud sync lock. While another holder has it, the merge
                    // is retried every 5 seconds, and mergeScheduled stays true until a run gets
                    // the lock.
                    if (CloudSyncDataUtil.tryLock()) {
                        synchronized (dbLock) {
                            try {
                                Logger.info(logTag, "MergeData ...");
                                Logger.info(logTag, "MergeData, mEndSportTimestamp = " + SportDataSync.this.sportEndTimestamp + " mEndSleepTimestamp " + SportDataSync.this.sleepEndTimestamp);
                                SportDataSync.this.mergeScheduled = false;
                                // Drops any further merge queued while this one waited, since this
                                // run covers the same ranges.
                                SportDataSync.this.syncHandler.removeMessages(1);
                                CloudRequest.loadLoginState(SportDataSync.this.context, false);
                                long timestampNow = System.currentTimeMillis();
                                // Sport details, dashboard rows (the dashboard delete takes the
                                // same bounds divided by 1000) and non-sport timeline rows between
                                // now and DateTimeUtil.millisDaysAgo(-1) are deleted before the
                                // ranges are merged.
                                SportDataOperations.clearDetails(SportDataSync.this.context.getContentResolver(), timestampNow, DateTimeUtil.millisDaysAgo(-1));
                                DashboardDataDao.deleteInRange(SportDataSync.this.context.getContentResolver(), timestampNow / 1000, DateTimeUtil.millisDaysAgo(-1) / 1000);
                                TimelineDataOperations.deleteNoSportStateDatas(SportDataSync.this.context.getContentResolver(), timestampNow, DateTimeUtil.millisDaysAgo(-1));
                                // Each range is merged only when its end is non-zero, that is when
                                // a record in that category widened it since the last merge. The
                                // sport and sleep ranges feed both the range writer and the
                                // timeline merger, and reviewSleepData runs before the timeline
                                // merges.
                                if (SportDataSync.this.sportEndTimestamp > 0) {
                                    SportDataSync.this.rangeWriter.mergeSportRange(SportDataSync.this.sportStartTimestamp, SportDataSync.this.sportEndTimestamp);
                                }
                                if (SportDataSync.this.sleepEndTimestamp > 0) {
                                    SportDataSync.this.rangeWriter.mergeSleepRange(SportDataSync.this.sleepStartTimestamp, SportDataSync.this.sleepEndTimestamp);
                                }
                                SportDataSync.this.timelineMerger.reviewSleepData(System.currentTimeMillis());
                                if (SportDataSync.this.sportEndTimestamp > 0) {
                                    SportDataSync.this.timelineMerger.mergeTimeline(SportDataSync.this.sportStartTimestamp, SportDataSync.this.sportEndTimestamp);
                                }
                                if (SportDataSync.this.sleepEndTimestamp > 0) {
                                    SportDataSync.this.timelineMerger.mergeTimeline(SportDataSync.this.sleepStartTimestamp, SportDataSync.this.sleepEndTimestamp);
                                }

                                if (SportDataSync.this.workoutEndTimestamp > 0) {
                                    SportDataSync.this.workoutRangeWriter.mergeWorkouts(SportDataSync.this.workoutStartTimestamp, SportDataSync.this.workoutEndTimestamp);
                                }

                                // The combined range is taken before the counters are zeroed,
                                // because broadcastSyncEnd below needs the earliest start and latest
                                // end of both sport and sleep.
                                long minStartTimestamp = sleepStartTimestamp == 0L ? sportStartTimestamp
                                        : (sportStartTimestamp == 0L ? sleepStartTimestamp : Math.min(sleepStartTimestamp, sportStartTimestamp));
                                // Example: sleep from S to E with no sport gives min S and max E;
                                // with both set, min is the earlier start and max the later end.
                                long maxEndTimestamp = Math.max(sleepEndTimestamp, sportEndTimestamp);

                                sleepStartTimestamp = 0L;
                                sleepEndTimestamp = 0L;
                                sportStartTimestamp = 0L;
                                sportEndTimestamp = 0L;
                                workoutStartTimestamp = 0L;
                                workoutEndTimestamp = 0L;

                                Logger.info(logTag, "MergeData END");

                                broadcastSyncEnd(minStartTimestamp, maxEndTimestamp);
                                checkStepGoal(SportDataSync.this.context);

                            } catch (Exception e) {
                                Logger.error(logTag, "MergeData:" + e.toString(), e);
                            } finally {
                                // The lock is released even when a merge step throws, so the next
                                // merge is not retried forever.
                                CloudSyncDataUtil.unlock();
                            }
                        }
                    } else {
                        Logger.info(logTag, "MergeData: DashboardDataOprationInterface locked");
                        syncHandler.sendEmptyMessageDelayed(1, 5000);
                    }
                    break;
                case 2:
                    SportDataSync.this.finishSyncMessage();
                    break;
                case 3:
                    finishSync();
                    break;
                case 4:
                    notifyChanged();
                    if (SportDataSync.this.isSyncPending()) {
                        SportDataSync.this.scheduleDelayedCheck();
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Turns app and system broadcasts into sync actions; onCreate registers it once per action.
     */
    class SyncBroadcastReceiver extends BroadcastReceiver {
        Context appContext;

        public SyncBroadcastReceiver(Context context) {
            this.appContext = context;
        }

        /**
         * Registers this receiver again with a one-action filter. From API 33 it uses
         * RECEIVER_NOT_EXPORTED, so other apps' broadcasts do not reach it; earlier levels use the
         * two-argument call.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, filter);
            }
        }

        /**
         * Exceptions from any branch are caught and logged so they do not leave onReceive.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(logTag, "onReceive action:" + action);
            try {
                if (action.equals(BroadcastActions.ALLOW_SYNC_DATA_ACTION)) {
                    // allowSync is set only if the band is still connected 5 seconds later, on the
                    // sync thread; notifyChanged then lets run begin a batch.
                    SportDataSync.this.syncHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (SportDataSync.this.isConnected()) {
                                SportDataSync.this.allowSync = true;
                                SportDataSync.this.notifyChanged();
                            }
                        }
                    }, 5000L);
                } else if (!action.equals(BroadcastActions.GET_DATA_AT_ONCE_ACTION) && !"android.intent.action.SCREEN_ON".equals(action)) {
                    if (action.equals(BroadcastActions.GET_DATA_FOREGROUND_ACTION)) {
                        // Foreground mode stops the 15-minute timer and requests a pass at once
                        // when connected; from then on requests are real-time through
                        // isRealTimeSync.
                        SportDataSync.this.syncMode = 1;
                        SportDataSync.this.cancelTimer();
                        if (SportDataSync.this.isConnected()) {
                            SportDataSync.this.notifyChanged();
                        }
                    } else if (action.equals(BroadcastActions.GET_DATA_BACKGROUND_ACTION)) {
                        // Background mode clears lastSyncTimestamp so the next run begins a batch
                        // at once, sends SET_SYNC through requestSyncData and restarts the
                        // 15-minute timer.
                        SportDataSync.this.syncMode = 2;
                        SportDataSync.this.lastSyncTimestamp = 0L;
                        SportDataSync.this.requestSyncData();
                        SportDataSync.this.startSensorDataTimer();
                    } else if (action.equals(SyncKeys.SPORT_DATA_KEY)) {
                        SportDataSync.this.requestWorkoutSyncData();
                    } else if (action.equals(SyncKeys.SLEEP_DATA_KEY)) {
                        SportDataSync.this.requestSleepSyncData();
                    } else if (action.equals(BroadcastActions.SENSOR_DATA_DEBUG_ACTION)) {
                        // The key extra holds the command code to send; any code other than the
                        // two below is ignored.
                        int cmd = intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.key", 0);
                        if (cmd == Command.SENSOR_DEBUG_SWITCH.code) {
                            SportDataSync.this.sendSensorDebugSwitch();
                        } else if (cmd == Command.SENSOR_DEBUG_MPU_FREQ.code) {
                            SportDataSync.this.sendMpuFreq(intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.value", 0));
                        }
                    } else if (action.equals(BleStateManager.ACTION_MEMORY_DUMP_START)) {
                        CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_START, null);
                    } else if (action.equals(BleStateManager.ACTION_BAND_FS_START)) {
                        CommandManager.getInstance().sendCommand(Command.BAND_FS_START, null);
                    } else if ("send_two_data_action".equals(action)) {
                        int value1 = intent.getIntExtra("first_value", 0);
                        int value2 = intent.getIntExtra("second_value", 0);
                        Log.i(logTag, "value1 = " + value1 + "  value2 = " + value2);
                        SportDataSync.this.sendDebugInts(value1, value2);
                    } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                        int ble_status = intent.getIntExtra("extra.connect.status", -1);
                        Log.d(logTag, "ble_status: " + ble_status);
                        // Status 12 with reason 13 or 15 compares the connected address with the
                        // previous band's, ignoring colons and case. A different address, or the
                        // else branch, asks uiHandler to mark the newest workout timeline row
                        // dirty. A missing reason defaults to 16, which does nothing.
                        if (12 == ble_status) {
                            int reason = intent.getIntExtra("extra.connect.reason", 16);
                            Log.d(logTag, "reason: " + reason);
                            switch (reason) {
                                case 13:
                                case 15:
                                    if (Tracker.getPrevWatchMacAddress(appContext) != "") {
                                        if (Tracker.getAddress(appContext).replace(":", "").toUpperCase().compareTo(Tracker.getPrevWatchMacAddress(appContext).replace(":", "").toUpperCase()) != 0) {
                                            SportDataSync.this.uiHandler.sendEmptyMessage(1);
                                        }
                                    } else {
                                        SportDataSync.this.uiHandler.sendEmptyMessage(1);
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                    }
                } else if (SportDataSync.this.isConnected() && SystemClock.elapsedRealtime() - SportDataSync.this.lastSyncTimestamp > 180000) {
                    SportDataSync.this.notifyChanged();
                    if (SportDataSync.this.syncMode == 2) {
                        SportDataSync.this.startSensorDataTimer();
                    }
                } else if (action.equals(BroadcastActions.GET_DATA_AT_ONCE_ACTION)) {
                    lastSyncTimestamp = SystemClock.elapsedRealtime();
                    SportDataSync.this.finishSync();
                }
            } catch (Exception e) {
                Log.e(logTag, "", e);
            }
        }
    }

    /**
     * Handles one batch packet. It restarts the 10-second watchdog, marks the batch in progress
     * and dispatches on the little-endian 16-bit type in bytes 0 and 1. It then pushes the
     * 30-second timeout back and acknowledges. Types with no case, 3 among them, are acknowledged
     * without parsing.
     */
    class SyncSendCallback implements DataListener {
        public boolean onData(long timestamp, int sid, byte[] buff) {
            SportDataSync.this.startSyncTimer();
            SportDataSync.this.syncInProgress = true;
            SportDataSync.this.syncBeginTimestamp = SystemClock.elapsedRealtime();
            Logger.infoBytes(logTag, buff);
            int dataType = -1;
            // A packet shorter than 2 bytes keeps type -1 and is acknowledged with 00 00.
            byte[] value = new byte[]{(byte) 0, (byte) 0};
            if (buff != null && buff.length >= 2) {
                value[0] = buff[0];
                value[1] = buff[1];
                dataType = SportDataSync.this.readUint16(value, 0);
            }
            Logger.info(logTag, "syncSendCallback: data_type = " + dataType + " ,sid=" + sid);
            try {
                switch (dataType) {
                    case 9:
                        SportDataSync.this.analyseHeartSummary(buff, false);
                        break;
                    case 8:
                        EmotionSync.importEmotionRecords(SportDataSync.this.context, buff, false, SportDataSync.this.getConnectedWatchType());
                        break;
                    case 7:
                        SportDataSync.this.analyseHealthSummary(buff, false);
                        break;
                    case 6:
                        SportDataSync.this.analyseClimbData(buff, false);
                        break;
                    case 5:
                        SportDataSync.this.analyseWorkoutData(buff);
                        break;
                    case 4:
                        SportDataSync.this.analyseSportSummary(buff);
                        break;
                    case 2:
                        SportDataSync.this.analyseHealthData(buff);
                        break;
                    case 1:
                        SportDataSync.this.analyseSportData(buff, false);
                        break;
                    case 0:
                        SportDataSync.this.analyseSleepData(buff);
                        break;
                }
                SportDataSync.this.syncHandler.removeMessages(2);
                // Each packet moves the timeout forward, so message 2 ends the batch only after 30
                // seconds with no packet.
                SportDataSync.this.syncHandler.sendEmptyMessageDelayed(2, 30000);
            } catch (Exception e) {
                Logger.error(logTag, "syncSendCallback: " + e.toString(), e);
            }
            // A packet whose sid is older than the last acknowledged one is not acknowledged. The
            // acknowledgement echoes the two type bytes back to the band, which asks for the next
            // packet.
            if (sid >= SportDataSync.this.lastSyncSid) {
                // Example: after sid 5 a repeated sid 5 is acknowledged again, while sid 4 is
                // logged and not acknowledged.
                SportDataSync.this.lastSyncSid = sid;
                SportDataSync.this.syncInProgress = true;
                SportDataSync.this.syncBeginTimestamp = SystemClock.elapsedRealtime();
                Logger.info(logTag, "SYNC_SEND_DATA type:" + dataType + " ,sid=" + sid);
                CommandManager.getInstance().sendCommand(Command.SYNC_SEND_DATA, value);
            } else {
                Logger.warn(logTag, "SYNC_SEND_DATA not send type:" + dataType + " ,sid=" + sid);
            }
            return true;
        }
    }

}
