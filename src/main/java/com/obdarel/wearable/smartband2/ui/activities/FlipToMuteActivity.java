/*
 * Lets the user turn flip-to-mute on or off and choose whether it covers incoming calls and
 * calendar events, keeping the choices in WearableSettings and asking the band to resync after
 * each change. The master switch controls the two option rows, and updateMuteSettings recomputes
 * the two flags sent to the watch so both are false whenever the switch is off. Each listener
 * writes settings, calls updateMuteSettings, then broadcasts ACTION_BLE_SYNC_SETTINGS_PROFILE with
 * the flip-to-mute command code, so the sync sees final values.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class FlipToMuteActivity extends Activity {
    private ImageButton backButton;

    private Switch muteSwitch;
    private CheckBox incomingCallCheckBox;
    private CheckBox calendarEventsCheckBox;
    private LinearLayout incomingCallLayout;
    private LinearLayout calendarEventsLayout;

    /**
     * Derives the watch flags from the stored master flag, the stored flags and the checkbox
     * states now on screen. With the master off both become false; with it on, a flag is true if
     * already stored true or its box is ticked. Example: master on, stored incoming false, box
     * ticked gives true; master off with the box ticked still gives false. The checkbox
     * preferences are not touched, so the user's choice survives turning the switch off.
     */
    private void updateMuteSettings() {
        final WearableSettings settings =
                WearableSettings.getInstance(this);
        final boolean muteOn = settings.isMuteOnWatch();
        final boolean incomingMuteOn = settings.isIncomingMuteOnWatch();
        final boolean calendarMuteOn = settings.isCalendarMuteOnWatch();
        boolean mute = muteOn ? incomingMuteOn : false;
        boolean calMute = muteOn ? calendarMuteOn : false;
        if (muteOn && incomingCallCheckBox.isChecked()) {
            mute = true;
        }
        if (muteOn && calendarEventsCheckBox.isChecked()) {
            calMute = true;
        }
        settings.setIncomingMuteOnWatch(mute);
        Log.d("FlipToMuteActivity", "setIncomingCallMuteOnWatch: " + mute);
        settings.setCalendarMuteOnWatch(calMute);
        Log.d("FlipToMuteActivity", "setCalendarEventsMuteOnWatch: " + calMute);
    }

    /**
     * Only direct children of the row are changed, and only TextViews or CheckBoxes; views nested
     * deeper keep their state.
     */
    private void setLayoutEnabled(LinearLayout view, boolean value) {
        view.setEnabled(value);
        view.setClickable(value);
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof TextView) {
                v.setEnabled(value);
                v.setClickable(value);
            }
            if (v instanceof CheckBox) {
                v.setEnabled(value);
                v.setClickable(value);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flip_to_mute);

        backButton = (ImageButton) findViewById(R.id.flip_to_mute_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipToMuteActivity.this.finish();
            }
        });

        incomingCallLayout = (LinearLayout) findViewById(R.id.incoming_call_mute_layout);
        calendarEventsLayout = (LinearLayout) findViewById(R.id.calendar_events_layout);

        muteSwitch = (Switch) findViewById(R.id.flip_to_mute_switch);
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved before updateMuteSettings runs because that method reads the master flag
                // back from settings, not from the switch.
                WearableSettings.getInstance(FlipToMuteActivity.this).setMuteOnWatch(isChecked);

                setLayoutEnabled(incomingCallLayout, isChecked);
                setLayoutEnabled(calendarEventsLayout, isChecked);

                updateMuteSettings();

                Intent intent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                intent.putExtra("extra.sync.event.id", Command.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.code);
                sendBroadcast(intent);

            }
        });

        incomingCallCheckBox = (CheckBox) findViewById(R.id.incoming_call_mute_checkbox);
        incomingCallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final WearableSettings settings =
                        WearableSettings.getInstance(FlipToMuteActivity.this);

                // The watch flag is set from the box, then updateMuteSettings may override it:
                // with the master off it goes back to false while the checkbox preference keeps
                // the tick.
                settings.setIncomingMuteOnWatch(isChecked);
                settings.setIncomingMuteCheckBox(isChecked);
                updateMuteSettings();

                Intent intent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                intent.putExtra("extra.sync.event.id", Command.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.code);
                sendBroadcast(intent);

            }
        });

        calendarEventsCheckBox = (CheckBox) findViewById(R.id.calendar_events_checkbox);
        calendarEventsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final WearableSettings settings =
                        WearableSettings.getInstance(FlipToMuteActivity.this);

                // Same pattern as the incoming-call box, so calendar muting is only sent as on
                // while the master switch is on.
                settings.setCalendarMuteOnWatch(isChecked);
                settings.setCalendarEventsMuteCheckBox(isChecked);

                updateMuteSettings();

                Intent intent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                intent.putExtra("extra.sync.event.id", Command.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.code);
                sendBroadcast(intent);

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        final WearableSettings settings =
                WearableSettings.getInstance(FlipToMuteActivity.this);

        // setChecked fires the listener only when the state changes, so a differing stored value
        // also saves, updates the rows and broadcasts here. updateMuteSettings runs before the
        // boxes are restored, so it sees what they showed before this call.
        muteSwitch.setChecked(settings.isMuteOnWatch());
        updateMuteSettings();

        // Restoring the boxes can likewise fire their listeners, which rewrite the watch flags and
        // broadcast a sync.
        calendarEventsCheckBox.setChecked(settings.isCalendarEventsMuteCheckBox());
        incomingCallCheckBox.setChecked(settings.isIncomingMuteCheckBox());

        // Rows are enabled from the stored flag directly, which covers the case where the switch
        // did not change and its listener never ran.
        setLayoutEnabled(incomingCallLayout, settings.isMuteOnWatch());
        setLayoutEnabled(calendarEventsLayout, settings.isMuteOnWatch());

    }
}
