/*
 * Callbacks for reloading history data and for leaving edit mode.
 */
package com.obdarel.wearable.ui.dashboard;

public interface HistoryCallback {
    void refreshData();

    void exitEditMode();
}
