/*
 * Lets the user pick one daily goal (steps, calories, sleep, active duration or distance) from a
 * fixed list on a wheel and stores it in GoalPrefs. The intent extra goals_type (1 to 5) picks the
 * layout and the adapter, and every other method switches on it to choose which paired label and
 * value tables to read. onCreate builds the wheel and preselects the stored goal. onResume
 * rebuilds the label map and moves the stored distance onto the current unit's table. Saving turns
 * the wheel index back into a stored value, writes it and asks SettingsSyncManager to sync; the
 * static helpers read the unit through a context that onCreate keeps in a static field.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;
import com.obdarel.wearable.smartband2.wheel.widget.adapters.ArrayWheelAdapter;
import com.obdarel.wearable.smartband2.wheel.widget.OnWheelChangedListener;
import com.obdarel.wearable.smartband2.wheel.widget.OnWheelScrollListener;
import com.obdarel.wearable.smartband2.wheel.widget.WheelView;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Every per-type decision is a switch on goalsType, and each goal type keeps parallel arrays where
 * wheel row i shows label i and saves value i.
 */
public class GoalsSetActivity extends Activity {
	/**
	 * Static so the static onUnitChanged and isValueInRange can reach ProfilePrefs; it holds the
	 * most recently created instance, so those helpers depend on onCreate having run at least
	 * once.
	 */
	private static Context currentContext;
	private ImageView backButton;
	private ImageView saveButton;
	private boolean pendingUpdate;
	/**
	 * Label-to-value lookup, rebuilt on every onResume and emptied in onDestroy.
	 */
	private HashMap<String, Integer> valueMap;
	// 1 steps, 2 calories, 3 sleep, 4 duration, 5 distance
	private int goalsType;
	private GoalPrefs userPreferences;
	private TextView distanceUnitText;
	private TextView goalText;
	private TextView tipText;
	public WheelView wheelView;

	private SettingsSyncManager goalsSyncManager;
	/**
	 * ARGB colours: the normal colour goes on unchosen rows and each type colour on the chosen row
	 * of that type's wheel.
	 */
	private int normalTextColor = 0xff6e6e6e;
	private int stepsTextColor = 0xff22bde8;
	private int caloriesTextColor = 0xffee6a6b;
	private int sleepTextColor = 0xffcb72f0;
	private int durationTextColor = 0xfff8981a;
	private int distanceTextColor = 0xff46be64;
	/**
	 * Both sizes are 24, so the chosen row stands out only by colour.
	 */
	private int chosenTextSize = 24;
	private int normalTextSize = 24;

	/**
	 * Keys are formatted into wheel text by StepsAdapter; the value at the same index is what gets
	 * saved.
	 */
	final static int[] stepsKeys = new int[] { 4000, 6000, 8000, 10000, 12000,
			14000, 16000, 18000, 20000 };

	final static int[] stepsValues = new int[] { 4000, 6000, 8000, 10000,
			12000, 14000, 16000, 18000, 20000 };

	final static String[] caloriesLabels = new String[] { "200", "300", "400",
			"500", "600", "700", "800", "900", "1000" };

	final static int[] caloriesValues = new int[] { 200, 300, 400, 500, 600,
			700, 800, 900, 1000 };

	/**
	 * Hours; valueAtIndex stores these multiplied by 3,600,000 and selectCurrentValue divides the
	 * stored goal back by the same amount.
	 */
	final static String[] sleepLabels = new String[] { "5", "6", "7", "8", "9",
			"10" };

	final static int[] sleepValues = new int[] { 5, 6, 7, 8, 9, 10 };

	/**
	 * Minutes; stored multiplied by 60,000, so "45" is saved as 2,700,000.
	 */
	final static String[] durationLabels = new String[] { "15", "30", "45",
			"60", "75", "90", "105", "120" };

	final static int[] durationValues = new int[] { 15, 30, 45, 60, 75, 90,
			105, 120 };

	/**
	 * Each label times 1000 equals the metric value at the same index, e.g. "5" pairs with 5000.
	 */
	final static String[] metricDistanceLabels = new String[] { "2", "3", "4",
			"5", "6", "7", "8", "9", "10" };

	/**
	 * Paired by index with britishDistanceValues, so the wheel has 6 rows in british mode against
	 * 9 in metric mode.
	 */
	final static String[] britishDistanceLabels = new String[] { "1", "2", "3",
			"4", "5", "6" };

	final static int[] metricDistanceValues = new int[] { 2000, 3000, 4000,
			5000, 6000, 7000, 8000, 9000, 10000 };

	final static int[] britishDistanceValues = new int[] { 1609, 3218, 4828,
			6437, 8046, 9656 };

	/**
	 * Indexed by goalsType for log text, so goalsType must be 0 to 5 wherever this array is read.
	 */
	final static String[] goalTypeNames = new String[] { "none", "Steps",
			"Calories", "Sleep", "Duration", "Distance" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Set first because setupWheel, the adapters and the static helpers read the unit system
		// through it.
		currentContext = this;
		userPreferences = GoalPrefs.getInstance(this);
		goalsSyncManager = SettingsSyncManager.getInstance(this);

		// A missing extra gives 0, which falls into the default branch and closes the screen.
		goalsType = intent.getIntExtra("goals_type", 0);
		switch (goalsType) {
		case 1:
			setContentView(R.layout.activity_set_steps_goals);
			break;

		case 2:
			setContentView(R.layout.activity_set_calories_goals);
			break;

		case 3:
			setContentView(R.layout.activity_set_sleep_goals);
			break;

		case 4:
			setContentView(R.layout.activity_set_duration_goals);
			break;

		case 5:
			setContentView(R.layout.activity_set_distance_goals);
			// Only the distance layout has a unit label, so this field stays null for the other
			// goal types.
			distanceUnitText = (TextView) findViewById(R.id.distance_goal_unit);
			break;

		default:
			// The return skips setupWheel, because no layout holding the wheel was inflated.
			this.finish();
			return;
		}

		setupWheel();

	}

	/**
	 * Runs on each return to the screen, so a unit change made elsewhere updates the unit label
	 * and the stored distance goal.
	 */
	@Override
	protected void onResume() {
		Log.i("GoalsDebug", "----onResume()----");
		super.onResume();
		// Built here rather than in onCreate, so a distance map follows the unit in force at each
		// resume.
		buildValueMap();

		switch (goalsType) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			// Metric shows the kilometre text; every other unit shows the miles text.
			if (null != distanceUnitText
					&& ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.metric) {
				distanceUnitText.setText(getString(R.string.string_goals_unit_distance_km_new));

			} else {
				distanceUnitText.setText(getString(R.string.string_goals_unit_distance_miles_new));
			}

			break;

		default:
			break;
		}
		// Checks the stored distance goal against the current unit's table each time the screen
		// resumes.
		GoalsSetActivity.onUnitChanged(this);
		pendingUpdate = false;
	}

	@Override
	public void onDestroy() {

		Log.i("GoalsDebug","----onDestroy----");
		super.onDestroy();
		// valueMap is first built in onResume, so it is still null when onCreate finished the
		// activity early.
		if (valueMap != null) {
			valueMap.clear();
		}
	}

	/**
	 * Checks that the stored distance goal is one of the options for the current unit. If it is
	 * not, it converts the goal and looks for the label with the same whole number. On a match it
	 * stores that option's value and syncs it; with no match, or a unit that is neither british
	 * nor metric, the stored goal is left unchanged.
	 */
	public static void onUnitChanged(Context context) {

		Logger.log("GoalsDebug", "onUnitValueChanged");
		boolean hitDistValue = false;
		int distanceValue = GoalPrefs.getInstance(context).getDailyDistance();
		Logger.log("GoalsDebug", "distanceValue = " + distanceValue);
		if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) { // miles

			// An exact match means the goal is already a valid miles option and nothing is
			// written.
			for (int i = 0; i < britishDistanceValues.length; i++) {
				if (distanceValue == britishDistanceValues[i]) {
					hitDistValue = true;
					break;
				}
			}
			if (!hitDistValue) {

				Log.i("GoalsDebug", "string = "
						+ (int) (MathUtil.roundTo(distanceValue / 1000
								* 0.62137120962142942444497124228258, 0)));
				// The stored value is scaled by the kilometre-to-mile factor and rounded with
				// MathUtil.roundTo to zero places. The integer text of the result must equal a
				// label before the value at that label's index is saved.
				for (int i = 0; i < britishDistanceLabels.length; i++) {
					if (britishDistanceLabels[i]
							.equals(String
									.valueOf((int) (MathUtil
											.roundTo(
													distanceValue
															/ 1000
															* 0.62137120962142942444497124228258,
													0))))) {
						Logger.log("GoalsDebug", "index = " + i
								+ " save new value:" + britishDistanceValues[i]);
						GoalPrefs.getInstance(context).setDailyDistance(
								britishDistanceValues[i]);
						SettingsSyncManager.getInstance(context)
								.syncTargetValue();
						break;
					}

				}
			}
		} else if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.metric) { // kilometers

			for (int i = 0; i < metricDistanceValues.length; i++) {
				if (distanceValue == metricDistanceValues[i]) {
					hitDistValue = true;
					break;
				}
			}
			if (!hitDistValue) {
				Log.i("GoalsDebug", "string = "
						+ (int) (MathUtil.roundTo(distanceValue * 1f / 1000f,
								0)));
				// Divides by 1000 in floating point, so a stored 6437 becomes 6.437 before
				// rounding. Whatever whole number results must equal a metric label for that
				// label's value to be saved and synced.
				for (int i = 0; i < metricDistanceLabels.length; i++) {
					if (metricDistanceLabels[i]
							.equals(String
									.valueOf((int) (MathUtil.roundTo(
											distanceValue * 1f / 1000f, 0))))) {
						Logger.log("GoalsDebug", "index = " + i
								+ " save new value:" + metricDistanceValues[i]);
						GoalPrefs.getInstance(context).setDailyDistance(
								metricDistanceValues[i]);
						SettingsSyncManager.getInstance(context)
								.syncTargetValue();
						break;
					}

				}
			}

		}

	}

	/**
	 * Returns true only when value is exactly one of the options for goalsType; type 0 and unknown
	 * types give false. Sleep and duration are compared after dividing the stored amount back into
	 * hours and minutes.
	 */
	public static boolean isValueInRange(int value, int goalsType) {
		boolean valueInRange = false;
		Log.i("GoalsDebug", "----valueInRange----");
		// goalsType outside 0 to 5 throws ArrayIndexOutOfBoundsException here, before the switch
		// is reached.
		Logger.log("GoalsDebug", goalTypeNames[goalsType] + " value = " + value);
		switch (goalsType) {
		case 0: {

			break;
		}

		case 1: {

			for (int i = 0; i < stepsValues.length; i++) {

				if (value == stepsValues[i]) {
					valueInRange = true;
					break;
				}
			}

			break;
		}
		case 2: {

			for (int i = 0; i < caloriesValues.length; i++) {

				if (value == caloriesValues[i]) {
					valueInRange = true;
					break;
				}
			}

			break;
		}
		case 3:

			for (int i = 0; i < sleepValues.length; i++) {

				// Integer division truncates, so 27,000,000 becomes 7 and counts as in range.
				if ((value / (3600 * 1000)) == sleepValues[i]) {
					valueInRange = true;
					break;
				}
			}
			break;

		case 4: {

			for (int i = 0; i < durationValues.length; i++) {

				// 2,700,000 divided by 60,000 gives 45, which is in the table.
				if ((value / (60 * 1000)) == durationValues[i]) {
					valueInRange = true;
					break;
				}
			}

			break;
		}
		case 5: {

			// Only the current unit's table is checked, so a metric value such as 5000 is out of
			// range while the unit is british.
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {
				for (int i = 0; i < britishDistanceValues.length; i++) {

					if (value == britishDistanceValues[i]) {
						valueInRange = true;
						break;
					}
				}

			} else {
				for (int i = 0; i < metricDistanceValues.length; i++) {

					if (value == metricDistanceValues[i]) {
						valueInRange = true;
						break;
					}
				}

			}

			break;
		}

		default:
			break;
		}
		Logger.log("GoalsDebug", " valueInRange = " + valueInRange);
		return valueInRange;

	}
	/**
	 * Reads the stored goal, turns it into the wheel's units and moves the wheel to the matching
	 * row.
	 */
	private void selectCurrentValue() {
		int value = 0;
		switch (goalsType) {
		case 0:
			break;
		case 1:
			value = userPreferences.getDailySteps();
			break;
		case 2:
			value = userPreferences.getDailyCalories();
			break;
		case 3:
			// 28,800,000 divided by 3,600,000 gives 8, which indexOfValue maps to row 3.
			value = (userPreferences.getDailySleep() / (3600 * 1000));
			break;
		case 4:
			value = (userPreferences.getDailyDuration() / (60 * 1000));
			break;
		case 5:
			// Distance is passed through unconverted, because indexOfValue itself handles values
			// from the other unit.
			value = (userPreferences.getDailyDistance());
			break;
		default:
			break;
		}

		int index = indexOfValue(value);

		wheelView.setCurrentItem(index);

	}

	/**
	 * Finds the wheel row for value, with a fixed row when nothing matches. That is row 3 for
	 * steps (10000), sleep (8) and duration (60), and row 4 for calories (600). Type 0 gives row
	 * 0.
	 */
	private int indexOfValue(int value) {

		int index = 0;
		switch (goalsType) {
		case 0: {

			break;
		}

		case 1: {
			index = 3;

			for (int i = 0; i < stepsValues.length; i++) {

				if (value == stepsValues[i]) {
					index = i;
					break;
				}
			}

			break;
		}
		case 2: {
			index = 4;

			for (int i = 0; i < caloriesValues.length; i++) {

				if (value == caloriesValues[i]) {

					index = i;
					break;
				}
			}

			break;
		}
		case 3:
			index = 3;
			for (int i = 0; i < sleepValues.length; i++) {

				if (value == sleepValues[i]) {
					index = i;
					break;
				}
			}
			break;

		case 4: {

			index = 3;

			for (int i = 0; i < durationValues.length; i++) {

				if (value == durationValues[i]) {
					index = i;
					break;
				}
			}

			break;
		}
		case 5: {
			// -1 marks "not found" so the fallbacks below can tell whether an exact match already
			// happened.
			index = -1;

			for (int a : britishDistanceValues) {
				Log.i("goalsdebug", "a = " + a);
			}

			Log.i("goalsdebug", "value = " + value);
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {

				for (int i = 0; i < britishDistanceValues.length; i++) {

					if (value == britishDistanceValues[i]) {

						index = i;
						break;
					}
				}
				Log.i("goalsdebug", "index = " + index);
				if (-1 == index) { // not find the value
					// In miles mode the fallback runs only for whole thousands, such as a goal
					// saved as a metric option. It converts the value and matches its rounded
					// integer text against the miles labels.
					if (value % 1000 == 0) { // can divide exactly
						Log.i("goalsdebug", "string = "
								+ (int) (MathUtil
										.roundTo(
												value
														/ 1000
														* 0.62137120962142942444497124228258,
												0)));
						for (int i = 0; i < britishDistanceLabels.length; i++) {
							if (britishDistanceLabels[i]
									.equals(String
											.valueOf((int) (MathUtil
													.roundTo(
															value
																	/ 1000
																	* 0.62137120962142942444497124228258,
															0))))) {
								index = i;
								break;
							}

						}

					}
				}

			} else {

				for (int i = 0; i < metricDistanceValues.length; i++) {

					if (value == metricDistanceValues[i]) {

						index = i;
						break;
					}
				}
				if (-1 == index) { // not find the value
					// In metric mode the fallback runs only for values that are not whole
					// thousands, e.g. 6437 becomes 6.437 before rounding and matching against the
					// metric labels.
					if (value % 1000 != 0) { // not a whole number of kilometers
						for (int i = 0; i < metricDistanceLabels.length; i++) {
							if (metricDistanceLabels[i]
									.equals(String
											.valueOf((int) (MathUtil.roundTo(
													value * 1f / 1000f, 0))))) {
								index = i;
								break;
							}

						}

					}
				}

			}
			// Still unmatched, the wheel lands on row 3: label "5" (5000) in metric mode or label
			// "4" (6437) in miles mode.
			if (-1 == index) {
				index = 3;
			}
			Log.i("goalsdebug", "retrun: index = " + index);
			break;

		}

		default:
			break;
		}
		return index;
	}

	/**
	 * Reverses selectCurrentValue's conversion for a wheel row, e.g. sleep row 2 gives 7 ×
	 * 3,600,000 = 25,200,000. index must lie inside the current table.
	 */
	private int valueAtIndex(int index) {

		int value = 0;
		switch (goalsType) {
		case 0:
			break;
		case 1:
			value = stepsValues[index];
			break;
		case 2:
			value = caloriesValues[index];
			break;
		case 3:
			value = (sleepValues[index] * (3600 * 1000));
			break;
		case 4:
			value = (durationValues[index] * (60 * 1000));
			break;
		case 5: {
			// The unit is read again here, so it must match what DistanceAdapter used to build the
			// rows or the wrong table is indexed.
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {
				value = britishDistanceValues[index];
			} else {
				value = metricDistanceValues[index];
			}
			break;
		}

		default:
			break;
		}
		Logger.log("GoalsDebug",
				goalTypeNames[goalsType] + " save value = " + value);
		return value;

	}

	/**
	 * Each goal type writes its own preference and then triggers a sync; type 0 writes and syncs
	 * nothing.
	 */
	private void saveValue(int value) {
		switch (goalsType) {
		case 0:
			break;
		case 1:
			userPreferences.setDailySteps(value);
			goalsSyncManager.syncTargetValue();
			break;
		case 2:
			userPreferences.setDailyCalories(value);
			goalsSyncManager.syncTargetValue();
			break;
		case 3:
			userPreferences.setDailySleep(value);
			goalsSyncManager.syncTargetValue();
			break;
		case 4:
			userPreferences.setDailyDuration(value);
			goalsSyncManager.syncTargetValue();
			break;
		case 5:
			userPreferences.setDailyDistance(value);
			goalsSyncManager.syncTargetValue();
			break;
		default:
			break;
		}

	}

	private void setupWheel() {
		wheelView = (WheelView) findViewById(R.id.goals_set_wheel_view);
		// Nine rows are shown at once, which is more than the 6 to 9 options any table holds.
		wheelView.setVisibleItems(9);

		wheelView.setWheelBackground(R.drawable.wheel_bg_goals);
		wheelView.setWheelForeground(R.drawable.wheel_val_goals);
		wheelView.setShadowColor(0x88ffffff, 0x88ffffff, 0x88ffffff);

		wheelView.setNormalItemTextColor(normalTextColor);
		wheelView.setChosenTextSize(chosenTextSize);
		wheelView.setNormalTextSize(normalTextSize);
		wheelView.setInterpolator(new LinearInterpolator());

		wheelView.setCyclic(false);
		// Starts at row 0. The real selection is applied by selectCurrentValue after the adapter
		// is installed, so the index refers to that adapter's rows.
		wheelView.setCurrentItem(0);
		wheelView.setDrawShadows(false);

		switch (goalsType) {
		case 0:
			break;
		case 1:
			wheelView.setCustomedItemTextColor(stepsTextColor);
			wheelView.setViewAdapter(new StepsAdapter(this));
			break;
		case 2:
			wheelView.setCustomedItemTextColor(caloriesTextColor);
			wheelView.setViewAdapter(new CaloriesAdapter(this));
			break;
		case 3:
			wheelView.setCustomedItemTextColor(sleepTextColor);
			wheelView.setViewAdapter(new SleepAdapter(this));
			break;
		case 4:
			wheelView.setCustomedItemTextColor(durationTextColor);
			wheelView.setViewAdapter(new DurationAdapter(this));
			break;
		case 5:
			wheelView.setCustomedItemTextColor(distanceTextColor);
			wheelView.setViewAdapter(new DistanceAdapter(this));
			break;
		default:
			break;
		}

		selectCurrentValue();

		backButton = (ImageView) findViewById(R.id.set_goal_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without saving, so any wheel movement is discarded.
				GoalsSetActivity.this.finish();
			}
		});

		saveButton = (ImageView) findViewById(R.id.set_goal_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save reads the chosen row, converts it with valueAtIndex, stores and syncs it
				// through saveValue, then closes the screen.
				int index = wheelView.getCurrentItem();

				saveValue(valueAtIndex(index));
				
				GoalsSetActivity.this.finish();
			}
		});
		wheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				android.util.Log.i("devtag2", "---onScrollingStarted---");
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				android.util.Log.i("devtag2", "---onScrollingFinished---");
			}

		});
		wheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Passes the previous and new row indexes to the wheel on every change.
				wheelView.updateChosenItem(oldValue, newValue);
			}
		});

	}

	/**
	 * Makes a fresh map on each call and fills it with the current type's label-to-value pairs.
	 * Math.min limits each loop to the shorter of the two arrays, so arrays of different lengths
	 * cannot overrun.
	 */
	private void buildValueMap() {
		valueMap = new HashMap<String, Integer>();
		switch (goalsType) {
		case 0:
			break;
		case 1:

			for (int i = 0, n = Math
					.min(stepsKeys.length, stepsValues.length); i < n; i++) {
				// Steps keys become plain Integer.toString text such as "10000", not the grouped
				// text the wheel shows.
				valueMap.put(Integer.toString(stepsKeys[i]), stepsValues[i]);
			}

			break;
		case 2:

			for (int i = 0, n = Math.min(caloriesLabels.length,
					caloriesValues.length); i < n; i++) {
				valueMap.put(caloriesLabels[i], caloriesValues[i]);
			}

			break;
		case 3:

			for (int i = 0, n = Math.min(sleepLabels.length, sleepValues.length); i < n; i++) {
				valueMap.put(sleepLabels[i], sleepValues[i]);
			}

			break;
		case 4:

			for (int i = 0, n = Math.min(durationLabels.length,
					durationValues.length); i < n; i++) {
				valueMap.put(durationLabels[i], durationValues[i]);
			}
			break;

		case 5:

			// The distance map follows the unit in force when onResume runs.
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {
				for (int i = 0, n = Math.min(britishDistanceLabels.length,
						britishDistanceValues.length); i < n; i++) {
					valueMap.put(britishDistanceLabels[i],
							britishDistanceValues[i]);
				}

			} else {
				for (int i = 0, n = Math.min(metricDistanceLabels.length,
						metricDistanceValues.length); i < n; i++) {
					valueMap.put(metricDistanceLabels[i],
							metricDistanceValues[i]);
				}

			}

			break;

		default:
			break;
		}

	}

	private class StepsAdapter extends ArrayWheelAdapter {
		protected StepsAdapter(Context context) {
			// Rows are inflated from goals_set_item, and the label text goes into its goals_info
			// view.
			super(context, R.layout.goals_set_item, 0);
			setItemTextResource(R.id.goals_info);
		}

		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			// goalText and tipText are activity fields that every adapter overwrites on each call,
			// so they only ever refer to the last row built.
			View view = super.getItemView(index, cachedView, parent);
			goalText = (TextView) view.findViewById(R.id.goals_info);
			tipText = (TextView) view.findViewById(R.id.tip_info);

			// Tips appear on rows 1 and 3 only. Other rows are set to empty because cachedView may
			// be a reused row that still shows an old tip.
			if (index == 1) {
				tipText.setText(R.string.string_goals_set_tip1);
				// Only the steps adapter sets a tip colour; the others keep the layout's colour.
				tipText.setTextColor(0xffcccccc);
			} else if (index == 3) {
				tipText.setText(R.string.string_goals_set_tip2);
				tipText.setTextColor(0xffc6c9c9);
			} else {
				tipText.setText("");
			}

			// The row under the wheel's current selection gets the type colour, and all other rows
			// get the normal colour.
			if (index == wheelView.getCurrentItem()) {
				goalText.setTextColor(stepsTextColor);
				goalText.setTextSize(chosenTextSize);
			} else {
				goalText.setTextColor(normalTextColor);
				goalText.setTextSize(normalTextSize);
			}

			return view;
		}

		@Override
		public int getItemsCount() {
			return stepsKeys.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Uses the default locale's number format with groups of three digits, so 10000 shows
			// as "10,000" in a locale that groups with commas.
			final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat
					.getInstance();
			decimalFormat.setGroupingSize(3);
			return decimalFormat.format(stepsKeys[index]);
		}
	}

	private class CaloriesAdapter extends ArrayWheelAdapter {
		protected CaloriesAdapter(Context context) {
			super(context, R.layout.goals_set_item, 0);
			setItemTextResource(R.id.goals_info);
		}

		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			goalText = (TextView) view.findViewById(R.id.goals_info);
			tipText = (TextView) view.findViewById(R.id.tip_info);
			// Same tip rows as the steps wheel, without changing the tip colour.
			if (index == 1) {
				tipText.setText(R.string.string_goals_set_tip1);
			} else if (index == 3) {
				tipText.setText(R.string.string_goals_set_tip2);
			} else {
				tipText.setText("");
			}
			if (index == wheelView.getCurrentItem()) {
				goalText.setTextColor(caloriesTextColor);
				goalText.setTextSize(chosenTextSize);
			} else {
				goalText.setTextColor(normalTextColor);
				goalText.setTextSize(normalTextSize);
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			// Row count comes from the labels, which match caloriesValues one for one.
			return caloriesLabels.length;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return caloriesLabels[index];
		}
	}

	private class SleepAdapter extends ArrayWheelAdapter {
		protected SleepAdapter(Context context) {
			super(context, R.layout.goals_set_item, 0);
			setItemTextResource(R.id.goals_info);
		}

		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			goalText = (TextView) view.findViewById(R.id.goals_info);
			tipText = (TextView) view.findViewById(R.id.tip_info);

			// Same tip rows as the other wheels.
			if (index == 1) {
				tipText.setText(R.string.string_goals_set_tip1);
			} else if (index == 3) {
				tipText.setText(R.string.string_goals_set_tip2);
			} else {
				tipText.setText("");
			}
			if (index == wheelView.getCurrentItem()) {
				goalText.setTextColor(sleepTextColor);
				goalText.setTextSize(chosenTextSize);
			} else {
				goalText.setTextColor(normalTextColor);
				goalText.setTextSize(normalTextSize);
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			// Six rows, one for each hour option from 5 to 10.
			return sleepLabels.length;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return sleepLabels[index];
		}
	}

	private class DurationAdapter extends ArrayWheelAdapter {
		protected DurationAdapter(Context context) {
			super(context, R.layout.goals_set_item, 0);
			setItemTextResource(R.id.goals_info);
		}

		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			goalText = (TextView) view.findViewById(R.id.goals_info);
			tipText = (TextView) view.findViewById(R.id.tip_info);
			// Same tip rows as the other wheels.
			if (index == 1) {
				tipText.setText(R.string.string_goals_set_tip1);
			} else if (index == 3) {
				tipText.setText(R.string.string_goals_set_tip2);
			} else {
				tipText.setText("");
			}
			if (index == wheelView.getCurrentItem()) {
				goalText.setTextColor(durationTextColor);
				goalText.setTextSize(chosenTextSize);
			} else {
				goalText.setTextColor(normalTextColor);
				goalText.setTextSize(normalTextSize);
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			// Eight rows, 15 to 120 minutes in steps of 15.
			return durationLabels.length;
		}

		@Override
		protected CharSequence getItemText(int index) {

			return durationLabels[index];
		}
	}

	private class DistanceAdapter extends ArrayWheelAdapter {
		protected DistanceAdapter(Context context) {
			super(context, R.layout.goals_set_item, 0);
			setItemTextResource(R.id.goals_info);
		}

		@Override
		public View getItemView(int index, View cachedView, ViewGroup parent) {
			View view = super.getItemView(index, cachedView, parent);
			goalText = (TextView) view.findViewById(R.id.goals_info);
			tipText = (TextView) view.findViewById(R.id.tip_info);
			// Same tip rows as the other wheels.
			if (index == 1) {
				tipText.setText(R.string.string_goals_set_tip1);
			} else if (index == 3) {
				tipText.setText(R.string.string_goals_set_tip2);
			} else {
				tipText.setText("");
			}
			if (index == wheelView.getCurrentItem()) {
				goalText.setTextColor(distanceTextColor);
				goalText.setTextSize(chosenTextSize);
			} else {
				goalText.setTextColor(normalTextColor);
				goalText.setTextSize(normalTextSize);
			}
			return view;
		}

		@Override
		public int getItemsCount() {
			// Both the row count and the row text check the unit on every call, so they stay in
			// step with valueAtIndex: 6 rows in british mode, 9 in metric mode.
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {
				return britishDistanceValues.length;
			} else {
				return metricDistanceValues.length;
			}
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Returns a label from the same unit table as getItemsCount, so index stays inside the
			// array.
			if (ProfilePrefs.getInstance(currentContext).getUnit() == UnitSystem.british) {
				return britishDistanceLabels[index];
			} else {
				return metricDistanceLabels[index];
			}
		}
	}

}
