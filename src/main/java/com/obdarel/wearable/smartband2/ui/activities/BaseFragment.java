/*
 * Abstract base for fragments that share one SettingsSyncManager: onCreate stores the manager's
 * instance in appState, and refresh asks it to sync alarm reminder status.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;

public abstract class BaseFragment extends Fragment {
    SettingsSyncManager appState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = SettingsSyncManager.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void refresh(final int caller) {
        // The caller argument is ignored. appState is only set in onCreate, so refresh must not
        // run before that.
        appState.syncAlarmReminderStatus();
    }

}
