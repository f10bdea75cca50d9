/*
 * Stand-in for the AOSP date picker library's com.android.datetimepicker.date.DatePickerDialog
 * (not served on Maven Central). Written for this project from what its callers use: newInstance
 * with a listener and a starting date, OnDateSetListener, and show(FragmentManager, tag) inherited
 * from DialogFragment. The dialog is the platform's date picker; the picked year, month (0-11) and
 * day go to the listener when the user confirms.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear,
            int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.initialize(callback, year, monthOfYear, dayOfMonth);
        return dialog;
    }

    public void initialize(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        this.callback = callback;
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        callback = listener;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt(KEY_YEAR, year);
            month = savedInstanceState.getInt(KEY_MONTH, month);
            day = savedInstanceState.getInt(KEY_DAY, day);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_YEAR, year);
        outState.putInt(KEY_MONTH, month);
        outState.putInt(KEY_DAY, day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        year = y;
                        month = m;
                        day = d;
                        if (callback != null) {
                            callback.onDateSet(DatePickerDialog.this, y, m, d);
                        }
                    }
                }, year, month, day);
    }
}
