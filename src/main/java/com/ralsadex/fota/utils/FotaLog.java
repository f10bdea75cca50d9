package com.ralsadex.fota.utils;

import com.obdarel.wearable.smartband2.util.Logger;

/**
 * Log facade of the FOTA package. Everything goes to the app's Logger, so FOTA lines land in the
 * same log as the rest of the app; the one-argument form logs under the package's own tag.
 */
public class FotaLog {
    private static final String TAG = "FOTA";

    public static void d(String msg) {
        Logger.debug(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Logger.debug(TAG + "/" + tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.info(TAG + "/" + tag, msg);
    }

    public static void v(String tag, String msg) {
        Logger.verbose(TAG + "/" + tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger.warn(TAG + "/" + tag, msg);
    }
}
