/*
 * Owns one fixed list of Task instances, each given its watch-type mask as the list is built, and
 * drives them through creation, connection, update passes and teardown. A private handler thread
 * receives message 0, both from this class and from tasks given this handler through
 * setChangedHandler. It answers each such message with runUpdateTasks, which hands every task
 * whose needUpdate is true to the ThreadPools executor. Bind and disconnect events fan out to the
 * tasks and then post message 0 so an update pass follows. Destruction can target all tasks, tasks
 * matching a watch type and context, or tasks whose mask excludes a type.
 */
package com.obdarel.wearable.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obdarel.wearable.smartband2.sync.SensorDataTask;
import com.obdarel.wearable.smartband2.sync.SportDataSync;
import com.obdarel.wearable.smartband2.achievement.AchievementTask;
import com.obdarel.wearable.smartband2.b.CalendarService;
import com.obdarel.wearable.smartband2.blocking.BlockTask;
import com.obdarel.wearable.smartband2.c.CallTask;
import com.obdarel.wearable.smartband2.camera.CameraTask;
import com.obdarel.wearable.smartband2.clock.AlarmSyncService;
import com.obdarel.wearable.smartband2.media.MediaTask;
import com.obdarel.wearable.smartband2.ota.OtaManager;
import com.obdarel.wearable.smartband2.emotion.EmotionSync;
import com.obdarel.wearable.smartband2.findme.FindMeTask;
import com.obdarel.wearable.smartband2.gopro.GoProTask;
import com.obdarel.wearable.smartband2.setting.SettingTask;
import com.obdarel.wearable.smartband2.pressure.PressureFetcher;
import com.obdarel.wearable.smartband2.l.WatchCrashTask;
import com.obdarel.wearable.smartband2.weather.WeatherTask;
import com.obdarel.wearable.smartband2.notifications.NotificationsTask;
import com.obdarel.wearable.smartband2.util.Logger;

public class TaskManager {

    private static TaskManager instance = null;
    public final Task clockTask = new AlarmSyncService();
    public final Task mediaTask = new MediaTask();
    public final Task callTask = new CallTask();
    public final Task notificationTask = new NotificationsTask();
    public final Task sensorDataTask = new SensorDataTask();
    public final Task sportDataTask = new SportDataSync();
    public final Task settingTask = new SettingTask();
    public final Task calendarTask = new CalendarService();
    public final Task cameraTask = new CameraTask();
    public final Task otaTask = new OtaManager();
    private final Task findMeTask = new FindMeTask();
    private final Task pressureTask = new PressureFetcher();
    private final Task weatherTask = new WeatherTask();
    private final Task watchCrashTask = new WatchCrashTask();
    private final Task blockingTask = new BlockTask();
    private final Task goProTask = new GoProTask();
    private final Task emotionTask = new EmotionSync();
    private final Task achievementTask = new AchievementTask();
    /**
     * withWatchType returns the task itself, so each field and its array slot are the same object;
     * declaration order initializes the fields first. Masks follow Task's bit-overlap rule, e.g. 6
     * matches types 2 and 4 but not 1.
     */
    public final Task[] tasks = {this.settingTask.withWatchType(3), this.callTask.withWatchType(65535),
            this.mediaTask.withWatchType(65535), this.notificationTask.withWatchType(65535), this.cameraTask.withWatchType(65535),
            this.findMeTask.withWatchType(65535), this.clockTask.withWatchType(3),  this.calendarTask.withWatchType(65535),
            this.sensorDataTask.withWatchType(1), this.sportDataTask.withWatchType(6),
            this.pressureTask.withWatchType(3),
            this.weatherTask.withWatchType(65535),
            this.otaTask.withWatchType(3),
            this.watchCrashTask.withWatchType(3),
            this.blockingTask.withWatchType(65535),
            this.goProTask.withWatchType(2),
            this.emotionTask.withWatchType(2),
            this.achievementTask.withWatchType(3),
    };
    /**
     * Message-0 handling and the runnables posted by createTasks all run on this one thread, so
     * update passes run one at a time.
     */
    private final HandlerThread taskThread = new HandlerThread("TaskManagertaskHand");
    private Handler taskHandler;
    private class TaskHandler extends Handler {

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 0 is the only message used: it is what tasks post on change and what
            // sendUpdateMessage sends.
            case 0:
                runUpdateTasks();
                break;
            default:
                Logger.warn("TaskManager", "unknown msg " + msg.what);
                break;
            }
        }
    }

    TaskManager() {
        taskThread.start();
        // The handler needs the thread's looper, which exists only after start.
        taskHandler = new TaskHandler(taskThread.getLooper());
    }

    public synchronized static TaskManager getInstance() {
        if(instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * 通知所有任务绑定成功
     */
    public void doBindSuccessTasks() {
        for (final Task task : this.tasks) {
            try {
                // Each task gets its own try/catch, so one failure doesn't keep the rest from
                // being notified.
                task.onBindSuccess();
            } catch (Exception e) {
                Logger.error("TaskManager", "doBindSuccessTask->mUpdateTasks", e);
            }
        }
        // Follows with an update pass so tasks can act on the new binding.
        sendUpdateMessage(0);
    }

    /**
     * 通知所有任务断开连接
     */
    public void onDisconnectTasks() {
        for (Task task : this.tasks) {
            try {
                task.onDisconnect();
            } catch (Exception e) {
                Logger.error("TaskManager", "onDeviceDisconnected->mUpdateTasks", e);
            }
        }
        // Every task's state is now 0, so this pass can still hand out due tasks, but needUpdate
        // posts no delayed rechecks.
        sendUpdateMessage(0);
    }

    /**
     * 运行任务
     */
    public void runUpdateTasks() {

        for (final Task task : this.tasks) {
            // needUpdate may itself schedule a delayed recheck for a dirty, connected task that is
            // not due yet.
            if (task.needUpdate()) {
                Runnable updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                            // Reached only when run returns normally; if run throws, the task
                            // stays dirty and is handed out again after 20 s.
                            task.clearDirty();
                        } catch (Exception e) {
                            Logger.error("TaskManager", "mTaskList.mUpdateTasks run()", e);
                        }
                    }
                };
                // Stamped before the asynchronous run, so a pass within the next 20 s does not
                // hand out the same task again unless a newer change arrives.
                task.markUpdated();
                ThreadPools.getExecutor().execute(updateRunnable);
            }
        }
    }

    private void sendUpdateMessage(int msg) {
        taskHandler.sendEmptyMessage(msg);
    }

    public void updateTasks(final Context context, final int watchType) {
        Logger.debug("TaskManager", "mUpdateTasks:" + this.tasks.length);
        for (int i = 0; i < this.tasks.length; i++) {
            final Task task = this.tasks[i];
            // Creation happens synchronously here, and the change handler is attached whether or
            // not create accepted the mask.
            if (!task.isCreated()) {
                task.create(context, watchType);
                task.setChangedHandler(taskHandler, 0);
            }
            Runnable connectRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        task.connect(watchType);
                        Logger.debug("TaskManager", "onConnect:" + task);
                    } catch (Exception e) {
                        Logger.error("TaskManager", "onConnect mUpdateTasks", e);
                    }
                }
            };
            // Connects run on the executor and may finish after the update message below is
            // handled. A task connected later posts message 0 only if notifyChanged gets past its
            // dirty check.
            ThreadPools.getExecutor().execute(connectRunnable);
        }
        sendUpdateMessage(0);
        Logger.debug("TaskManager", "mUpdateTasks End");
    }

    public void createTasks(final Context context, final int watchType) {
        Logger.verbose("TaskManager", "create  " + watchType);
        for (final Task task : this.tasks) {
            // Creation is deferred to the task thread, so it is ordered with update passes. The
            // handler is attached only to tasks that were actually created.
            this.taskHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (task.create(context, watchType)) {
                            task.setChangedHandler(taskHandler, 0);
                        }
                    } catch (Exception e) {
                        Logger.error("TaskManager", "onCreate mUpdateTasks", e);
                    }
                }
            });
        }
    }

    public void destroyTasks() {
        Logger.verbose("TaskManager", "destroy  ");
        for (Task task : this.tasks) {
            try {
                // Calls onDestroy on every task directly, without destroy's mask and context
                // checks, including tasks that were never created.
                task.onDestroy();
            } catch (Exception e) {
                Logger.error("TaskManager", "onDestroy mUpdateTasks", e);
            }
        }
    }


    public void destroyTasksFor(final Context context, final int watchType) {
        Logger.verbose("TaskManager", "destroy  "+watchType);
        for (Task task : this.tasks) {
            try {
                // destroy applies the mask-overlap and same-context checks.
                task.destroy(context, watchType);
            } catch (Exception e) {
                Logger.error("TaskManager", "onDestroy mUpdateTasks", e);
            }
        }
    }

    public void destroyOtherTasks(final Context context, final int watchType) {
        Logger.verbose("TaskManager", "destroyOthers  "+watchType);
        for (Task task : this.tasks) {
            try {
                // Keeps masks of exactly 65535 and any mask sharing a bit with watchType. For
                // example, with watchType 1, masks 2 and 6 are destroyed while masks 1 and 3 are
                // kept.
                if(task.getWatchType() != 65535 && (task.getWatchType() & watchType) == 0) {
                    boolean run = false;
                    // Reads the protected context field through same-package access, so only
                    // created tasks are destroyed.
                    if (task.context != null) {
                        task.onDestroy();
                        run = true;
                    }
                    Logger.verbose("TaskManager", "destroyOthers  "+ task + " , getWatchType = "+task.getWatchType()+" " + run);
                }
            } catch (Exception e) {
                Logger.error("TaskManager", "destroyOthers mUpdateTasks", e);
            }
        }
    }
}
