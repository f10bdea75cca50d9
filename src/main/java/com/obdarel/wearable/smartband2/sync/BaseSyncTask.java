/*
 * Gives sync tasks one way to end a sync: broadcast completion with the start and end times as
 * extras, then let the subclass schedule a delayed check whenever ActionManager reports itself
 * enabled.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Intent;

import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smarthome.ActionManager;

public abstract class BaseSyncTask extends Task {

    protected boolean isSyncPending() {
        return ActionManager.getInstance().isEnabled();
    }

    /**
     * Ends without a time range, so receivers read zero for both extras.
     */
    protected void finishSync() {
        broadcastSyncEnd(0, 0);
    }

    protected void broadcastSyncEnd(long startTime, long endTime) {
        if (context != null) {
            Intent intent = new Intent(
                    BroadcastActions.SYNC_DATA_COMPLETE_ACTION);
            intent.putExtra("start", startTime);
            intent.putExtra("end", endTime);
            context.sendBroadcast(intent);
        }
        if (isSyncPending()) {
            scheduleDelayedCheck();
        }
    }

    protected abstract void scheduleDelayedCheck();
}
