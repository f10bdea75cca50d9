/*
 * Lets the user turn the band's do-not-disturb window on or off and pick its start and end times.
 * Each change is written to BlockTimeStore as hour:minute text, the store is marked unsynced, and
 * a "Sync_block_time" broadcast goes out, which BlockTask receives. When the user is signed in to
 * the cloud and has a profile set, the personal config is also pushed to the cloud. onResume
 * rebuilds the screen from the store and attaches the listeners again. Times are always stored in
 * 24-hour form but shown in 24-hour or 12-hour style, following the device setting.
 */
package com.obdarel.wearable.smartband2.blocking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BlockActivity extends Activity {
    private Switch blockSwitch;
    private ImageButton backButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private LinearLayout blockTimeLayout;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    /**
     * Display format chosen by parseTime and getDefaultTime as a side effect. It stays null until
     * one of them runs, so every format call below comes after one of those calls.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Shared store singleton, fetched again on each refreshBlockState.
     */
    private BlockTimeStore blockStore;
    /**
     * One Intent is reused for every sync broadcast, and its action is set again before each send.
     */
    Intent syncIntent = new Intent();

    /**
     * Follows the device's 12/24-hour system setting, so the display format can change between
     * resumes.
     */
    private boolean isUse24HourFormat() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Returns a default edge of the window: flag 0 gives 23:00 (start), flag 1 gives 07:00 (end),
     * and any other flag gives null. It also picks timeFormat, so callers can format the result
     * straight away.
     */
    private Date getDefaultTime(int timeFlag) {
        Date date = null;
        // Parsing always uses the 24-hour pattern the store keeps; only timeFormat depends on the
        // device setting.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        if (isUse24HourFormat()) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            // 12-hour display, e.g. 23:00 is shown as 11:00 PM.
            timeFormat = new SimpleDateFormat("hh:mm a");
        }

        try {
            if (0 == timeFlag) {
                date = dateFormat.parse("23:00");
            } else if (1 == timeFlag) {
                date = dateFormat.parse("07:00");
            }
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Turns stored "H:m" text into a Date. Null input returns null without touching timeFormat.
     * Unparsable text logs the stack trace and returns null.
     */
    private Date parseTime(String timeStr) {
        Date date = null;

        if (timeStr != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            if (isUse24HourFormat()) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                timeFormat = new SimpleDateFormat("hh:mm a");
            }

            try {
                // The default lenient parser accepts unpadded text, so "7:5" from the picker reads
                // as 07:05.
                date = dateFormat.parse(timeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_not_disturb);

        blockSwitch = (Switch) findViewById(R.id.block_time_switch);
        startTimeText = (TextView) findViewById(R.id.StartTime);
        endTimeText = (TextView) findViewById(R.id.EndTime);
        blockTimeLayout = (LinearLayout) findViewById(R.id.block_time);
        startTimeLayout = (RelativeLayout) findViewById(R.id.startTimeLayout);
        endTimeLayout = (RelativeLayout) findViewById(R.id.endTimeLayout);

        backButton = (ImageButton) findViewById(R.id.block_on_smartband2_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made while the screen was away show when it comes
        // back.
        refreshBlockState();
    }

    /**
     * Sets the switch and time labels from the store, then attaches the switch and time-row
     * listeners. If the store is enabled but either time is missing or unparsable, the switch is
     * turned off and the time rows are hidden. When the store is disabled, the widgets keep their
     * layout defaults.
     */
    private void refreshBlockState() {
        blockStore = BlockTimeStore.getInstance(this);
        // Initialize the widget
        if (blockStore.isEnabled()) {
            Log.i("BlockActivity", "getStates() is True");
            blockSwitch.setChecked(true);

            String get_start_time = blockStore.getStartTime();
            String get_end_time = blockStore.getEndTime();
            Date start_date = parseTime(get_start_time);
            Date end_date = parseTime(get_end_time);
            if ((start_date != null) && (end_date != null)) {
                startTimeText.setText(timeFormat.format(start_date));
                endTimeText.setText(timeFormat.format(end_date));
                blockTimeLayout.setVisibility(View.VISIBLE);
            } else {
                blockSwitch.setChecked(false);
                blockTimeLayout.setVisibility(View.INVISIBLE);
            }
        }

        // On the first resume this listener is attached only after the setChecked calls above, so
        // loading the saved state does not write to the store or broadcast.
        blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the switch is turned on, stored times are read only if the store is not yet
                // enabled. Any missing or unparsable time falls back to the 23:00/07:00 default,
                // which is written back so BlockTask has both times to send.
                if (isChecked) {
                    Date start_date = null;
                    Date end_date = null;

                    if (!blockStore.isEnabled()) {
                        Log.i("BlockActivity", "isChecked is True");

                        String get_start_time = blockStore.getStartTime();
                        String get_end_time = blockStore.getEndTime();
                        start_date = parseTime(get_start_time);
                        end_date = parseTime(get_end_time);
                    }

                    if (start_date == null) {
                        start_date = getDefaultTime(0);
                        blockStore.setTime("23:00", 0);
                    }
                    if (end_date == null) {
                        end_date = getDefaultTime(1);
                        blockStore.setTime("07:00", 1);
                    }

                    startTimeText.setText(timeFormat.format(start_date));
                    endTimeText.setText(timeFormat.format(end_date));

                    blockTimeLayout.setVisibility(View.VISIBLE);
                    // These are written before the broadcast, so when BlockTask builds its payload
                    // from the store it finds the new values.
                    blockStore.setEnabled(true);
                    blockStore.setSynced(false);
                    syncIntent.setAction("Sync_block_time");
                    sendBroadcast(syncIntent);
                } else {
                    // Turning off keeps the saved times and changes only the enabled flag, so
                    // BlockTask sends the same window with its enable byte at 0.
                    blockTimeLayout.setVisibility(View.INVISIBLE);
                    blockStore.setEnabled(false);
                    blockStore.setSynced(false);
                    syncIntent.setAction("Sync_block_time");
                    sendBroadcast(syncIntent);
                }

                // The cloud copy is pushed only when the user is signed in and a profile exists;
                // this runs for both on and off.
                if (CloudRequest.isLoggedIn()
                        && ProfilePrefs.getInstance(BlockActivity.this).isProfileSet()) {
                    CloudPersonalConfigSync.sendPersonalConfigToCloud(BlockActivity.this);
                }
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View startTime) {
                // The picker opens at the current clock time, not at the stored start time.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog startTimePickerDialog = TimePickerDialog.newInstance(
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

                                Log.v("BlockActivity", "yxy startTimePickerDialog  onTimeSet ------1");

                                // Stored without zero padding, e.g. 7:05 becomes "7:5". BlockTask
                                // splits this on ':' and reads each side as a number.
                                String timeInfo = hourOfDay + ":" + minute;

                                // The comparison is textual, so a picked 7:00 ("7:0") counts as a
                                // change from the default "07:00". An unsynced store also forces
                                // the write and broadcast, so picking the same time again retries
                                // the sync.
                                Boolean startChange = !(blockStore.getStartTime().equals(timeInfo));
                                Boolean isBlockSettingSync = !(blockStore.isSynced());
                                if (startChange || isBlockSettingSync) {
                                    Date start_date = parseTime(timeInfo);
                                    Log.i("BlockActivity", "StartTime " + timeInfo);
                                    startTimeText.setText(timeFormat.format(start_date));
                                    blockStore.setTime(timeInfo, 0);
                                    blockStore.setSynced(false);

                                    syncIntent.setAction("Sync_block_time");
                                    sendBroadcast(syncIntent);

                                    if (CloudRequest.isLoggedIn()
                                            && ProfilePrefs.getInstance(BlockActivity.this)
                                                    .isProfileSet()) {
                                        CloudPersonalConfigSync
                                                .sendPersonalConfigToCloud(BlockActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void onTimeCleared(RadialPickerLayout view) {
                                Log.v("BlockActivity",
                                        "yxy startTimePickerDialog  onTimeCleared ------1");
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        isUse24HourFormat());

                startTimePickerDialog.show(getFragmentManager(), "start_time");
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View endTime) {
                // Same flow as the start picker, but it writes slot 1 of the store instead of slot
                // 0.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog endTimePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        Log.v("BlockActivity", "yxy endTimePickerDialog  onTimeSet ------1");

                        String timeInfo = hourOfDay + ":" + minute;

                        Boolean endChange = !(blockStore.getEndTime().equals(timeInfo));
                        Boolean isBlockSettingSync = !(blockStore.isSynced());
                        if (endChange || isBlockSettingSync) {
                            Date end_date = parseTime(timeInfo);
                            Log.i("BlockActivity", "EndTime " + timeInfo);
                            endTimeText.setText(timeFormat.format(end_date));
                            blockStore.setTime(timeInfo, 1);
                            blockStore.setSynced(false);
                            syncIntent.setAction("Sync_block_time");
                            sendBroadcast(syncIntent);

                            if (CloudRequest.isLoggedIn()
                                    && ProfilePrefs.getInstance(BlockActivity.this).isProfileSet()) {
                                CloudPersonalConfigSync
                                        .sendPersonalConfigToCloud(BlockActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        Log.v("BlockActivity", "yxy endTimePickerDialog  onTimeCleared ------1");
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        isUse24HourFormat());

                endTimePickerDialog.show(getFragmentManager(), "end_time");
            }
        });

    }

}
