/*
 * Lets the user pick a body weight in kilograms or pounds with two number pickers, one per unit,
 * with only one visible at a time. onCreate seeds the starting value from the stored profile. Each
 * unit button calls setCurrentUnit, which resets the picker range and carries the weight across at
 * 2.20462 pounds per kilogram. cachedMetric and cachedBritish hold the unrounded converted value,
 * so switching units back and forth does not drift from rounding; moving a picker clears that
 * picker's cache. Saving reads the typed text or the last picker value, clamps it, stores
 * kilograms and the chosen unit, and closes the screen.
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

public class ProfileWeightActivity extends Activity{
    private NumberPicker metricPicker;
    private NumberPicker britishPicker;
    private NumberPicker activePicker;
    private Button metricButton;
    private Button britishButton;
    private LinearLayout unitLayout;
    /**
     * Kilogram bounds of the metric picker; setCurrentUnit derives the pound bounds from them,
     * which round to 4 and 999.
     */
    private int metricMin = 2;
    private int metricMax = 453;
    /**
     * Bounds for whichever unit is active; both stay 0 until setCurrentUnit first runs.
     */
    protected int maxValue ;
    private int minValue ;
    private TextView titleText;
    private ImageView cancelButton;
    private ImageView saveButton;
    /**
     * Text of the active picker's value as last seen; save falls back to it when the input field
     * is empty.
     */
    private String lastInput = "";
    private EditText weightInput;
    private ProfilePrefs profilePrefs = null;
    private int selectedColor = 0xff33b5e5;
    private int unselectedColor = 0xff6e6e6e;
    /**
     * Shown when the starting weight falls outside the current range: 70 kg, or 154 lb (70 ×
     * 2.20462 = 154.32, rounded).
     */
    private int defaultWeight ;
    private UnitSystem currentUnit = UnitSystem.metric;
    /**
     * Unit shown before the latest button press; the click handlers update it only after
     * setCurrentUnit, so that method can tell which way to convert.
     */
    private UnitSystem previousUnit = UnitSystem.metric;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_weight_numberpicker);
        profilePrefs = ProfilePrefs.getInstance(this);
        cancelButton = (ImageView)findViewById(R.id.cancel_button);
        saveButton = (ImageView)findViewById(R.id.set_save);
        titleText = (TextView)findViewById(R.id.profile_weight_text2);
        unitLayout = (LinearLayout)findViewById(R.id.unit_transfer);
        unitLayout.setVisibility(View.VISIBLE);
        metricButton = (Button)findViewById(R.id.metric_unit);
        britishButton = (Button)findViewById(R.id.british_unit);
        int weightKgRound = profilePrefs.getWeightKgRounded();
        int weight;
        // A stored rounded weight of 0 means none is set, so a default based on gender is used
        // instead.
        if(weightKgRound != 0){
            weight = weightKgRound;
        }else{
            if(profilePrefs.getGender() == Gender.male){
                weight = 70;
            }else{
                weight = 50;
            }
        }
        metricButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                currentUnit = UnitSystem.metric;
                metricButton.setTextColor(selectedColor);
                britishButton.setTextColor(unselectedColor);
                activePicker.destroyDrawingCache();
                setCurrentUnit(currentUnit);
                previousUnit = UnitSystem.metric;

            }
        });
        britishButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                currentUnit=UnitSystem.british;
                metricButton.setTextColor(unselectedColor);
                britishButton.setTextColor(selectedColor);
                activePicker.destroyDrawingCache();
                setCurrentUnit(currentUnit);
                previousUnit = UnitSystem.british;
            }
        });

        metricPicker = (NumberPicker) findViewById(R.id.numberPicker_integer);
        britishPicker = (NumberPicker)findViewById(R.id.numberPicker_integer_british);
        if(profilePrefs.getUnit() == UnitSystem.metric){
            metricButton.setTextColor(selectedColor);
            britishButton.setTextColor(unselectedColor);
            defaultWeight = 70;
            titleText.setText(getString(R.string.smartband_my_profile_weight));
            activePicker = metricPicker;
        }else if(profilePrefs.getUnit() == UnitSystem.british){
        	britishButton.setTextColor(selectedColor);
            metricButton.setTextColor(unselectedColor);
            defaultWeight = (int)Math.round(70*2.20462);
            // In pounds the starting value comes from the unrounded kilogram weight, replacing the
            // rounded kg value chosen above.
            weight = (int)Math.round(profilePrefs.getWeightKg()*2.20462);
            titleText.setText(getString(R.string.smartband_my_profile_weight_unit));
            activePicker = britishPicker;
        }
        // Both units are equal here, so setCurrentUnit takes a same-unit branch: it sets range,
        // visibility and input field without converting.
        currentUnit = previousUnit =  profilePrefs.getUnit();
        setCurrentUnit(currentUnit);

        // This must follow setCurrentUnit, which sets minValue and maxValue; before that call both
        // are 0 and every weight would look out of range. Example: a stored 500 kg exceeds 453, so
        // the picker shows 70.
        if(weight > maxValue || weight < minValue){
            activePicker.setValue(defaultWeight);
        }else{
        	activePicker.setValue(weight);
        }
        metricPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                lastInput = ""+ newVal;
                // Once the user moves the metric picker, its value holds again, so the cached
                // conversion is dropped and the next switch to pounds reads the picker.
                cachedMetric = 0;
            }
        });
        britishPicker.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {

            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {

                lastInput = ""+ newVal;
                cachedBritish = 0;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String weightValue = "";
                float finalWeightValue = 0;
                // Text typed into the picker's field wins over the last scrolled value;
                // weightInput is the field of the picker made active by the last setCurrentUnit.
                weightValue = weightInput.getText().toString();
                Log.d("ProfileWeightActivity", "evanwiget1:"+lastInput);
                if(!weightValue.equals(""))
                    lastInput = weightValue;
                else
                    weightValue = lastInput;
                int weightIntValue;
                Logger.log("ProfileWeightActivity", "input weight count:"+weightValue);
                // Parsed as a whole number, then clamped to the active unit's range; for example,
                // 1200 typed in pounds becomes 999.
                weightIntValue = Integer.valueOf(weightValue);
                if(weightIntValue < minValue){
                    weightIntValue = minValue;
                }else if(weightIntValue > maxValue){
                    weightIntValue = maxValue;
                }
                // The picker is set to the clamped value so that it matches what is saved.
                activePicker.setValue(weightIntValue);
                if(currentUnit == UnitSystem.metric)
                    finalWeightValue = weightIntValue;
                else if(currentUnit == UnitSystem.british){
                    // Pounds are stored converted to kilograms: 154 lb / 2.20462 ≈ 69.85 kg.
                    finalWeightValue = (float)(weightIntValue / 2.20462);
                }
                if(currentUnit != profilePrefs.getUnit()){
                    profilePrefs.setUnit(currentUnit);
                }
                profilePrefs.setWeightKg(finalWeightValue);
                cachedMetric = 0;
                cachedBritish = 0;
                Logger.log("ProfileWeightActivity", "weightValuetest:"+currentUnit);
                Logger.log("ProfileWeightActivity", "weight1:"+finalWeightValue);
                CloudLoginPrefs.getInstance(ProfileWeightActivity.this).setProfileWeightFlag(true);
                finish();
            }    
        });
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                cachedMetric = 0;
                cachedBritish = 0;
                finish();
            }
        });
        // Fetched again after the initial value is set above, so lastInput holds the text of the
        // value actually shown.
        weightInput = (EditText) activePicker.findViewById(R.id.np__numberpicker_input);
        weightInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        lastInput = weightInput.getText().toString();
        Log.d("ProfileWeightActivity", "evanwiget:"+lastInput);

    }    
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    /**
     * Unrounded weight carried over from the other unit; 0 means no conversion is pending and the
     * picker's own value is used.
     */
    private float cachedMetric = 0;
    private float cachedBritish = 0;
    /**
     * Switches the bounds, the visible picker and the title to unit, then sets a weight converted
     * from previousUnit. Callers must change previousUnit only after this call.
     */
    private void setCurrentUnit(UnitSystem unit){
        int weight = 0;

        if(unit == UnitSystem.british){
            // Pound bounds come from the kilogram ones: round(2 × 2.20462) = 4 and round(453 ×
            // 2.20462) = 999.
            minValue = (int)Math.round(metricMin * 2.20462);
            maxValue = (int)Math.round(metricMax* 2.20462);
            activePicker = britishPicker;
            titleText.setText(getString(R.string.smartband_my_profile_weight_unit));
            britishPicker.setVisibility(View.VISIBLE);
            metricPicker.setVisibility(View.GONE);
        }else if(unit == UnitSystem.metric){
            minValue = metricMin;
            maxValue = metricMax;
            activePicker = metricPicker;
            titleText.setText(getString(R.string.smartband_my_profile_weight));
            metricPicker.setVisibility(View.VISIBLE);
            britishPicker.setVisibility(View.GONE);
        }
        
       if(activePicker != null){
        if(previousUnit == UnitSystem.metric && unit == UnitSystem.british){
           // No cached kilogram value, so the metric picker's current value is converted; the
           // unrounded product is kept for the trip back.
           if(0 == cachedMetric){
               metricPicker.getValue();
               weight = (int)Math.round(metricPicker.getValue()*2.20462);
               cachedBritish = (float)(metricPicker.getValue()*2.20462);
               Logger.log("ProfileWeightActivity", "evanweightt1:"+weight);
               Logger.log("ProfileWeightActivity", "evanweightt2:"+cachedBritish);
           }else{
               // Example: 155 lb switched to kilograms shows 70 and caches 70.307; switching back
               // multiplies the cache and gets 155 again, where the shown 70 would give 154.
               weight = (int)Math.round(cachedMetric * 2.20462);
               cachedBritish = (float)(cachedMetric * 2.20462);
               Logger.log("ProfileWeightActivity", "evanweightt3:"+weight);
               Logger.log("ProfileWeightActivity", "evanweightt4:"+cachedBritish);
           }
       }else if(unit == UnitSystem.metric && previousUnit == UnitSystem.british){
           
    	   if(0 == cachedBritish){
               weight = (int)Math.round(britishPicker.getValue() / 2.20462);
               cachedMetric = (float)(britishPicker.getValue() / 2.20462);
               Logger.log("ProfileWeightActivity", "evanweightt5:"+weight);
               Logger.log("ProfileWeightActivity", "evanweightt6:"+cachedMetric);
               Logger.log("ProfileWeightActivity", "evanweightt10:"+cachedBritish);
           }else{
               weight = (int)Math.round(cachedBritish / 2.20462);
               cachedMetric = (float)(cachedBritish / 2.20462);
               Logger.log("ProfileWeightActivity", "evanweightt7:"+weight);
               Logger.log("ProfileWeightActivity", "evanweightt9:"+cachedBritish);
               Logger.log("ProfileWeightActivity", "evanweightt8:"+cachedMetric);
           }
       }else if(unit == UnitSystem.british && previousUnit == UnitSystem.british){
           	// Same unit before and after, as in onCreate: the visible picker keeps its own value.
           	weight = britishPicker.getValue();
            Log.d("ProfileWeightActivity", "setCurrentUnit 76");
       }else if(unit == UnitSystem.metric && previousUnit == UnitSystem.metric){
           	weight = metricPicker.getValue();
            Log.d("ProfileWeightActivity", "setCurrentUnit 67");
       }
       
       Logger.log("ProfileWeightActivity", "weight2:"+weight); 
        activePicker.setMaxValue(maxValue);
        activePicker.setMinValue(minValue);
        activePicker.setValue(weight);
        activePicker.setFocusable(true);
        activePicker.setFocusableInTouchMode(true);
        // The input field belongs to the picker just made active, so it is looked up again on each
        // switch; save reads from it.
        weightInput = (EditText) activePicker.findViewById(R.id.np__numberpicker_input);
        weightInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        lastInput = weightInput.getText().toString();
       }
    }
}
