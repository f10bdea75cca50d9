/*
 * Sends a watch-face image to the band as a chain of CommandManager commands and keeps a history
 * of applied watch faces in a serialized file. sendWallpaperData sends the watch-face command and
 * the first chunk. Each chunk's success callback calls sendNextChunk, and once no bytes remain,
 * sendEnd sends the end command. sentBytes, totalBytes and startTime are instance state shared
 * along that callback chain, and they feed the progress and speed broadcasts. Results reach the
 * rest of the app only as broadcast intents, sent through the static context.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.ble.BleProtocol;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WallpaperManager {
	private static int chunkSize;
	private long startTime;
	/**
	 * History file path. loadWatchFaces reads this file, and saveToFile rewrites it whole.
	 */
	private static final String watchFaceFile = Logger.getFilePath("WatchFace.dat");
	private int sentBytes = 0;
	private int totalBytes = 0;
	HashMap<String, String> cache = null;

	/**
	 * Holds the list that saveToFile writes. addWatchFace sets it just before each save.
	 */
	private WatchFaceHistory history = new WatchFaceHistory();
	/**
	 * Static so that static helpers such as compressBitmap can reach it. Each constructor call
	 * overwrites it, while getInstance constructs only once.
	 */
	static Context context;

	private static WallpaperManager instance;

	public WallpaperManager(Context context) {
		WallpaperManager.context = context;
	}

	public static WallpaperManager getInstance(Context context) {
		if (instance == null)
			instance = new WallpaperManager(context);
		return instance;
	}

	/**
	 * Mode 2 broadcasts success when the command succeeds. Other modes, such as 1 from
	 * sendWallpaperData, stay silent on success. A failure broadcasts the failed action in every
	 * mode.
	 */
	public void sendWatchFace(byte[] command, final int mode) {
		CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_WATCH_FACE_DATA, command,
				new CommandManager.ResultCallback() {
			@Override
			public void onResult(long statusCode) {
				if (mode == 2) {
					sendBroadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
				}
			}

			@Override
			public void onResultCode(long code, int stats) {
				sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");

			}
		});
	}

	public void sendWallpaperData(final byte[] command, final byte[] data) {
		chunkSize = BleProtocol.maxPayloadLength();
		int length = 0;
		// A chunk is the payload limit or whatever is left. For example, a limit of 20 and 50
		// bytes give chunks of 20, 20 and 10 across this call and sendNextChunk. Empty data sends
		// nothing, not even the watch-face command.
		length = sentBytes + chunkSize > data.length ? data.length - sentBytes : chunkSize;

		if (length > 0) {
			this.sendWatchFace(command, 1);
			this.totalBytes = data.length;
			startTime = System.currentTimeMillis();
			this.sendChunk(length, data);
		}
	}

	/**
	 * Copies the chunk from offset sentBytes. The offset advances only after the send call
	 * returns. Success continues with the next chunk, while a failure clears both counters and
	 * broadcasts the failed action.
	 */
	private void sendChunk(int chunkSize, final byte[] data) {
		if (data != null) {
			byte re_data[] = new byte[chunkSize];
			System.arraycopy(data, sentBytes, re_data, 0, re_data.length);
			CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_WALLPAPER_DATA, re_data,
					new CommandManager.ResultCallback() {

				@Override
				public void onResult(long statusCode) {
					sendNextChunk(data);
				}

				@Override
				public void onResultCode(long code, int stats) {
					sentBytes = 0;
					totalBytes = 0;
					Log.i("mys", "sendFileBuf:---------");
					sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");
				}
			});
			this.sentBytes += re_data.length;
		}
	}

	protected void sendNextChunk(final byte[] data) {
		if (data != null) {
			chunkSize = BleProtocol.maxPayloadLength();
			int length = 0;
			// When sentBytes has reached data.length, the length is 0 and the transfer moves to
			// sendEnd.
			length = sentBytes + chunkSize > data.length ? data.length - sentBytes : chunkSize;

			if (length > 0) {
				this.sendChunk(length, data);
				// Progress is broadcast from a new thread after each later chunk, which is why
				// getProgress is synchronized.
				new Thread() {
					@Override
					public void run() {
						sendProgress(getProgress(), getSpeed());
					}
				}.start();
			} else {
				this.sendEnd();
			}
		}
	}

	private void sendEnd() {
		// The counters are cleared before the end command, so the speed sent with the final 100
		// percent works out to 0 and the next transfer starts at offset 0.
		sentBytes = 0;
		totalBytes = 0;
		CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_WALLPAPER_END, null,
				new CommandManager.ResultCallback() {
			@Override
			public void onResult(long statusCode) {
				sendBroadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
			}

			@Override
			public void onResultCode(long code, int stats) {
				sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");

			}
		});
		this.sendProgress(100, getSpeed());
	}

	/**
	 * Writes the low 32 bits little-endian and drops higher bits, e.g. 0x01020304 gives 04 03 02
	 * 01.
	 */
	public static byte[] longToBytes(long value) {
		byte[] buffer = new byte[4];

		buffer[0] = (byte) (value >> 0);
		buffer[1] = (byte) (value >> 8);
		buffer[2] = (byte) (value >> 16);
		buffer[3] = (byte) (value >> 24);

		return buffer;
	}

	public static byte[] intToBytes(int value) {
		return longToBytes((long) value);
	}

	public static byte[] loadWallpaperBytes(final Resources images, final int src) {
		Bitmap image = null;
		byte[] result = null;
		try {
			// For src 3 this opens watchface/wallpaper3_240.png. The decoded bitmap is
			// recompressed to JPEG and then recycled, and any failure yields null.
			InputStream in = images.getAssets().open("watchface/wallpaper" + src + "_240.png");
			try {
				image = BitmapFactory.decodeStream(new BufferedInputStream(in));
			} finally {
				in.close();
			}
			result = compressBitmap(image);
		} catch (Exception e) {
		}
		if (image != null)
			image.recycle();
		return result;
	}

	public static byte[] compressBitmap(Bitmap image) {
		// Quality is 75 when the stored main code version series compares below 14J, and 100
		// otherwise. This reads the static context, which only the constructor sets.
		int quality = VersionUtil.compareVersion(VersionUtil
				.getVersionSeries(WearableSettings.getInstance(context).getMainCodeVersion()), "14J") < 0 ? 75 : 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return baos.toByteArray();
	}

	public static void saveBitmap(String filename, Bitmap mbitmap) throws IOException {
		// Writes filename.jpg at the external storage root at JPEG quality 100, overwriting an
		// existing file's contents.
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + filename + ".jpg");
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendProgress(int progress, float speed) {
		Intent intent = new Intent("action.wearable.smartband2.wallpaper.Progress");
		intent.putExtra("extra.wearable.smartband2.wallpaper.command", progress);
		intent.putExtra("extra.wearable.smartband2.wallpaper.speed", speed);
		context.sendBroadcast(intent);
	}

	public void sendBroadcastAction(String action) {
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	private float getSpeed() {
		long currentTime = System.currentTimeMillis();
		long timeInterval = currentTime - startTime;
		long speed = 0;
		if (timeInterval > 0) {
			// Bytes per millisecond are scaled to per second and then divided by 1024 in float,
			// e.g. 3000 bytes over 2000 ms gives 1500 and about 1.46.
			speed = this.sentBytes * 1000 / timeInterval;
		}
		return (float) speed / 1024;
	}

	public synchronized int getProgress() {
		// Integer percent, e.g. 40 of 50 bytes gives 80. It is 0 while totalBytes is unset.
		return this.totalBytes == 0 ? 0 : (this.sentBytes * 100) / this.totalBytes;
	}

	/**
	 * Ensures the .temp/<wallpaperId> directory exists, then advances that wallpaper's stored
	 * number. The number steps from 1 through 11 and restarts at 1 after 11 or when -1 is stored.
	 * The method returns the relative path for the new number, e.g. a stored 5 gives
	 * .temp/<wallpaperId>/06.
	 */
	public static String createTempPath(int wallpaperId, Context context) {

		File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + ".temp"
				+ File.separatorChar + wallpaperId);
		if (!dir.exists()) {
			boolean result = dir.mkdirs();
			Logger.verbose("HistoryWatchFace", "create local custom pictures dir " + result);
		}

		WearableSettings setting = WearableSettings.getInstance(context);
		int customWallpaperID = setting.getWatchType(wallpaperId);
		Logger.verbose("HistoryWatchFace", "previousNumber =  " + customWallpaperID);
		if (-1 == customWallpaperID) {
			customWallpaperID = 1;
		} else if (11 == customWallpaperID) {
			customWallpaperID = 1;
		} else {
			customWallpaperID++;
		}
		setting.setWatchType(wallpaperId, customWallpaperID);
		return String.format(
				".temp" + File.separatorChar + wallpaperId + File.separatorChar + "%02d", customWallpaperID);

	}

	/**
	 * Gives the path for the currently stored number without advancing it.
	 */
	public static String getTempPath(int wallpaperId, Context context) {

		WearableSettings setting = WearableSettings.getInstance(context);
		int customWallpaperID = setting.getWatchType(wallpaperId);
		return String.format(
				".temp" + File.separatorChar + wallpaperId + File.separatorChar + "%02d", customWallpaperID);
	}

	public static String formatTempPath(int localID, int customWallpaperNumber) {
		return String.format(
				".temp" + File.separatorChar + localID + File.separatorChar + "%02d", customWallpaperNumber);
	}

	// load history watchfaces from config file.
	public List<WatchFaceInfo> loadWatchFaces() {
		List<WatchFaceInfo> list = new ArrayList<WatchFaceInfo>();
		try {
			if (null != list) {
				list.clear();
			}

			if (!new File(watchFaceFile).exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(watchFaceFile);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				int times = 0;
				boolean continueRead = true;

				// EOFException marks the normal end of the entries. The cap of 10 matches the size
				// that addWatchFace keeps.
				while (continueRead && times < 10) {
					try {
						list.add((WatchFaceInfo) ois.readObject());
						times++;
					} catch (ClassNotFoundException e) {
						Logger.info("HistoryWatchFace", "loadFromFile [error1] " + e.toString());
						return null;
					} catch (EOFException e) {
						continueRead = false;
					}
				}
				ois.close();
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			Logger.info("HistoryWatchFace", "loadFromFile [error2] " + e.toString());
			return null;
		}
		Logger.debug("HistoryWatchFace", "mWatchFaceList size = " + list.size());

		for (int i = 0; i < list.size(); i++) {
			Logger.info("HistoryWatchFace", " mWatchFaceInfo[" + i + "] = " + list.get(i).getName() + " mCustomWallpaperID["
					+ i + "]" + list.get(i).getWallpaperNumber());
		}
		return list;

	}

	private void deleteFile() {
		File file = new File(watchFaceFile);
		if (file.exists()) {
			file.delete();
		}
		Logger.info("HistoryWatchFace", "deleteFile");
	}

	/**
	 * Deletes the file, then writes history's list in order. An IOException is only logged, so the
	 * file can be left missing.
	 */
	private void saveToFile() {
		try {
			deleteFile();
			List<WatchFaceInfo> list = history.getWatchFaces();
			Logger.info("HistoryWatchFace", "saveToFile");
			FileOutputStream fos = new FileOutputStream(watchFaceFile);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				for (int i = 0, size = list.size(); i < size; i++) {
					oos.writeObject(list.get(i));
				}
				oos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Logger.error("HistoryWatchFace", "WatchFaceToFile ", e);
		}
	}

	// add watchface to the history file, keeping at most 10 entries.
	public void addWatchFace(byte[] command, int wallpaperCurrentNumber) {
		List<WatchFaceInfo> mOldList = loadWatchFaces();
		List<WatchFaceInfo> mNewList = new ArrayList<WatchFaceInfo>();
		String data = WallpaperResources.encodeWatchfaceState(command);
		WatchFaceInfo mWatchFace = new WatchFaceInfo(data, wallpaperCurrentNumber);
		Logger.info("HistoryWatchFace", " data = " + data + " wallpaperCurrentNumber " + wallpaperCurrentNumber);
		if (null == mOldList) {
			mOldList = new ArrayList<WatchFaceInfo>();
		}
		// A missing or unreadable file counts as empty, so the history restarts with just this
		// entry.
		if (0 == mOldList.size()) {
			mNewList.add(mWatchFace);
			history.setWatchFaces(mNewList);
			saveToFile();
		} else if (mOldList.size() > 0) {
			Logger.info("HistoryWatchFace", " mOldList[" + (mOldList.size() - 1) + "] = "
					+ mOldList.get(mOldList.size() - 1).getName() + " mCustomWallpaperID["
					+ (mOldList.size() - 1) + "]" + mOldList.get(mOldList.size() - 1).getWallpaperNumber());
			Logger.info("HistoryWatchFace", "mOldList.get(mOldList.size() - 1).equals(mWatchFace) = "
					+ mOldList.get(mOldList.size() - 1).equals(mWatchFace));
			// An entry equal to the newest stored one is not added again. Otherwise the entry is
			// appended, and when 10 are already stored, the oldest at index 0 is dropped so that
			// 10 remain.
			if (!mOldList.get(mOldList.size() - 1).equals(mWatchFace)) {
				if (mOldList.size() == 10) {
					for (int i = 1; i < 10; i++) {
						mNewList.add(mOldList.get(i));
					}
					mNewList.add(mWatchFace);
				} else {
					for (WatchFaceInfo item : mOldList) {
						mNewList.add(item);
					}
					mNewList.add(mWatchFace);
				}
				history.setWatchFaces(mNewList);
				saveToFile();
			}

		}
	}

}
