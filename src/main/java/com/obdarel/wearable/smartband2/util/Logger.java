package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's log facade. Every call goes to android.util.Log and, while logging is enabled, is
 * appended to the log file under the storage path's log/ folder, which LogService and
 * DebugLogActivity read back and package.
 */
public class Logger {

    public static final String ACTION_DUMP_THREAD_INFO = "com.obdarel.wearable.action.DUMP_THREAD_INFO";
    public static final String ACTION_DUMP_DIAGNOSTICS = ACTION_DUMP_THREAD_INFO;
    public static final String ACTION_FLUSH_LOG = "com.obdarel.wearable.action.FLUSH_LOG";
    public static final String ACTION_PACKAGED_LOGS = "com.obdarel.wearable.action.PACKAGED_LOGS";
    public static final String DUMP_LOG_ACTION = "com.obdarel.wearable.action.DUMP_LOG";
    public static final String DUMP_THREAD_ACTION = "com.obdarel.wearable.action.DUMP_THREAD";
    public static final String REPORT_LOG_ACTION = "com.obdarel.wearable.action.REPORT_LOG";

    private static final String PREFS = "logger";
    private static final String KEY_ENABLED = "log_enabled";
    private static final String KEY_LEVEL = "log_level";
    private static final String LOG_DIR = "log/";
    private static final String DUMP_DIR = "memorydump/";
    private static final String BAND_FS_DIR = "bandfs/";
    private static final String SENSOR_DIR = "sensor/";
    private static final String LOG_FILE = "app_log.txt";
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    private static Logger instance;
    private static boolean logEnabled = true;
    private static int logLevel = Log.VERBOSE;
    private static Context appContext;

    private Logger() {
    }

    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger();
        }
        if (appContext == null && context != null) {
            init(context);
        }
        return instance;
    }

    /** Loads the stored log switch and level. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        logEnabled = prefs.getBoolean(KEY_ENABLED, true);
        logLevel = prefs.getInt(KEY_LEVEL, Log.VERBOSE);
    }

    public void setLogConfig(boolean enabled, int level) {
        logEnabled = enabled;
        logLevel = level;
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ENABLED, enabled).putInt(KEY_LEVEL, level).apply();
        }
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public int getLogLevel() {
        return logLevel;
    }

    // ---- the core ----

    private static void write(int priority, String tag, String msg, Throwable tr) {
        if (msg == null) {
            msg = "null";
        }
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        if (!logEnabled || priority < logLevel) {
            return;
        }
        Log.println(priority, tag, msg);
        String line = formatTimestamp(System.currentTimeMillis()) + " " + Process.myPid() + " "
                + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2))) + "/" + tag + ": " + msg + "\n";
        appendLine(line);
    }

    private static synchronized void appendLine(String line) {
        String path = getLogFilePath(LOG_FILE);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.length() > MAX_LOG_SIZE) {
            file.renameTo(new File(path + ".bak"));
        }
        appendToFile(path, line.getBytes());
    }

    // ---- levels ----

    public static void v(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void d(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable tr) { write(Log.DEBUG, tag, msg, tr); }
    public static void d(String tag, byte[] data) { write(Log.DEBUG, tag, toHex(data, data == null ? 0 : data.length), null); }
    public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void i(String tag, byte[] data) { write(Log.INFO, tag, toHex(data, data == null ? 0 : data.length), null); }
    public static void w(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }
    public static void e(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable tr) { write(Log.VERBOSE, tag, msg, tr); }
    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable tr) { write(Log.DEBUG, tag, msg, tr); }
    public static void debug(String tag, byte[] data) { debugBytes(tag, data); }
    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable tr) { write(Log.INFO, tag, msg, tr); }
    public static void info(String tag, byte[] data) { infoBytes(tag, data); }
    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }
    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }
    public static void exception(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    public static void log(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logDebug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logDetail(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void logInfo(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void logLine(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void printLine(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logWarn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void logWarning(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }
    public static void warning(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }
    public static void warnWithThrowable(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }
    public static void warnError(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }
    public static void logError(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }
    public static void logThrowable(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    // ---- byte dumps ----

    public static String toHex(byte[] data, int length) {
        if (data == null) {
            return "null";
        }
        return toHex(data, 0, Math.min(length, data.length));
    }

    private static String toHex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, from); i < to; i++) {
            sb.append(String.format(Locale.US, "%02X ", data[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    public static void debugBytes(String tag, byte[] data) { debugBytes(tag, data, data == null ? 0 : data.length); }
    public static void debugBytes(String tag, byte[] data, int length) { write(Log.DEBUG, tag, toHex(data, length), null); }
    public static void infoBytes(String tag, byte[] data) { write(Log.INFO, tag, toHex(data, data == null ? 0 : data.length), null); }
    public static void infoHex(String tag, byte[] data) { infoBytes(tag, data); }
    public static void verboseHex(String tag, byte[] data, int length) { write(Log.VERBOSE, tag, toHex(data, length), null); }
    public static void dump(String tag, byte[] data) { debugBytes(tag, data); }
    public static void dumpBytes(String tag, byte[] data) { debugBytes(tag, data); }
    public static void dumpBytes(String tag, byte[] data, int length) { debugBytes(tag, data, length); }
    public static void logBytes(String tag, byte[] data) { debugBytes(tag, data); }
    public static void logBytes(String tag, byte[] data, int length) { debugBytes(tag, data, length); }
    public static void logDebugBytes(String tag, byte[] data) { debugBytes(tag, data); }
    public static void printBytes(String tag, byte[] data) { debugBytes(tag, data); }

    /** Logs data[startAt, length), the header-less rest of a packet when skipHeader is false. */
    public static void printBytesFrom(String tag, byte[] data, int length, int startAt, boolean verbose) {
        if (data == null) {
            write(Log.DEBUG, tag, "null", null);
            return;
        }
        write(verbose ? Log.VERBOSE : Log.DEBUG, tag, toHex(data, startAt, Math.min(length, data.length)), null);
    }

    public static String formatTimestamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    // ---- files ----

    private static String dir(String sub) {
        String root = WearableApplication.getStoragePath();
        if (root == null) {
            return null;
        }
        File dir = new File(root + sub);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** A file in the storage path's root, such as calendar.dat. */
    public static String getFilePath(String name) {
        String root = WearableApplication.getStoragePath();
        return root == null ? null : root + name;
    }

    public static String getLogFilePath(String name) {
        String dir = dir(LOG_DIR);
        return dir == null ? null : dir + name;
    }

    public static String getMemoryDumpPath() { return dir(DUMP_DIR); }
    public static String getBandFsPath() { return dir(BAND_FS_DIR); }
    public static String getSensorDebugDir() { return dir(SENSOR_DIR); }

    /** The sensor log folder, relative to the storage path. */
    public static String getSensorLogPath() { return SENSOR_DIR; }

    public static String newLogFileName() {
        return "sensor_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
    }

    /** Creates the file in the sensor folder and gives its path. */
    public static String createLogFile(String name) {
        return createFile(getSensorDebugDir(), name);
    }

    public static String createSensorDebugFile(String dir) {
        return createFile(dir, newLogFileName());
    }

    /** Unlike createLogFile, fails with IOException when the file can't be made. */
    public static String createMemoryDumpFile(Context context, String prefix, boolean withTime) throws IOException {
        return createNewFile(getMemoryDumpPath(), fileName("memdump", prefix, withTime));
    }

    public static String createBandFsFile(Context context, String prefix, boolean withTime) throws IOException {
        return createNewFile(getBandFsPath(), fileName("bandfs", prefix, withTime));
    }

    private static String createNewFile(String dir, String name) throws IOException {
        if (dir == null) {
            throw new IOException("no storage for " + name);
        }
        File file = new File(dir, name);
        file.createNewFile();
        return file.getPath();
    }

    private static String fileName(String kind, String prefix, boolean withTime) {
        String name = kind + (prefix == null || prefix.isEmpty() ? "" : "_" + prefix);
        if (withTime) {
            name += "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        return name + ".bin";
    }

    private static String createFile(String dir, String name) {
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.w("Logger", "createFile " + file, e);
        }
        return file.getPath();
    }

    public static synchronized void appendToFile(String path, byte[] data) {
        if (path == null || data == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(data);
        } catch (IOException e) {
            Log.w("Logger", "appendToFile " + path + " " + e);
        }
    }

    public static void deleteLogFiles() { deleteFiles(dir(LOG_DIR)); deleteFiles(getSensorDebugDir()); }
    public static void deleteDumpFiles() { deleteFiles(getMemoryDumpPath()); deleteFiles(getBandFsPath()); }

    private static void deleteFiles(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** Nothing is buffered: each line is written when it is logged. */
    public static void flushLog(Context context) {
        write(Log.INFO, "Logger", "flush", null);
    }

    /** Asks LogService to write the thread and memory dump into the log folder. */
    public static void dumpLogs(Context context) {
        Intent intent = new Intent(ACTION_DUMP_DIAGNOSTICS);
        intent.setClass(context, LogService.class);
        context.startService(intent);
    }

    /** Writes the device information and the dump into the log folder, ready to be zipped. */
    public static void packageLogs(Context context) {
        prepareReport(context);
        dumpLogs(context);
    }

    public static void prepareReport(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : getDeviceInfo(context).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        String path = getLogFilePath("device_info.txt");
        if (path != null) {
            new File(path).delete();
            appendToFile(path, sb.toString().getBytes());
        }
    }

    /** Starts a new sensor log file for the next sync. */
    public static void prepareSensorLog() {
        deleteFiles(getSensorDebugDir());
        createLogFile(newLogFileName());
    }

    public static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> info = new LinkedHashMap<>();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", pi.versionName == null ? "null" : pi.versionName);
            info.put("versionCode", String.valueOf(pi.versionCode));
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            info.put("packageInfo", sw.toString());
        }
        info.put("MANUFACTURER", String.valueOf(Build.MANUFACTURER));
        info.put("MODEL", String.valueOf(Build.MODEL));
        info.put("BRAND", String.valueOf(Build.BRAND));
        info.put("DEVICE", String.valueOf(Build.DEVICE));
        info.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        info.put("RELEASE", String.valueOf(Build.VERSION.RELEASE));
        return info;
    }

    /** An ObjectInputStream that reads only the app's own classes, arrays and java.* types. */
    public static class SafeObjectInputStream extends ObjectInputStream {
        public SafeObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            while (name.startsWith("[")) {
                name = name.substring(1);
            }
            if (name.length() <= 1 || name.startsWith("Ljava.") || name.startsWith("java.")
                    || name.startsWith("Lcom.obdarel.") || name.startsWith("com.obdarel.")) {
                return super.resolveClass(desc);
            }
            throw new InvalidClassException(desc.getName(), "not allowed");
        }
    }
}
