/*
 * Static wrappers that forward tag and message pairs to the app's Logger, including variants that
 * pass a Throwable along.
 */
package com.obdarel.wearable.common;

import android.util.Log;

import com.obdarel.wearable.smartband2.util.Logger;

public class LogHelper {
    public static void verbose(String TAG,String msg) {
        Logger.verbose(TAG, msg);
    }

    public static void debug(String TAG,String msg) {
        Logger.debug(TAG, msg);
    }

    public static void info(String TAG,String msg) {
        Logger.warn(TAG, msg);
    }

    public static void warn(String TAG,String msg) {
        Logger.error(TAG, msg);
    }

    public static void debugWithThrowable(String TAG,String msg, Throwable e) {
        Logger.debug(TAG, msg, e);
    }
    public static void warnWithThrowable(String TAG,String msg, Throwable e) {
        Logger.warn(TAG, msg, e);
    }
    public static void errorWithThrowable(String TAG,String msg, Throwable e) {
        Logger.error(TAG, msg, e);
    }
    /**
     * Maps the android.util.Log priority constants to the matching Logger level; any other
     * priority logs nothing, and the method always returns 0.
     */
    public static int printLog(int priority, String tag, String msg) {

        switch (priority) {
            case Log.VERBOSE: Logger.verbose(tag, msg); break;
            case Log.DEBUG: Logger.debug(tag, msg); break;
            case Log.INFO: Logger.info(tag, msg); break;
            case Log.WARN: Logger.warn(tag, msg); break;
            case Log.ERROR: Logger.error(tag, msg); break;
        }
        return 0;
    }
}
