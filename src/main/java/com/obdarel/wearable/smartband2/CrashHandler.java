/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes
 * device info and the stack traces to a timestamped file under the app's storage "crash/" folder,
 * echoes that file to the log, and increments a per-version crash counter in shared preferences.
 * It then broadcasts a crash action, waits one second and ends the process. init must run before
 * any crash, because the handler, the counter and the broadcast all use the context stored there.
 */
package com.obdarel.wearable.smartband2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // CrashHandler实例
    private static CrashHandler instance;
    // 程序的Context对象
    private Context context;
    // 用来存储设备信息
    private Map<String, String> deviceInfo;
    // 用于格式化日期,作为日志文件名的一部分
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    // 是否显示toast
    private static boolean showToast = false;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static synchronized CrashHandler getInstance() {
        // Creation happens under the class lock, so concurrent first callers all get the same
        // instance.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     * 
     * @param ctx
     */
    public void init(Context ctx) {
        // The context is kept for the life of the process; file, preference and broadcast calls
        // all use it.
        context = ctx;
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        deviceInfo = Logger.getDeviceInfo(context);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The order is: save the crash file, increment this version's counter, then broadcast. The
        // one-second sleep leaves the broadcast and any toast thread a moment before killApp ends
        // the process.
        handleException(throwable);
        setApkCrashTimes(VersionUtil.getApkVersionName(context));
        context.sendBroadcast(new Intent(BroadcastActions.APK_CRASH_ACTION));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        killApp();
    }


    private void killApp() {
        // If killProcess does not end the process at once, System.exit is called as a second step.
        Log.e(TAG, "killProcess " + android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
        Log.e(TAG, "System exit");
        System.exit(0);
    }

    /**
     * 自定义错误处理,收集错误信息.
     * 
     * @param throwable
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable throwable) {
        // With a null throwable nothing is logged or saved; uncaughtException ignores the false
        // result and still counts the crash.
        if (throwable == null) {
            return false;
        }
        Logger.w(TAG, "crash handleException: " + throwable.getCause(), throwable);

        // Device info is gathered again at crash time, so the file shows the state when the crash
        // happened rather than at init.
        deviceInfo = Logger.getDeviceInfo(context);

        final String message = throwable.toString();
        if (showToast) {
            // The toast runs on a new thread that prepares its own Looper, since Toast needs one.
            // Looper.loop then blocks that thread until the process is killed.
            new Thread() {
                @Override
                public void run() {
                    // Toast 显示需要出现在一个线程的消息队列中
                    Looper.prepare();
                    Toast.makeText(context, "sorry ,handleException ,exit.\n" + message,
                            Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();
        }
        // 保存日志文件
        saveCrashInfo(throwable);
        return true;
    }

    /**
     * 保存错误信息到文件中
     * 
     * @param throwable
     * @return 返回文件名称
     */
    private String saveCrashInfo(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        // Each entry becomes one "key=value" line, in the map's iteration order.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // Each cause's trace is printed again after the main trace.
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The name has the form crash-yyyy-MM-dd-HH-mm-ss-<millis>.txt. The millisecond suffix
            // keeps two crashes within the same second in separate files.
            String fileName = "crash-" + time + "-" + timestamp + ".txt";
            // The file is written only when external storage is mounted. Otherwise the file name
            // is still returned, although no file exists.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String filePath = WearableApplication.getStoragePath() + "crash/";
                File dir = new File(filePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The stream opens in append mode, so an existing file with the same name is
                // extended rather than replaced.
                FileOutputStream fos = new FileOutputStream(filePath + fileName, true);
                try {
                    fos.write(sb.toString().getBytes());
                    // The content has already been written, so logCrashFile reads back the full
                    // text while the stream is still open.
                    logCrashFile(filePath + fileName);
                } finally {
                    fos.close();
                }
            }
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    private void logCrashFile(String filePath) {
        File tmp = new File(filePath);
        if (tmp.exists()) {// 文件是否存在
            FileInputStream in = null;
            BufferedReader buffreader = null;
            try {
                in = new FileInputStream(filePath);
                InputStreamReader input = new InputStreamReader(in);
                buffreader = new BufferedReader(input);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    Log.i("info", line.toString());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    buffreader.close();
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // This toast is shown on the calling thread, which is the crashing thread when called
            // from saveCrashInfo.
            Toast.makeText(context, "Log file not found！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The counter is read through the singleton, keyed by version name. It returns 0 when no crash
     * was recorded, or when any exception occurs, such as a null context making getPreferences
     * return null.
     */
    public static int getApkCrashTimes(String version) {
        int times = 0;
        try {
            SharedPreferences sp = CrashHandler.getInstance().getPreferences();
            times = sp.getInt(version, 0);
            Logger.d(TAG, "getApkCrashTimes " + version + " " + times);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return times;
    }

    void setApkCrashTimes(String version) {
        try {
            SharedPreferences sp = CrashHandler.getInstance().getPreferences();
            // The update is read, then incremented, then committed: a stored 2 becomes 3. commit
            // writes synchronously, so the new count is saved before the process is killed.
            int times = sp.getInt(version, 0) + 1;
            final SharedPreferences.Editor editor = sp.edit();
            editor.putInt(version, times);
            editor.commit();
            Logger.d(TAG, "setApkCrashTimes " + version + " " + times);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    private SharedPreferences getPreferences() {
        if (context != null) {
            // All counters share the "APKCrash" preferences file, with one int key per version
            // name.
            return context.getSharedPreferences("APKCrash", Context.MODE_MULTI_PROCESS);
        }
        return null;
    }

    private final static String TAG = "CrashHandler";
}
