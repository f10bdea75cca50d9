/*
 * Lets the user turn the watch anti-loss reminder on or off and pick its trigger distance. The
 * choice is stored as one packed int in WearableSettings, and SettingsSyncManager is asked to send
 * it to the watch. The int is read little-endian: byte 0 is the on/off flag and byte 1 the
 * distance code (0x00 immediate, 0x09 five meters, 0x12 ten meters). onCreate unpacks the stored
 * value, labels the distances by the profile's unit system, wires the radio buttons, then sets up
 * the switch, whose state enables or clears them.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * WatchAntiLossActivity - Interface to Watch Anti-Loss Configuration
 */
public class WatchAntiLossActivity extends Activity {

    private String logTag = "WatchAntiLossActivity";

    private WearableSettings preferences;
    private SettingsSyncManager syncManager;
    private ProfilePrefs profilePrefs;

    private Switch antiLossSwitch;
    private RadioButton immediateRadio;
    private RadioButton fiveMeterRadio;
    private RadioButton tenMeterRadio;

    /**
     * Byte 1 of the packed value; it is kept while the switch is off, so the earlier choice comes
     * back when the switch is turned on again.
     */
    private byte distanceCode;
    private boolean antiLossEnabled;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(logTag, "---OnCreate---");

        preferences = WearableSettings.getInstance(WatchAntiLossActivity.this);
        syncManager = SettingsSyncManager.getInstance(WatchAntiLossActivity.this);
        profilePrefs = ProfilePrefs.getInstance(WatchAntiLossActivity.this);

        // Inflate the View
        setContentView(R.layout.activity_settings_anti_loss);
       
        // Set Onclick Listener on Back button
        ImageButton backButton = (ImageButton) findViewById(R.id.anti_loss_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set up Display Text based on Units
        restoreSettings();
        setUpDisplayText();
        setupRadioButtons();
        setupSwitch();
    }

    private void restoreSettings(){
        Logger.i(logTag, "---RestoreSetting---");

        int antiLossValue = preferences.getAntiLossValue();

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian puts the lowest byte at index 0. Example: 0x0901 is stored as 01 09 00 00,
        // so the reminder is on with code 0x09 (five meters).
        bb.putInt(antiLossValue);

        distanceCode = bb.get(1);
        antiLossEnabled = bb.get(0) == (byte) 1;
    }

    private void syncSettings(){
        Logger.i(logTag, "---SyncSettings---");

        boolean isChecked = antiLossSwitch.isChecked();
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte toggleFlag = ((isChecked) ? (byte) 1 : (byte) 0);
        bb.put(0, toggleFlag);
        bb.put(1, distanceCode);
        // The absolute puts leave the position at 0, so this relative read takes all four bytes,
        // and bytes 2 and 3 stay zero. Example: on with code 0x12 gives 0x1201, which is 4609.
        int antiLossValue = bb.getInt();

        preferences.setAntiLossValue(antiLossValue);
        syncManager.syncAntiLossReminderStatus();
    }


    private void setUpDisplayText() {
        Logger.i(logTag, "---SetUpDisplayText---");

        TextView tvFiveMeter = (TextView) findViewById(R.id.five_meter_text);
        TextView tvTenMeter = (TextView) findViewById(R.id.ten_meter_text);

        UnitSystem unit = profilePrefs.getUnit();
        // A null unit stops onCreate with an exception; any unit other than british gets the
        // metric labels.
        if (unit == null) {
            throw new RuntimeException("The profile unit returns null!");
        }

        switch (unit) {
            case metric:
                tvFiveMeter.setText(getString(R.string.anti_loss_five_meter));
                tvTenMeter.setText(getString(R.string.anti_loss_ten_meter));
                break;
            case british:
                tvFiveMeter.setText(getString(R.string.anti_loss_five_meter_british_profile));
                tvTenMeter.setText(getString(R.string.anti_loss_ten_meter_british_profile));
                break;
            default:
                tvFiveMeter.setText(getString(R.string.anti_loss_five_meter));
                tvTenMeter.setText(getString(R.string.anti_loss_ten_meter));
                break;
        }
    }

    private void setupRadioButtons() {
        Logger.i(logTag, "---SetupRadioButton---");
        immediateRadio = (RadioButton) findViewById(R.id.radio_immediately);
        fiveMeterRadio = (RadioButton) findViewById(R.id.radio_five_meters);
        tenMeterRadio = (RadioButton) findViewById(R.id.radio_ten_meters);

        // Each listener clears the other two buttons itself, so at most one stays checked. Only a
        // change to checked stores a code and syncs, and the unchecks it causes arrive with b
        // false and do nothing.
        immediateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    fiveMeterRadio.setChecked(false);
                    tenMeterRadio.setChecked(false);
                    distanceCode = 0x00;
                    syncSettings();
                }
            }
        });

        fiveMeterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    immediateRadio.setChecked(false);
                    tenMeterRadio.setChecked(false);
                    distanceCode = 0x09;
                    syncSettings();
                }
            }
        });

        tenMeterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    immediateRadio.setChecked(false);
                    fiveMeterRadio.setChecked(false);
                    distanceCode = 0x12;
                    syncSettings();
                }
            }
        });
    }

    private void setRadioButtonStatus(boolean checked) {
        Logger.i(logTag, "---setRadioButtonStatus---");

       if (checked) {
           immediateRadio.setEnabled(true);
           fiveMeterRadio.setEnabled(true);
           tenMeterRadio.setEnabled(true);

           // Checking the matching button fires its listener, which syncs with the switch on.
           // setChecked notifies only on a change, so a button that is already checked does not
           // sync again. A code outside the three known values leaves every button unchecked and
           // sends nothing.
           if (distanceCode == 0x00) {
               immediateRadio.setChecked(true);
           } else if (distanceCode == 0x09) {
               fiveMeterRadio.setChecked(true);
           } else if (distanceCode == 0x12) {
               tenMeterRadio.setChecked(true);
           }
       } else {
           immediateRadio.setEnabled(false);
           fiveMeterRadio.setEnabled(false);
           tenMeterRadio.setEnabled(false);

           immediateRadio.setChecked(false);
           fiveMeterRadio.setChecked(false);
           tenMeterRadio.setChecked(false);

           // The unchecks above do not sync, so this call sends the off flag, with distanceCode
           // kept in byte 1.
           syncSettings();
       }
    }

    private void setupSwitch() {
        // The switch field must be assigned before setRadioButtonStatus, because that path can
        // reach syncSettings, which reads it. As a result, opening the screen can write the stored
        // value back and sync it, through a radio listener when the reminder is on or directly
        // when it is off.
        antiLossSwitch = (Switch) findViewById(R.id.switch_anti_loss);
        antiLossSwitch.setChecked(antiLossEnabled);
        setRadioButtonStatus(antiLossEnabled);
        antiLossSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setRadioButtonStatus(b);
            }
        });
    }

}
