/*
 * Stand-in for the AOSP date picker library's com.android.datetimepicker.time.TimePickerDialog
 * (not served on Maven Central), in the form this project's callers use: newInstance(listener,
 * hour, minute, 24-hour mode), show(FragmentManager, tag) inherited from DialogFragment, and an
 * OnTimeSetListener with onTimeSet and the onTimeCleared hook (the dialog's clear button). Written
 * for this project on the platform TimePicker widget (see RadialPickerLayout).
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Holds the start time and mode set through newInstance, initialize or setStartTime, and keeps
 * them across recreation through the saved state. Each onCreateDialog builds a new picker from
 * them and returns a dialog whose OK button passes the picker's hour and minute to the listener,
 * whose Clear button calls onTimeCleared, and whose Cancel button tells the listener nothing.
 */
public class TimePickerDialog extends DialogFragment {

    private static final String KEY_HOUR = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24_HOUR = "is_24_hour_view";

    public interface OnTimeSetListener {
        /** hourOfDay is 0-23. */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);

        /** The user cleared the time instead of setting one. */
        void onTimeCleared(RadialPickerLayout view);
    }

    private OnTimeSetListener callback;
    private int initialHour;
    private int initialMinute;
    private boolean is24HourMode;
    private RadialPickerLayout timePicker;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.initialize(callback, hourOfDay, minute, is24HourMode);
        return dialog;
    }

    public void initialize(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        this.callback = callback;
        this.initialHour = hourOfDay;
        this.initialMinute = minute;
        this.is24HourMode = is24HourMode;
    }

    public void setOnTimeSetListener(OnTimeSetListener callback) {
        this.callback = callback;
    }

    public void setStartTime(int hourOfDay, int minute) {
        initialHour = hourOfDay;
        initialMinute = minute;
        if (timePicker != null) {
            timePicker.setTime(hourOfDay, minute);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            initialHour = savedInstanceState.getInt(KEY_HOUR, initialHour);
            initialMinute = savedInstanceState.getInt(KEY_MINUTE, initialMinute);
            is24HourMode = savedInstanceState.getBoolean(KEY_24_HOUR, is24HourMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (timePicker != null) {
            outState.putInt(KEY_HOUR, timePicker.getHours());
            outState.putInt(KEY_MINUTE, timePicker.getMinutes());
        }
        outState.putBoolean(KEY_24_HOUR, is24HourMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        timePicker = new RadialPickerLayout(getActivity());
        timePicker.initialize(initialHour, initialMinute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(timePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onTimeSet(timePicker, timePicker.getHours(), timePicker.getMinutes());
                        }
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onTimeCleared(timePicker);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
