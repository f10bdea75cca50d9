/*
 * Base for history screens. Besides the history callbacks, subclasses report their item count and
 * edit mode, clear edit state, update a record and accept a pending action.
 */
package com.obdarel.wearable.ui.dashboard;

import android.app.Fragment;

public abstract class HistoryFragment extends Fragment implements HistoryCallback{

    public abstract void setPendingRunnable(Runnable action);

    public abstract void updateRecord(String status, int position, boolean isSaved);

    public abstract int getItemCount();

    public abstract boolean isEditMode();

    public abstract void clearEditState();
}
