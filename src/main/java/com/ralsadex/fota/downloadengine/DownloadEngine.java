/*
 * Coordinates firmware download tasks as a process-wide singleton. It keeps in-memory maps from
 * each DownloadTask to its TaskController and its listener, and persists task state through the
 * provider set in init, which must run before any call that touches mProvider. addDownloadTask
 * computes fast URLs on a pool thread and then starts the download in onPostExecute on the UI
 * thread. The controller reports back through the package-private on* callbacks, which persist the
 * task, notify its listener and drop finished, failed or canceled tasks from both maps.
 */
package com.ralsadex.fota.downloadengine;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralsadex.fota.utils.FotaLog;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadEngine {
    private static final String TAG = DownloadEngine.class.getSimpleName();
    private static DownloadEngine sInstance;
    /**
     * Stays null until init is called, so saving, lookup by database and every on* callback fail
     * before then.
     */
    private ITaskManager mProvider;
    /**
     * current task list
     */
    private HashMap<DownloadTask, TaskController> mTaskWithController;
    /**
     * call back of the task
     */
    private HashMap<DownloadTask, DownloadListener> mTaskListeners;

    /**
     * Listener from the latest addDownloadTask call with a non-null listener, used for success and
     * failure only when the task itself has no registered listener.
     */
    private DownloadListener mLastDownloadListener;

    /**
     * observers notified when the status of a task changes
     */
    private LinkedList<DownloadObserver> mTaskObservers;

    private DownloadEngine() {
        mTaskWithController = new HashMap<DownloadTask, TaskController>();
        mTaskListeners = new HashMap<DownloadTask, DownloadListener>();
        mLastDownloadListener = null;

        mTaskObservers = new LinkedList<DownloadObserver>();
    }

    /**
     * Synchronized so concurrent first calls cannot create two engines.
     */
    public synchronized static DownloadEngine getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadEngine();
        }
        return sInstance;
    }

    public void init(Context context) {
        mProvider = SqlLiteTaskManager.getInstance(this, context);
    }

    /**
     * Saves or updates by id: an id with no stored record is inserted, otherwise the stored record
     * is updated, so repeated calls never create duplicates.
     */
    public void saveDownloadTask(DownloadTask task) {
        if (task.getId() == null) {
            throw new RuntimeException("a task must have an id");
        }
        if (mProvider.findDownloadTaskById(task.getId()) == null) {
            FotaLog.d("historyTask is null");
            mProvider.saveDownloadTask(task);
        } else {
            mProvider.updateDownloadTask(task);
        }
    }

    /**
     * Add a new download task and execute it.
     *
     * @param task
     * @param listener
     * @return task id
     */
    public String addDownloadTask(DownloadTask task, DownloadListener listener) {
        FotaLog.d("addDownloadTask ");
        // Entries with the same id whose mAlive flag is false are canceled first; a live one with
        // that id is left untouched and the new task is added beside it.
        for (DownloadTask key : mTaskWithController.keySet()) {
            if (key.getId().equals(task.getId())) {
                if (key.mAlive == false) {
                    cancelDownloadTask(key, null);
                }
                 FotaLog.d("cancel same task loop ");
            }
        }
        // A null listener leaves both mTaskListeners and mLastDownloadListener as they were.
        if (listener != null) {
            mTaskListeners.put(task, listener);
            mLastDownloadListener = listener;
        }

        final TaskController controller = new TaskController(this, task);
        // calculateFastUrls runs off the UI thread in doInBackground, and downloadTask is only
        // started once it returns.
        AsyncTask<TaskController, Integer, TaskController> fastUrlTask = new AsyncTask<TaskController, Integer, TaskController>() {

            @Override
            protected TaskController doInBackground(final TaskController... taskControllers) {
                taskControllers[0].calculateFastUrls();
                return taskControllers[0];
            }

            @Override
            protected void onPostExecute(TaskController controller) {
                controller.downloadTask();
            }
        };
        // Not the serial executor: the settings screen's AsyncTask waits there for this download.
        fastUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, controller);
        // The controller is registered right after the background work is queued, and the task id
        // is returned straight away without waiting for the download.
        mTaskWithController.put(task, controller);
        FotaLog.d("addDownloadTask Get download ID :" + task.getId() + " "
                + mTaskListeners.size());
        return task.getId();
    }

    public void resumeDownloadTask(DownloadTask task, DownloadListener listener) {
        FotaLog.v(TAG, "resumeDownloadTask: " + task.getId());
        // A known controller is resumed in place; an unknown task is started fresh, which also
        // registers the listener.
        TaskController controller = mTaskWithController.get(task);
        if (controller != null) controller.resumeDownload();
        else
            addDownloadTask(task, listener);
    }

    public void cancelDownloadTask(DownloadTask task, DownloadListener listener) {
        FotaLog.v(TAG, "cancelDownloadTask: " + task.getId());
        // The given listener is stored only when the task has none yet, so an existing listener is
        // never replaced.
        if (listener != null && mTaskListeners.get(task) == null) {
            mTaskListeners.put(task, listener);
        }

        TaskController controller = mTaskWithController.get(task);
        // Without a controller there is nothing running to stop, so the task goes straight to
        // onDownloadCanceled, which deletes its stored record and notifies the listener.
        if (controller != null) controller.cancelDownload();
        else onDownloadCanceled(task);
    }

    public DownloadTask findDownloadTaskByTaskId(String taskId) {
        // Looks in the in-memory tasks first, logging the controller status on a match, then falls
        // back to the provider; an empty or null id returns null.
        if (!TextUtils.isEmpty(taskId)) {
            TaskController controller = null;
            for (DownloadTask task : mTaskWithController.keySet()) {
                if (!TextUtils.isEmpty(task.getId()) && task.getId().equals(taskId)) {
                    FotaLog.v(TAG, "findDownloadTaskByTaskId from mTaskWithController and got one");
                    controller = mTaskWithController.get(task);
                    if (controller != null) {
                        FotaLog.v(TAG, "findDownloadTaskByTaskId ongoing status : \n" +
                                controller.status());
                    }
                    return task;
                }
            }
            FotaLog.v(TAG, "findDownloadTaskById from Db");
            return mProvider.findDownloadTaskById(taskId);
        } else return null;
    }

    /**
     * Only in-memory tasks that have a controller count, and the provider is never consulted, so a
     * stored but inactive task gives false.
     */
    public boolean checkDownloadTaskByTaskIdInCache(String taskId) {
        boolean taskExist = false;
        if (!TextUtils.isEmpty(taskId)) {
            TaskController controller = null;
            for (DownloadTask task : mTaskWithController.keySet()) {
                if (!TextUtils.isEmpty(task.getId()) && task.getId().equals(taskId)) {
                    FotaLog.v(TAG, "checkDownloadTaskByTaskIdInCache from mTaskWithController and got one");
                    controller = mTaskWithController.get(task);
                    if (controller != null) {
                        taskExist = true;
                        FotaLog.v(TAG, "checkDownloadTaskByTaskIdInCache ongoing status : \n" + controller.status());
                        return taskExist;
                    }
                }
            }
            return taskExist;
        }
        return taskExist;
    }

    /**
     * Goes through every registered observer in list order on the calling thread.
     */
    public void notifyDownloadTaskStatusChanged(DownloadTask task){
        for(DownloadObserver observer : mTaskObservers){
            observer.onDownloadTaskStatusChanged(task);
        }
    }

    /**
     * Each progress callback persists the task before notifying, so a listener reading the store
     * sees the current state.
     */
    void onDownloading(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadUpdated(task);
    }

    void onDownloadStarted(DownloadTask task) {
        FotaLog.d(TAG, "onDownloadStarted ");
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadStart(task);
    }

    void onDownloadPaused(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadPaused(task);
    }

    void onDownloadResumed(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadResumed(task);
    }

    /**
     * Cancellation deletes the stored record instead of updating it, then removes the task from
     * memory after notifying.
     */
    void onDownloadCanceled(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.deleteDownloadTask(task);
        if (callback != null) callback.onDownloadCanceled(task);
        removeTask(task);
    }

    /**
     * When the task has no listener, the success is passed to mLastDownloadListener, which may
     * belong to a different task.
     */
    void onDownloadSuccessed(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadSuccessed(task);
        else {
            FotaLog.v(TAG, "DownloadListener is null " + mTaskListeners.size());
            if (mLastDownloadListener != null) mLastDownloadListener.onDownloadSuccessed(task);
        }
        removeTask(task);
    }

    /**
     * Failure mirrors success: the task is persisted, its listener or the last listener is
     * notified, and it is removed from memory.
     */
    void onDownloadFailed(DownloadTask task) {
        DownloadListener callback = mTaskListeners.get(task);
        mProvider.updateDownloadTask(task);
        if (callback != null) callback.onDownloadFailed(task);
        else {
            FotaLog.v(TAG, "DownloadListener is null " + mTaskListeners.size());
            if (mLastDownloadListener != null) mLastDownloadListener.onDownloadFailed(task);
        }
        removeTask(task);
    }

    /**
     * Both maps must be cleared together, or a later task lookup would find a stale controller or
     * a stale listener.
     */
    private void removeTask(DownloadTask task) {
        mTaskWithController.remove(task);
        mTaskListeners.remove(task);
    }

    public boolean checkAllThreadsPaused(DownloadTask task) {
        // A task with no controller has no threads running, so it counts as all paused and returns
        // true.
        TaskController controller = mTaskWithController.get(task);
        if (controller != null) {
            return controller.checkAllThreadsPaused();
        }
        return true;
    }
}
