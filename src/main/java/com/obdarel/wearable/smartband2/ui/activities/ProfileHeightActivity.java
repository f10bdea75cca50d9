/*
 * Lets the user set a profile height in centimetres or in feet and inches, and saves it in
 * centimetres. onCreate wires up the unit buttons, three NumberPickers and the text inputs inside
 * them, then seeds the pickers from the saved height or from a default based on gender. applyUnit
 * sets picker ranges and visibility. When the unit changes, it converts the shown height, keeping
 * unrounded values in storedHeightCm and totalInches so that switching back and forth does not
 * drift. The save handler prefers typed text over the last picked value, clamps it, converts it
 * and writes it to ProfilePrefs.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.ui.view.NumberPicker;
import com.obdarel.wearable.smartband2.util.Logger;

/**
 * Holds the picker state in fields shared by onCreate, the anonymous listeners and applyUnit, so
 * the order in which those listeners fire decides which stored value a conversion uses.
 */
public class ProfileHeightActivity extends Activity {
    /** UI **/
    private ImageView cancelButton;
    private ImageView saveButton;
    private LinearLayout unitTransferLayout;
    private Button metricUnitButton;
    private Button britishUnitButton;
    private NumberPicker metricPicker;
    private NumberPicker footPicker;
    private NumberPicker inchPicker;
    private TextView footLabel;
    private TextView inchLabel;
    private TextView extraLabel1;
    private TextView extraLabel2;
    private EditText metricInput;
    private EditText footInput;
    private EditText inchInput;
    /** Data **/
    private ProfilePrefs profilePrefs;
    private String metricInputTemp = "";
    private String footInputTemp = "";
    private String inchInputTemp = "";

    /**
     * ARGB colours that mark which of the two unit buttons is active.
     */
    private int selectedTextColor = 0xFF33B5E5;

    private int unselectedTextColor = 0xFF6E6E6E;

    /**
     * Unit currently shown; the save handler branches on it.
     */
    private UnitSystem unit = UnitSystem.metric;

    /**
     * Unit shown before the latest applyUnit call; applyUnit compares it with the new unit to
     * choose a conversion branch.
     */
    private UnitSystem oldUnit = UnitSystem.metric;

    /**
     * Fallback value for the metric picker when the stored height falls outside the metric range.
     */
    private int defaultHeightCm;

    /**
     * Bounds in centimetres from which applyUnit derives both the metric range and the feet range.
     */
    private int minHeightCm = 50;
    private int maxHeightCm = 272;

    /**
     * Picker bounds filled in by applyUnit for the unit it is applying; they stay zero until that
     * unit has been applied once.
     */
    private int minMetric;
    protected int maxMetric;

    private int minFoot;
    protected int maxFoot;

    private int minInch;
    protected int maxInch;

    /**
     * Unrounded centimetres from the last British-to-metric conversion. Zero means none is held,
     * so the next metric-to-British conversion reads the metric picker instead.
     */
    private float storedHeightCm = 0;
    /**
     * Fractional inches left over after whole feet; it is written during conversion and cleared
     * along with totalInches.
     */
    private float remainderInches = 0;
    /**
     * Unrounded inches from the last metric-to-British conversion. Zero makes the next
     * British-to-metric conversion use the foot and inch pickers.
     */
    private float totalInches = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_height_numberpicker);
        profilePrefs = ProfilePrefs.getInstance(ProfileHeightActivity.this);
        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        saveButton = (ImageView) findViewById(R.id.set_save);
        unitTransferLayout = (LinearLayout) findViewById(R.id.unit_transfer);
        unitTransferLayout.setVisibility(View.VISIBLE);
        metricUnitButton = (Button) findViewById(R.id.metric_unit);
        britishUnitButton = (Button) findViewById(R.id.british_unit);
        // A stored height of 0 is treated as unset, and a default is used: 170 cm for male, 160 cm
        // otherwise.
        int initHeightCm = profilePrefs.getHeightCm();
        if (initHeightCm == 0) {
            if (profilePrefs.getGender() == Gender.male) {
                initHeightCm = 170;
            } else {
                initHeightCm = 160;
            }
        }
        metricUnitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unit = UnitSystem.metric;
                Log.d("ProfileHeightActivity", "mMetric.setOnClick unitValue " + unit);
                metricUnitButton.setTextColor(selectedTextColor);
                britishUnitButton.setTextColor(unselectedTextColor);
                // oldUnit must still hold the previous unit while applyUnit runs, so it is updated
                // afterwards. Setting it first would send every switch to the same-unit branch,
                // with no conversion.
                applyUnit(unit);
                oldUnit = UnitSystem.metric;
			}
		});

        britishUnitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("ProfileHeightActivity", "mBritish.setOnClick");
	            unit = UnitSystem.british;
	            metricUnitButton.setTextColor(unselectedTextColor);
	            britishUnitButton.setTextColor(selectedTextColor);
	            // Same order as the metric handler: convert first, then record British as the old
	            // unit.
	            applyUnit(unit);
	            oldUnit = UnitSystem.british;
			}
		});

        metricPicker = (NumberPicker) findViewById(R.id.numberPicker_cm);
        footPicker = (NumberPicker) findViewById(R.id.numberPicker_foot);
        inchPicker = (NumberPicker) findViewById(R.id.numberPicker_inch);
        footLabel = (TextView) findViewById(R.id.profile_height_text1);
        inchLabel = (TextView) findViewById(R.id.profile_height_text2);
        extraLabel1 = (TextView) findViewById(R.id.profile_height_none1);
        extraLabel2 = (TextView) findViewById(R.id.profile_height_none2);
        // Setting both to the saved unit makes applyUnit take a same-unit branch, so it only sets
        // ranges and visibility and does not convert.
        unit = oldUnit = profilePrefs.getUnit();
        applyUnit(unit);

        if (profilePrefs.getUnit() == UnitSystem.metric) {
            metricUnitButton.setTextColor(selectedTextColor);
            britishUnitButton.setTextColor(unselectedTextColor);
            int initValue = initHeightCm;
            defaultHeightCm = 170;
            metricPicker.setVisibility(View.VISIBLE);
            footPicker.setVisibility(View.GONE);
            inchPicker.setVisibility(View.GONE);
            // minMetric and maxMetric were just set to 50 and 272 by applyUnit(metric), so a saved
            // height outside that range falls back to 170.
            if (initValue > maxMetric || initValue < minMetric) {
                metricPicker.setValue(defaultHeightCm);
            } else {
                metricPicker.setValue(initValue);
            }
            inchLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setVisibility(View.INVISIBLE);
            extraLabel1.setVisibility(View.GONE);
            extraLabel2.setVisibility(View.GONE);
        } else if (profilePrefs.getUnit() == UnitSystem.british) {
            britishUnitButton.setTextColor(selectedTextColor);
            metricUnitButton.setTextColor(unselectedTextColor);
            // This gives round(170 × 0.3937007874) = round(66.93) = 67, a count of inches rather
            // than centimetres.
            double tmp = 170 * 0.3937007874d;
            defaultHeightCm = (int) Math.round(tmp);
            // Example: 170 cm / 2.54 = 66.93, which rounds to 67 in; integer division gives 5 ft
            // and the remainder gives 7 in. Math.round here receives whole numbers, so it changes
            // nothing.
            int value = (int) Math.round(initHeightCm / 2.54);
            int initValueFoot = Math.round((value / 12));
            Logger.debug("ProfileHeightActivity", "initValueFoot:" + initValueFoot);
            int initValueInch = Math.round((value % 12));
            Logger.debug("ProfileHeightActivity", "initValueInch:" + initValueInch);
            footPicker.setVisibility(View.VISIBLE);
            inchPicker.setVisibility(View.VISIBLE);
            metricPicker.setVisibility(View.GONE);
            footPicker.setValue(initValueFoot);
            inchPicker.setValue(initValueInch);

            inchLabel.setText(getString(R.string.str_inch));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setText(getString(R.string.str_foot));
            footLabel.setVisibility(View.VISIBLE);
            extraLabel1.setVisibility(View.VISIBLE);
            extraLabel2.setVisibility(View.VISIBLE);
        }

        // Picking a new centimetre value clears storedHeightCm, so a later switch to British
        // converts the picker value rather than an older unrounded height.
        metricPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                Log.d("ProfileHeightActivity", "mPickerMetric oldVal:" + oldVal + ",newVal " + newVal);
                metricInputTemp = newVal + "";
                storedHeightCm = 0;
                Log.d("ProfileHeightActivity", "mInputTempValue42:" + metricInputTemp);
            }
        });

        // Changing feet or inches clears totalInches, so a later switch to metric is computed from
        // the pickers instead of the earlier unrounded inches.
        footPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                Log.d("ProfileHeightActivity", "mPickerBritishFoot oldVal:" + oldVal + ",newVal " + newVal);
                footInputTemp = newVal + "";
                remainderInches = 0;
                totalInches = 0;
                Log.d("ProfileHeightActivity", "mInputTempValueFoot:" + footInputTemp);
            }
        });

        inchPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                Log.d("ProfileHeightActivity", "mPickerBritishInch oldVal:" + oldVal + ",newVal " + newVal);
                inchInputTemp = newVal + "";
                remainderInches = 0;
                totalInches = 0;
                Log.d("ProfileHeightActivity", "mInputTempValueInch:" + inchInputTemp);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Text typed into a picker's input wins; when it is empty, the string last
                // recorded by the value listener or seeded at the end of onCreate is used.
                // Integer.valueOf throws NumberFormatException if the chosen string is not a
                // number.
                if (unit == UnitSystem.british) {
                    String countFoot = footInput.getText().toString();
                    String countInch = inchInput.getText().toString();
                    Log.d("ProfileHeightActivity", "valueShowFoot33:" + countFoot);
                    Log.d("ProfileHeightActivity", "valueShowInch33:" + countInch);
                    if (!countFoot.equals("")) {
                        metricInputTemp = countFoot;
                    } else {
                        Log.d("ProfileHeightActivity", "mInputTempValue33:" + metricInputTemp);
                        countFoot = footInputTemp;
                    }
                    int footValue = Integer.valueOf(countFoot);
                    // applyUnit(british) has run whenever unit is British, so the feet range here
                    // is 1 to 8: 50 cm gives 20 in, and 272 cm gives 107 in.
                    if (footValue < minFoot) {
                        footValue = minFoot;
                    } else if (footValue > maxFoot) {
                        footValue = maxFoot;
                    }
                    footPicker.setValue(footValue);

                    if (!countInch.equals("")) {
                        inchInputTemp = countInch;
                    } else {
                        Log.d("ProfileHeightActivity", "mInputTempValue33:" + metricInputTemp);
                        countInch = inchInputTemp;
                    }
                    int inchValue = Integer.valueOf(countInch);

                    // The inch range is 0 to 11, so a typed 14 is stored as 11 and does not carry
                    // into feet.
                    if (inchValue < minInch) {
                        inchValue = minInch;
                    } else if (inchValue > maxInch) {
                        inchValue = maxInch;
                    }
                    Log.d("ProfileHeightActivity", "ylp value1 :" + inchValue);
                    inchPicker.setValue(inchValue);

                    profilePrefs.setUnit(unit);
                    // Example: 5 ft 7 in = 67 in × 2.54 = 170.18, which rounds to 170 cm; the
                    // height is always saved in centimetres, whichever unit is shown.
                    int heightCm = (int) Math.round((footValue * 12 + inchValue) * 2.54);
                    Log.d("ProfileHeightActivity", " ylp integer :" + heightCm);
                    profilePrefs.setHeightCm(heightCm);
                } else if (unit == UnitSystem.metric) {
                    String countCm = metricInput.getText().toString();
                    if (!countCm.equals("")) {
                        metricInputTemp = countCm;
                    } else {
                        Log.d("ProfileHeightActivity", "mInputTempValue33:" + metricInputTemp);
                        countCm = metricInputTemp;
                    }
                    Logger.debug("ProfileHeightActivity", "input height count:" + countCm);
                    int value = Integer.valueOf(countCm);
                    // The metric range here is always 50 to 272, because unit can only be metric
                    // after applyUnit(metric) has set it.
                    if (value < minMetric) {
                        value = minMetric;
                    } else if (value > maxMetric) {
                        value = maxMetric;
                    }
                    Log.d("ProfileHeightActivity", " ylp unitValue == Unit.metric value:" + value);

                    metricPicker.setValue(value);
                    profilePrefs.setUnit(unit);
                    profilePrefs.setHeightCm(value);
                }
                // Both branches end here: the profile-height flag is set, the conversion memory is
                // cleared, and the screen closes.
                CloudLoginPrefs.getInstance(ProfileHeightActivity.this).setProfileHeightFlag(true);
                storedHeightCm = 0;
                remainderInches = 0;
                totalInches = 0;
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel clears the conversion memory and closes without writing anything to
                // ProfilePrefs.
                storedHeightCm = 0;
                remainderInches = 0;
                totalInches = 0;
                finish();
            }
        });

        // Each picker's inner EditText is looked up by a shared id inside that picker, so the
        // three lookups return different views.
        metricInput = (EditText) metricPicker.findViewById(R.id.np__numberpicker_input);
        metricInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Seeds each fallback string with the text the input holds after the initial values were
        // set, so save has a value even if no picker is moved.
        metricInputTemp = metricInput.getText().toString();
        Log.d("ProfileHeightActivity", "mInputTempValue:" + metricInputTemp);

        footInput = (EditText) footPicker.findViewById(R.id.np__numberpicker_input);
        footInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        footInputTemp = footInput.getText().toString();
        Log.d("ProfileHeightActivity", "mInputTempValueFoot:" + footInputTemp);

        inchInput = (EditText) inchPicker.findViewById(R.id.np__numberpicker_input);
        inchInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        inchInputTemp = inchInput.getText().toString();
        Log.d("ProfileHeightActivity", "mInputTempValueInch:" + inchInputTemp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Apply unit change to UI.
     *
     * @param unitvalue
     */
    private void applyUnit(UnitSystem unitvalue) {

        if (unitvalue == UnitSystem.british) {
            Log.d("ProfileHeightActivity", "ylp unitvalue == Unit.british");
            // Example: 50 / 2.54 = 19.69, which rounds to 20 in, or 1 ft; 272 / 2.54 = 107.09,
            // which rounds to 107 in, or 8 ft, using integer division.
            int minHeightInches = (int) Math.round(minHeightCm / 2.54);
            int maxHeightInches = (int) Math.round(maxHeightCm / 2.54);
            minFoot = Math.round((minHeightInches / 12));
            maxFoot = Math.round((maxHeightInches / 12));
            minInch = 0;
            maxInch = 11;
            Log.d("ProfileHeightActivity", "ylp mTempMinValue = " + minHeightInches + ",mTempMaxValue = "
                    + maxHeightInches + ",mMinValueFoot = " + minFoot + ",mMaxValueFoot = " + maxFoot);
            footPicker.setVisibility(View.VISIBLE);
            inchPicker.setVisibility(View.VISIBLE);
            metricPicker.setVisibility(View.GONE);
        } else if (unitvalue == UnitSystem.metric) {
            Log.d("ProfileHeightActivity", "ylp unitvalue == Unit.metric");
            minMetric = minHeightCm;
            maxMetric = maxHeightCm;
            Log.d("ProfileHeightActivity", "ylp mMinValue = " + minMetric + ",mMaxValue = " + maxMetric);

            metricPicker.setVisibility(View.VISIBLE);
            footPicker.setVisibility(View.GONE);
            inchPicker.setVisibility(View.GONE);
        }

        // metric -> british unit
        if (oldUnit == UnitSystem.metric && unitvalue == UnitSystem.british) {
            Log.d("ProfileHeightActivity", "ylp oldunitvalue == Unit.metric && unitvalue == Unit.british");
            int value = 0;
            int initValueFoot = 0;
            int initValueInch = 0;
            // With no unrounded centimetres held, the metric picker value is converted; otherwise
            // the stored value is used, so a height that came from British returns to the same
            // feet and inches. Example: 171 cm gives 67.32 in, shown as 5 ft 7 in, with
            // totalInches set to 67.32 and remainderInches to 7.32.
            if (0 == storedHeightCm) {
                value = (int) Math.round(metricPicker.getValue() / 2.54);
                initValueFoot = Math.round((value / 12));
                initValueInch = Math.round((value % 12));
                totalInches = (float) (metricPicker.getValue() / 2.54);
                remainderInches = (float) ((metricPicker.getValue() / 2.54) % 12);
                Log.d("ProfileHeightActivity", "ylp evanhight1:" + totalInches);
                Log.d("ProfileHeightActivity", "ylp evanhight2:" + remainderInches);
                Log.d("ProfileHeightActivity", "ylp evanhight13:" + value);
            } else {
                value = (int) Math.round(storedHeightCm / 2.54);
                initValueFoot = Math.round((value / 12));
                initValueInch = Math.round((value % 12));
                totalInches = (float) (storedHeightCm / 2.54);
                remainderInches = (float) ((storedHeightCm / 2.54) % 12);
                Log.d("ProfileHeightActivity", "ylp evanhight3:" + totalInches);
                Log.d("ProfileHeightActivity", "ylp evanhight4:" + remainderInches);
                Log.d("ProfileHeightActivity", "ylp evanhight14:" + value);
            }
            Logger.debug("ProfileHeightActivity", "heightinitValueFoot:" + initValueFoot);
            Logger.debug("ProfileHeightActivity", "heightinitValueInch:" + initValueInch);
            // The new range is set before setValue so the converted value fits the British bounds.
            footPicker.setMaxValue(maxFoot);
            footPicker.setMinValue(minFoot);
            footPicker.setValue(initValueFoot);
            footPicker.setFocusable(true);
            footPicker.setFocusableInTouchMode(true);

            inchPicker.setMaxValue(maxInch);
            inchPicker.setMinValue(minInch);
            inchPicker.setValue(initValueInch);
            inchPicker.setFocusable(true);
            inchPicker.setFocusableInTouchMode(true);
            
            inchLabel.setText(getString(R.string.str_inch));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setText(getString(R.string.str_foot));
            footLabel.setVisibility(View.VISIBLE);
            extraLabel1.setVisibility(View.VISIBLE);
            extraLabel2.setVisibility(View.VISIBLE);
            Log.d("ProfileHeightActivity", "mInputTempValueInch " + inchInputTemp);
        } else if (unitvalue == UnitSystem.metric && oldUnit == UnitSystem.british) {
            Log.d("ProfileHeightActivity", "unitvalue == Unit.metric && oldunitvalue == Unit.british ylp");
            int value = 0;
            int value_foot = 0;
            int value_inch = 0;
            // With totalInches cleared, the height comes from the pickers; the unrounded
            // centimetres are kept in storedHeightCm so that switching back to British reproduces
            // the same feet and inches.
            if (totalInches == 0) {
                value_foot = footPicker.getValue();
                value_inch = inchPicker.getValue();
                value = (int) Math.round((value_foot * 12 + value_inch) * 2.54);
                storedHeightCm = (float) ((value_foot * 12 + value_inch) * 2.54);
                Log.d("ProfileHeightActivity", "ylp evanhight5:" + storedHeightCm);
                Log.d("ProfileHeightActivity", "ylp evanhight11:" + value_foot);
                Log.d("ProfileHeightActivity", "ylp evanhight12:" + value_inch);
            } else {
                value_foot = footPicker.getValue();
                value_inch = inchPicker.getValue();
                // Reusing the unrounded total inches restores the original centimetres. For example,
                // 171 cm shows as 5 ft 7 in. Converting 67 in back would give 170.18, or 170 cm.
                // Using 67.32 in gives 171.0, or 171 cm.
                value = (int) Math.round(totalInches * 2.54);
                storedHeightCm = (float) (totalInches * 2.54);
                Log.d("ProfileHeightActivity", "ylp evanhight7:" + storedHeightCm);
                Log.d("ProfileHeightActivity", "ylp evanhight8:" + remainderInches);
                Log.d("ProfileHeightActivity", "ylp evanhight9:" + value_foot);
                Log.d("ProfileHeightActivity", "ylp evanhight10:" + value_inch);
            }
            metricPicker.setMaxValue(maxMetric);
            metricPicker.setMinValue(minMetric);
            Log.d("ProfileHeightActivity", "ylp mPickerMetric.setValue:" + value);
            
            // Raises results below 50 to 50, the metric minimum. Example: 1 ft 0 in = 30.48 cm,
            // which rounds to 30 and is shown as 50.
            value =  value > 50 ? value: 50;
            metricPicker.setValue(value);
            metricPicker.setFocusable(true);
            metricPicker.setFocusableInTouchMode(true);

            inchLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setVisibility(View.INVISIBLE);
            extraLabel1.setVisibility(View.GONE);
            extraLabel2.setVisibility(View.GONE);
        } else if (unitvalue == UnitSystem.british && oldUnit == UnitSystem.british) {
            Log.d("ProfileHeightActivity", "unitvalue == Unit.british && oldunitvalue == Unit.british ylp");
            int value_foot = footPicker.getValue();
            int value_inch = inchPicker.getValue();
            Logger.debug("ProfileHeightActivity", "value_foot:" + value_foot);
            Logger.debug("ProfileHeightActivity", "value_cm:" + value_inch);
            footPicker.setMaxValue(maxFoot);
            footPicker.setMinValue(minFoot);
            footPicker.setValue(value_foot);
            footPicker.setFocusable(true);
            footPicker.setFocusableInTouchMode(true);

            inchPicker.setMaxValue(maxInch);
            inchPicker.setMinValue(minInch);
            inchPicker.setValue(value_inch);
            inchPicker.setFocusable(true);
            inchPicker.setFocusableInTouchMode(true);
            
            inchLabel.setText(getString(R.string.str_inch));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setText(getString(R.string.str_foot));
            footLabel.setVisibility(View.VISIBLE);
            extraLabel1.setVisibility(View.VISIBLE);
            extraLabel2.setVisibility(View.VISIBLE);
        } else if (unitvalue == UnitSystem.metric && oldUnit == UnitSystem.metric) {
            Log.d("ProfileHeightActivity", "unitvalue == Unit.metric && oldunitvalue == Unit.metric ylp");
            // The current value is read before the range is reset so that it can be restored
            // afterwards.
            int value_cm = metricPicker.getValue();
            metricPicker.setMaxValue(maxMetric);
            metricPicker.setMinValue(minMetric);
            metricPicker.setValue(value_cm);
            metricPicker.setFocusable(true);
            metricPicker.setFocusableInTouchMode(true);

            inchLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
            inchLabel.setVisibility(View.VISIBLE);
            footLabel.setVisibility(View.INVISIBLE);
            extraLabel1.setVisibility(View.GONE);
            extraLabel2.setVisibility(View.GONE);
        }
    }

}
