/*
 * Links the phone's emotion features to a connected watch over command callbacks. Watch commands
 * are handled by four listeners: two save the pushed emotion to the timeline, broadcast it and
 * acknowledge it, one may also post a photo share, one reports phone settings as bit flags and one
 * only logs. Friend emotions go to the watch live from a broadcast, or in a batch in run() from a
 * preference string that is then cleared. onCreate registers the callbacks, the receiver and the
 * preferences that run() reads, and onDestroy releases them.
 */
package com.obdarel.wearable.smartband2.emotion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.AccessToken;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.CommandProtocol.DataListener;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ActivityTracker;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.preference.NamedPreferences;
import com.obdarel.wearable.smartband2.ui.activities.emotion.facebook.FacebookPhotoSharer;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmotionSync extends Task {

	private static final String TAG = "EP_Emotion";

	/**
	 * Holds the friend emotion string under KEY_EMOTION_FROM_FRIEND; it is set in onCreate, so
	 * run() needs onCreate to have run first.
	 */
	private SharedPreferences emotionPreferences;
	/**
	 * One editor is made in onCreate and reused for every clear.
	 */
	private SharedPreferences.Editor preferenceEditor;

	/**
	 * Kept so onDestroy can unregister it and set it to null, which makes a second onDestroy skip
	 * the unregister.
	 */
	private EmotionReceiver emotionReceiver;

	/**
	 * The acknowledgement payload, a single zero byte, built as a new array on each call.
	 */
	private byte[] emptyPayload() {
		return new byte[] { 0 };
	}

	class EmotionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(TAG, "onReceive:" + action);
			// Only the friend emotion action is acted on, and only while the BLE state equals 12;
			// any other action is just logged.
			if ("EmotionContract.EmotionFromFriend".equals(action)) {
				if (BleStateManager.getInstance().getBleState() == 12) {
					sendFriendEmotionToWatch(intent);
				}
			}
		}

		public IntentFilter createIntentFilter() {
			IntentFilter filter = new IntentFilter("EmotionContract.EmotionFromFriend");
			filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
			return filter;
		}
	}

	/*
	 * Each record is 12 bytes: five emotion indices, then the seconds since the base time at offset 8.
	 */
	public static void importEmotionRecords(Context context, byte[] data, boolean schedule, int watchType) {
		// Records are read from the start in steps of 12, so a 30-byte array gives two records and
		// the last 6 bytes are ignored. Each timestamp is the base time plus the seconds field
		// times 1000, so 60 gives base + 60000 ms. Bytes 5 to 7 are not read. An exception stops
		// the loop, but records saved before it stay saved.
		if (data != null) {
			try {
				ByteBuffer bb = ByteBuffer.allocate(12);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				int input = 0;
				long baseTime = DateTimeUtil.baseEpochMillis();
				while (input + 12 <= data.length) {
					long timestamp;
					((Buffer) bb).rewind();
					bb.put(data, input, 12);
					input += 12;
					byte subject = bb.get(0);
					byte image = bb.get(1);
					byte light = bb.get(2);
					byte tep = bb.get(3);
					byte hr = bb.get(4);
					timestamp = baseTime + 1000L * bb.getInt(8);
					String id = EmotionManager.toIdString(subject, image, light, tep, hr);
					saveEmotionTimeline(context, timestamp, id, watchType);
					Logger.info(TAG, "[Emotion] " + timestamp + " " + id);
				}
			} catch (Exception error) {
				Logger.error(TAG, "" + error.toString(), error);
			}
		}
	}

	/**
	 * Save emotion data to timeline. And add a corresponding timeline image.
	 * 
	 * @param context Context.
	 * @param timestamp timestamp.
	 * @param id Emotion id.
	 * @param watchType watch type.
	 */
	private static void saveEmotionTimeline(Context context, long timestamp, String id, int watchType) {
		// With a null context nothing is saved and no image is made.
		if (context != null) {
			CloudTimelineData data = new CloudTimelineData();
			data.setWatchType(watchType);
			data.setUserId(CloudRequest.getUserId());
			float timezone = DateTimeUtil.timezoneHours();
			data.setTimezone(timezone);

			data.setState("EmotionalPulse");
			data.setXinfo3(id);
			data.setStartTime(timestamp);
			// The entry spans a single millisecond, from the emotion time to one ms later.
			data.setEndTime(timestamp + 1);
			TimelineDataOperations.saveTimelineData(context.getContentResolver(), data, true);
			new EmotionManager(context).createTimelineBitmap(id);
		}
	}

	/*
	 * save new emotion record
	 */
	private void saveEmotion(long time, String payload) {
		// Uses the watch type of the connected watch, while imported records carry the type given
		// by their caller.
		saveEmotionTimeline(context, time, payload, getConnectedWatchType());

	}

	private class PollConfigListener implements DataListener {
		@Override
		public boolean onData(long epoch, int code, byte[] payload) {
			// The reply is one byte of flags: 0x10 if the emotion feature is bound and 0x01 if
			// there is a current access token, so both give 0x11.
			byte[] bytes = new byte[1];
			bytes[0] = 0;
			EmotionManager manager = new EmotionManager(context);
			if (manager.isEmotionBound()) {
				bytes[0] += (0x01 << 4);
			}
			if (AccessToken.getCurrentAccessToken(true) != null) {
				bytes[0] += 1;
			}
			CommandManager.getInstance().sendCommand(Command.RESPOND_EMOTION_POLL_PHONE_CONFIGURATION, bytes);
			return true;
		}
	}

	private class PhoneEmotionListener implements DataListener {
		@Override
		public boolean onData(long epoch, int type, byte[] payload) {
			Logger.dump(TAG + "/" + getClass().getSimpleName(), payload);
			Intent broadcast = new Intent("EmotionContract.EmotionToPhone");
			// Reads payload[0] to payload[4], so the payload must hold at least five bytes.
			broadcast.putExtra("EmotionSubjectIndex", (int) payload[0]);
			broadcast.putExtra("EmotionSubjectIconIndex", (int) payload[1]);
			broadcast.putExtra("LightOnFrequencyImageIndex", (int) payload[2]);
			broadcast.putExtra("tepImageIndex", (int) payload[3]);
			broadcast.putExtra("HeartImageIndex", (int) payload[4]);
			// The emotion is saved and broadcast before the watch gets its acknowledgement.
			saveEmotion(System.currentTimeMillis(), EmotionManager.toIdStringFromBytes(payload));

			context.sendBroadcast(broadcast);

			CommandManager.getInstance().sendCommand(Command.RESPOND_EMOTION_TO_PHONE, emptyPayload());
			return true;
		}
	}

	private class ShareEmotionListener implements DataListener {

		@Override
		public boolean onData(long epoch, int type, byte[] payload) {
			Logger.dump(TAG + "/" + getClass().getSimpleName(), payload);
			boolean mShare = false;
			// get emotion from watch ,then send out
			Intent broadcast = new Intent("EmotionContract.EmotionToShare");
			broadcast.putExtra("EmotionSubjectIndex", (int) payload[0]);
			broadcast.putExtra("EmotionSubjectIconIndex", (int) payload[1]);
			broadcast.putExtra("LightOnFrequencyImageIndex", (int) payload[2]);
			broadcast.putExtra("tepImageIndex", (int) payload[3]);
			broadcast.putExtra("HeartImageIndex", (int) payload[4]);
			// Bytes after the five indices become extras Share0, Share1 and on, so a 7-byte
			// payload adds two. Any of them equal to 0x02 turns on the photo share.
			int extraCount = payload.length - 5;
			if (extraCount > 0) {
				for (int i = 0; i < extraCount; i++) {
					byte data = payload[i + 5];
					broadcast.putExtra("Share" + i, (int) data);
					if (data == (byte) 0x02) {
						mShare = true;
					}
				}
			}
			EmotionManager mManager = new EmotionManager(context);
			String id = EmotionManager.toIdStringFromBytes(payload);
			saveEmotion(System.currentTimeMillis(), id);
			context.sendBroadcast(broadcast);
			if (mShare) {
				long time = System.currentTimeMillis();
				Logger.debug(TAG, "drawEmotion ...");
				// The share bitmap is drawn from the payload first, and the file path is then
				// taken from the same payload.
				mManager.getShareBitmapFromBytes(payload);
				Logger.debug(TAG, "saveBitmap2file ..."
						+ (System.currentTimeMillis() - time));
				String filePath = EmotionManager.getShareImagePathFromBytes(payload);
				Uri mImageUri = Uri.fromFile(new File(filePath));
				Logger.debug(TAG, "FacebookShare " + filePath + " ..."
						+ (System.currentTimeMillis() - time));
				Activity activity = ActivityTracker.getInstance()
						.getCurrentActivity();
				FacebookPhotoSharer mShareTask = new FacebookPhotoSharer(
						activity, false, mImageUri);
				// The share task uses the activity in front at that moment and is posted through
				// postCallback with zero delay.
				postCallback(mShareTask, 0);
				Logger.debug(TAG, "mShare end " + (System.currentTimeMillis() - time));
			}

			// Acknowledged whether or not a share was posted.
			CommandManager.getInstance().sendCommand(Command.RESPOND_EMOTION_TO_SHARE, emptyPayload());
			return true;
		}
	}

	private class FriendEmotionListener implements DataListener {
		@Override
		public boolean onData(long epoch, int type, byte[] payload) {
			Logger.dump(TAG + "/" + getClass().getSimpleName(), payload);
			return true;
		}
	}

	private void sendFriendEmotionToWatch(Intent intent) {
		Logger.info(TAG, "sendEmotionFriendToWatch");
		if (intent != null) {
			// A missing index extra becomes 0, and a missing or empty name sends just the five
			// index bytes.
			String friendName = intent.getStringExtra("FriendName");
			int len = 0;
			if (friendName != null) {
				// The name is encoded with the platform default charset, and its byte length, not
				// its char count, sizes the payload.
				len = friendName.getBytes().length;
			}
			byte[] payload = new byte[5 + len];
			payload[0] = (byte) intent.getIntExtra("EmotionSubjectIndex", 0);
			payload[1] = (byte) intent.getIntExtra("EmotionSubjectIconIndex", 0);
			payload[2] = (byte) intent.getIntExtra("LightOnFrequencyImageIndex", 0);
			payload[3] = (byte) intent.getIntExtra("tepImageIndex", 0);
			payload[4] = (byte) intent.getIntExtra("HeartImageIndex", 0);
			if (len > 0) {
				System.arraycopy(friendName.getBytes(), 0, payload, 5, len);
			}
			Logger.dump(TAG + "/" + getClass().getSimpleName(), payload);
			CommandManager.getInstance().sendCommand(Command.EMOTION_FROM_FRIEND, payload);
		}
	}

	/*
	 * A stored entry is five single-digit indices followed by the friend name.
	 */
	private void sendEmotionStringToWatch(String emotionStr) {
		// Characters after the fifth are the friend name, so "12034Ann" gives the bytes 1, 2, 0,
		// 3, 4 followed by the bytes of "Ann".
		String friendName = null;
		if (emotionStr.length() > 5) {
			friendName = emotionStr.substring(5);
		}
		int len = 0;
		if (friendName != null) {
			len = friendName.getBytes().length;
		}
		byte[] payload = new byte[5 + len];
		// Each of the first five characters must be a single digit; if one is not, parseInt throws
		// NumberFormatException, and a string shorter than five characters makes subSequence
		// throw.
		payload[0] = (byte) Integer.parseInt(emotionStr.subSequence(0, 1).toString());
		payload[1] = (byte) Integer.parseInt(emotionStr.subSequence(1, 2).toString());
		payload[2] = (byte) Integer.parseInt(emotionStr.subSequence(2, 3).toString());
		payload[3] = (byte) Integer.parseInt(emotionStr.subSequence(3, 4).toString());
		payload[4] = (byte) Integer.parseInt(emotionStr.subSequence(4, 5).toString());
		if (len > 0) {
			System.arraycopy(friendName.getBytes(), 0, payload, 5, len);
		}
		Logger.info(TAG, "Send to watch emotion is :" + emotionStr);
		CommandManager.getInstance().sendCommand(Command.EMOTION_FROM_FRIEND, payload);
	}

	/*
	 * Whether emotion data from friends is stored in preference.
	 */
	private boolean isEmotionDataStored() {
		Logger.info(TAG, "isEmotionDataStored");
		// A missing key reads as an empty string, so it counts as not stored.
		String emotionStr = emotionPreferences.getString("KEY_EMOTION_FROM_FRIEND", "");
		Logger.info(TAG, "emotionStr");
		if (emotionStr.isEmpty()) {
			return false;
		}
		return true;
	}

	private String[] getAllStoredEmotionDataFromFriend() {
		Logger.info(TAG, "getAllStoredEmotionDataFromFriend");
		String emotionStr = emotionPreferences.getString("KEY_EMOTION_FROM_FRIEND", "");
		Logger.info(TAG, emotionStr);
		// Entries are split on '#', and String.split drops trailing empty entries.
		return emotionStr.split("#");
	}

	private void clearStoredEmotionData() {
		Logger.info(TAG, "Delete all store emotion data from friend!");
		// Stores an empty string instead of removing the key; isEmotionDataStored treats both the
		// same. commit() writes synchronously.
		preferenceEditor.putString("KEY_EMOTION_FROM_FRIEND", "");
		preferenceEditor.commit();
	}

	@Override
	public void run() {
		// update() runs before the stored entries are checked.
		update();
		if (isEmotionDataStored()) {
			Logger.info(TAG, "send stored emotion to watch!");
			String[] emotionStrArray = getAllStoredEmotionDataFromFriend();
			int i = 0;
			// Entries are sent in stored order. If one fails to parse, the exception leaves the
			// loop before clearStoredEmotionData, so the stored string is kept.
			for (String emotionStr : emotionStrArray) {
				// Send out stored emotion data!
				sendEmotionStringToWatch(emotionStr);
				Logger.info(TAG, "Send out stored emotion data of index: " + i);
				i++;
			}
			clearStoredEmotionData();
		}
	}

	@Override
	public void onCreate(Context context) {
		// this.context is used only after the base onCreate call.
		super.onCreate(context);
		Command.EMOTION_TO_PHONE.registerCallback(new PhoneEmotionListener());
		Command.EMOTION_TO_SHARE.registerCallback(new ShareEmotionListener());
		Command.RESPOND_EMOTION_FROM_FRIEND.registerCallback(new FriendEmotionListener());
		Command.EMOTION_POLL_PHONE_CONFIGURATION.registerCallback(new PollConfigListener());
		emotionReceiver = new EmotionReceiver();
		this.context.registerReceiver(emotionReceiver, emotionReceiver.createIntentFilter());
		emotionPreferences = new NamedPreferences(this.context, "STORE_EMOTION_DATA_FROM_FRIEND");
		preferenceEditor = emotionPreferences.edit();
	}

	@Override
	public void onDestroy() {
		if (emotionReceiver != null) {
			context.unregisterReceiver(emotionReceiver);
			emotionReceiver = null;
		}
		// unregisterAll clears every callback on these commands, including any not added here.
		Command.EMOTION_TO_PHONE.unregisterAll();
		Command.EMOTION_TO_SHARE.unregisterAll();
		Command.RESPOND_EMOTION_FROM_FRIEND.unregisterAll();
		Command.EMOTION_POLL_PHONE_CONFIGURATION.unregisterAll();
		super.onDestroy();
	}

}
