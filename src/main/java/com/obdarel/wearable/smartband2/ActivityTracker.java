/*
 * Tracks every activity of the app through the Application lifecycle callbacks. Created activities
 * go onto a shared stack and destroyed ones come off it, while a counter rises on start and resume
 * and falls on pause and stop. When the stack empties, it runs AppCleaner and schedules a check
 * that kills the process 10 seconds later if still no activity exists. isInForeground reads these
 * counters in the process that pushed the first activity and asks ActivityManager everywhere else.
 * A single Handler and a "check_rom_ok" receiver, both set up in the constructor, serve the
 * posting helpers.
 */
package com.obdarel.wearable.smartband2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * Static, so the stack is shared by the whole process and keeps activities in creation order;
     * it is also the test for "no activity left".
     */
    private static Stack<Activity> activityStack = new Stack<>();
    private List<Runnable> pendingTasks;
    /**
     * Both onActivityStarted and onActivityResumed add one, and paused and stopped each take one
     * away, so one visible, resumed activity gives 2. The counter is reset to 0 whenever the stack
     * empties or is cleared.
     */
    private int startedCount = 0;
    /**
     * Process id recorded when the first activity is pushed; stays 0 in a process that never
     * pushed one, which sends isInForeground to the ActivityManager lookup.
     */
    private int mainPid = 0;
    private static ActivityTracker instance;
    private Activity currentActivity =null;
    private Context appContext;
    private Handler handler;
    private RomCheckReceiver romCheckReceiver;

    /**
     * Lazy singleton. The constructor reads WearableApplication.getInstance(), so the first call
     * must come after the application's onCreate has set that instance.
     */
    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }
    
    private ActivityTracker() {
        appContext = WearableApplication.getInstance().getApplicationContext();
        // Bound to the Looper of whichever thread makes the first getInstance call; every post and
        // postDelayed below runs there.
        handler = new Handler();
        romCheckReceiver = new RomCheckReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check_rom_ok");
        appContext.registerReceiver(romCheckReceiver,intentFilter);
    }

    private void pushActivity(Activity act) {
        // Stack empty means this is the first activity of a new run, so the counter and main pid
        // are reset before it is added.
        if (activityStack.size() == 0) {//first onCreate
            startedCount = 0;
            mainPid = android.os.Process.myPid();
            ServiceStarter.init(appContext);
        }
        activityStack.add(act);
    }


    public Activity getCurrentActivity() {
        // Returns the recorded activity only while it is still on the stack, so a destroyed
        // activity yields null rather than a stale reference.
        return activityStack.size() > 0 && activityStack.contains(currentActivity) ? currentActivity : null;
    }


    void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    private void popActivity(Activity act) {
        if (act != null) {
            activityStack.remove(act);
            // Also finishes an activity that is not already finishing before it is dropped from
            // the tracking.
            if(!act.isFinishing()){
                act.finish();
            }
            if (activityStack.size() == 0) {//exit all Activity
                startedCount = 0;
                AppCleaner.onAllActivitiesDestroyed(appContext);
                // The delay is 10*1000 = 10000 ms. The runnable checks the stack again, so an
                // activity created during that window stops the kill.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // no activity was created in the meantime
                        if (activityStack.size() == 0) {
                            Logger.d(TAG, "killProcess " + android.os.Process.myPid());
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                },10*1000);
            }
        }
    }

    public void finishAllActivities() {

        // Size is taken once and finish() only schedules destruction, so the loop walks the full
        // snapshot. Because the stack is then cleared, each later onActivityDestroyed for these
        // activities finds it empty and repeats the cleanup and the delayed kill.
        for (int i = 0, size = activityStack.size(); i < size; i++) {
            Activity activity = activityStack.get(i);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        activityStack.clear();
        startedCount = 0;
        Context app = WearableApplication.getInstance().getApplicationContext();
        AppCleaner.onAllActivitiesDestroyed(app);
    }


    public boolean isInForeground() {
        // Counters are only meaningful in the process that recorded them; here both a non-empty
        // stack and a positive count are required.
        if (mainPid == android.os.Process.myPid()) {//in same process
            return activityStack.size() > 0 && startedCount > 0;
        }

        // From another process, "foreground" only means that some running process has the package
        // name as its process name.
        int pid = getPidByProcessName(appContext, getPackageName(appContext));
        return pid > 0;
    }

    /**
     * Linear scan of the running processes; returns the first match's pid, or 0 when none has that
     * name.
     */
    public static int getPidByProcessName(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (processName.equals(appProcess.processName)) {
                return appProcess.pid;
            }
        }
        return 0;
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }



    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.i(TAG, "onActivityCreated " + activity);
        pushActivity(activity);

    }


    @Override
    public void onActivityStarted(Activity activity) {
        Logger.i(TAG, "onActivityStarted " + activity);
        currentActivity = activity;
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d(TAG, "onActivityResumed " + activity);
        // Counted on resume as well as start; see startedCount.
        startedCount++;

        // post the pending tasks again
        if (pendingTasks != null && pendingTasks.size() > 0 && handler != null) {

            for (Runnable task : pendingTasks) {
                handler.postDelayed(task, 3000);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d(TAG, "onActivityPaused " + activity);
        startedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.i(TAG, "onActivityStopped " + activity);
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.i(TAG, "onActivitySaveInstanceState " + activity);

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.i(TAG, "onActivityDestroyed " + activity);
        popActivity(activity);
    }


    /**
     * List created on first use; the add is not synchronized.
     */
    public void addPendingTask(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }
        pendingTasks.add(task);
    }

    public void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /**
     * A null task or missing handler makes this a no-op.
     */
    public void postDelayed(Runnable task, int delay) {
        if (handler != null && task != null) {
            handler.postDelayed(task, delay);
        }
    }

    public void sendBroadcast(Intent intent) {
        if (appContext != null) {
            appContext.sendBroadcast(intent);
        }
    }

    class RomCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("check_rom_ok")) {
                // Only the "check_rom_ok" action is registered, and it schedules the ROM check
                // runnable 100 ms later on the tracker's handler.
                postDelayed(VersionUtil.getRomCheckRunnable(), 100);
            }
        }
    }
}
