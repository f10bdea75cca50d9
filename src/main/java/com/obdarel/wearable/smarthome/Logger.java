package com.obdarel.wearable.smarthome;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the smart-home link. Each line goes to the app log under the tag "SmartHome" and is kept
 * in a bounded text that SmartHomeTestActivity shows. After each new line the handler set with
 * setHandler gets MSG_LOG_CHANGED (65025).
 */
public class Logger {
  public static final int MSG_LOG_CHANGED = 65025;

  private static final String TAG = "SmartHome";

  /** Oldest lines are dropped once the kept text grows past this many characters. */
  private static final int MAX_LOG_CHARS = 32 * 1024;

  private static final StringBuilder logText = new StringBuilder();

  private static Handler handler;

  public static void debug(String msg) {
    com.obdarel.wearable.smartband2.util.Logger.debug(TAG, msg);
    log("D " + msg);
  }

  public static void info(String msg) {
    com.obdarel.wearable.smartband2.util.Logger.info(TAG, msg);
    log("I " + msg);
  }

  public static void warn(String msg) {
    com.obdarel.wearable.smartband2.util.Logger.warn(TAG, msg);
    log("W " + msg);
  }

  public static void error(Exception e) {
    com.obdarel.wearable.smartband2.util.Logger.error(TAG, String.valueOf(e), e);
    log("E " + e);
  }

  public static void exception(Exception e) {
    error(e);
  }

  /** Local time to the millisecond, e.g. 2024-05-01 08:30:00.250. */
  public static String formatTimestamp(long timestamp) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    return format.format(new Date(timestamp));
  }

  /** Appends one line to the kept text only, and tells the handler. */
  public static void log(String msg) {
    Handler target;
    synchronized (logText) {
      logText.append(msg).append('\n');
      if (logText.length() > MAX_LOG_CHARS) {
        int cut = logText.indexOf("\n", logText.length() - MAX_LOG_CHARS);
        logText.delete(0, cut < 0 ? logText.length() - MAX_LOG_CHARS : cut + 1);
      }
      target = handler;
    }
    if (target != null) {
      target.sendEmptyMessage(MSG_LOG_CHANGED);
    }
  }

  public static String getLog() {
    synchronized (logText) {
      return logText.toString();
    }
  }

  /** A null handler stops the change messages. */
  public static void setHandler(Handler h) {
    synchronized (logText) {
      handler = h;
    }
  }
}
