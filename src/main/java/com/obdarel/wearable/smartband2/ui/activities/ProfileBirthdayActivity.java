/*
 * Lets the user edit the stored birth date with three number pickers for day, month and year,
 * placed in the order given by the system date format. The date is read from ProfilePrefs on
 * create; each picker's listener updates selectedYear, selectedMonth or selectedDay, then clamps
 * the date so it cannot pass today and refits the day picker's maximum to the chosen month. Save
 * writes the pending date back and marks the profile age as set; cancel closes without writing.
 * Months are 1-based in the preferences and on the month picker but 0-based in selectedMonth and
 * in Calendar, hence the plus or minus one at every transfer.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.view.NumberPicker;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class ProfileBirthdayActivity extends Activity {

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    private ProfilePrefs preferences;
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private EditText editYear;
    private EditText editMonth;
    private EditText editDay;

    private ImageView saveLayout;
    private ImageView cancelLayout;

    /**
     * Working copy of the chosen date, changed by the listeners and the clamp methods;
     * selectedMonth is 0-based.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public static int pendingPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_age_datepicker);
        preferences = ProfilePrefs.getInstance(this);
        cancelLayout = (ImageView) findViewById(R.id.cancel_button);
        saveLayout = (ImageView) findViewById(R.id.set_save);
        firstText = (TextView) findViewById(R.id.first_text);
        secondText = (TextView) findViewById(R.id.second_text);
        thirdText = (TextView) findViewById(R.id.third_text);
        int initialDayValue = preferences.getBirthDay();
        int initialYearValue = preferences.getBirthYear();
        int initialMonthValue = preferences.getBirthMonth()-1;
        selectedDay = preferences.getBirthDay();
        selectedMonth = preferences.getBirthMonth()-1;
        selectedYear = preferences.getBirthYear();
        Log.d("ProfileBirthdayActivity", "initDayValue = " + initialDayValue);
        Log.d("ProfileBirthdayActivity", "initYearValue= " + initialYearValue);
        Log.d("ProfileBirthdayActivity", "initMonthValue = " + initialMonthValue);
        // Arrange the pickers and labels in the order of the system date format
        switch (DateTimeUtil.getDateFormatType(this)) {
            // The pickers are assigned only in cases 1 to 6 and every later call uses them, so
            // getDateFormatType must return one of these values. Each case binds the three layout
            // pickers and sets the matching label text.
            case 1:
                dayPicker = (NumberPicker) findViewById(R.id.first);
                monthPicker = (NumberPicker) findViewById(R.id.second);
                yearPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_day));
                secondText.setText(getResources().getString(R.string.str_profile_month));
                thirdText.setText(getResources().getString(R.string.str_profile_year));
                break;
            case 2:
                dayPicker = (NumberPicker) findViewById(R.id.first);
                yearPicker = (NumberPicker) findViewById(R.id.second);
                monthPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_day));
                secondText.setText(getResources().getString(R.string.str_profile_year));
                thirdText.setText(getResources().getString(R.string.str_profile_month));
                break;
            case 3:
                monthPicker = (NumberPicker) findViewById(R.id.first);
                dayPicker = (NumberPicker) findViewById(R.id.second);
                yearPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_month));
                secondText.setText(getResources().getString(R.string.str_profile_day));
                thirdText.setText(getResources().getString(R.string.str_profile_year));
                break;
            case 4:
                monthPicker = (NumberPicker) findViewById(R.id.first);
                yearPicker = (NumberPicker) findViewById(R.id.second);
                dayPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_month));
                secondText.setText(getResources().getString(R.string.str_profile_year));
                thirdText.setText(getResources().getString(R.string.str_profile_day));
                break;
            case 5:
                yearPicker = (NumberPicker) findViewById(R.id.first);
                monthPicker = (NumberPicker) findViewById(R.id.second);
                dayPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_year));
                secondText.setText(getResources().getString(R.string.str_profile_month));
                thirdText.setText(getResources().getString(R.string.str_profile_day));
                break;
            case 6:
                yearPicker = (NumberPicker) findViewById(R.id.first);
                dayPicker = (NumberPicker) findViewById(R.id.second);
                monthPicker = (NumberPicker) findViewById(R.id.third);
                firstText.setText(getResources().getString(R.string.str_profile_year));
                secondText.setText(getResources().getString(R.string.str_profile_day));
                thirdText.setText(getResources().getString(R.string.str_profile_month));
                break;
        }
        dayPicker.setOnLongPressUpdateInterval(100);
        // The first day range comes from the stored month converted to 0-based; stored month 2
        // (index 1) in a non-leap year gives 28, so the day picker runs 1 to 28.
        int max= maxDaysInMonth(initialYearValue,initialMonthValue);
        Log.d("ProfileBirthdayActivity", "Evanmax = "+ max);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(max);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                selectedDay = newVal;
                // A day change is checked against today and can also pull the month back to the
                // current month.
                clampDayToToday();
                Log.d("ProfileBirthdayActivity", "mMonth= " + selectedMonth);
            }
        });
        String[] monthListSymbols = new DateFormatSymbols().getShortMonths();
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Value 1 shows the first short month name of the locale, so the picker stays 1-based and
        // the listener subtracts one.
        monthPicker.setDisplayedValues(monthListSymbols);
        monthPicker.setOnLongPressUpdateInterval(200);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                selectedMonth = newVal - 1;
                clampMonthToToday();
                Log.d("ProfileBirthdayActivity", "mMonth= " + selectedMonth);
            }
        });
        yearPicker.setOnLongPressUpdateInterval(100);
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                selectedYear = newVal;
                Log.d("ProfileBirthdayActivity", "mYear= " + selectedYear);
                // A year change runs the month clamp, which also recomputes the day range, so
                // switching between leap and non-leap years updates the maximum for the second
                // month.
                clampMonthToToday();
            }
        });
        int maxYear = currentYear();
        yearPicker.setMinValue(1);
        // The range ends at the current year, so a future year cannot be picked.
        yearPicker.setMaxValue(maxYear);

        saveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String value_year;
                String value_month;
                String value_day;
                // Each picker's own text field is read so an empty entry can be told apart from a
                // chosen value.
                editYear = (EditText) yearPicker.findViewById(R.id.np__numberpicker_input);
                editMonth = (EditText) monthPicker.findViewById(R.id.np__numberpicker_input);
                editDay = (EditText) dayPicker.findViewById(R.id.np__numberpicker_input);
                value_year = editYear.getText().toString();
                value_day = editDay.getText().toString();
                value_month = editMonth.getText().toString();
                // Starts from the stored date; a part takes the selected value only when its text
                // field is not empty. Example: with an empty day field, stored day 12 and
                // selectedDay 20, day 12 is saved.
                int pendingYear = preferences.getBirthYear();
                int pendingMonth = preferences.getBirthMonth() -1;
                int pendingDay = preferences.getBirthDay();
                if(!value_year.equals("")){
                    editYear.clearFocus();
                    pendingYear = selectedYear;
                    Log.d("ProfileBirthdayActivity", "value_year:"+pendingYear);
                }
                if(!value_day.equals("")){
                    editDay.clearFocus();
                    pendingDay = selectedDay;
                    Log.d("ProfileBirthdayActivity", "value_day:"+pendingDay);
                }
                if(!value_month.equals("")){
                    editMonth.clearFocus();
                    pendingMonth = selectedMonth;
                    Log.d("ProfileBirthdayActivity", "value_month:"+pendingMonth);
                }
                // Pickers show the pending values before saving; the preferences get the month
                // back in 1-based form.
                dayPicker.setValue(pendingDay);
                yearPicker.setValue(pendingYear);
                monthPicker.setValue(pendingMonth + 1);
                preferences.setBirthDate(pendingYear,pendingMonth + 1, pendingDay);
                CloudLoginPrefs.getInstance(ProfileBirthdayActivity.this).
                setProfileAgeFlag(true);
                ProfileBirthdayActivity.this.finish();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                ProfileBirthdayActivity.this.finish();
            }
        });
        // Values are applied only after every range is set, so the stored day and year land inside
        // the limits configured above.
        dayPicker.setValue(initialDayValue);
        yearPicker.setValue(initialYearValue);
        monthPicker.setValue(initialMonthValue+1);
    }

    private int currentYear () {
        Calendar mCalendar = Calendar.getInstance();
        return mCalendar.get(Calendar.YEAR);
    }
    private int currentMonth () {
        Calendar mCalendar = Calendar.getInstance();
        return mCalendar.get(Calendar.MONTH);
    }
    private int currentDay () {
        Calendar mCalendar = Calendar.getInstance();
        return mCalendar.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * Keeps the selected date from passing today within the current year. If the selected month is
     * the current or a later one, it is set to the current month, and a day after today is lowered
     * to today; both go to the pickers. Every path then calls updateDayRange. Example: today is
     * the 10th of month index 3; choosing month index 5, day 15 in this year gives month 3, day
     * 10.
     */
    private void clampMonthToToday () {
        int test_year = currentYear();
        int test_month = currentMonth();
        int test_day = currentDay();
        Log.d("ProfileBirthdayActivity", "test_year = "+ test_year);
        Log.d("ProfileBirthdayActivity", "test_month = "+ test_month);
        Log.d("ProfileBirthdayActivity", "test_day = "+ test_day);

        if (currentYear() == selectedYear)
        {
            if (selectedMonth >= currentMonth()){
                if (selectedDay > currentDay()){
                Log.d("ProfileBirthdayActivity", "test_mDay = "+ selectedDay);
                    selectedMonth = currentMonth();
                    selectedDay = currentDay();
                    monthPicker.setValue(selectedMonth+ 1);
                    dayPicker.setValue(selectedDay);
                    updateDayRange();
                }else{
                    selectedMonth = currentMonth();
                    monthPicker.setValue(selectedMonth+ 1);
                    updateDayRange();
                }
            }else{
                updateDayRange();
            }
        }
        else
        {
            updateDayRange();
        }

    }
        /**
         * Reached from the day picker. In the current year and month, a day after today is lowered
         * to today; in a later month of the current year the month goes back to the current one,
         * and the day to today if later. The inner >= test only sees months other than the current
         * one, so it acts as a later-month test. Every path ends in updateDayRange.
         */
        private void clampDayToToday () {
            int test_year = currentYear();
            int test_month = currentMonth();
            int test_day = currentDay();
            Log.d("ProfileBirthdayActivity", "test_year = "+ test_year);
            Log.d("ProfileBirthdayActivity", "test_month = "+ test_month);
            Log.d("ProfileBirthdayActivity", "test_day = "+ test_day);
            if (currentYear() == selectedYear)
            {    
              if (selectedMonth == currentMonth())
              {
                if (selectedDay > currentDay()){
                  selectedDay = currentDay();
                  dayPicker.setValue(selectedDay);
                  updateDayRange();
                }else{
                  updateDayRange();
                }
              }else{
                if (selectedMonth >= currentMonth()){
                    if (selectedDay > currentDay()){
                        Log.d("ProfileBirthdayActivity", "test_mDay = "+ selectedDay);
                        selectedMonth = currentMonth();
                        selectedDay = currentDay();
                        monthPicker.setValue(selectedMonth+ 1);
                        dayPicker.setValue(selectedDay);
                        updateDayRange();
                    }
                    else{
                        selectedMonth = currentMonth();
                        monthPicker.setValue(selectedMonth + 1); 
                        updateDayRange();     
                    }
                }else {
                    updateDayRange();
                }
              }
            }else{
                updateDayRange();
            }


        }
    /**
     * Sets the day picker to 1 through the days of selectedMonth in selectedYear, with the
     * Calendar on day 1 so it cannot roll into the next month. A selectedDay past the new maximum
     * is lowered in the field only; the picker value is not set here. Example: day 31 with month
     * index 1 in a leap year gives 29 days, so selectedDay becomes 29.
     */
    private void updateDayRange () {
        Calendar mCal = Calendar.getInstance();
        mCal.set(selectedYear,selectedMonth, 1);
        int daysInMonth= mCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(daysInMonth);
        if (selectedDay > daysInMonth) {
            selectedDay = daysInMonth;
        }
        Log.d("ProfileBirthdayActivity", "initmax3= "+ daysInMonth);
    }
    /**
     * Returns the day count of the 0-based month in the given year; called once, for the initial
     * day range.
     */
    private int maxDaysInMonth(int year, int month) {
        Calendar mCal = Calendar.getInstance();
        // Start from the first day so a late current day can't roll into the next month
        mCal.set(Calendar.DAY_OF_MONTH, 1);
        mCal.set(Calendar.YEAR,year);
        mCal.set(Calendar.MONTH, month);
        int daysInMonth= mCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Log.d("ProfileBirthdayActivity", "initmax= "+ daysInMonth);
        return daysInMonth;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
