/*
 * Base class for background jobs keyed by a watch-type bit mask. A job is created, connected and
 * destroyed only for watch types that share a bit with its own mask, and an incoming 65535 creates
 * only jobs whose own mask is exactly 65535. Between creation and destruction it tracks whether
 * its data is dirty, when it last changed and when it was last updated. notifyChanged marks a
 * change and, while connected, posts the owner's message; the owner then checks needUpdate, calls
 * markUpdated, runs the task and calls clearDirty. tryCount counts update calls and, once above 3,
 * stops needUpdate from firing until the next notifyChanged resets it.
 */
package com.obdarel.wearable.common;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.obdarel.wearable.smartband2.util.Logger;

public abstract class Task implements Runnable {
    /**
     * True from reset until clearDirty sees no change newer than the last update. While it is true
     * and tryCount is 3 or less, notifyChanged only logs.
     */
    private boolean dirty;
    protected Context context;
    /**
     * Set through setChangedHandler. A changedMessage of -1 means there is nothing to send, and
     * onDestroy resets both fields.
     */
    private Handler changedHandler;
    private int changedMessage;
    /**
     * uptimeMillis stamps compared by needUpdate and clearDirty; a change newer than the last
     * update forces a run.
     */
    private long lastUpdateTime;
    private long lastChangedTime;
    /**
     * Guards dirty, tryCount and the timestamps across the handler thread and worker threads.
     */
    protected Object lock;
    private int watchType;
    /**
     * 1 means connected (see isConnected); any other value means not connected.
     */
    protected int state;
    private int connectedWatchType; //当前连接的手表类型
    /**
     * Incremented by update. Above 3 it disables needUpdate and lets notifyChanged bypass its
     * dirty check; notifyChanged then resets it to 0.
     */
    private int tryCount;

    public Task() {
        this.watchType = 0;
        this.connectedWatchType = 0;
        this.tryCount = 0;
        this.changedMessage = -1;
        this.context = null;
        this.lock = new Object();
        // reset leaves dirty true and lastUpdateTime 0, so once a context is set the first
        // needUpdate returns true because lastChangedTime is later than 0.
        reset();
        this.state = 0;
    }

    public boolean isCreated() {
        return this.context != null;
    }

    public boolean create(Context context, int watchType) {
        boolean toCreate = false;
        // Example: own mask 3 with watchType 2 gives 3 & 2 = 2, so the task is created; own mask 2
        // with watchType 1 gives 0, so it is skipped.
        if (watchType != 65535) {
            if ((this.watchType & watchType) > 0) {
                toCreate = true;
            }
        } else if (this.watchType == watchType) {
            toCreate = true;
        }
        Logger.verbose("P-TaskTag", "Task[create][" + this + "] to create " + watchType + " ," + toCreate);
        if (toCreate) {
            // A second create is refused, so onCreate runs at most once until onDestroy clears the
            // context.
            if (this.context == null) {
                onCreate(context);
                return true;
            }
            Logger.verbose("P-TaskTag", "Task create[" + this + "] onCreate not run,it has created ");
            return false;
        }
        Logger.verbose("P-TaskTag",
                "Task create[" + this + "] onCreate not run. mWatchType=" + this.watchType + " , watchType=" + watchType);
        return false;
    }

    protected void onCreate(Context context) {
        Logger.verbose("P-TaskTag", "Task[onCreate][" + this + "] " + this.watchType + " " + context);
        this.context = context;
    }

    /**
     * Returns this so masks can be set inline while a task list is built.
     */
    public Task withWatchType(int watchType) {
        this.watchType = watchType;
        return this;
    }

    public int getWatchType() {
        return this.watchType;
    }

    public int getConnectedWatchType() {
        return this.connectedWatchType;
    }

    public boolean isConnected() {
        return this.state == 1;
    }

    public void onBindSuccess() {
        Logger.verbose("P-TaskTag", "Task[onBindSuccess][" + this + "] ");
    }

    public void connect(int watchType) {
        // Stored even when the masks don't overlap, so getConnectedWatchType always reflects the
        // latest connect call.
        this.connectedWatchType = watchType;
        if ((this.watchType & watchType) != 0) {
            onConnect();
        }else {
            Logger.verbose("P-TaskTag",
                    "Task onConnect[" + this + "] not run. mWatchType=" + this.watchType + " , watchType=" + watchType);
        }
    }

    protected void onConnect() {
        // State is set before notifyChanged, because notifyChanged only posts the message while
        // state is 1. If the task is still dirty with tryCount 3 or less, that call only logs.
        this.state = 1;
        Logger.verbose("P-TaskTag", "Task[onConnect][" + this + "]" + this.watchType + " ");
        notifyChanged();
    }

    public void onDisconnect() {
        // Leaves dirty and the timestamps untouched; once state is 0, notifyChanged and needUpdate
        // stop posting messages.
        this.state = 0;
        Logger.verbose("P-TaskTag", "Task[onDisconnect][" + this + "]" + this.watchType + " ");
    }

    public int getPriority() {
        return 0;
    }

    public void setChangedHandler(Handler changedHandler, int changedMessage) {
        this.changedHandler = changedHandler;
        this.changedMessage = changedMessage;
        Logger.debug("P-TaskTag", "Task[setChangedHandler][" + this + "] ");
    }

    protected void onDestroy() {
        Logger.debug("P-TaskTag", "Task[onDestroy][" + this + "]" + this.watchType + " " + this.context);
        // Clearing the handler and message stops later posts. Clearing context makes isCreated
        // false and makes needUpdate return false.
        this.changedHandler = null;
        this.changedMessage = -1;
        this.context = null;
    }


    public void destroy(Context context, int watchType) {
        // Requires both an overlapping mask and the same context reference passed to create. A
        // task that was never created only matches a null context, and the next check then skips
        // it.
        if ((this.watchType & watchType) == 0 || context != this.context) {
            Logger.verbose("P-TaskTag",
                    "Task onDestroy[" + this + "] not run. mWatchType=" + this.watchType + " , watchType=" + watchType+";Context:" +this.context +","+context);
            return;
        }
        if (this.context != null) {
            onDestroy();
        }
    }

    public void reset() {
        this.lastUpdateTime = 0;
        this.lastChangedTime = SystemClock.uptimeMillis();
        this.dirty = true;
        Logger.debug("P-TaskTag", "Task[reset][" + this + "] ");
    }

    public void markUpdated() {
        synchronized (this.lock) {
            // Stamps an update without counting a try, so tryCount does not move toward its limit.
            this.lastUpdateTime = SystemClock.uptimeMillis();
        }
    }

    public void update() {
        synchronized (this.lock) {
            // Each call counts as a try. After four calls with no notifyChanged, tryCount is 4 and
            // needUpdate stops returning true.
            ++this.tryCount;
            this.lastUpdateTime = SystemClock.uptimeMillis();
            Logger.info("P-TaskTag", "Task[update][" + this + "] at mTimeChanged=" + this.lastChangedTime + ",mTimeUpdate=" + this.lastUpdateTime + ",tryCount=" + this.tryCount + " ");
        }
    }

    public void notifyChanged() {
        synchronized (this.lock) {
            // Coalesces changes: while the task is dirty, only an exhausted tryCount gets through.
            // The new lastChangedTime then exceeds lastUpdateTime, so needUpdate will want a run.
            if (!this.dirty || this.tryCount > 3) {
                this.lastChangedTime = SystemClock.uptimeMillis();
                this.dirty = true;
                if (this.state == 1 && this.changedHandler != null && this.changedMessage != -1) {
                    this.changedHandler.sendEmptyMessage(this.changedMessage);
                    Logger.info("P-TaskTag", "Task[changed][" + this + "]" + this.watchType + " at " + this.lastChangedTime + ",tryCount=" + this.tryCount + " ");
                } else {
                    Logger.info("P-TaskTag", "Task[changed][" + this + "] do changed ,mState=" + this.state + "," + this.changedHandler + "," + this.changedMessage + ",tryCount=" + this.tryCount + " ");
                }
                this.tryCount = 0;
                return;
            }
            Logger.info("P-TaskTag", "Task[changed][" + this + "] do changed ,already changed  mDirty=" + this.dirty + ",tryCount=" + this.tryCount + " ");
        }
    }

    public boolean needUpdate() {
        boolean run = false;
        synchronized (this.lock) {
            if (this.context != null && this.tryCount <= 3) {
                // Runs when the task is dirty and its last update is more than 20000 ms old, or
                // when a change is newer than the last update. Example: updated at 50000, dirty,
                // checked at 60000: only 10000 ms have passed and there is no newer change, so it
                // does not run.
                if ((this.dirty && SystemClock.uptimeMillis() - this.lastUpdateTime > 20000) || this.lastChangedTime > this.lastUpdateTime) {
                    run = true;
                }
                // Not due yet, so the change message is posted again in 10000 ms to repeat the
                // check while the task stays dirty and connected.
                if (!run && this.dirty && this.state == 1 && this.changedHandler != null && this.changedMessage != -1) {
                    this.changedHandler.sendEmptyMessageDelayed(this.changedMessage,10000);
                }
                if(this.dirty) {
                    Logger.info("P-TaskTag", "Task[needUpdate][" + this + "] run=" + run + ", " + this.dirty + ", " + this.lastChangedTime + ">?" + this.lastUpdateTime + ", now=" + SystemClock.uptimeMillis() + " ");
                }
            }
        }
        return run;
    }

    public void clearDirty() {
        synchronized (this.lock) {
            // A change stamped during or after the run keeps dirty set for the next pass.
            if (this.lastChangedTime <= this.lastUpdateTime) {
                this.dirty = false;
                Logger.debug("P-TaskTag", "Task[promote][" + this + "]");
            }
        }
    }

    public void removeCallback(Runnable runnable) {
        // Does nothing when no handler is set, as before setChangedHandler or after onDestroy;
        // postCallback behaves the same way.
        if (this.changedHandler != null) {
            this.changedHandler.removeCallbacks(runnable);
        }
    }

    public void postCallback(Runnable runnable, int delay) {
        if (this.changedHandler != null) {
            this.changedHandler.postDelayed(runnable, delay);
        }
    }
}
