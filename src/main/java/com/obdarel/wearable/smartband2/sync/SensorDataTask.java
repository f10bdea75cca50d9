/*
 * Pulls stored sport, sleep, heart-rate, workout and status records from a band over the command
 * protocol, writes them to the app's content providers and then merges them into derived data.
 * run() sends SET_SYNC and SYNC_BEGIN_DATA. Each SYNC_SEND_DATA packet reaches SyncSendCallback,
 * which dispatches on its two-byte type to an analyse method and echoes those two bytes back as
 * the acknowledgement. The analyse methods widen start/end windows under dataLock. SYNC_END_DATA,
 * 30 s without a packet or a disconnect mid-round queues a merge on the worker thread, which
 * consumes and clears those windows. Receivers and further callbacks drive sync mode, sensor
 * debugging and chunked memory-dump and band file transfers.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.BroadcastReceiver;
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
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDetail;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A round counts as in progress while syncing is set and its last activity, syncStartTime, is at
 * most 10 s old; after that run() may begin a new round even though syncing is still true.
 */
public class SensorDataTask extends BaseSyncTask {
	private static final String TAG = SensorDataTask.class.getSimpleName() + "/sportDataSync";

	/**
	 * Set when a round begins and on every data packet; cleared by SYNC_END_DATA, reset() and a
	 * disconnect.
	 */
	private boolean syncing = false;
	/**
	 * elapsedRealtime of the round's latest activity, refreshed on each packet, so the 10 s
	 * staleness test in run() counts from the last packet rather than from the start.
	 */
	private long syncStartTime = 0;
	/**
	 * elapsedRealtime of the last round started by run(). Within 10 s of it run() only calls
	 * requestSync(), the receiver applies a 180 s window to it, and reset() zeroes it so the next
	 * run() starts at once.
	 */
	private long lastSyncTime = 0;
	private HandlerThread sensorThread;
	/**
	 * Highest packet sid acknowledged in the current round; set to 0 when a round begins so that
	 * any packet with sid 0 or more is acknowledged again.
	 */
	private int syncSid;
	/**
	 * Previous sport record parsed, used to recognise a stored zero-duration item that shares its
	 * start with an UNKNOWN item; cleared at the start of each synced (non-real-time) packet.
	 */
	private CloudSportDetail lastSportDetail =null;
	private static final byte STATUS_OK = 0;
	private static final byte STATUS_FAIL = 1;
	/**
	 * Result of one parse: packageNumber is the little-endian 16-bit value in bytes 0-1 (bytes 01
	 * 00 give 1), which for SYNC_SEND_DATA packets is the data type; status is STATUS_OK or
	 * STATUS_FAIL.
	 */
	static class PacketResult {
		PacketResult() {
			this.packageNumber = 0;
		}
		PacketResult(int packageNumber) {
			this.packageNumber = packageNumber;
		}
		final int packageNumber;
		byte status;
	}

	/**
	 * Set only by ALLOW_SYNC_DATA_ACTION, 5 s after the broadcast and only if still connected;
	 * cleared on connect and disconnect, so run() does nothing until it is granted again.
	 */
	private boolean syncAllowed = false;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the task; its only job is marking the newest workout item dirty.
	 */
	Handler workoutDirtyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DELAY_SETLASTITEM_ISDIRTY:
					setLastWorkoutItemDirty();
					break;
			}
		}
	};
	/**
	 * Starts a round only when sync is allowed and the wall clock is past
	 * DateTimeUtil.baseEpochMillis(), because record times are offsets from that base. Within 10 s
	 * of the previous start it only calls requestSync(). Otherwise it sends SET_SYNC with 0 and
	 * arms the one-shot watchdog, then sends SYNC_BEGIN_DATA with a two-byte zero payload unless a
	 * round had activity within the last 10 s. update() is called on every path.
	 */
	@Override
	public void run() {
		boolean clockValid = System.currentTimeMillis() > DateTimeUtil.baseEpochMillis();
		if (syncAllowed && clockValid) {
			CloudRequest.loadLoginState(context, false);

			// Example: a call 4 s after the last start goes to requestSync(); a call 12 s after it
			// sends SET_SYNC again.
			if (SystemClock.elapsedRealtime() - lastSyncTime > 10000) {
				lastSyncTime = SystemClock.elapsedRealtime();

				byte[] buf0 = new byte[]{0};
				CommandManager.getInstance().sendCommand(Command.SET_SYNC, buf0);
				startSyncTimer();
				if (syncing && SystemClock.elapsedRealtime() - syncStartTime <= 10000) {
					Logger.info(TAG, "SYNC_BEGIN_DATA is doing... " + syncing + " , " + syncStartTime);
				}else{
					// start sync sport data
					syncSid = 0;
					byte[] buf = new byte[2];
					syncing = true;
					syncStartTime = SystemClock.elapsedRealtime();
					CommandManager.getInstance().sendCommand(Command.SYNC_BEGIN_DATA, buf);
				}
			} else{
				requestSync();
			}
		} else {
			Logger.info(TAG, "Sync data flag:mAllow = " + syncAllowed + " ," + clockValid);
		}
		update();
	}

	/**
	 * Sends the tracker's sensor debug switch as one byte, 1 for on and 0 for off, and clears
	 * sensorDebugFileName so the next DEBUG_TRANSMIT_DATA payload opens a new debug file.
	 */
	private void sendSensorDebugSwitch() {
		boolean on = Tracker.isSensorDebugSwitchOn(context);
		byte[] payload = new byte[]{
			(byte) (on ? 1 : 0)
		};
		CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_SWITCH, payload);
		sensorDebugFileName = null;
	}

	/**
	 * Replaces any running timer with one whose task calls requestSync() once, 10 s after arming;
	 * the fired flag turns the later periodic runs into no-ops. Each data packet re-arms it, so it
	 * fires 10 s after the last packet.
	 */
	private void startSyncTimer() {
		cancelTimer();
		synchronized (timerLock) {
            timer = new Timer(TAG + " timer");
            timerTask = new TimerTask() {
				boolean fired = false;
				@Override
				public void run() {
					if (!fired) {
						fired = true;
						requestSync();
					}
				}
			};
			timer.schedule(timerTask, 10000, 10000);
		}
	}

	/**
	 * Replaces any running timer with the background poll: notifyChanged() every 900000 ms (15
	 * minutes), first after one period, and only while connected.
	 */
	private void startSensorDataTimer() {
		cancelTimer();
		synchronized (timerLock) {
            timer = new Timer(TAG + " timer");
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isConnected()) {
                    	notifyChanged();
                        Logger.debug(TAG, "startTimer SensorDataTask changed: " + System.currentTimeMillis());
                    }
                }
            };
			timer.schedule(timerTask, 15 * 60 * 1000, 15 * 60 * 1000);
		}
	}
	/**
	 * Both timers share the timer and timerTask fields under timerLock, so at most one runs at a
	 * time; cancel plus purge drops its pending task.
	 */
	private void cancelTimer() {
		synchronized (timerLock) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
				timerTask = null;
			}
		}
	}
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Clearing both guards lets the next run() begin a fresh round immediately.
	 */
	@Override
	public void reset() {
		lastSyncTime = 0;
		syncing = false;
		super.reset();
	}
	/**
	 * Each new connection revokes permission to sync until ALLOW_SYNC_DATA_ACTION grants it again.
	 */
	@Override
	public void onConnect() {
		syncAllowed = false;
		state = 1;
        Log.v("P-TaskTag", "Task[onConnect][" + this + "]\r\n\r\n\r\n");
	}
	/**
	 * Codes for messages handled by WorkerHandler on sensorThread.
	 */
	private static final int MSG_DELAY_MERGE = 1;
	private static final int MSG_SYNC_DONE = 2;
	private static final int MSG_MERGE = 3;
	private static final int MSG_CHECK = 4;
	/**
	 * Shares the value of MSG_DELAY_MERGE but is only sent to workoutDirtyHandler, so the two never meet
	 * on one queue.
	 */
	private static final int MSG_DELAY_SETLASTITEM_ISDIRTY = 1;
	/**
	 * Milliseconds without a new data packet before MSG_SYNC_DONE forces the merge.
	 */
	private static final int SYNC_TIMEOUT = 30000;
	/**
	 * Drops any pending MSG_SYNC_DONE and queues MSG_DELAY_MERGE when any window has an end time,
	 * which merges the data, or MSG_MERGE otherwise, which only calls finishSync(). mergePending
	 * is set first so real-time sport parsing does not queue a second delayed merge.
	 */
	private void sendMergeMessage() {
		handler.removeMessages(MSG_SYNC_DONE);
		if (sportEndTime > 0 || sleepEndTime > 0 || workoutEndTime > 0) {
			mergePending.set(true);
			handler.sendEmptyMessage(MSG_DELAY_MERGE);
		} else {
			handler.sendEmptyMessage(MSG_MERGE);
		}
	}

	/**
	 * Merge windows, widened by the analyse methods and read and cleared by the MSG_DELAY_MERGE
	 * handler under dataLock; 0 means no data of that kind since the last merge. Sport and sleep
	 * values are epoch ms; workout values are the records' save times.
	 */
	private long workoutStartTime;
	private long workoutEndTime;
	private long sportStartTime;
	private long sportEndTime;
	private long sleepStartTime;
	private long sleepEndTime;
	/**
	 * If a round was running, what arrived before the link dropped is still merged. Zeroing the
	 * cached totals means any non-zero totals reported after reconnecting are broadcast again.
	 */
	@Override
	public void onDisconnect() {
		syncAllowed = false;
		if (syncing) {
			sendMergeMessage();
			syncing = false;
		}
		stepsSum = 0;
		caloriesSum = 0;
		distanceSum = 0;
		durationSum = 0;
		reset();
		super.onDisconnect();
	}
	/**
	 * Starts the worker thread whose looper runs WorkerHandler, loads the workout state, registers
	 * each broadcast action and attaches a callback to every command this task handles. The
	 * mergers are built under dataLock because the merge handler uses them under it, and the
	 * windows start cleared.
	 */
	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		handler = new Handler();
		sensorThread = new HandlerThread("smartBand2:SensorDataTask");
		sensorThread.start();
		handler = new WorkerHandler(sensorThread.getLooper());
		WorkoutState.load(this.context);
		receiver = new ActionReceiver(context);
		receiver.registerAction(BroadcastActions.ALLOW_SYNC_DATA_ACTION);
		receiver.registerAction(BroadcastActions.GET_DATA_AT_ONCE_ACTION);
		receiver.registerAction(BroadcastActions.GET_DATA_FOREGROUND_ACTION);
		receiver.registerAction(BroadcastActions.GET_DATA_BACKGROUND_ACTION);
		receiver.registerAction(BroadcastActions.SENSOR_DATA_DEBUG_ACTION);
		receiver.registerAction(BleStateManager.ACTION_MEMORY_DUMP_START);
		receiver.registerAction(BleStateManager.ACTION_BAND_FS_START);

		receiver.registerAction(Intent.ACTION_SCREEN_ON);
		receiver.registerAction("send_two_data_action");
		receiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);

		Command.SET_SYNC.registerCallback(setSyncCallback);
		Command.SYNC_SPORT_DATA.registerCallback(syncSportDataCallback);
		Command.SYNC_DATA_TEST.registerCallback(syncDataTestCallback);
		Command.DEBUG_TRANSMIT_DATA.registerCallback(debugTransmitCallback);
		Command.SENSOR_DEBUG_SWITCH.registerCallback(sensorDebugSwitchCallback);

		Command.MEMORY_DUMP_START.registerCallback(new MemoryDumpStartCallback());
		Command.MEMORY_DUMP_DATA.registerCallback(new MemoryDumpDataCallback());
		Command.MEMORY_DUMP_END.registerCallback(new MemoryDumpEndCallback());
		Command.BAND_FS_START.registerCallback(new BandFsStartCallback());
		Command.FS_REQUEST_DATA.registerCallback(new BandFsFileCallback());
		Command.BAND_FS_FS_END.registerCallback(new BandFsEndCallback());
		Command.SYNC_BEGIN_DATA.registerCallback(new SyncBeginCallback());
		Command.SYNC_SEND_DATA.registerCallback(new SyncSendCallback());
		Command.SYNC_END_DATA.registerCallback(new SyncEndCallback());
		Command.SYNC_DATA_ERROR_INFO.registerCallback(new SyncErrorCallback());
		// Background mode holds until GET_DATA_FOREGROUND_ACTION arrives.
		syncMode = GET_DATA_BACKGROUND;
		synchronized (dataLock) {
			sportSleepMerger = new DataMerger(this.context);
			timelineMerger = new MergeTimelineData(this.context);
			workoutMerger = new WorkoutMerger(this.context);
		}
		resetMergeTimestamps();
	}
	/**
	 * Quitting the worker looper discards messages still queued there, including a pending merge.
	 */
	@Override
	public void onDestroy() {
		cancelTimer();
		context.unregisterReceiver(receiver);
		handler.getLooper().quit();
		sensorThread.interrupt();
		super.onDestroy();
	}
	/**
	 * Reads four bytes little-endian as an unsigned value in a long, so FF FF FF FF gives
	 * 4294967295 rather than -1.
	 */
	private long readUInt32(byte[] buf, int off) {
		return (((long) buf[off + 0]) & 0xff) |
			(((long) buf[off + 1] & 0xff) << 8) |
			(((long) buf[off + 2] & 0xff) << 16) |
			(((long) buf[off + 3] & 0xff) << 24);
	}
	/**
	 * Assembles four little-endian bytes into an int and reinterprets its bits as an IEEE-754
	 * float; bytes 00 00 80 3F give 1.0f.
	 */
	private float readFloat(byte[] buf, int off) {
		int i = (((int) buf[off]) & 0xff) |
			((((int) buf[off + 1] & 0xff) << 8) |
				(((int) buf[off + 2] & 0xff) << 16) |
				(((int) buf[off + 3] & 0xff) << 24));
		return Float.intBitsToFloat(i);
	}
	/**
	 * Unsigned little-endian 16-bit read: bytes 05 00 give 5 and FF FF give 65535.
	 */
	private int readUInt16(byte[] buf, int off) {
		return ((((int) buf[off]) & 0xff) |
			(((int) buf[off + 1] & 0xff) << 8));
	}
	private static final int STATUS_DATA_SIZE = 8;
	/**
	 * Accepts a packet of at least 10 bytes and reports it parsed; the records after the two-byte
	 * header are 8 bytes each and nothing is written to the database.
	 */
	private synchronized PacketResult analyseStatusData(byte[] buf) {
		PacketResult result;
		// 10 bytes is the two-byte header plus one 8-byte record; anything shorter fails with
		// packageNumber 0.
		if (buf == null || buf.length < 10) {
			result = new PacketResult();
			result.status = STATUS_FAIL;
			return result;
		}
		result = new PacketResult(((buf[1] & 0xFF) << 8) + (0xFF & buf[0]));
		try {
			// records are only walked, nothing is stored
			for (int off = 2; off < buf.length; off += STATUS_DATA_SIZE) {
			}
			result.status = STATUS_OK;
		} catch (Exception e) {
			Logger.error(TAG, "", e);
			result.status = STATUS_FAIL;
		}
		return result;
	}
	private static final int WORKOUT_DATA_SIZE_V0 = 8;
	private static final int WORKOUT_DATA_SIZE_V1 = 12;
	private final Object dataLock = new Object();
	/**
	 * Record size depends on the version byte at buf[9], which is byte 7 of the first record: 8
	 * bytes for version 0, 12 for version 1, and any other version fails the packet before
	 * anything is stored. A record whose byte 6 is a known WorkoutState becomes a
	 * CloudWorkoutData, inserted unless a row of the same type exists at the same save time;
	 * inserted rows widen the workout window. WorkoutState is saved once after the loop.
	 */
	private synchronized PacketResult analyseWorkoutData(byte[] buf) {
		PacketResult result;
		if (buf == null || buf.length < 10) {
			result = new PacketResult();
			result.status = STATUS_FAIL;
			return result;
		}
		result = new PacketResult(((buf[1] & 0xFF) << 8) + (0xFF & buf[0]));
		synchronized (dataLock) {
			try {
				long baseEpoch = DateTimeUtil.baseEpochMillis();
				byte version = buf[9];
				final int DATA_SIZE = version == 0 ? WORKOUT_DATA_SIZE_V0 :
					(version == 1 ? WORKOUT_DATA_SIZE_V1 : Integer.MAX_VALUE);
				if (DATA_SIZE == Integer.MAX_VALUE) {
					result.status = STATUS_FAIL;
					Logger.warn(TAG, "Workout version not match " + version);
					return result;
				}
				Logger.info(TAG, "Workout version=" + version + " DATA_SIZE=" + DATA_SIZE + " buf.length=" + buf.length);
				// Example: a version 1 packet of 26 bytes holds records at offsets 2 and 14. A
				// trailing partial record makes a read throw, which the catch turns into
				// STATUS_FAIL after the earlier records were already inserted.
				for (int off = 2; off < buf.length; off += DATA_SIZE) {
					WorkoutState state = WorkoutState.fromCode(buf[off + 6], version);
					if (state != null) {
						CloudWorkoutData workoutData = new CloudWorkoutData();
						workoutData.setTimezone(DateTimeUtil.timezoneHours());
						long startTime = readUInt32(buf, off + 0);
						long endTime = 0;
						// Version 1 records carry a pause time at record offset 8; when non-zero
						// it, not the start time, is passed to computeSaveTime.
						if (version == 1) {
							long pauseTime = readUInt32(buf, off + 8);
							endTime = pauseTime;
							if (pauseTime > 0) {
								workoutData.setSaveTime(state.computeSaveTime(pauseTime, baseEpoch));
							} else {
								workoutData.setSaveTime(state.computeSaveTime(startTime, baseEpoch));
							}
						} else {
							workoutData.setSaveTime(state.computeSaveTime(startTime, baseEpoch));
						}
						workoutData.setHeartRate((char) buf[off + 4]);
						workoutData.setLapNum((char) buf[off + 5]);
						workoutData.setUserId(CloudRequest.getUserId());
						workoutData.setDataType(state.getCode());
						Logger.info(TAG, "Workout " + state.getBeginTimeStamp() + " " + workoutData.getSaveTime() + " " + startTime + " " + endTime + " " + state.getPausedTime() + " " + state.getNewPausedTime() + " " + state.name());
						// add workout data to DB unless an entry with the same action already exists
						boolean sameTypeStored = false;
						// The lookup covers a single instant, the save time; any stored row there
						// with the same data type marks the record as already stored.
						List<CloudWorkoutData> l = WorkoutDataOperation.selectHealthInfo(context.getContentResolver(),workoutData.getSaveTime(),workoutData.getSaveTime());
						if (l != null && l.size() > 0) {
							for (CloudWorkoutData workoutDataObject : l) {
								sameTypeStored = workoutDataObject.getDataType() == workoutData.getDataType()?true:sameTypeStored;
							}
						}

						if (sameTypeStored == false) {
							WorkoutDataOperation.insertWorkout(context.getContentResolver(), workoutData, true);
							// The window covers every stored workout since a reset, from the
							// earliest save time to the latest.
							if (workoutStartTime == 0 || workoutData.getSaveTime() < workoutStartTime) workoutStartTime = workoutData.getSaveTime();
							if (workoutData.getSaveTime() > workoutEndTime) workoutEndTime = workoutData.getSaveTime();
						}else{
							Logger.info(TAG, "Workout Action hasData : "+workoutData.getDataType()+" "+workoutData.getSaveTime());
						}
					}else{
						Logger.info(TAG, "Workout Action Unknown: " + buf[off + 6]);
					}
				}
				result.status = STATUS_OK;

				WorkoutState.save(context);
			} catch (Exception e) {
				Logger.error(TAG, "", e);
				result.status = STATUS_FAIL;
			}
		}
		return result;
	}
	/*
		0-3:   time
		4:   value
	*/
	private static final int HEALTH_RATE_SIZE = 8;
	/**
	 * Parses 8-byte records, a 32-bit time in seconds after the base epoch at offset 0 and a rate
	 * byte at offset 4, inserting each as a heartbeat entry while HEALTH_RATE is enabled. Any
	 * value above 100 leads to one ACHIEVEMENT_FALL_IN_LOVE_ACTION broadcast after the loop. Heart
	 * rate widens no merge window.
	 */
	private synchronized PacketResult analyseHeartRateData(byte[] buf) {
		PacketResult result;
		if (buf == null || buf.length < 10) {
			result = new PacketResult();
			result.status = STATUS_FAIL;
			return result;
		}
		Logger.debugBytes(TAG, buf);
		result = new PacketResult(((buf[1] & 0xFF) << 8) + (0xFF & buf[0]));
		synchronized (dataLock) {
			boolean highHeartRate = false;
			try {
				for (int off = 2; off < buf.length; off += HEALTH_RATE_SIZE ) {
					HealthDataType healthData = HealthDataType.HEALTH_RATE;
					if (healthData != null && healthData.isEnabled()) {
						// Example: a time field of 3600 becomes 3600000 ms, stored as one hour
						// after baseEpochMillis().
						long time = readUInt32(buf, off + 0) * 1000;
						CloudUserHealthInfo healthInfo = new CloudUserHealthInfo();
						healthInfo.setCheckTime(time + DateTimeUtil.baseEpochMillis());
						healthInfo.setUserId(CloudRequest.getUserId());
						healthInfo.setType("heartbeat");
						// Masked to 0-255 so that rates above 127 stay positive.
						healthInfo.setValue(buf[off + 4] & 0xFF);
						healthInfo.setDataType(1);
						HealthDataOperations.insertHeartRate(context.getContentResolver(), healthInfo, true);
						if (healthInfo.getValue() > 100 && healthInfo.getType().equals("heartbeat")){
							highHeartRate = true;
						}
						WearableSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
						Logger.info(TAG, "healthInfo: " + healthInfo.getCheckTime() + " , " + DateTimeUtil.formatLogTimestamp(healthInfo.getCheckTime()) + " , " +healthInfo.getValue());
					}
				}
				if (highHeartRate){
					Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION);
					context.sendBroadcast(intent);
				}
				result.status = STATUS_OK;
			} catch (Exception e) {
				Logger.error(TAG, "", e);
				result.status = STATUS_FAIL;
			}
		}
		return result;
	}
	/*
		0-3:   time
		4-7:   end time
		8:   type
	*/
	private static final int SLEEP_DATA_SIZE = 12;
	/**
	 * Parses 12-byte records: start and end in seconds after the base epoch at offsets 0 and 4 and
	 * a stage byte at 8. Enabled stages are collected and bulk-inserted after the loop; those
	 * later than yearStartMillis(1) widen the sleep window to the earliest start and latest end.
	 * Under 14 bytes, the header plus one record, the packet fails.
	 */
	private synchronized PacketResult analyseSleepData(byte[] buf) {
		PacketResult result;
		if (buf == null || buf.length < 14) {
			result = new PacketResult();
			result.status = STATUS_FAIL;
			return result;
		}
		result = new PacketResult(((buf[1] & 0xFF) << 8) + (0xFF & buf[0]));
		synchronized (dataLock) {
			try {
				List<CloudSleepDetail> list = new ArrayList<>();
                
				Logger.info(TAG,"USER_ID:"+CloudRequest.getUserId());
				for (int off = 2; off < buf.length; off += SLEEP_DATA_SIZE ) {
					SleepStage sleepStage = SleepStage.fromByte(buf[off + 8]);
					if (sleepStage != null && sleepStage.isEnabled()) {
						CloudSleepDetail sleepData = new CloudSleepDetail();
						sleepData.setTimezone(DateTimeUtil.timezoneHours());
						long startTime = readUInt32(buf, off + 0) * 1000;
						sleepData.setState(sleepStage.getCode());
						sleepData.setTimestamp(startTime + DateTimeUtil.baseEpochMillis());
						sleepData.setTimeEnd(readUInt32(buf, off + 4) * 1000 + DateTimeUtil.baseEpochMillis());
						sleepData.setUsrId(CloudRequest.getUserId());
						sleepData.setDataType(1);
						Logger.info(TAG, "[SLEEP] state:" + sleepData.getState() + " Time:" + sleepData.getTimestamp() + " , " +DateTimeUtil.formatLogTimestamp(sleepData.getTimestamp()));
						list.add(sleepData);

						if(sleepData.getTimestamp() > DateTimeUtil.yearStartMillis(1)) {
                            if (sleepStartTime > sleepData.getTimestamp() || sleepStartTime == 0)
                               sleepStartTime = sleepData.getTimestamp();
                            if (sleepEndTime < sleepData.getTimeEnd())
                               sleepEndTime = sleepData.getTimeEnd();
						}
					} else {
						Logger.warn(TAG,"Unknown type or not use " + buf[off + 8]);
					}
				}

				// One bulk insert per packet, so an exception while reading any record leaves the
				// whole packet uninserted.
				SleepDataOperations.bulkInsertSleepDetails(context.getContentResolver(), list);
				WearableSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
				result.status = STATUS_OK;
			} catch (Exception e) {
				Logger.error(TAG, "", e);
				result.status = STATUS_FAIL;
			}
		}
		return result;
	}
	/*
		0-3:   time
		4-7:   end time
		8-11:   step
		12-15:   calory
		16-19:   distance
		23: type
		24: workout flag
	*/
	private static final int SPORT_DATA_SIZE = 28;
	/**
	 * Parses 28-byte sport records either from a synced packet, which starts with a two-byte type
	 * header, or from a real-time SYNC_SPORT_DATA payload, which starts at offset 0. The bytes
	 * after the header must form whole records or the packet fails untouched. Each enabled
	 * activity past yearStartMillis(1) is inserted, updated or skipped against the stored row with
	 * the same start and type, and widens the sport window.
	 */
	private synchronized PacketResult analyseSportData(byte[] buf, boolean realTimeBuff) {
		PacketResult result;
		int FIRST_OFF = realTimeBuff ? 0 : 2;
		// Example: a synced packet needs at least 26 bytes and a real-time one 24; a 2-byte packet
		// is only the header and carries no records.
		if (buf == null || buf.length == 2 || buf.length < FIRST_OFF+24) {
				result = new PacketResult();
				result.status = STATUS_FAIL;
				Log.d(TAG,"analyseSportItem is not more data");
			if (buf!=null && buf.length > 2 && buf.length < FIRST_OFF+24) {
				Logger.warn(TAG,"length <SPORT_DATA_SIZE" + buf.length);
			}
			return result;
		}

		// For real-time payloads these two bytes belong to the first record's start time, so
		// packageNumber has no data-type meaning there.
		result = new PacketResult(((buf[1] & 0xFF) << 8) + (0xFF & buf[0]));
		// Example: a synced packet of 58 bytes holds two records (56 bytes after the header); one
		// of 57 bytes fails.
		if ((buf.length - FIRST_OFF) % SPORT_DATA_SIZE == 0) {
			synchronized (dataLock) {
				if (!realTimeBuff) {
					Log.d(TAG,"packageNumber:"+result.packageNumber+" SPORT_DATA_SIZE=" + SPORT_DATA_SIZE);
					// Each synced packet begins its same-point detection afresh, while real-time
					// payloads keep the record seen last.
					lastSportDetail = null;
				}
				try {
					Logger.info(TAG, "USER_ID=" + CloudRequest.getUserId());
					String sportItem = "" + "[SportData]";
					sportItem += " Sport_type";
					sportItem += " Time";
					sportItem += " Steps";
					sportItem += " Calories";
					sportItem += " Distance";
					sportItem += " Durations";
					sportItem += " Workout_flag";
					sportItem += " realTime";
					Logger.debug(TAG, sportItem);
					for (int off = FIRST_OFF; off < buf.length; off += SPORT_DATA_SIZE) {
						ActivityType activityType = ActivityType.fromByte(buf[off + 23]);
						if (activityType!= null && activityType.isEnabled()) {
							CloudSportDetail sportDetail = CloudSportDetail.obtain();
							sportDetail.setTimezone(DateTimeUtil.timezoneHours());
							// Times are 32-bit seconds after baseEpochMillis(), converted to
							// milliseconds before the base is added.
							long startTime = readUInt32(buf, off + 0) * 1000;
							startTime += DateTimeUtil.baseEpochMillis();
							sportDetail.setTimestamp(startTime);
							long endTime = readUInt32(buf, off + 4) * 1000;
							endTime += DateTimeUtil.baseEpochMillis();
							// An end at or before the start is moved to 1 ms after it, which
							// yields a duration of 0 s after the integer division below.
							if (endTime <= startTime) {
								Logger.warn(TAG,"endTime <= time,"+startTime+","+endTime+" realTime="+realTimeBuff);
								endTime = startTime + 1;
							}

							sportDetail.setTimeEnd(endTime);
							sportDetail.setSportType(activityType.name());
							// Steps at record offset 8 and calories at 12 are unsigned integers,
							// distance at 16 is a float.
							sportDetail.setSteps(readUInt32(buf, off + 8));
							sportDetail.setCalories((float) readUInt32(buf, off + 12));
							sportDetail.setDistance(readFloat(buf, off + 16));
							sportDetail.setDurations((endTime - startTime) / 1000);
							// Real-time records are stored as data type 0 and synced ones as 1.
							sportDetail.setDataType(realTimeBuff ? 0 : 1);
							sportDetail.setUsrId(CloudRequest.getUserId());
							// Byte 24 of the record is the workout flag; for every record that
							// passed the length check it lies inside the buffer.
							if (off + SPORT_DATA_SIZE - 4 < buf.length) {
								sportDetail.setWorkoutFlag(buf[off+SPORT_DATA_SIZE-4] == 1);
							}
							String sportLog = "[SportData] " + sportDetail.getSportType();
							sportLog += " " + sportDetail.getTimestamp() + "(" + formatDate(sportDetail.getTimestamp()) + ")";
							sportLog += " " + sportDetail.getSteps();
							sportLog += " " + sportDetail.getCalories();
							sportLog += " " + sportDetail.getDistance();
							sportLog += " " + sportDetail.getDurations();
							sportLog += " " + sportDetail.isWorkoutFlag();
							sportLog += " " + sportDetail.getTimeEnd();
							sportLog += " " + realTimeBuff;
							boolean storable = false;
							// Only records past yearStartMillis(1) are stored and widen the merge
							// window; earlier ones are dropped.
							if(sportDetail.getTimestamp() > DateTimeUtil.yearStartMillis(1)){
								storable = true;
								if (sportStartTime > sportDetail.getTimestamp() || sportStartTime == 0)
									sportStartTime = sportDetail.getTimestamp();
								// The window end is start plus duration: a record at T lasting 300
								// s moves sportEndTime to at least T + 300000.
								if (sportEndTime < sportDetail.getTimestamp() + (sportDetail.getDurations())*1000)
									sportEndTime = sportDetail.getTimestamp() + (sportDetail.getDurations())*1000;
							}
							Logger.info(TAG, sportLog + (storable ? "" :(" | " + storable )));
							if (storable) {
								try {
									// Stored rows are matched by exact start time and activity
									// type; only the first match is compared.
									List<CloudSportDetail> sportList = SportDataOperations.selectDetailsByStartTime(context.getContentResolver(), sportDetail.getTimestamp(), sportDetail.getSportType());
									if (sportList != null && sportList.size() != 0) {
										// a zero-duration stored item may stand at the same point as the last UNKNOWN item
										CloudSportDetail listSportDetail = sportList.get(0);
										boolean zeroDurationStored = listSportDetail.getDurations() == 0 && !listSportDetail.getSportType().equals(ActivityType.UNKNOWN.name());
										// A stored zero-duration non-UNKNOWN row is treated as one
										// point with the last UNKNOWN record (looked up in the
										// database if none was parsed yet) when both start
										// together and the UNKNOWN one has id -1 or a higher id;
										// the new record is then inserted as an extra row instead
										// of overwriting.
										boolean isOnePoint = false;
										if (zeroDurationStored) {
											if(lastSportDetail == null){
												List<CloudSportDetail> listTemp = SportDataOperations.selectDetailsByStartTime(context.getContentResolver(), sportDetail.getTimestamp(), ActivityType.UNKNOWN.name());
												if(listTemp !=null && listTemp.size()>0 ){
													lastSportDetail = listTemp.get(0);
												}
											}
											if(lastSportDetail != null && lastSportDetail.getDurations()==0 && (lastSportDetail.getTimestamp() == listSportDetail.getTimestamp()) && ActivityType.UNKNOWN.name().equals(lastSportDetail.getSportType())){
												isOnePoint = lastSportDetail.getId() == -1 || (lastSportDetail.getId() > listSportDetail.getId()) ;
											}
										}
										if (isOnePoint){
											SportDataOperations.insertDetail(context.getContentResolver(),sportDetail,true);
											Logger.info(TAG, "found same timestamp,insertSportDetail, realTime=" + realTimeBuff + " mLastAction=" + lastSportDetail.toString() + " list.get(0)=" + listSportDetail.toString());
										}else{
											// Smaller values than the stored ones are only logged;
											// the record still overwrites the row unless every
											// field matches.
											if (listSportDetail.getSteps() > sportDetail.getSteps() || listSportDetail.getCalories() > sportDetail.getCalories() || listSportDetail.getDistance() > sportDetail.getDistance() || listSportDetail.getDurations() > sportDetail.getDurations()) {
												Logger.warn(TAG,"check sport data is less , realTime=" + realTimeBuff + listSportDetail.toString());
											}
											// Identical steps, calories, distance, duration and
											// workout flag leave the row untouched; otherwise the
											// record takes the stored id and overwrites the row.
											if (listSportDetail.getSteps() == sportDetail.getSteps() && listSportDetail.getCalories() == sportDetail.getCalories() && listSportDetail.getDistance() == sportDetail.getDistance() && listSportDetail.getDurations() == sportDetail.getDurations() && listSportDetail.isWorkoutFlag() == sportDetail.isWorkoutFlag()) {
												Logger.info(TAG, "sport data is same ,not updateSportDetail to DB , realTime=" + realTimeBuff + sportLog);
											} else {
												sportDetail.setId(listSportDetail.getId());
												SportDataOperations.updateDetail(context.getContentResolver(), sportDetail, true);
												Logger.debug(TAG, "updateSportDetail, realTime=" + realTimeBuff);
											}
										}
									} else {
										SportDataOperations.insertDetail(context.getContentResolver(), sportDetail, true);
										Logger.debug(TAG, "insertSportDetail, realTime="+realTimeBuff);
									}
								}catch(Exception e){
									// A database error costs only this record; parsing goes on
									// with the next one.
									Logger.warnWithThrowable(TAG, " "+e.toString(),e);
								}
								WearableSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
							}else{
                                Logger.info(TAG, "some is zero, give up it");
                            }
							// Kept even when not stored, so the next record's same-point check
							// compares against it.
							lastSportDetail = sportDetail;
						}else{
							Logger.warn(TAG,"Unknown type or not use " + buf[off + 27]);
						}
					}
					result.status = STATUS_OK;
				} catch (Exception e) {
					Logger.error(TAG, "", e);
					result.status = STATUS_FAIL;
				}
				// Real-time data is merged 1 s later through MSG_DELAY_MERGE; mergePending stays
				// set until the merge starts, so rapid payloads queue only one merge.
				if (realTimeBuff && !mergePending.get()) {
					mergePending.set(true);
					handler.sendEmptyMessageDelayed(MSG_DELAY_MERGE, 1000);
				}
			}
		} else {
			Logger.warn(TAG,"analyseSportItem buf.length is not match " + buf.length);
			result.status = STATUS_FAIL;
		}
		return result;
	}
	/**
	 * Formats with millisecond precision in the default time zone and locale, for log lines only.
	 */
	private String formatDate(long date) {
		Date d = new Date(date);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.getDefault());
		return format.format(d);
	}
	/**
	 * Queues one MSG_CHECK 10 s ahead unless one is already queued, so repeated calls never stack
	 * checks.
	 */
	@Override
	protected void scheduleDelayedCheck() {
		if (!handler.hasMessages(MSG_CHECK)) {
			handler.sendEmptyMessageDelayed(MSG_CHECK, 10000);
		}
	}
	/**
	 * Totals and real-time sport callbacks, kept in fields so onCreate can register them.
	 */
	private final DataListener syncDataTestCallback = new SyncSportSumCallback();
	private final DataListener syncSportDataCallback = new SyncSportDataCallback();
	/**
	 * Data types carried in bytes 0-1 of a SYNC_SEND_DATA packet; 3 and any other value are
	 * acknowledged without parsing.
	 */
	private static final int SLEEP = 0;
	private static final int SPORT = 1;
	private static final int HEART_RATE = 2;
	private static final int RTM_STATUS = 4;
	private static final int WORKOUT = 5;
	/**
	 * Foreground asks the band for real-time sync; background polls through the 15-minute timer.
	 */
	private static final int GET_DATA_FOREGROUND = 1;
	private static final int GET_DATA_BACKGROUND = 2;
	private int syncMode;
	private ActionReceiver receiver;
	private DataMerger sportSleepMerger;
	private MergeTimelineData timelineMerger;
	private WorkoutMerger workoutMerger;
	private Handler handler;
	/**
	 * Real-time is requested while a sync is pending or while in foreground mode.
	 */
	private boolean isRealTimeSync() {
		boolean isRealTime = isSyncPending() || syncMode == GET_DATA_FOREGROUND;
		Logger.debug(TAG, "isRealTimeSync = " + isRealTime);
		return isRealTime;
	}
	/**
	 * Sends SET_SYNC with 1 for real-time or 0 otherwise and stops whichever timer runs; in
	 * background mode the 15-minute poll is restarted. Called by the watchdog, at the end of a
	 * round and by run() within 10 s of the last start.
	 */
	private void requestSync() {
		byte[] buf = new byte[1];
		buf[0] = isRealTimeSync() ? (byte) 1 : (byte) 0;
		CommandManager.getInstance().sendCommand(Command.SET_SYNC, buf);
		cancelTimer();
		if (syncMode == GET_DATA_BACKGROUND) {
			startSensorDataTimer();
		}
	}
	/**
	 * Handles one stored-data packet: re-arms the 10 s watchdog, parses by data type, pushes the
	 * 30 s MSG_SYNC_DONE deadline back and, unless the sid went backwards, acknowledges by sending
	 * the packet's first two bytes back. Parse failures do not block the acknowledgement, so the
	 * band moves on to its next packet.
	 */
	class SyncSendCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			startSyncTimer();
			syncing = true;
			syncStartTime = SystemClock.elapsedRealtime();
			Logger.infoBytes(TAG, payload);
			byte[] responseForSend = new byte[2];
			int data_type = -1;
			if (payload != null && payload.length >= 2) {
				responseForSend[0] = payload[0];
				responseForSend[1] = payload[1];
				// data_type stays -1 for a missing or one-byte payload; that matches no case, and
				// a zero pair is sent back.
				data_type = readUInt16(responseForSend, 0);
			}
			Logger.info(TAG, "syncSendCallback: data_type = " + data_type + " ,sid=" + sid);
			try {
				switch (data_type) {
					case SPORT:
						analyseSportData(payload,false);
						break;
					case HEART_RATE:
						analyseHeartRateData(payload);
						break;
					case SLEEP:
						analyseSleepData(payload);
						break;
					case WORKOUT:
						analyseWorkoutData(payload);
						break;
					case RTM_STATUS:
						analyseStatusData(payload);
						break;
				}
				handler.removeMessages(MSG_SYNC_DONE);
				handler.sendEmptyMessageDelayed(MSG_SYNC_DONE, SYNC_TIMEOUT);
			} catch (Exception e) {
				Logger.error(TAG, "syncSendCallback: " + e.toString(), e);
			}
			// Example: after sid 7, a packet with sid 5 is parsed but not acknowledged, while a
			// repeat of sid 7 is acknowledged again.
			if (sid >= syncSid) {
				syncSid = sid;
				syncing = true;
				syncStartTime = SystemClock.elapsedRealtime();
				Logger.info(TAG, "SYNC_SEND_DATA type:" + data_type + " ,sid=" + sid);
				CommandManager.getInstance().sendCommand(Command.SYNC_SEND_DATA, responseForSend);
			} else {
				Logger.warn(TAG,"SYNC_SEND_DATA not send type:" + data_type + " ,sid=" + sid);
			}

			return true;
		}
	}
	/**
	 * Consumes a command reply without acting on it; used for SENSOR_DEBUG_SWITCH.
	 */
	static class IgnoreCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			return true;
		}
	}
	private final DataListener setSyncCallback = new SetSyncCallback();
	private final DataListener debugTransmitCallback = new DebugTransmitCallback();
	private final DataListener sensorDebugSwitchCallback = new IgnoreCallback();
	/**
	 * Files of the open debug, memory dump and band file transfers; while a dump or band file name
	 * is null its data callback only logs and ignores payloads.
	 */
	private String sensorDebugFileName = null;
	private String memoryDumpFileName = null;
	private String bandFsFileName = null;
	/**
	 * Packs both values as 32-bit little-endian into eight bytes; 258 becomes 02 01 00 00.
	 */
	private void sendSensorDebugInts(int value1, int value2) {
		byte[] payload = new byte[]{
			(byte) (value1 & 0xFF),
			(byte) ((value1 >> 8) & 0xFF),
			(byte) ((value1 >> 16) & 0xFF),
			(byte) ((value1 >> 24) & 0xFF),
			(byte) (value2 & 0xFF),
			(byte) ((value2 >> 8) & 0xFF),
			(byte) ((value2 >> 16) & 0xFF),
			(byte) ((value2 >> 24) & 0xFF)
		};
		CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_SEND_INT_DATA, payload);
	}
	/**
	 * A frequency of 0, also the result when the extra is missing, sends nothing; any other value
	 * goes out as four little-endian bytes.
	 */
	private void sendMpuFreq(int freq) {
		if (freq != 0) {
			byte[] payload = new byte[]{
				(byte) (freq & 0xFF),
				(byte) ((freq >> 8) & 0xFF),
				(byte) ((freq >> 16) & 0xFF),
				(byte) ((freq >> 24) & 0xFF)
			};
			CommandManager.getInstance().sendCommand(Command.SENSOR_DEBUG_MPU_FREQ, payload);
		}
	}
	/**
	 * Called once after the mergers are built; the merge handler clears the same fields itself
	 * after each merge.
	 */
	private void resetMergeTimestamps() {
		synchronized (dataLock) {
			sleepStartTime = 0;
			sleepEndTime = 0;
			sportStartTime = 0;
			sportEndTime = 0;
			workoutStartTime = 0;
			workoutEndTime = 0;
		}
	}
	/**
	 * Only logs the band's SYNC_BEGIN_DATA reply; the round proceeds through SYNC_SEND_DATA
	 * packets.
	 */
	static class SyncBeginCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			Logger.debugBytes(TAG, payload);
			return true;
		}
	}
	/**
	 * Ends a round: re-sends SET_SYNC, records the sync time and queues the merge of what was
	 * collected.
	 */
	class SyncEndCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			requestSync();
			Logger.debugBytes(TAG, payload);
			syncing = false;
			WearableSettings.getInstance(context).setLastSportSyncTime(System.currentTimeMillis());
			sendMergeMessage();
			return true;
		}
	}
	/**
	 * Logs an error report of at least 14 bytes: two single bytes, 16-bit values at 2 and 4 and
	 * 32-bit values at 6 and 10, all little-endian.
	 */
	private class SyncErrorCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			Logger.infoBytes(TAG, payload);
			if (payload != null && payload.length >= 14) {
				String SyncErrorDebug = String.format(Locale.getDefault(), "syncErrorCallback: (%02X),%d,[%x,%x],%d,%d ",
					payload[0],payload[1],
					readUInt16(payload, 2),
					readUInt16(payload, 4),
					readUInt32(payload, 6),
					readUInt32(payload, 10));
				Logger.info(TAG, SyncErrorDebug);
			}
			return true;
		}
	}
	private static class BandFsEndCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			return true;
		}
	}
	/**
	 * Announced size and bytes received so far of the band file transfer; both are set from the
	 * start reply before the first chunk is requested.
	 */
	private int bandFsSize;
	private int bandFsReceived;
	/**
	 * Appends each chunk to the open file and asks for the next by sending the running byte count
	 * as a 32-bit little-endian offset; once the count reaches the size it sends BAND_FS_FS_END,
	 * broadcasts success and clears the file name. Progress is broadcast only when the whole
	 * percentage changes, e.g. 250 of 1000 bytes gives 25.
	 */
	private class BandFsFileCallback implements DataListener {
		int lastPercent = 0;
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			if (bandFsFileName != null) {
				if (payload != null && payload.length > 0) {
					Logger.appendToFile(bandFsFileName, payload);
					bandFsReceived += payload.length;

					int percent = bandFsReceived * 100 / bandFsSize;
					if (lastPercent != percent) {
						lastPercent = percent;
						Logger.info(TAG, "percent:" + lastPercent);
						Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_PROGRESS);
						intent.putExtra(BleStateManager.ACTION_BAND_FS_VALUE, lastPercent);
						context.sendBroadcast(intent);
					}
					if (bandFsReceived < bandFsSize) {
						byte[] payloadRe = new byte[]{
							(byte) (bandFsReceived & 0xFF),
							(byte) ((bandFsReceived >> 8) & 0xFF),
							(byte) ((bandFsReceived >> 16) & 0xFF),
							(byte) ((bandFsReceived >> 24) & 0xFF)
						};
						CommandManager.getInstance().sendCommand(Command.FS_REQUEST_DATA, payloadRe);

					} else {
						CommandManager.getInstance().sendCommand(Command.BAND_FS_FS_END, null);
						Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_SUCCESS);
						context.sendBroadcast(intent);
						bandFsFileName = null;
					}
				}
			} else{
				Logger.warn(TAG, "mBandFsFileName is null");
			}
			return true;
		}
	}
	/**
	 * Byte 0 of the reply is a status, and a non-zero one is broadcast as failure with that value.
	 * On 0 with at least 5 bytes it creates a file named after the firmware version series, reads
	 * the total size from bytes 1-4 and requests the first chunk with a four-byte zero offset; a
	 * size of 0 or an IOException is broadcast as failure.
	 */
	private class BandFsStartCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			if (payload!=null && payload.length>=1) {
				Logger.debugBytes(TAG, payload);
				if (payload[0] != 0) {
					Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_FAIL);
					intent.putExtra(BleStateManager.ACTION_BAND_FS_VALUE, (int)payload[0]);
					context.sendBroadcast(intent);
					Logger.info(TAG, "BandFsStart fail! "+payload[0]);
				} else if (payload.length >= 5){
					try {
						String version = VersionUtil.getVersionSeries(WearableSettings.getInstance(context).getMainCodeVersion());
						bandFsFileName = Logger.createBandFsFile(context, version==null?"":version, true);
						bandFsSize = (int) readUInt32(payload, 1);
						bandFsReceived = 0;
						if (bandFsSize > 0) {
							byte[] request = new byte[4];
							CommandManager.getInstance().sendCommand(Command.FS_REQUEST_DATA, request);
							Logger.info(TAG, "BandFsStart success : "+bandFsFileName+" size = "+bandFsSize);
						} else{
							Intent intent = new Intent(BleStateManager.ACTION_BAND_FS_FAIL);
							context.sendBroadcast(intent);
							Logger.warn(TAG, "BandFsStart fail :BandFsSize==0");
						}
					} catch (IOException e) {
						Logger.warnWithThrowable(TAG, "", e);
						context.sendBroadcast(new Intent(BleStateManager.ACTION_BAND_FS_FAIL));
					}
				}
			}
			return true;
		}
	}
	/**
	 * Same chunk loop as the band file transfer, with MEMORY_DUMP_DATA used both for incoming
	 * chunks and to request the next one from the running offset.
	 */
	class MemoryDumpDataCallback implements DataListener {
		int lastPercent = 0;
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			if (memoryDumpFileName != null) {
				if (payload != null && payload.length > 0) {
					Logger.appendToFile(memoryDumpFileName, payload);
					memoryDumpReceived += payload.length;

					int percent = memoryDumpReceived * 100 / memoryDumpSize;
					if (lastPercent != percent) {
						lastPercent = percent;
						Logger.info(TAG, "percent:" + lastPercent);
						Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_PROGRESS);
						intent.putExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, lastPercent);
						context.sendBroadcast(intent);
					}

					if (memoryDumpReceived < memoryDumpSize) {
						byte[] payloadRe = new byte[]{
							(byte) (memoryDumpReceived & 0xFF),
							(byte) ((memoryDumpReceived >> 8) & 0xFF),
							(byte) ((memoryDumpReceived >> 16) & 0xFF),
							(byte) ((memoryDumpReceived >> 24) & 0xFF)
						};
						CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_DATA, payloadRe);
					} else {
						CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_END, null);
						Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS);
						context.sendBroadcast(intent);
						memoryDumpFileName = null;
					}
				}
			} else{
				Logger.warn(TAG, "mMemoryDumpfileName is null");
			}
			return true;
		}
	}
	static class MemoryDumpEndCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			return true;
		}
	}
	/**
	 * Announced size and bytes received so far of the memory dump, set by MemoryDumpStartCallback.
	 */
	private int memoryDumpSize;
	private int memoryDumpReceived;
	/**
	 * Same start handshake as BandFsStartCallback, for a memory dump file and the MEMORY_DUMP_*
	 * commands and broadcasts.
	 */
	class MemoryDumpStartCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {

			if (payload != null && payload.length >= 1) {
				Logger.debugBytes(TAG, payload);
				if (payload[0] != 0) {
					Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL);
					intent.putExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, (int)payload[0]);
					context.sendBroadcast(intent);
					Logger.info(TAG, "memoryDumpStart fail! "+payload[0]);
				} else if (payload.length >= 5) {
					try {
						String version =
                            VersionUtil.getVersionSeries(WearableSettings.getInstance(context).getMainCodeVersion());
						memoryDumpFileName = Logger.createMemoryDumpFile(context, version == null ? "" : version, true);
						memoryDumpSize = (int) readUInt32(payload, 1);
						memoryDumpReceived = 0;
						if (memoryDumpSize > 0) {
							byte[] payloadRe = new byte[4];
							CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_DATA, payloadRe);
							Logger.info(TAG, "memoryDumpStart success : " + memoryDumpFileName + " size = " + memoryDumpSize);
						} else {
							Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL);
							context.sendBroadcast(intent);
							Logger.warn(TAG, "memoryDumpStart fail :mMemoryDumpfileSize==0");
						}
					} catch (IOException e) {
						Logger.warnWithThrowable(TAG,"",e);
						context.sendBroadcast(new Intent(BleStateManager.ACTION_MEMORY_DUMP_FAIL));
					}
				}
			}
			return true;
		}
	}

	/**
	 * Appends every debug payload to a sensor debug file, creating one in the debug directory when
	 * none is open; sendSensorDebugSwitch makes the next payload start a new file by clearing the
	 * name.
	 */
	class DebugTransmitCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			if (sensorDebugFileName == null) {
                sensorDebugFileName = Logger.createSensorDebugFile(Logger.getSensorDebugDir());
			}
			Logger.appendToFile(sensorDebugFileName, payload);
			return true;
		}
	}

	/**
	 * Reads running totals from a payload of at least 16 bytes: steps, calories and duration as
	 * 32-bit integers at 0, 4 and 12, distance as a float at 8 truncated to int.
	 * SENSOR_SYNC_SUM_ACTION goes out only when a total differs from the last one sent; a distance
	 * of 1234.9 is compared and sent as 1234.
	 */
	class SyncSportSumCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			if (payload != null && payload.length >= 16) {
				Logger.debug(TAG, "SyncSportSumCallback");
				Logger.debugBytes(TAG, payload);
				int stepsSumAction = (int) readUInt32(payload, 0);
				int caloriesSumAction = (int) readUInt32(payload, 4);
				int distanceSumAction = (int) readFloat(payload, 8);
				int sportDurationAction = (int) readUInt32(payload, 12);
				if (stepsSumAction == stepsSum && caloriesSumAction == caloriesSum && distanceSumAction == distanceSum && sportDurationAction == durationSum) {
					Logger.info(TAG, "SyncSportSumCallback:same data " + stepsSumAction + " " + caloriesSumAction + " " + distanceSumAction + " " + sportDurationAction);
				} else {
					stepsSum = stepsSumAction;
					caloriesSum = caloriesSumAction;
					distanceSum = distanceSumAction;
					durationSum = sportDurationAction;
					Intent intent = new Intent(BroadcastActions.SENSOR_SYNC_SUM_ACTION);
					intent.putExtra("steps_sum", stepsSum);
					intent.putExtra("calories_sum", caloriesSum);
					intent.putExtra("distance_sum", distanceSum);
					intent.putExtra("sport_duration", durationSum);
					context.sendBroadcast(intent);
					Logger.info(TAG, "SyncSportSumCallback:data " + stepsSumAction + " " + caloriesSumAction + " " + distanceSumAction + " " + sportDurationAction);
				}
			}
			return true;
		}
	}

	static class SetSyncCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			Log.v(TAG, "SetSyncCallback ");
			return true;
		}
	}

	/**
	 * Handles a real-time sport payload: parses it without a header, replies with a one-byte zero
	 * SYNC_SPORT_DATA and, while a sync is pending, keeps the 10 s check loop alive.
	 */
	class SyncSportDataCallback implements DataListener {
		@Override
		public boolean onData(long timeStamp, int sid, byte[] payload) {
			Logger.debugBytes(TAG, payload);
			analyseSportData(payload,true);
			byte[] buf = new byte[1];
			CommandManager.getInstance().sendCommand(Command.SYNC_SPORT_DATA, buf);
			if (isSyncPending()) {
				scheduleDelayedCheck();
			}
			return true;
		}
	}

	/**
	 * Last totals broadcast by SyncSportSumCallback; zeroed on disconnect.
	 */
	private int stepsSum;
	private int caloriesSum;
	private int distanceSum;
	private int durationSum;
	/**
	 * One receiver instance registered once per action; from API 33 on it is registered as not
	 * exported, so broadcasts from other apps do not reach it.
	 */
	class ActionReceiver extends BroadcastReceiver {
		Context context;
		public ActionReceiver(Context context) {
			this.context = context;
		}
		public void registerAction(String action) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, filter);
			}
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(TAG, "onReceive action:" + action);
			try {
				// Permission is granted 5 s later on the worker thread, and only if the band is
				// still connected then.
				if (action.equals(BroadcastActions.ALLOW_SYNC_DATA_ACTION)) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isConnected()) {
								syncAllowed = true;
								notifyChanged();
							}
						}
					},5000);
				} else if (action.equals(BroadcastActions.GET_DATA_AT_ONCE_ACTION) || Intent.ACTION_SCREEN_ON.equals(action)) {
					// Syncs only when connected and the last start is over 180 s old. Otherwise an
					// at-once request is answered by finishSync() and counts as a sync by updating
					// lastSyncTime, while a screen-on is dropped; e.g. 60 s after the last start a
					// screen-on does nothing.
					if (isConnected() && (SystemClock.elapsedRealtime() - lastSyncTime > 180000)) {
						notifyChanged();
						if (syncMode == GET_DATA_BACKGROUND) {
							startSensorDataTimer();
						}
					}else{
						if(action.equals(BroadcastActions.GET_DATA_AT_ONCE_ACTION)){
							lastSyncTime = SystemClock.elapsedRealtime();
							finishSync();
						}
					}
				} else if (action.equals(BroadcastActions.GET_DATA_FOREGROUND_ACTION)) {
					// Foreground mode stops the poll timer, so the next requestSync() asks for
					// real-time sync.
					syncMode = GET_DATA_FOREGROUND;
					cancelTimer();
					if (isConnected()) {
						notifyChanged();
					}
				} else if (action.equals(BroadcastActions.GET_DATA_BACKGROUND_ACTION)) {
					// Clearing lastSyncTime lets the next run() start a new round; SET_SYNC is
					// re-sent and polling restarts.
					syncMode = GET_DATA_BACKGROUND;
					lastSyncTime = 0;
					requestSync();
					startSensorDataTimer();
				} else if (action.equals(BroadcastActions.SENSOR_DATA_DEBUG_ACTION)) {
					// The key extra selects a debug command by its code; other codes do nothing.
					int command = intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.key", 0);
					if (command == Command.SENSOR_DEBUG_SWITCH.code) {
						sendSensorDebugSwitch();
					} else if (command == Command.SENSOR_DEBUG_MPU_FREQ.code) {
						sendMpuFreq(intent.getIntExtra("ACTION_SENSOR_DATA_DEBUG.value", 0));
					}
				} else if (action.equals(BleStateManager.ACTION_MEMORY_DUMP_START)) {
					CommandManager.getInstance().sendCommand(Command.MEMORY_DUMP_START, null);
				} else if (action.equals(BleStateManager.ACTION_BAND_FS_START)) {
					CommandManager.getInstance().sendCommand(Command.BAND_FS_START, null);
				} else if ("send_two_data_action".equals(action)) {
					int value1 = intent.getIntExtra("first_value", 0);
					int value2 = intent.getIntExtra("second_value", 0);
					Log.i(TAG, "value1 = " + value1 + "  value2 = " + value2);
					sendSensorDebugInts(value1, value2);
				} else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
					// Status 12 with reason 13 or 15 marks the newest workout timeline item dirty,
					// unless the connected band's address, ignoring colons and case, equals the
					// previously paired one; a missing reason defaults to 16, which matches no
					// case.
					int ble_status = intent.getIntExtra("extra.connect.status", -1);
					Log.d(TAG, "ble_status: " + ble_status);
					switch (ble_status) {
						case 12:
							int reason = intent.getIntExtra("extra.connect.reason", 16);
							Log.d(TAG, "reason: " + reason);
							switch (reason) {
								case 13:
								case 15:
									// the previously paired band needs no update of the last workout item
									if (Tracker.getPrevWatchMacAddress(this.context)!="" && Tracker.getAddress(this.context).replace(":","").toUpperCase().compareTo(Tracker.getPrevWatchMacAddress(this.context).replace(":","").toUpperCase()) == 0) {
										break;
									}
                                    workoutDirtyHandler.sendEmptyMessage(MSG_DELAY_SETLASTITEM_ISDIRTY);
                                    break;
								default:
									break;
							}
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
				// Any exception while handling an action is logged and swallowed, so the receiver
				// keeps handling later intents.
				Log.e(TAG, "", e);
			}
		}
	}

    /**
     * Marks only the newest WORKOUT timeline item, and only if it has no request id yet; database
     * errors are logged.
     */
    private void setLastWorkoutItemDirty() {
		try {
			// The newest row by start_time among those whose state is WORKOUT.
			CloudTimelineData latestWorkoutItem = CloudTimelineData.queryFirst(
				context.getContentResolver(),
				"( (state = 'WORKOUT') )",
				null,
				"start_time DESC");
			if (latestWorkoutItem != null && latestWorkoutItem.getRequestId() == null) {
				latestWorkoutItem.setDirty(true);
				// The dirty flag is persisted by writing the whole row back.
				TimelineDataOperations.updateTimelineData(context.getContentResolver(), latestWorkoutItem);
			}
		} catch (SQLiteException e) {
			Logger.warnWithThrowable(TAG, "setLastWorkoutItemDirty " + e.toString(), e);
		}
	}

	private Object timerLock = new Object();
	/**
	 * True from when a delayed merge is queued until the merge handler starts; tested only by
	 * real-time sport parsing.
	 */
	private AtomicBoolean mergePending = new AtomicBoolean();
	/**
	 * Runs on sensorThread, so merges, checks and timeouts run one at a time there.
	 */
	private class
	WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The 30 s deadline passed without another packet, so the collected data is merged
				// as if the round had ended.
				case MSG_SYNC_DONE:
					sendMergeMessage();
					break;
				case MSG_MERGE:
					finishSync();
					break;
				// Repeats every 10 s while a sync is pending.
				case MSG_CHECK:
					notifyChanged();
					if (isSyncPending()) {
						scheduleDelayedCheck();
					}
					break;
				// Merging needs the shared cloud-sync lock; if it is taken the merge is retried in
				// 5 s. With the lock it clears mergePending and any duplicate queued merge,
				// deletes sport details, dashboard rows and non-sport timeline data in the range
				// between now and millisDaysAgo(-1), the dashboard in seconds, then runs each
				// merger whose window is non-empty. The lock is released in finally even when a
				// merger throws.
				case MSG_DELAY_MERGE:
					removeMessages(MSG_SYNC_DONE);
					if (CloudSyncDataUtil.tryLock()) {
						synchronized (dataLock) {
							try {
								Logger.info(TAG, "MergeData ...");
								Logger.info(TAG, "MergeData, mEndSportTimestamp = " + sportEndTime + " mEndSleepTimestamp " + sleepEndTime);
								mergePending.set(false);
								removeMessages(MSG_DELAY_MERGE);
								CloudRequest.loadLoginState(context, false);
								long now = System.currentTimeMillis();
								SportDataOperations.clearDetails(context.getContentResolver(), now,
									DateTimeUtil.millisDaysAgo(-1));
								DashboardDataDao.deleteInRange(context.getContentResolver(), now / 1000,
									DateTimeUtil.millisDaysAgo(-1) / 1000);
								TimelineDataOperations.deleteNoSportStateDatas(context.getContentResolver(), now, DateTimeUtil.millisDaysAgo(-1));
								if(sportEndTime>0)
									sportSleepMerger.mergeSportRange(sportStartTime, sportEndTime);
								if(sleepEndTime>0)
									sportSleepMerger.mergeSleepRange(sleepStartTime, sleepEndTime);
								if(sportEndTime>0)
								timelineMerger.mergeTimeline(sportStartTime, sportEndTime);
								if(sleepEndTime>0)
								timelineMerger.mergeTimeline(sleepStartTime, sleepEndTime);
								if(workoutEndTime>0)
								workoutMerger.mergeWorkouts(workoutStartTime, workoutEndTime);
								// The combined start is the earlier non-zero start: sleep 0 and
								// sport 1000 give 1000, sleep 500 and sport 1000 give 500; the end
								// is the later end. Workout times stay out of this range.
								long windowStart = sleepStartTime == 0 ? sportStartTime
										: (sportStartTime == 0 ? sleepStartTime : Math.min(sleepStartTime, sportStartTime));
								long windowEnd = Math.max(sleepEndTime, sportEndTime);
								// Windows are cleared only after every merger ran, so an exception
								// before this line leaves them for the next merge.
								sleepStartTime = sleepEndTime = sportStartTime = sportEndTime = workoutStartTime = workoutEndTime = 0;
								Logger.info(TAG, "MergeData END");
								broadcastSyncEnd(windowStart, windowEnd);
								SportDataSync.checkStepGoal(context);
							} catch (Exception e) {
								Logger.error(TAG, "MergeData:" + e.toString(), e);
							} finally {
								CloudSyncDataUtil.unlock();
							}
						}
					} else {
						Logger.info(TAG, "MergeData: DashboardDataOprationInterface locked");
						handler.sendEmptyMessageDelayed(MSG_DELAY_MERGE, 5 * 1000);
					}
					break;
			}
		}
	}
}
