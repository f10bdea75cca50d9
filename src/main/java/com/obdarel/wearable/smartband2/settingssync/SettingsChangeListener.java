/*
 * Callback run after each periodic settings sync tick.
 */
package com.obdarel.wearable.smartband2.settingssync;

public interface SettingsChangeListener {
    void onChanged();
}
