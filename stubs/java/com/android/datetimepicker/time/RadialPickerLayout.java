/*
 * Stand-in for the AOSP date picker library's com.android.datetimepicker.time.RadialPickerLayout
 * (not served on Maven Central), the view that holds the picked time and that the time picker
 * hands to its listener. Written for this project: it wraps the platform TimePicker widget instead
 * of drawing a clock face.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {

    private final TimePicker picker;

    public RadialPickerLayout(Context context) {
        super(context);
        picker = new TimePicker(context);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void initialize(int hourOfDay, int minute, boolean is24HourMode) {
        picker.setIs24HourView(is24HourMode);
        setTime(hourOfDay, minute);
    }

    public void setTime(int hourOfDay, int minute) {
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
    }

    /** 0-23 */
    public int getHours() {
        return picker.getHour();
    }

    public int getMinutes() {
        return picker.getMinute();
    }

    public boolean is24HourMode() {
        return picker.is24HourView();
    }
}
