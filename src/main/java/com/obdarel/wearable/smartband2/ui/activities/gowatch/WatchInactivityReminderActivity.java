/*
 * Drives a settings screen for an inactivity reminder: an on/off switch, an interval in minutes
 * and a start and end time of day. onCreate first attaches the views and listeners, then
 * restoreSettings unpacks two packed integers from WearableSettings into byte fields and renders
 * them. Each change made through the switch, the plus/minus buttons or a time picker updates those
 * byte fields and the shown text. Then saveSettings repacks every field into the same two
 * little-endian integers and asks SettingsSyncManager to sync. The 12/24-hour flag is read again
 * on restart so the time texts follow the system setting.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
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
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Activity for setting inactivity reminder switch value and time interval value.
 *
 */

public class WatchInactivityReminderActivity extends Activity {
    private String logTag = "WatchInactivityReminderDebug";
    private WearableSettings preferences;
    private SettingsSyncManager syncManager;

    private Switch reminderSwitch;
    private ImageButton timeMinusButton;
    private ImageButton timePlusButton;
    private TextView hourValueView;
    private TextView minValueView;
    private TextView hourUnitView;
    private TextView minUnitView;
    private RelativeLayout startTimeArea;
    private RelativeLayout endTimeArea;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView startMenuItem;
    private TextView endMenuItem;
    private LinearLayout leftEmptySpace;
    private LinearLayout rightEmptySpace;

    /**
     * Reminder interval in minutes; the buttons move it in steps of 30 (0x1e) toward 30 or 120
     * (0x78), values that fit in a signed byte whose maximum is 127.
     */
    private byte reminderInterval;
    /**
     * Start and end time of day as set by the picker, hour 0-23 and minute 0-59; these four bytes
     * are packed in this order into the stored time integer.
     */
    private byte startHour;
    private byte startMinute;
    private byte endHour;
    private byte endMinute;

    /**
     * is24HourFormat picks the text pattern and the picker mode; was24HourFormat remembers the
     * format the time texts were last drawn with, so onRestart can tell whether they need
     * redrawing.
     */
    private boolean is24HourFormat;
    private boolean was24HourFormat;

    /**
     * Order matters: bindViews must run before restoreSettings, which writes to the bound views,
     * and setOnClickListener makes a view clickable, so applySwitchState's setClickable(false)
     * only holds when it runs after the listeners are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "---OnCreate---");
        preferences = WearableSettings.getInstance(this);
        syncManager = SettingsSyncManager.getInstance(this);

        setContentView(R.layout.activity_settings_inactivity_reminder);

        // Back to previous activity
        ImageButton backButton = (ImageButton) findViewById(R.id.inactivity_reminder_back_button);
        // Settings are already saved on each change, so finishing here writes nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WatchInactivityReminderActivity.this.finish();
            }
        });

        //Bind View
        bindViews();
        //Restore settings
        restoreSettings();

    }

    /**
     * Bind views.
     */
    private void bindViews() {
        //Bind View
        timeMinusButton = (ImageButton)findViewById(R.id.inactivity_reminder_time_minus_button);
        timePlusButton = (ImageButton)findViewById(R.id.inactivity_reminder_time_plus_button);
        hourValueView = (TextView)findViewById(R.id.inactivity_reminder_set_time_hour_value);
        minValueView = (TextView)findViewById(R.id.inactivity_reminder_set_time_min_value);
        hourUnitView = (TextView)findViewById(R.id.inactivity_reminder_time_unit_hour);
        minUnitView = (TextView)findViewById(R.id.inactivity_reminder_time_unit_min);
        leftEmptySpace = (LinearLayout) findViewById(R.id.time_setting_left_empty_space);
        rightEmptySpace = (LinearLayout) findViewById(R.id.time_setting_right_empty_space);
        reminderSwitch = (Switch) findViewById(R.id.switch_inactivity_reminder);
        //Register listener
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires on user taps and also when restoreSettings calls setChecked with a different
            // value, so a restore that flips the switch also saves and syncs the restored values.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(logTag, "---Switch Check Is Changed---");
                boolean checked = reminderSwitch.isChecked();
                // Passing the current interval lets the enabled path grey the minus or plus icon
                // when the interval sits at a limit.
                applySwitchState(checked, reminderInterval);
                saveSettings();
            }
        });

        timeMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logTag, "---Minus Button Is Clicked---");
                // At 120 the plus icon is grey, so stepping down must make it active again; for
                // example 120 becomes 90 and plus returns to its normal icon.
                if (reminderInterval == 0x78) {
                    reminderInterval = (byte)(reminderInterval - 0x1e);
                    timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
                    updateIntervalText(reminderInterval);
                    saveSettings();
                } else if(reminderInterval > 0x1e) {
                    // Above 30 the interval just steps down; reaching 30 (for example from 60)
                    // greys the minus icon, and at 30 itself a click changes nothing and saves
                    // nothing.
                    reminderInterval = (byte)(reminderInterval - 0x1e);
                    if (reminderInterval == 0x1e) {
                        timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
                    }
                    updateIntervalText(reminderInterval);
                    saveSettings();
                }
            }
        });
        timePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(logTag, "---Plus Button Is Clicked---");
                // Mirror of the minus handler: leaving 30 makes the minus icon active again (30
                // becomes 60), reaching 120 greys the plus icon, and at 120 a click does nothing.
                if (reminderInterval == 0x1e) {
                    reminderInterval = (byte)(reminderInterval + 0x1e);
                    timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
                    updateIntervalText(reminderInterval);
                    saveSettings();
                } else if(reminderInterval < 0x78) {
                    reminderInterval = (byte)(reminderInterval + 0x1e);
                    if (reminderInterval == 0x78) {
                        timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
                    }
                    updateIntervalText(reminderInterval);
                    saveSettings();
                }
            }
        });
        startTimeArea = (RelativeLayout) findViewById(R.id.start_time_area);
        startTimeView = (TextView) findViewById(R.id.text_view_start_time);
        startTimeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog.OnTimeSetListener onStartTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        Logger.log(logTag, "Start Time Picker Dialog is cleared!");
                    }

                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
                        Logger.log(logTag, "Start Time Picker Dialog is set!");
                        // Picker values 0-23 and 0-59 fit in a byte without loss; the new time is
                        // shown and saved at once, while clearing the dialog leaves the fields
                        // unchanged.
                        startHour = (byte) hour;
                        startMinute = (byte) minute;
                        updateTimeText(startTimeView, startHour, startMinute);
                        saveSettings();
                    }
                };
                // The dialog opens at the current clock time rather than the saved start time, in
                // the mode matching the system 12/24-hour setting.
                TimePickerDialog startTimeDialog = TimePickerDialog.newInstance(
                        onStartTimeListener, /* Callback */
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        is24HourFormat
                );
                startTimeDialog.show(getFragmentManager(), "StartTimePickerDialog");
            }
        });
        endTimeArea = (RelativeLayout) findViewById(R.id.end_time_area);
        endTimeView = (TextView) findViewById(R.id.text_view_end_time);
        // Same flow as the start area, but it writes endHour and endMinute, which are packed into
        // the upper two bytes of the stored time.
        endTimeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog.OnTimeSetListener onEndTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeCleared(RadialPickerLayout view) {
                        Logger.log(logTag, "End Time Picker Dialog is cleared!");
                    }

                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
                        Logger.log(logTag, "End Time Picker Dialog is set!");
                        endHour = (byte) hour;
                        endMinute = (byte) minute;
                        updateTimeText(endTimeView, endHour, endMinute);
                        saveSettings();
                    }
                };
                TimePickerDialog endTimeDialog = TimePickerDialog.newInstance(
                        onEndTimeListener, /* Callback */
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        is24HourFormat
                );
                endTimeDialog.show(getFragmentManager(), "EndTimePickerDialog");
            }
        });
        startMenuItem = (TextView) findViewById(R.id.start_menu_item);
        endMenuItem = (TextView) findViewById(R.id.end_menu_item);

    }

    /**
     * Update time text by hour & minute (according to 12/24h time format)
     * @param timeView View of time to update
     * @param hour parameter of Hour
     * @param minute parameter of Minute
     */
    private void updateTimeText(TextView timeView, int hour, int minute) {
        // Builds a string such as "19:5" and parses it with the HH:mm pattern, which accepts
        // single digits, then formats the date; 19 and 5 give "19:05" in 24-hour mode or "07:05
        // PM" in 12-hour mode, with the AM/PM text following the default locale. Parsing and
        // formatting both use the default time zone, so the hour comes back unchanged.
        Date date = parseTime(hour + ":" + minute);
        SimpleDateFormat simpleDateFormat = is24HourFormat ?
                new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm a");
        timeView.setText(simpleDateFormat.format(date));
    }

    /**
     * Parse time string to a date object
     * @param time time string
     * @return date object of the time string
     */
    private Date parseTime(String time) {
        Date date = null;
        // Only the hour and minute of the parsed date are used by the caller; on a parse error the
        // stack trace is printed and null is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Get system 12/24 format time setting
     * @return System time format
     */
    private boolean check24HourFormat() {
        // Reads the system 12/24-hour preference for this context; called on restore and on each
        // restart.
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Set view according to Switch On/Off
     * If checked, all views are in enable status
     * If unchecked, all views are in disable status
     * @param isChecked whether the switch is on
     * @param interval current reminder interval in minutes
     */
    private void applySwitchState(boolean isChecked, byte interval) {
        Logger.log(logTag, "setSwitchControlView");
        // Only the interval buttons and the two time areas are toggled; the switch itself stays
        // usable so the reminder can be turned back on.
        timeMinusButton.setClickable(isChecked);
        timePlusButton.setClickable(isChecked);
        startTimeArea.setClickable(isChecked);
        endTimeArea.setClickable(isChecked);
        if (!isChecked) {
            applyDisabledColors();
        } else {
            applyEnabledColors(interval);
        }
    }


    /**
     * Splits minutes into hours and remainder and hides any zero part: 90 shows 1 hour and 30 min,
     * 60 shows only the hour, 30 only the minutes. The spacers are hidden only when both parts
     * show, so they stay visible when one part or neither part is shown.
     */
    private void updateIntervalText(byte interval) {
        int timeInterval = interval;
        int intervalHour = timeInterval / 60;
        int intervalMin = timeInterval % 60;

        if (intervalHour > 0) {
            hourUnitView.setVisibility(View.VISIBLE);
            hourValueView.setVisibility(View.VISIBLE);
            hourValueView.setText(String.valueOf(intervalHour));
        } else {
            hourUnitView.setVisibility(View.GONE);
            hourValueView.setVisibility(View.GONE);
        }
        if (intervalMin > 0) {
            minUnitView.setVisibility(View.VISIBLE);
            minValueView.setVisibility(View.VISIBLE);
            minValueView.setText(String.valueOf(intervalMin));
        } else {
            minUnitView.setVisibility(View.GONE);
            minValueView.setVisibility(View.GONE);
        }
        if(intervalHour > 0 && intervalMin > 0) {
            leftEmptySpace.setVisibility(View.GONE);
            rightEmptySpace.setVisibility(View.GONE);
        } else {
            leftEmptySpace.setVisibility(View.VISIBLE);
            rightEmptySpace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Greys both icons and all texts whatever the interval; the clickable state is set separately
     * in applySwitchState.
     */
    private void applyDisabledColors() {
        timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
        timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
        hourValueView.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        minValueView.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        startTimeView.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        endTimeView.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        startMenuItem.setTextColor(getResources().getColor(R.color.color_sub_content_text));
        endMenuItem.setTextColor(getResources().getColor(R.color.color_sub_content_text));
    }

    private void applyEnabledColors(byte interval) {
        // At a limit the button that would leave the range is greyed: 30 greys minus, 120 greys
        // plus, and any other value shows both as active.
        if (interval == 0x1e) {
            timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
            timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
        } else if (interval == 0x78) {
            timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
            timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
        } else {
            timeMinusButton.setImageResource(R.drawable.watch_screen_wake_up_minus);
            timePlusButton.setImageResource(R.drawable.watch_screen_wake_up_plus);
        }
        hourValueView.setTextColor(getResources().getColor(R.color.menu_item_selected_text));
        minValueView.setTextColor(getResources().getColor(R.color.menu_item_selected_text));
        startTimeView.setTextColor(getResources().getColor(R.color.color_content_text));
        endTimeView.setTextColor(getResources().getColor(R.color.color_content_text));
        startMenuItem.setTextColor(getResources().getColor(R.color.color_content_text));
        endMenuItem.setTextColor(getResources().getColor(R.color.color_content_text));
    }

    /**
     * Restore settings in preference
     */
    private void restoreSettings() {
        Logger.log(logTag, "---Restore Switch Inactivity Time Setting---");
        //Restore start/end time from preference
        int savedStartEndTime = preferences.getInactivityReminderTime();
        // The stored int is written in little-endian order, so index 0 holds its lowest byte;
        // start 22:30 and end 07:00 are stored as 22 + 30*256 + 7*65536 = 466454.
        ByteBuffer startEndTimeBuffer = ByteBuffer.allocate(4);
        startEndTimeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        startEndTimeBuffer.putInt(savedStartEndTime);
        Logger.log(logTag,
                "Restored StartEndTime from Shared Preference is: " + savedStartEndTime);
        startHour = startEndTimeBuffer.get(0);
        startMinute = startEndTimeBuffer.get(1);
        endHour = startEndTimeBuffer.get(2);
        endMinute = startEndTimeBuffer.get(3);
        // The format flag must be read before the two updateTimeText calls, since they choose the
        // pattern from it.
        is24HourFormat = check24HourFormat();
        was24HourFormat = is24HourFormat;
        updateTimeText(startTimeView, startHour, startMinute);
        updateTimeText(endTimeView, endHour, endMinute);

        //Restore switch value
        int inactivityReminderValue = preferences.getInactivityReminderValue();
        // The switch value packs the on flag in byte 0 and the interval in byte 1; on with 60
        // minutes is stored as 1 + 60*256 = 15361.
        ByteBuffer switchValueBuffer = ByteBuffer.allocate(4);
        switchValueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        switchValueBuffer.putInt(inactivityReminderValue);
        boolean restoredValue;
        Logger.log(logTag, "set switch check in restore process");
        reminderInterval = switchValueBuffer.get(1);
        updateIntervalText(reminderInterval);
        // Only a flag byte of exactly 1 counts as on; any other value restores the switch as off.
        if(switchValueBuffer.get(0) == 1) {
            restoredValue = true;
        } else {
            restoredValue = false;
        }
        // setChecked does not call the listener when the state is unchanged, so the controls are
        // set up directly here; otherwise setChecked triggers the listener, which applies the
        // state and also saves and syncs.
        if(reminderSwitch.isChecked() == restoredValue) {
            applySwitchState(restoredValue, reminderInterval);
        } else {
            reminderSwitch.setChecked(restoredValue);
        }
    }

    /**
     * Save settings in preference and sync them
     */
    private void saveSettings() {
        Logger.log(logTag, "---Sync Inactivity Reminder Switch and Time Value Settings---");
        // The whole state is rewritten each time, whichever control changed, with the on flag
        // taken from the switch as it now stands.
        boolean isSwitchChecked = reminderSwitch.isChecked();
        //save SwitchValue to Preference
        ByteBuffer inActivityAlertValueBuffer = ByteBuffer.allocate(4);
        inActivityAlertValueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte inActivityValue = 0;
        if(isSwitchChecked) {
            inActivityValue = 1;
        } else {
            inActivityValue = 0;
        }
        // Absolute put(index, b) leaves the position at 0, so getInt() reads all four bytes back
        // as one little-endian int; bytes 2 and 3 stay zero from allocate.
        inActivityAlertValueBuffer.put(0, inActivityValue);
        inActivityAlertValueBuffer.put(1, reminderInterval);
        preferences.setInactivityReminderValue(inActivityAlertValueBuffer.getInt());
        //Save Start/End Time to Preference
        ByteBuffer startEndTimeBuffer = ByteBuffer.allocate(4);
        startEndTimeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Same layout that restoreSettings reads: start hour, start minute, end hour, end minute
        // from the lowest byte upward.
        startEndTimeBuffer.put(0, startHour);
        startEndTimeBuffer.put(1, startMinute);
        startEndTimeBuffer.put(2, endHour);
        startEndTimeBuffer.put(3, endMinute);
        // The sync request follows both preference writes.
        preferences.setInactivityReminderTime(startEndTimeBuffer.getInt());
        //SyncSettings
        syncManager.syncInactivityReminderStatus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log(logTag, "---OnRestart---");
        // The system setting may have changed while the activity was stopped; the texts are
        // redrawn only when the format differs from the one they were drawn with, and the new flag
        // also sets the mode of pickers opened later.
        is24HourFormat = check24HourFormat();
        if(is24HourFormat != was24HourFormat) {
            updateTimeText(startTimeView, startHour, startMinute);
            updateTimeText(endTimeView, endHour, endMinute);
            was24HourFormat = is24HourFormat;
        }
    }

}
