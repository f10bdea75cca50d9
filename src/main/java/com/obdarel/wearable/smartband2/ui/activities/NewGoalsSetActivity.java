/*
 * Lets the user pick one daily goal on a scroll wheel and works out the other goals from it.
 * onCreate reads the goal type from the launching intent, binds the views and fills goalWheel
 * through an ArrayWheelAdapter subclass for that type. onResume and taps on a summary row post
 * message 1 to uiHandler, whose refreshWheel rebuilds the adapter, restores the stored selection
 * and redraws the header and summary rows. Wheel positions map to stored values through parallel
 * label and value arrays (indexOfValue and valueAtIndex). For every type except sleep, each wheel
 * change works out the other goals through GoalsCalculator and snaps them to the nearest option,
 * and Save writes them to GoalPrefs and asks SettingsSyncManager to sync.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.GoalsCalculator;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;
import com.obdarel.wearable.smartband2.wheel.widget.OnWheelChangedListener;
import com.obdarel.wearable.smartband2.wheel.widget.OnWheelScrollListener;
import com.obdarel.wearable.smartband2.wheel.widget.WheelView;
import com.obdarel.wearable.smartband2.wheel.widget.adapters.ArrayWheelAdapter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

public class NewGoalsSetActivity extends Activity {
    /**
     * Set in onCreate to the newest instance; the static helpers (onUnitValueChanged,
     * isValueInRange) and the GoalType methods read the unit system through it, so an instance
     * must have been created before they run.
     */
    private static Context activityContext;
    /**
     * Numbers shown on the steps wheel, one per row; stepsValues holds what is stored for the same
     * index, and both arrays currently hold the same eleven entries, 4000 to 24000 in steps of
     * 2000.
     */
    static final int stepsGoalDisplay[] = {
        4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 22000, 24000
    };

    /**
     * Stored steps goal for each wheel row; roundSteps snaps derived step counts onto these
     * entries, so the derived goal always lies between 4000 and 24000.
     */
    static final int stepsValues[] = {
        4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 22000, 24000
    };

    /**
     * Calories wheel text, paired index by index with caloriesValues (100 to 600 in steps of 50).
     */
    static final String caloriesLabels[] = {
        "100", "150", "200", "250", "300", "350", "400", "450", "500", "550", "600"
    };

    static final int caloriesValues[] = {
        100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600
    };

    /**
     * Sleep wheel text in whole hours; sleepValues holds the same hours, and valueAtIndex
     * multiplies by 3,600,000 because GoalPrefs keeps sleep in milliseconds.
     */
    static final String sleepLabels[] = {
        "5", "6", "7", "8", "9", "10"
    };

    static final int sleepValues[] = {
        5, 6, 7, 8, 9, 10
    };
    
    /**
     * Duration wheel text in minutes; durationValues holds the same minutes, while GoalPrefs keeps
     * duration in milliseconds (75 minutes is stored as 4,500,000).
     */
    static final String durationLabels[] = {
        "30", "45", "60", "75", "90", "105", "120", "135", "150", "165", "180"
    };

    static final int durationValues[] = {
        30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180
    };

    /**
     * Metric distance wheel text in whole kilometres, paired with metricDistanceValues in metres,
     * e.g. "5" with 5000.
     */
    static final String metricDistanceLabels[] = {
        "3", "4", "5", "6", "7","8", "9", "10", "11", "12", "13", "14", "15","16"
    };

    /**
     * Imperial distance wheel text in whole miles; nine entries, the same count as
     * imperialDistanceValues, so index i of one matches index i of the other.
     */
    static final String imperialDistanceLabels[] = {
        "2", "3", "4", "5", "6","7", "8", "9", "10", 
    };
    
    /**
     * Stored distance in metres for each metric row; roundDistance snaps to these when the profile
     * unit is metric.
     */
    static final int metricDistanceValues[] = {
        3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000, 16000
    };

    /**
     * Stored distance in metres for each imperial row, the metre form of the mile label at the
     * same index (2 miles is 3218 m, 10 miles is 16093 m).
     */
    static final int imperialDistanceValues[] = {
        3218, 4828, 6437, 8046, 9656, 11265, 12874, 14484, 16093
    };

    /**
     * Indexed by the integer goal code of isValueInRange: 1 steps, 2 calories, 3 sleep, 4
     * duration, 5 distance; index 0 is for no goal type.
     */
    static final String goalTypeNames[] = {
        "none",
        "Steps",
        "Calories",
        "Sleep",
        "Duration",
        "Distance"
    };

    private ImageView backButton;
    private ImageView saveButton;
    private Switch reminderSwitch;

    private boolean initialized;

    private ImageView goalTypeIcon;
    private TextView goalTypeUnit;

    private TextView stepsValueView;
    private TextView stepsUnitView;
    private TextView caloriesValueView;
    private TextView caloriesUnitView;
    private TextView distanceValueView;
    private TextView distanceUnitView;
    private TextView durationValueView;
    private TextView durationUnitView;

    private RelativeLayout stepsLayout;
    private RelativeLayout caloriesLayout;
    private RelativeLayout distanceLayout;
    private RelativeLayout durationLayout ;

    private LinearLayout reminderArea;
    /**
     * Label-to-stored-value map for the goal type active at the last onResume; buildLabelMap
     * replaces it on each resume and onDestroy empties it.
     */
    private HashMap<String, Integer> labelToValue;
    public WheelView goalWheel;

    private GoalPrefs sportPreferences;
    private SettingsSyncManager dataManager;
    private GoalsCalculator goalConverter;

    private TextView tipView;
    private TextView goalInfoView;

    /**
     * Wheel row colours: normalTextColor for rows that are not chosen, and one highlight colour
     * per goal type for the chosen row.
     */
    private int normalTextColor = 0xff6e6e6e;
    private int stepsTextColor  = 0xff22bde8;
    private int caloriesTextColor = 0xffee6a6b;
    private int sleepTextColor    = 0xffcb72f0;
    private int durationTextColor = 0xfff8981a;
    private int distanceTextColor = 0xff46be64;

    private int chosenTextSize = 24;
    private int normalTextSize = 24;

    /**
     * Goal type being edited; set from the intent in onCreate and changed by
     * GoalTypeClickListener, then read by every mapping, save and refresh method.
     */
    protected GoalType goalType = GoalType.STEPS;
    private SportSummary sportSummary = null;
    private UnitSystem unitSystem = UnitSystem.metric;
    private Object lock = new Object();
    private long lastTapTime = 0;
    private long lastSyncTime = 0;

    /**
     * True only while onResume sets the switch from settings, so the switch listener does not
     * write that value back and start a reminder sync.
     */
    private boolean suppressReminderCallback = false;

    /**
     * Handler made with the no-argument constructor, so it runs on the thread that created the
     * activity, the main thread; message 1 is the only message it acts on.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 asks for a full wheel refresh; refreshWheel removes other queued 1s first,
            // so several quick requests end in one rebuild.
            switch (msg.what) {
            case 1:
                refreshWheel(false);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getIntent();
        activityContext = this;
        sportPreferences = GoalPrefs.getInstance(this);
        dataManager = SettingsSyncManager.getInstance(this);

        // The extra must hold the exact name of a GoalType constant; Enum.valueOf throws
        // IllegalArgumentException for any other name and NullPointerException if the extra is
        // missing.
        goalType = GoalType.valueOf(getIntent().getStringExtra("summary_type_tag"));
        // The layout must be set before initViews, because every findViewById there looks in this
        // content view.
        setContentView(R.layout.activity_set_goals);
        loadSportSummary();
        goalConverter = GoalsCalculator.getInstance(activityContext);
        initViews();
    }

    @Override
    protected void onResume() {
        Log.i("NewGoalsSetActivityDebug", "----onResume()----");
        super.onResume();
        // Built on every resume, so after a unit change the distance map follows the unit in the
        // profile.
        buildLabelMap();
        // The guard wraps only setChecked, so a tap on the switch after this point saves and syncs
        // as usual.
        suppressReminderCallback = true;
        boolean isDailyReminder = WearableSettings.getInstance(this).isDailyGoalReminder();
        reminderSwitch.setChecked(isDailyReminder);
        suppressReminderCallback = false;
        // Queues the wheel rebuild instead of doing it here; the handler runs it after onResume
        // returns.
        uiHandler.sendEmptyMessage(1);
        // Moves a stored distance that is not one of the current unit's options onto the matching
        // option before the queued refresh reads it.
        onUnitValueChanged(this); 
        // Watch type 2 shows the reminder row and type 1 hides it; any other value leaves the
        // visibility the layout already has.
        if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
            reminderArea.setVisibility(View.VISIBLE);
        } else if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
            reminderArea.setVisibility(View.GONE);
        }
        initialized = false;
    }
    
    @Override
    public void onDestroy() {
        Log.i("NewGoalsSetActivityDebug", "----onDestroy----");
        super.onDestroy();
        // labelToValue is first assigned in onResume, so this call depends on the activity having
        // been resumed at least once.
        labelToValue.clear();
    }

    /**
     * Returns the last entry of stepsValues, 24000 with the current table, so callers follow the
     * table if options are added.
     */
    public static int getMaxStepsValue() {
        Log.i("NewGoalsSetActivityDebug", "----getMaxStepsOptionsValue()----");
        final int lastIndex = stepsValues.length - 1;
        return stepsValues[lastIndex];

    }

    /**
     * Static so it can run outside this screen. It reads the distance goal and, if it is not an
     * option of the current unit, stores the option whose label equals the distance converted to
     * that unit and rounded to a whole number, then syncs. If no label matches, nothing is saved.
     */
    public static void onUnitValueChanged(Context ctx) {
        Logger.info("NewGoalsSetActivityDebug", "onUnitValueChanged");
        int distanceValue = GoalPrefs.getInstance(ctx).getDailyDistance();
        Logger.info("NewGoalsSetActivityDebug", "distanceValue = " + distanceValue);
        // Unit is read through activityContext and prefs through ctx, so both must be valid; units
        // other than british and metric leave the goal as it is.
        if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {
            boolean isFound = false;
            for (int i = 0; i < imperialDistanceValues.length; i++) {
                if (distanceValue == imperialDistanceValues[i]) {
                      isFound = true;
                      break;
                }
            }
            // distanceValue / 1000 is integer division, so the kilometres are truncated before the
            // mile factor: 5000 gives 5, times 0.6214 is 3.107, rounded to 3, which is label "3"
            // at index 1, so 4828 is saved.
            if (!isFound) { 
              Log.i("NewGoalsSetActivityDebug","string = " + (String.valueOf((int)MathUtil.roundTo((distanceValue / 1000) * 0.6213712096214294, 0))));
              for (int i = 0; i < imperialDistanceLabels.length; i++) {
                  // At the range ends, 3000 m gives 1.86, rounded to 2 (index 0, 3218), and 16000
                  // m gives 9.94, rounded to 10 (index 8, 16093); 1000 m gives 1, which has no
                  // label, so nothing changes.
                  if (imperialDistanceLabels[i].equals(String.valueOf((int)MathUtil.roundTo((distanceValue / 1000) * 0.6213712096214294, 0)))) {
                      Logger.info("NewGoalsSetActivityDebug", "index = " + i + " save new value:" + imperialDistanceValues[i]);
                      GoalPrefs.getInstance(ctx).setDailyDistance(imperialDistanceValues[i]);
                      // Sync and return happen only after a successful remap; a value that is
                      // already an option causes no write and no sync.
                      SettingsSyncManager.getInstance(ctx).syncTargetValue();
                      return;
                  }
              }
            }
          } else if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.metric) {
            boolean isFound = false;
            for (int i = 0; i < metricDistanceValues.length; i++) {
                if (distanceValue == metricDistanceValues[i]) {
                      isFound = true;
                      break;
                }
            }
            // Here the float division keeps the fraction: 4828 m (2 miles) gives 4.828, rounded to
            // 5, label "5" at index 2, so 5000 is saved; 16093 gives 16.093, rounded to 16, index
            // 13.
            if (!isFound) { 
              Log.i("NewGoalsSetActivityDebug","string = " + (String.valueOf((int)MathUtil.roundTo(distanceValue * 1.0f / 1000, 0)))); 
              for (int i = 0; i < metricDistanceLabels.length; i++) {
                  if (metricDistanceLabels[i].equals(String.valueOf((int)MathUtil.roundTo(distanceValue * 1.0f / 1000, 0)))) {
                      Logger.info("NewGoalsSetActivityDebug", "index = " + i + " save new value:" + metricDistanceValues[i]);
                      GoalPrefs.getInstance(ctx).setDailyDistance(metricDistanceValues[i]);
                      SettingsSyncManager.getInstance(ctx).syncTargetValue();
                      return;
                  }
              }
            }
          }
    }
    
    /**
     * Reports whether value is an exact wheel option for the integer goal code. Sleep and duration
     * arrive in milliseconds and are cut down to whole hours and minutes; distance is checked
     * against the options of the current unit. Codes outside 1 to 5 give false.
     */
    public static boolean isValueInRange(int value, int goalType) {
        boolean fRet = false;
        Log.i("NewGoalsSetActivityDebug", "----valueInRange----");
        // goalTypeNames is indexed before the switch, so goalType must lie in 0 to 5, or this line
        // throws ArrayIndexOutOfBoundsException.
        Log.d("NewGoalsSetActivityDebug", goalTypeNames[goalType] + " value = " + value);

        switch (goalType) {
        case 1:
            for (int i = 0; i < stepsValues.length; i++) {
                if (value == stepsValues[i]) {
                    fRet = true;
                    break;
                }
            }
            break;
        case 2:
            for (int i = 0; i < caloriesValues.length; i++) {
                if (value == caloriesValues[i]) {
                    fRet = true;
                    break;
                }
            }
            break;
        case 3:
            for (int i = 0; i < sleepValues.length; i++) {
                // Integer division drops the remainder, so 8.5 hours (30,600,000 ms) counts as 8
                // and is reported as in range.
                if ((value / (1000 * 60 * 60)) == sleepValues[i]) {
                    fRet = true;
                    break;
                }
            }
            break;
        case 4:
            for (int i = 0; i < durationValues.length; i++) {
                // Same truncation for minutes: 75 min 30 s gives 75 and is accepted.
                if ((value / (1000 * 60)) == durationValues[i]) { // Unit:minute
                    fRet = true;
                    break;
                }
            }
            break;
        case 5:
            // Distance in metres must equal an entry exactly; 5000 is valid for metric and invalid
            // for british, where the nearest entries are 4828 and 6437.
            if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {
                for (int i = 0; i < imperialDistanceValues.length; i++) {
                    if (value == imperialDistanceValues[i]) {
                        fRet = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < metricDistanceValues.length; i++) {
                    if (value == metricDistanceValues[i]) {
                        fRet = true;
                        break;
                    }
                }
            }
            break;
        default:
            break;
        }

        Log.d("NewGoalsSetActivityDebug", " valueInRange = " + fRet);
        return fRet;
    }
    
    /**
     * Moves the wheel to the stored goal of the current type. The stored value is first turned
     * into the units of the value arrays, because indexOfValue compares against them.
     */
    private void restoreWheelSelection() {
    	int valueToFind = 0;
    	switch (goalType) {
        case STEPS:
            valueToFind = sportPreferences.getDailySteps();		
            break;
        case CALORIES:
        	valueToFind = sportPreferences.getDailyCalories();
        	break;
        case SLEEP:
        	// Milliseconds to whole hours by integer division, e.g. 28,800,000 gives 8, row 3.
        	valueToFind = (sportPreferences.getDailySleep()/ (60*60*1000));
            break;
        case DURATION:
        	valueToFind = (sportPreferences.getDailyDuration()/ (1000*60)); // Unit: minute
            break;
        case DISTANCE:
        	valueToFind = sportPreferences.getDailyDistance(); //Unit: meter
        	break;
        default:
        	break;
    	}
    	goalWheel.setCurrentItem(indexOfValue(valueToFind));
    }

    /**
     * Wheel row for a value in the array units of goalType. Steps, calories, sleep and duration
     * need an exact match and otherwise fall back to a fixed row; distance also tries a label
     * match after converting units, so a goal stored under the other unit still lands on a
     * sensible row.
     */
    private int indexOfValue(int valueToFind) {
        // Row 3 is 10000 steps, 8 hours of sleep and 75 minutes of duration.
        final int defaultIndex = 3;
        int index = 0;
        switch (goalType) {
        case STEPS:
            for (int i = 0; i < stepsValues.length; i++) {
                if (valueToFind == stepsValues[i]) {

                    return i;
                }
            }index = defaultIndex;
            break;
        case CALORIES:
            for (int i = 0; i < caloriesValues.length; i++) {
                if (valueToFind == caloriesValues[i]) {

                    return i;
                }
            }
            // Calories use row 4, which is 300, not the shared defaultIndex.
            index = 4;
            break;
        case SLEEP:
            for (int i = 0; i < sleepValues.length; i++) {
                if (valueToFind == sleepValues[i]) {

                    return i;
                }
            }
            index = defaultIndex;
            break;
        case DURATION:
            for (int i = 0; i < durationValues.length; i++) {
                if (valueToFind == durationValues[i]) {

                    return i;
                }
            }
            index = defaultIndex;
            break;
        case DISTANCE:
        	// -1 marks no match yet, so the fallback checks below can tell a real row 0 from a
        	// miss.
        	index = -1;
        	int distances[] = imperialDistanceValues;
        	for (int i: distances) {
        		Log.i("goalsdebug","a = " + i); 
        	}
        	Log.i("goalsdebug","value = " + valueToFind);
        	if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {    
        		for (int i = 0; i < imperialDistanceValues.length; i++) {
        			if (valueToFind == imperialDistanceValues[i]) {
        				index = i;
        				break;
        			}
        		}
        		Log.i("goalsdebug","index = " + index);
        		// Only whole kilometres are converted, i.e. metric options: 7000 gives 7, times
        		// 0.6214 is 4.35, rounded to 4, label "4" at index 2. A value that is neither an
        		// imperial option nor a multiple of 1000 falls through to row 3.
        		if (-1 == index && (valueToFind % 1000 == 0)) { 
        			Log.i("goalsdebug","string = " + (String.valueOf((int)MathUtil.roundTo(((valueToFind / 1000) * 0.6213712096214294), 0))));
        			for (int i = 0; i < imperialDistanceLabels.length; i++) {
        				if (imperialDistanceLabels[i].equals(String.valueOf((int)MathUtil.roundTo(((valueToFind / 1000) * 0.6213712096214294), 0)))) {
        					index = i;
        					break;
        				}
        			}
        		}
        	} else {
        		for (int i = 0; i < metricDistanceValues.length; i++) {
        			if (valueToFind == metricDistanceValues[i]) {
        				index = i;
        				break;
        			} 
        		}
        		// Only values that are not whole kilometres, such as imperial options, are tried:
        		// 8046 gives 8.046, rounded to 8, label "8" at index 5; 3218 gives 3.218, rounded
        		// to 3, index 0.
        		if (-1 == index && (valueToFind % 1000 != 0)) { 
        			for (int i = 0; i < metricDistanceLabels.length; i++) {
        				if (metricDistanceLabels[i].equals(String.valueOf((int)MathUtil.roundTo(valueToFind * 1.0f / 1000, 0)))) {
        					index = i;
        					break;
        				}
        			}
        		}
        	}
        	// Row 3 is "5" miles for british and "6" km for metric.
        	if (-1 == index) { 
        		index = defaultIndex;
        	}
        	
        	Log.i("goalsdebug","retrun: index = " + index);
            break;
        }
        return index;
    }
    
    /**
     * Inverse of indexOfValue, giving the value in the units GoalPrefs stores: row 3 gives 10000
     * steps, 28,800,000 ms of sleep (8 hours) or 4,500,000 ms of duration (75 minutes). index must
     * be a valid row for the current type and unit.
     */
    private int valueAtIndex(int index) {
        int value = 0;
        switch (goalType) {
        case STEPS:
            value = stepsValues[index];
            break;
        case CALORIES:
            value = caloriesValues[index];
            break;
        case SLEEP:
            value = (sleepValues[index] * 60*60*1000);
            break;
        case DURATION:
            value = (durationValues[index]* 60* 1000);
            break;
        case DISTANCE:
        	if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {    
        		value = imperialDistanceValues[index];
        	} else {
        		value = metricDistanceValues[index];
        	}
        	break;
        default:
        	break;
        }
        return value;
    }
    
    /**
     * Stores the chosen goal and the goals derived from it. The chosen value is turned into the
     * other three quantities through GoalsCalculator, each is rounded to a whole number and
     * snapped to its nearest wheel option, and all four are written before one sync. Sleep stores
     * only itself.
     */
    private void saveGoalsValue() {
        Log.i("NewGoalsSetActivityDebug", "--saveGoalsValue--");
        // Reads the wheel at save time, so the value saved is the row showing when Save is tapped.
        int index = goalWheel.getCurrentItem();
        double F_Steps = 0;
        double F_Calories = 0;
        double F_Distance = 0;
        double F_Duration = 0;
        switch (goalType) {
        case STEPS:
        	// The chosen value is itself an exact option, so roundSteps below maps it back to the
        	// same entry.
        	F_Steps = valueAtIndex(index);
        	F_Calories = goalConverter.getCaloriesFromSteps(F_Steps);
        	F_Distance = goalConverter.getDistanceFromSteps(F_Steps);
        	F_Duration = goalConverter.getDurationFromSteps(F_Steps);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
            break;
        case CALORIES:
        	F_Calories = valueAtIndex(index);        	
        	F_Steps = goalConverter.getStepsFromCalories(F_Calories);
        	F_Distance = goalConverter.getDistanceFromCalories(F_Calories);
        	F_Duration = goalConverter.getDurationFromCalories(F_Calories);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
            break;
        case SLEEP:
        	// Sleep has no derived goals; only the sleep goal is stored.
        	sportPreferences.setDailySleep(valueAtIndex(index));
        	dataManager.syncTargetValue();
        	return;
        case DURATION:
        	// valueAtIndex returns milliseconds; dividing by 60000 gives minutes, exact for every
        	// option (row 3 gives 4,500,000 / 60000 = 75), and the GoalsCalculator duration
        	// methods are fed these minutes.
        	F_Duration = valueAtIndex(index) / 60000;   
        	F_Steps = goalConverter.getStepsFromDuration(F_Duration);
        	F_Calories = goalConverter.getCaloriesFromDuration(F_Duration);
        	F_Distance = goalConverter.getDistanceFromDuration(F_Duration);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
            break;
        case DISTANCE:
        	F_Distance = valueAtIndex(index);
        	F_Steps = goalConverter.getStepsFromDistance(F_Distance);
        	F_Calories = goalConverter.getCaloriesFromDistance(F_Distance);
        	F_Duration = goalConverter.getDurationFromDistance(F_Distance);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
        	break;
        default:
        	break;
        }
        
        // The calculator results are rounded to whole numbers before snapping, because the round
        // methods take int.
        int stepsValue = (int)MathUtil.roundTo(F_Steps * 1.0, 0);
        int caloriesValue = (int)MathUtil.roundTo(F_Calories * 1.0, 0); 
        int distanceValue = (int)MathUtil.roundTo(F_Distance * 1.0, 0); 
        int durationValue = (int)MathUtil.roundTo(F_Duration * 1.0, 0);
        Log.i("NewGoalsSetActivityDebug","stepsValue = "+stepsValue + " caloriesValue = " + caloriesValue + " distanceValue = " + distanceValue + " durationValue = " + durationValue);
        // Each derived value is clamped into its option range and snapped; distance snaps to the
        // option set of the current unit.
        int roundSteps = roundSteps(stepsValue);
        int roundCalories = roundCalories(caloriesValue);
        int roundDistance = roundDistance(distanceValue);
        int roundDuration = roundDuration(durationValue);
        Log.i("NewGoalsSetActivityDebug","roundSteps = "+roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDuration);
        // All four goals are written even though only one was picked, so they stay consistent with
        // each other.
        sportPreferences.setDailySteps(roundSteps);
        sportPreferences.setDailyCalories(roundCalories);
        sportPreferences.setDailyDistance(roundDistance);
        // Duration is snapped in minutes and stored in milliseconds, e.g. 45 becomes 2,700,000.
        sportPreferences.setDailyDuration( (roundDuration * 1000*60));

        // A single sync after all writes, so the device gets the four new values together.
        dataManager.syncTargetValue();
    }

    /**
     * Binds views and listeners once per activity. The wheel is given the adapter for the goal
     * type from the intent and moved to the stored value; later refreshes replace the adapter
     * through refreshWheel.
     */
    private void initViews() {
        goalTypeIcon = (ImageView) findViewById(R.id.goal_type_icon);
        goalTypeUnit = (TextView) findViewById(R.id.goal_type_unit);
        stepsValueView = (TextView) findViewById(R.id.steps_value);
        stepsUnitView = (TextView) findViewById(R.id.steps_unit);
        caloriesValueView = (TextView) findViewById(R.id.calories_value);
        caloriesUnitView = (TextView) findViewById(R.id.calories_unit);
        distanceValueView = (TextView) findViewById(R.id.distance_value);
        distanceUnitView = (TextView) findViewById(R.id.distance_unit);
        durationValueView = (TextView) findViewById(R.id.duration_value);
        durationUnitView = (TextView) findViewById(R.id.duration_unit);

        // One shared listener for the four summary rows; it tells them apart by view id.
        GoalTypeClickListener  click = new GoalTypeClickListener();

        stepsLayout = (RelativeLayout) findViewById(R.id.steps_value_layout);
        caloriesLayout = (RelativeLayout) findViewById(R.id.calories_value_layout);
        distanceLayout = (RelativeLayout) findViewById(R.id.distance_value_layout);
        durationLayout = (RelativeLayout) findViewById(R.id.duration_value_layout);

        stepsLayout.setOnClickListener(click);
        caloriesLayout.setOnClickListener(click);
        distanceLayout.setOnClickListener(click);
        durationLayout.setOnClickListener(click);
        
        goalWheel = (WheelView) findViewById(R.id.goals_set_wheel_view);
        // Five rows are visible with the chosen row in the middle; the wheel is not cyclic, so it
        // stops at the first and last options.
        goalWheel.setVisibleItems(5);
        goalWheel.setWheelBackground(R.drawable.wheel_bg_goals);
        goalWheel.setWheelForeground(R.drawable.wheel_val_goals);
        goalWheel.setShadowColor(0x88ffffff, 0x88ffffff, 0x88ffffff);
        goalWheel.setNormalItemTextColor(normalTextColor);
        goalWheel.setChosenTextSize(chosenTextSize);
        goalWheel.setNormalTextSize(normalTextSize);
        goalWheel.setInterpolator(new LinearInterpolator());
        goalWheel.setCyclic(false);
        // Row 0 is a starting value only; restoreWheelSelection below moves to the stored goal
        // once the adapter is set.
        goalWheel.setCurrentItem(0);
        goalWheel.setDrawShadows(false);

        // The adapter must be set before restoreWheelSelection, which moves to a row the adapter
        // has to contain.
        switch (goalType) {
        case STEPS:
            goalWheel.setCustomedItemTextColor(stepsTextColor);
            goalWheel.setViewAdapter(new StepsWheelAdapter(this));
            break;
        case CALORIES:
            goalWheel.setCustomedItemTextColor(caloriesTextColor);
            goalWheel.setViewAdapter(new CaloriesWheelAdapter(this));
            break;
        case SLEEP:
            goalWheel.setCustomedItemTextColor(sleepTextColor);
            goalWheel.setViewAdapter(new SleepWheelAdapter(this));
            break;
        case DURATION:
            goalWheel.setCustomedItemTextColor(durationTextColor);
            goalWheel.setViewAdapter(new DurationWheelAdapter(this));
            break;
        case DISTANCE:
        	goalWheel.setCustomedItemTextColor(distanceTextColor);
            goalWheel.setViewAdapter(new DistanceWheelAdapter(this));
        default:
        	break;
        }
        // Reads GoalPrefs, so the wheel opens on the saved goal, not on row 0.
        restoreWheelSelection();

        backButton = (ImageView) findViewById(R.id.set_goal_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton = (ImageView) findViewById(R.id.set_goal_save);
        // Saves whatever row is showing and then closes; the back button closes without saving.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = goalWheel.getCurrentItem();
                // saveGoalsValue must run before finish, because it reads goalWheel and writes
                // prefs synchronously.
                saveGoalsValue();
                finish();
            }
        });

        goalWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                Log.i("charlie2", "---onScrollingStarted---");
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                Log.i("charlie2", "---onScrollingFinished---");
            }
        });
        // Fires on every row change while scrolling, so the summary rows follow the wheel before
        // Save.
        goalWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Recomputes the derived summaries for the row just chosen; the wheel's own
                // updateChosenItem runs afterwards.
                refreshSummaryTexts();
                goalWheel.updateChosenItem(oldValue, newValue);
            }
        });

        reminderSwitch = (Switch) findViewById(R.id.daily_goal_reminder_switch);
        // Any user toggle writes the reminder setting and asks for a reminder sync at once,
        // separately from the goal Save button.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the write while onResume sets the initial state, so opening the screen
                // does not start a sync.
                if(!suppressReminderCallback) {
                    boolean isCheck = reminderSwitch.isChecked();
                    WearableSettings.getInstance(NewGoalsSetActivity.this).setDailyGoalReminder(isCheck);
                    SettingsSyncManager.getInstance().syncDailyGoalReminder();
                }
            }
        });

        // Bound last; onResume reads it, and onResume always runs after onCreate has finished
        // binding.
        reminderArea = (LinearLayout) findViewById(R.id.daily_goal_reminder_area);
    }

    /**
     * Rebuilds labelToValue for goalType as of this call. Steps keys are plain digits from
     * Integer.toString (e.g. "10000"); distance pairs depend on the unit in the profile.
     */
    private void buildLabelMap() {
        labelToValue = new HashMap<String, Integer>();

        switch (goalType) {
        case STEPS: {
            // Taking the shorter length keeps a label with no value, or a value with no label, out
            // of the map.
            int len = Math.min(stepsGoalDisplay.length, stepsValues.length);
            for (int i = 0; i < len; i++) {
                labelToValue.put(Integer.toString(stepsGoalDisplay[i]), stepsValues[i]);
            }
            break;
        }
        case CALORIES: {
            int len = Math.min(caloriesLabels.length, caloriesValues.length);
            for (int i = 0; i < len; i++) {
                labelToValue.put(caloriesLabels[i], caloriesValues[i]);
            }
            break;
        }
        case SLEEP: {
            int len = Math.min(sleepLabels.length, sleepValues.length);
            for (int i = 0; i < len; i++) {
                labelToValue.put(sleepLabels[i], sleepValues[i]);
            }
            break;
        }
        case DURATION: {
            int len = Math.min(durationLabels.length, durationValues.length);
            for (int i = 0; i < len; i++) {
                labelToValue.put(durationLabels[i], durationValues[i]);
            }
            break;
        }
        case DISTANCE: {
        	// With the british unit, keys "2" to "10" map to 3218 to 16093 metres; otherwise keys
        	// "3" to "16" map to 3000 to 16000.
        	if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {    
        		int len = Math.min(imperialDistanceLabels.length, imperialDistanceValues.length);
        		for (int i = 0; i < len; i++) {
        			labelToValue.put(imperialDistanceLabels[i], imperialDistanceValues[i]);
        		}
        	} else {
        		int len = Math.min(metricDistanceLabels.length, metricDistanceValues.length);
        		for (int i = 0; i < len; i++) {
        			labelToValue.put(metricDistanceLabels[i], metricDistanceValues[i]);
        		}
        	}
            break;
        }
        default:
        	break;
        }
    }

    /**
     * Formats a goal number with English separators, choosing the layout by rule, a unit index as
     * returned by GoalType.getUnitIndex. Rules 2 and 6 read the value as minutes and print H:MM;
     * rules 1, 3 and 4 honour precision; other rules round to precision. A positive value too
     * small to show is raised to the smallest visible amount instead of printing zero.
     */
    public static String formatNumber(double doubleValue, int precision, int rule) {
        String result;

        try {
            // Locale.ENGLISH fixes the comma grouping and dot decimal whatever the device locale:
            // 12345 with precision 0 gives "12,345".
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
            format.setGroupingSize(3);
            format.setMaximumFractionDigits(precision);
            format.setMinimumFractionDigits(precision);

            // The cast binds before the division, so the fraction is dropped first: 135.9 gives
            // 135, which is "2:15".
            if ((rule == 2) || (rule == 6)) {
                int hour = (int) doubleValue / 60;
                int minute = (int) doubleValue % 60;
                result = String.format(Locale.ENGLISH, "%d:%02d", hour, minute);
            } else {
                // For these rules, with precision 1 a value such as 0.04 shows "0.1", with
                // precision 2 a value such as 0.004 shows "0.01", and with precision 0 anything
                // between 0 and 1 shows "1".
                if (((rule == 1) || (rule == 3)) || (rule == 4)) {
                    if (precision == 1) {
                        if (doubleValue < 0.1f && doubleValue > 0f) {
                            result = "0.1";
                        } else {
                            result = "" + format.format(doubleValue);
                        }
                    } else if (precision == 2) {
                        if (doubleValue < 0.01f && doubleValue > 0f) {
                            result = "0.01";
                        } else {
                            result = "" + format.format(doubleValue);
                        }
                    } else {
                        if (doubleValue < 1 && doubleValue > 0) {
                            result = "1";
                        } else {
                            result = "" + format.format(doubleValue);
                        }
                    }
                } else {
                    // Every other rule behaves like precision 0 for tiny values, e.g. 0.3 gives
                    // "1"; zero and negative values go through the formatter unchanged.
                    if (doubleValue < 1 && doubleValue > 0) {
                        result = "1";
                    } else {
                        result = "" + format.format(doubleValue);
                    }
                }
            }
        } catch (NullPointerException e) {
            // On NullPointerException the value is logged and returned as its integer part, so the
            // caller still gets text.
            Logger.error("NewGoalsSetActivityDebug", "", e);
            result = String.valueOf((int) doubleValue);
        }

        return result;
    }

    /**
     * Loads the summary object for index 0 through SportSummary.getInstance and keeps it in
     * sportSummary.
     */
    private void loadSportSummary() {
        sportSummary = SportSummary.getInstance(activityContext, 0);
        Logger.debug("NewGoalsSetActivityDebug", "getSportSum=" + sportSummary);
    }
    
    /**
     * Redraws the summary rows from the row now on the wheel, not from stored prefs. It uses the
     * same derive, round and snap steps as saveGoalsValue, so the numbers shown are the ones Save
     * would store. Sleep has no derived goals and changes nothing.
     */
    private synchronized void refreshSummaryTexts() {
        int index = goalWheel.getCurrentItem();
        // The wheel listener can fire before every summary view is bound, so the method does
        // nothing until all four exist.
        if (null == stepsValueView || null == caloriesValueView 
        		|| null == distanceValueView || null == durationValueView)
        	return;
        
        double F_Steps = 0;
        double F_Calories = 0;
        double F_Distance = 0;
        double F_Duration = 0;
        switch (goalType) {
        case STEPS:
        	F_Steps = valueAtIndex(index);
        	F_Calories = goalConverter.getCaloriesFromSteps(F_Steps);
        	F_Distance = goalConverter.getDistanceFromSteps(F_Steps);
        	F_Duration = goalConverter.getDurationFromSteps(F_Steps);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
            break;
        case CALORIES:
        	F_Calories = valueAtIndex(index);
        	F_Steps = goalConverter.getStepsFromCalories(F_Calories);
        	F_Distance = goalConverter.getDistanceFromCalories(F_Calories);
        	F_Duration = goalConverter.getDurationFromCalories(F_Calories);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
        	break;
        case DURATION:
        	// Milliseconds to minutes, as in saveGoalsValue, so preview and save give the same
        	// calculator input.
        	F_Duration = valueAtIndex(index) / 60000;
        	F_Steps = goalConverter.getStepsFromDuration(F_Duration);
        	F_Calories = goalConverter.getCaloriesFromDuration(F_Duration);
        	F_Distance = goalConverter.getDistanceFromDuration(F_Duration);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
            break;
        case DISTANCE:
        	F_Distance = valueAtIndex(index);
        	F_Steps = goalConverter.getStepsFromDistance(F_Distance);
        	F_Calories = goalConverter.getCaloriesFromDistance(F_Distance);
        	F_Duration = goalConverter.getDurationFromDistance(F_Distance);
        	Log.i("NewGoalsSetActivityDebug","steps = "+F_Steps + " calories = " + F_Calories + " distance = " + F_Distance + " duration = " + F_Duration);
        	break;
        // SLEEP ends here, so for sleep the rows keep the stored values that updateGoalTypeViews
        // wrote.
        default:
        	return;
        }
        
        // Rounded to whole numbers and then snapped onto the option lists, as on save.
        int stepsValue = (int)MathUtil.roundTo(F_Steps * 1.0, 0);
        int caloriesValue = (int)MathUtil.roundTo(F_Calories * 1.0, 0); 
        int distanceValue = (int)MathUtil.roundTo(F_Distance * 1.0, 0); 
        int durationValue = (int)MathUtil.roundTo(F_Duration * 1.0, 0);
        Log.i("NewGoalsSetActivityDebug","stepsValue = "+stepsValue + " caloriesValue = " + caloriesValue + " distanceValue = " + distanceValue + " durationValue = " + durationValue);
        int roundSteps = roundSteps(stepsValue);      
        int roundCalories = roundCalories(caloriesValue);    
        int roundDistance = roundDistance(distanceValue);  
        int roundDuration = roundDuration(durationValue);  
        Log.i("NewGoalsSetActivityDebug","roundSteps = "+roundSteps + " roundCalories = " + roundCalories + " roundDistance = " + roundDistance + " roundDuration = " + roundDuration);        

        // Only the summaries of the other goal types are refreshed
        switch (goalType) {
        // The row of the chosen type is hidden by updateGoalTypeViews, so only the other three are
        // written.
        case STEPS:
            caloriesValueView.setText(formatNumber(roundCalories, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            // Distance goes through distanceForDisplay first, so the row shows whole kilometres or
            // miles, not metres.
            distanceValueView.setText(formatNumber(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitIndex(activityContext)));
            durationValueView.setText(formatNumber(roundDuration, 0, GoalType.DURATION.getUnitIndex(activityContext)));
            break;
        case CALORIES:
            // The steps text is formatted with the calories unit index (4) and precision 0, giving
            // grouped whole numbers such as "10,000".
            stepsValueView.setText(formatNumber(roundSteps, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            distanceValueView.setText(formatNumber(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitIndex(activityContext)));
            durationValueView.setText(formatNumber(roundDuration, 0, GoalType.DURATION.getUnitIndex(activityContext)));
            break;
        case DURATION:
            stepsValueView.setText(formatNumber(roundSteps, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            caloriesValueView.setText(formatNumber(roundCalories, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            distanceValueView.setText(formatNumber(distanceForDisplay(roundDistance), 0, GoalType.DISTANCE.getUnitIndex(activityContext)));
            break;
        case DISTANCE:
            stepsValueView.setText(formatNumber(roundSteps, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            caloriesValueView.setText(formatNumber(roundCalories, 0, GoalType.CALORIES.getUnitIndex(activityContext)));
            durationValueView.setText(formatNumber(roundDuration, 0, GoalType.DURATION.getUnitIndex(activityContext)));
            break;
        default:
            break;
        }
    }

    /**
     * Full redraw for the current goalType, run from the handler. It removes queued refresh
     * messages, puts in a new adapter so the row count and text match the type and unit, moves to
     * the stored value, then reloads unitSystem and redraws the header.
     */
    private synchronized void refreshWheel(boolean isGoalsSummaryChanged) {
        // Any refresh still queued would redo this work, so it is dropped before the rebuild.
        uiHandler.removeMessages(1);
        switch (goalType) {
        case STEPS:
            goalWheel.setCustomedItemTextColor(stepsTextColor);
            goalWheel.setViewAdapter(new StepsWheelAdapter(this));
            break;
        case CALORIES:
            goalWheel.setCustomedItemTextColor(caloriesTextColor);
            goalWheel.setViewAdapter(new CaloriesWheelAdapter(this));
            break;
        case SLEEP:
            goalWheel.setCustomedItemTextColor(sleepTextColor);
            goalWheel.setViewAdapter(new SleepWheelAdapter(this));
            break;
        case DURATION:
            goalWheel.setCustomedItemTextColor(durationTextColor);
            goalWheel.setViewAdapter(new DurationWheelAdapter(this));
            break;
        case DISTANCE:
        	goalWheel.setCustomedItemTextColor(distanceTextColor);
            goalWheel.setViewAdapter(new DistanceWheelAdapter(this));
            break;
        default:
        	break;
        }
        // Selection comes from GoalPrefs, so switching type shows that type's saved goal, not the
        // row the previous wheel was on.
        restoreWheelSelection();

        // unitSystem must be read again before updateGoalTypeViews, which picks the distance
        // format and unit labels with it.
        unitSystem = ProfilePrefs.getInstance(activityContext).getUnit();
        updateGoalTypeViews();
    }

    /**
     * Sets the header icon, colour and unit label for goalType, fills all four summary rows from
     * stored prefs, then hides the row of the chosen type. For SLEEP all four rows stay visible.
     */
    public void updateGoalTypeViews() {
        final int precision = goalType.precision;
        goalTypeUnit.setTextColor(goalType.getColor());
        goalTypeIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), goalType.getLargeIconRes()));
        goalTypeUnit.setText(getString(goalType.getUnitLabelRes(activityContext, unitSystem)));
        // All rows are shown first, so the row hidden for the previous type comes back after a
        // switch.
        stepsLayout.setVisibility(View.VISIBLE);
        caloriesLayout.setVisibility(View.VISIBLE);
        distanceLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        
        stepsValueView.setTextColor(GoalType.STEPS.getColor());
        stepsValueView.setText(GoalType.STEPS.formatValue(activityContext, unitSystem));
        stepsUnitView.setText(getString(GoalType.STEPS.getUnitLabelRes(activityContext, unitSystem)));
        
        caloriesValueView.setTextColor(GoalType.CALORIES.getColor());
        caloriesValueView.setText(GoalType.CALORIES.formatValue(activityContext, unitSystem));
        caloriesUnitView.setText(getString(GoalType.CALORIES.getUnitLabelRes(activityContext, unitSystem)));
        
        durationValueView.setTextColor(GoalType.DURATION.getColor());
        durationValueView.setText(GoalType.DURATION.formatValue(activityContext, unitSystem));
        durationUnitView.setText(getString(GoalType.DURATION.getUnitLabelRes(activityContext, unitSystem)));
       
        
        distanceValueView.setTextColor(GoalType.DISTANCE.getColor());
        
        distanceValueView.setText(GoalType.DISTANCE.formatValue(activityContext, unitSystem));
        distanceUnitView.setText(getString(GoalType.DISTANCE.getUnitLabelRes(activityContext, unitSystem)));
        // Only one row is hidden at a time, matching the types that can be picked from the summary
        // rows.
        switch (goalType) {
        case STEPS:
            stepsLayout.setVisibility(View.GONE);
        	break;
        case CALORIES:
            caloriesLayout.setVisibility(View.GONE);
        	break;
        case DURATION:
            durationLayout.setVisibility(View.GONE);
        	break;
        case DISTANCE:
            distanceLayout.setVisibility(View.GONE);
        	break;
        default:
        	break;
        }
    }

    /**
     * Snaps a steps count onto stepsValues: 7100 becomes 8000, 3000 becomes 4000 and 30000 becomes
     * 24000.
     */
    private int roundSteps(int originalSteps) {
        Log.i("NewGoalsSetActivityDebug", "  getRoundStepsGoal  originalSteps = " + originalSteps);
        return stepsValues[nearestOptionIndex(originalSteps, stepsValues)];
    }

    private int roundCalories(int originalCalories) {
        Log.i("NewGoalsSetActivityDebug", "  getRoundCaloriesGoal  originalCalories = " + originalCalories);
        return caloriesValues[nearestOptionIndex(originalCalories, caloriesValues)];
    }

    /**
     * Snaps metres onto the option set of the current unit; british snaps onto
     * imperialDistanceValues, e.g. 7000 becomes 6437 (5 miles), since 437 m is less than 1046 m.
     */
    private int roundDistance(int originalDistance) {
        Log.i("NewGoalsSetActivityDebug", "  getRoundDistanceGoal  originalDistance = " + originalDistance);
        if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {
            return imperialDistanceValues[nearestOptionIndex(originalDistance, imperialDistanceValues)];
        }
        if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.metric) {
            return metricDistanceValues[nearestOptionIndex(originalDistance, metricDistanceValues)];
        }
        // Reached only for a unit that is neither british nor metric; 0 is then stored as the
        // distance goal on save.
        return 0;
    }

    // Meters shown in the current unit: whole miles for british, whole kilometres otherwise.
    private double distanceForDisplay(int meters) {
        // British converts metres to kilometres and then to whole miles, e.g. 6437 gives 6.437
        // times 0.6214, which is 4.0, shown as 4.
        if (ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british) {
            return (int) MathUtil.roundTo(meters * 1.0 / GoalType.DISTANCE.divisor * 0.6213712096214294, 0);
        }
        // divisor is an int, so this is integer division: 6437 gives 6 and 999 gives 0 km.
        return meters / GoalType.DISTANCE.divisor;
    }

    /**
     * Snaps minutes onto durationValues: 50 becomes 45, 53 becomes 60 (7 is less than 8), 10
     * becomes 30 and 200 becomes 180.
     */
    private int roundDuration(int originalDuration) {
        Log.i("NewGoalsSetActivityDebug", "  getRoundDurationGoal  originalDuration = " + originalDuration);
        return durationValues[nearestOptionIndex(originalDuration, durationValues)];
    }

    // Index of the option closest to value; values below the first option map to 0,
    // values above the last one to the last index, ties go to the upper option
    private static int nearestOptionIndex(int value, int[] options) {
        // Steps example: for 7100 the loop skips i = 0 (4000 to 6000) and stops at i = 1, where
        // 7100 lies in (6000, 8000]; 900 to the upper option against 1100 to the lower gives index
        // 2 (8000).
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (i == 0 && value <= options[i]) {
                break;
            }
            if (i >= options.length - 1) {
                index = i;
                break;
            }
            if (value > options[i] && value <= options[i + 1]) {
                // The less-or-equal sends a tie up: 7000 is 1000 from both 6000 and 8000 and gives
                // 8000.
                index = options[i + 1] - value <= value - options[i] ? i + 1 : i;
                break;
            }
        }
        return index;
    }

    /**
     * Goal types with a unit index for ActivityType and formatNumber, a divisor and a display
     * precision. The declaration order is not the integer code of isValueInRange and
     * goalTypeNames: DISTANCE is declared third here but has code 5 there.
     */
    public enum GoalType {
        STEPS(5, 1, 0),
        CALORIES(4, 1000, 0),
        DISTANCE(3, 1000, 2),
        DURATION(1, 60, 0),
        SLEEP(2, 60000, 0);

        private final int unitIndex;
        public final int divisor;
        public final int precision;

        GoalType(int unitIndex, int divisor, int precision) {
            this.unitIndex = unitIndex;
            this.divisor = divisor;
            this.precision = precision;
        }

        /**
         * Returns the constructor's unitIndex, except that DURATION returns 1 once the stored
         * duration exceeds 3,600,000 ms (one hour).
         */
        public int getUnitIndex(Context ctx) {
            return (this.equals(DURATION) && (getStoredValue(ctx) > 3600000L)) ? 1 : unitIndex;
        }

        /**
         * Text for the stored goal of this type in the given unit system, using English grouping.
         * Steps and calories are shown as stored, sleep in whole hours, duration in minutes and
         * distance in whole kilometres or miles; an unknown type gives null.
         */
        public String formatValue(Context ctx, UnitSystem unit) {
            String summaryValue;
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
            format.setGroupingSize(3);

            switch (this) {
            case STEPS:
                summaryValue = format.format(getStoredValue(ctx));

                break;
            case CALORIES:
                summaryValue = format.format(getStoredValue(ctx));
                break;
            case SLEEP:
                // Whole hours by long division: 28,800,000 ms shows "8".
                summaryValue = String.format(Locale.ENGLISH, "%d", (int) getStoredValue(ctx) / 3600000L);
                break;
            case DURATION:
            	// Unit index 6 prints H:MM through formatNumber; otherwise the minutes are printed
            	// as a grouped number, e.g. 4,500,000 ms shows "75".
            	if (getUnitIndex(ctx) == 6) { 
            		summaryValue = NewGoalsSetActivity.formatNumber(getStoredValue(ctx) / (60* 1000), 0, 6);
            	} else {
            		summaryValue = format.format(getStoredValue(ctx) / (1000 * 60));
            	}
            	break;
            case DISTANCE:
            	// Miles use float division and rounding, so 16093 m shows "10"; kilometres use
            	// long division, so 6437 m shows "6".
            	if(unit == UnitSystem.british) {
            		summaryValue = format.format((int)MathUtil.roundTo(getStoredValue(ctx) * 1.0f / 1000.0f * 0.6213712096214294, 0));
            	} else {
            		summaryValue = format.format(getStoredValue(ctx) / 1000);
            	}
            	break;
            default:
                summaryValue = null;
                break;
            }
            return summaryValue;
        }

        /**
         * Reads the stored goal for this type from GoalPrefs in its stored units (sleep and
         * duration in milliseconds, distance in metres) and widens it to long for the formatting
         * code.
         */
        public long getStoredValue(Context ctx) {
            long fRet = 0;
            GoalPrefs goalPrefs = GoalPrefs.getInstance(ctx);
            
            try {
                switch (this) {
                case STEPS:
                    fRet = goalPrefs.getDailySteps();
                    break;
                case CALORIES:
                    fRet = goalPrefs.getDailyCalories();
                    break;
                case SLEEP:
                    fRet = goalPrefs.getDailySleep();
                    break;
                case DURATION:
                    fRet = goalPrefs.getDailyDuration();
                    break;
                case DISTANCE:
                    fRet = goalPrefs.getDailyDistance();
                    break;
                }
               
            } catch (ClassCastException e) {
                // A ClassCastException from prefs is logged and the goal reads as 0, so callers
                // get a number instead of an exception.
                Logger.error("NewGoalsSetActivityDebug", "", e);
            }

            return fRet;
        }

        /**
         * Header and summary value colour for each type; other values get black.
         */
        public int getColor() {
            int color;
            switch (this) {
            case STEPS:
                color = 0xff23bbe8;
                break;
            case CALORIES:
                color = 0xffee686c;
                break;
            case SLEEP:
                color = 0xffcb70f1;
                break;
            case DURATION:
                color = 0xfff8971a;
                break;
            case DISTANCE:
                color = 0xff46bd65;
                break;
            default:
                color = Color.BLACK;
                break;
            }

            return color;
        }

        /**
         * Large header icon drawable for each type; 0 means no icon.
         */
        public int getLargeIconRes() {
            int iconRes;
            switch (this) {
            case STEPS:
                iconRes = R.drawable.steps_large;
                break;
            case CALORIES:
                iconRes = R.drawable.clories_large;
                break;
            case SLEEP:
                iconRes = R.drawable.sleep_large;
                break;
            case DURATION:
                iconRes = R.drawable.duration_large;
                break;
            case DISTANCE:
                iconRes = R.drawable.distance_large;
                break;
            default:
                iconRes = 0;
            }
            return iconRes;
        }

        /**
         * The unit label depends on both the unit index (so it follows the duration rule of
         * getUnitIndex) and the unit system (kilometres or miles for distance).
         */
        public int getUnitLabelRes(Context ctx, UnitSystem unit) {
            return ActivityType.getUnitNameResId(this.getUnitIndex(ctx), unit);
        }
    }

    /**
     * Switches the goal being edited when a summary row is tapped. There is no sleep row, so sleep
     * can only be set by the intent that opened the screen.
     */
    private class GoalTypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	
        	// Each case only changes goalType and posts message 1; refreshWheel then reads
        	// goalType when the handler runs.
        	switch (v.getId()) {
            case R.id.steps_value_layout:
            	goalType = GoalType.STEPS;
            	uiHandler.sendEmptyMessage(1);
            	break;
            case R.id.calories_value_layout:
            	goalType = GoalType.CALORIES;
            	uiHandler.sendEmptyMessage(1);
            	break;
            case R.id.distance_value_layout:
            	goalType = GoalType.DISTANCE;
            	uiHandler.sendEmptyMessage(1);
            	break;
            case R.id.duration_value_layout:
            	goalType = GoalType.DURATION;
            	uiHandler.sendEmptyMessage(1);
            	break;
            default:
            	break;
            }
        }
    }
    /**
     * Duration rows "30" to "180" minutes. Like the other adapters it fills the goals_set_item
     * layout, sets a tip under rows 1 and 3, and highlights the row the wheel has chosen.
     */
    private class DurationWheelAdapter extends ArrayWheelAdapter {

        /**
         * setItemTextResource tells the base adapter which TextView in the row layout gets
         * getItemText.
         */
        protected DurationWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setItemTextResource(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {

            View view = super.getItemView(index, cachedView, parent);
            // goalInfoView and tipView are fields shared by all adapters and are overwritten for
            // each row built, so they hold the last row drawn, not the chosen one.
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView      = (TextView) view.findViewById(R.id.tip_info);
            // Row views can be reused, so every branch sets the tip text, including the empty one,
            // or an old tip would stay on a reused row.
            if (index == 1) { 
            	tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) { 
            	tipView.setText(R.string.string_goals_set_tip2);
            } else {
            	tipView.setText("");
            }
            
            // The chosen row gets the type colour; all others go back to the normal colour and
            // size because rows can be reused.
            if (index == goalWheel.getCurrentItem()) {
            	goalInfoView.setTextColor(durationTextColor);
            	goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalTextColor);
                goalInfoView.setTextSize(normalTextSize);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            return durationLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return durationLabels[index];
        }
    }
    
    /**
     * Distance rows for the current unit. Count and text read the profile unit on each call, and
     * refreshWheel puts in a new adapter after a unit change, so the rows match the unit in use.
     */
    private class DistanceWheelAdapter extends ArrayWheelAdapter {

        protected DistanceWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setItemTextResource(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {

            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView      = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) { 
            	tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) { 
            	tipView.setText(R.string.string_goals_set_tip2);
            } else {
            	tipView.setText("");
            }
            
            if (index == goalWheel.getCurrentItem()) {
                goalInfoView.setTextColor(distanceTextColor);
                goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalTextColor);
                goalInfoView.setTextSize(normalTextSize);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            // 9 rows for british, 14 for any other unit; it must agree with getItemText and with
            // the array valueAtIndex reads.
            return ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british ? imperialDistanceValues.length : metricDistanceValues.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return ProfilePrefs.getInstance(activityContext).getUnit() == UnitSystem.british ? imperialDistanceLabels[index] : metricDistanceLabels[index];
        }
    }

    /**
     * Sleep rows "5" to "10" hours; tips under rows 1 and 3, i.e. 6 and 8 hours.
     */
    private class SleepWheelAdapter extends ArrayWheelAdapter {

        protected SleepWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setItemTextResource(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {

            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView      = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) { 
            	tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) { 
            	tipView.setText(R.string.string_goals_set_tip2);
            } else {
            	tipView.setText("");
            }
            
            if (index == goalWheel.getCurrentItem()) {
            	goalInfoView.setTextColor(sleepTextColor);
            	goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalTextColor);
                goalInfoView.setTextSize(normalTextSize);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            return sleepLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return sleepLabels[index];
        }
    }
    /**
     * Calories rows "100" to "600"; tips under rows 1 and 3, i.e. 150 and 250.
     */
    private class CaloriesWheelAdapter extends ArrayWheelAdapter {

        protected CaloriesWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setItemTextResource(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {

            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView      = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) { 
            	tipView.setText(R.string.string_goals_set_tip1);
            } else if (index == 3) { 
            	tipView.setText(R.string.string_goals_set_tip2);
            } else {
            	tipView.setText("");
            }
            
            if (index == goalWheel.getCurrentItem()) {
            	goalInfoView.setTextColor(caloriesTextColor);
            	goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalTextColor);
                goalInfoView.setTextSize(normalTextSize);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            return caloriesLabels.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return caloriesLabels[index];
        }
    }
    /**
     * Steps rows; unlike the other adapters it also colours the two tips, under 6000 (row 1) and
     * 10000 (row 3).
     */
    private class StepsWheelAdapter extends ArrayWheelAdapter {

        protected StepsWheelAdapter(Context context) {
            super(context, R.layout.goals_set_item, 0);
            setItemTextResource(R.id.goals_info);
        }

        @Override
        public View getItemView(int index, View cachedView, ViewGroup parent) {

            View view = super.getItemView(index, cachedView, parent);
            goalInfoView = (TextView) view.findViewById(R.id.goals_info);
            tipView      = (TextView) view.findViewById(R.id.tip_info);
            if (index == 1) { 
            	tipView.setText(R.string.string_goals_set_tip1);
            	// The tip colour is set only for the tip rows; rows without a tip keep the colour
            	// of their last use.
            	tipView.setTextColor(0xffcccccc); //Gray
            } else if (index == 3) { 
            	tipView.setText(R.string.string_goals_set_tip2);
            	tipView.setTextColor(0xffc6c9c9);
            } else {
            	tipView.setText("");
            }
            
            if (index == goalWheel.getCurrentItem()) {
            	goalInfoView.setTextColor(stepsTextColor);
            	goalInfoView.setTextSize(chosenTextSize);
            } else {
                goalInfoView.setTextColor(normalTextColor);
                goalInfoView.setTextSize(normalTextSize);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            return stepsGoalDisplay.length;
        }

        /**
         * Row text is formatted with US grouping, so 10000 shows as "10,000", while stored values
         * and labelToValue keys use plain digits.
         */
        @Override
        protected CharSequence getItemText(int index) {
            Locale locale = new Locale("en", "US");
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
            format.setGroupingSize(3);

            return format.format(stepsGoalDisplay[index]);
        }
    }

}
