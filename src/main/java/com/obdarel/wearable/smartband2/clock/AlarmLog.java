/*
 * Writes alarm-clock messages to the Android log at debug, verbose, info, error or warning level,
 * all under one shared tag so they can be filtered together.
 */
package com.obdarel.wearable.smartband2.clock;

public class AlarmLog {

	static final String tag = "AlarmClock";

	public static void logDebug(String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void logVerbose(String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void logInfo(String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void logError(String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void logWarning(String msg) {
		android.util.Log.w(tag, msg);
	}

}
