/*
 * An Android activity that shows the detail of one timeline entry, passed in the launching intent
 * as a parcelable under "item". populateDetail reads the entry's action name and label strings,
 * colours the header, and picks one of several bodies by comparing the action name with localized
 * strings: sport with or without a heart-rate chart, workout with laps, sleep, or a heart-rate
 * list. The loader methods query health and workout records for the entry's start–end range
 * through the content resolver. They fill the shared fields heartRatePoints, minHeartRate,
 * maxHeartRate and avgHeartRate, which populateDetail then writes into views, so a loader must run
 * before its values are displayed. bindSportMetrics writes into view fields that the calling
 * branch must have looked up first. A click on the outer layout, a near-stationary tap on a scroll
 * area, or a tap on a heart-rate row closes the activity.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.sync.WorkoutState;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Only the outer layout registers this class as its click listener. Most view fields are looked up
 * again on every populateDetail run, because each branch inflates or reuses a different layout.
 */
public class ActivityDetailDialog extends Activity implements View.OnClickListener{
	private TextView itemNameText, timestampText, detailText, heartRateUnitText;
	private LinearLayout allLayout, detailTitleLayout, heartRateSummaryLayout, detailSummaryLayout;
	private LinearLayout detailContentLayout, itemTitleLayout, timeLineTitleLayout, detailNameLayout;
	
	private ImageView actionImage;
	private String detailString, actionName;
	private ListView heartRateListView;
	private LapsLinearLayout lapsLayout;
	private TextView lapsText;
	private ScrollView detailScroll;
	
	/**
	 * Copied from the item, but the loaders query by item.startTime and item.endTime directly, not
	 * by these fields.
	 */
	private Long startTime, endTime;
	/**
	 * Only the "Actions" key is read. Its value selects the icon, colour and every body branch
	 * below.
	 */
	private HashMap <String, String> extras;
	/**
	 * Heartbeat-type samples from loadHeartRateSamples. It stays null until a query returns
	 * records and is replaced only when records exist, so a later empty query keeps the earlier
	 * list.
	 */
	private List<HeartRatePoint> heartRatePoints;
	/**
	 * Static cache for dpToPx. It is filled on first use and shared by all instances of this
	 * activity.
	 */
	private static DisplayMetrics displayMetrics = null;
	private TextView rateMaxText, rateMinText, rateAvgText; // rate max, min, avg
	
	private SportHeartRateLayout beatHeartRateShowLayout;
    private TextView beatHeartRateMaxText, beatHeartRateMinText, beatHeartRateAvgText; // beat rate Max, Min, avg
    
	private SportHeartRateLayout sportHeartRateLayout;
	
	private UnitSystem unitSettings;
	
	private TextView speedText,distanceText,calText,stepText,speedUnitText,
	distanceUnitText,calUnitText,stepUnitText;
	
	private TextView workOutDetailText;
	
	private WorkOutHeartRateMapXlabels heartRateMapXlabels;
	
	private LinearLayout workOutHeartRateLayout, beatHeartRateLayout;
    private TextView workOutRateMaxText, workOutRateMinText;
    
    /**
     * Defaults to true. loadWorkoutLaps changes it only when the first workout record's watch type
     * is 0 or 2. When true, lap times are shown with hundredths of a second.
     */
    private boolean goWatch = true;
	
    /**
     * Statistics shared by the loaders and populateDetail. A value of 0 in minHeartRate means no
     * sample has been seen yet, so the next sample sets it directly instead of being compared.
     */
    private int minHeartRate = 0;
    private int maxHeartRate = 0;
    private int avgHeartRate = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_timeline_detail);
		
		actionImage = (ImageView)findViewById(R.id.item_bitmap);
		itemNameText = (TextView)findViewById(R.id.item_name);
		timestampText = (TextView)findViewById(R.id.item_timestamp);
		allLayout = (LinearLayout)findViewById(R.id.layout_all);
		// Any click on the outer layout reaches onClick, which closes the activity.
		allLayout.setOnClickListener(this);
		
        WearableApplication.setInitialized(true);
		populateDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so the intent is re-read and the body rebuilt each time the
		// activity returns to the foreground.
		populateDetail();
		super.onResume();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Reads the item, sets up the header, and then runs exactly one body branch. The branches are
	 * tested in order: running/walking/climbing, then workout, then sleep, then heart rate. The
	 * heart-rate check is reached only when the name matches none of the earlier ones.
	 */
	private void populateDetail(){
		// Requires a DataItem under "item" in the launching intent. Every later step reads from
		// it.
		RecentItemLayout.DataItem item = (RecentItemLayout.DataItem)getIntent().getParcelableExtra("item"); 
		startTime = item.startTime;
		endTime = item.endTime;
		extras = item.extras;
		
		// The action name must be non-null. It is compared with equals on its own side throughout,
		// which would throw on null.
		actionName = extras.get("Actions");
		itemNameText.setText(actionName);
		timestampText.setText(DateTimeUtil.formatDateSetting(this, startTime));
		
		Bitmap actionImageBitmap = loadActionBitmap(actionName);
		
		actionImage.setImageBitmap(actionImageBitmap);
		detailTitleLayout = (LinearLayout)findViewById(R.id.detail_title);
		heartRateSummaryLayout = (LinearLayout)findViewById(R.id.heartrate_summary);
		detailSummaryLayout = (LinearLayout)findViewById(R.id.detail_summary);
		detailContentLayout = (LinearLayout)findViewById(R.id.detail_content);
		itemTitleLayout = (LinearLayout)findViewById(R.id.item_title);
		timeLineTitleLayout = (LinearLayout)findViewById(R.id.time_line_title_layout);
		detailText = (TextView)findViewById(R.id.detail_text);
		heartRateUnitText = (TextView)findViewById(R.id.heart_rate_unit);
		detailNameLayout = (LinearLayout)findViewById(R.id.detail_name_layout);
		
		// Label 3 holds the entry colour as a decimal integer string; Integer.parseInt throws if
		// it is not numeric. Running entries then replace it with a fixed ARGB value.
		int actionColor = Integer.parseInt(item.getLabel(3));
		Resources res = this.getResources();
		if(res.getString(R.string.string_recent_runing).equals(actionName)) {
			actionColor = Color.argb(255, 34, 189, 230);
		}
		detailTitleLayout.setBackgroundColor(actionColor);
		actionImage.setBackgroundColor(actionColor);
		itemNameText.setBackgroundColor(actionColor);
		itemTitleLayout.setBackgroundColor(actionColor);
		timestampText.setBackgroundColor(actionColor);
		heartRateUnitText.setBackgroundColor(actionColor);
		detailNameLayout.setBackgroundColor(actionColor);
		// The unit system must be read before bindSportMetrics, which chooses between feet/miles
		// and metres/kilometres from it.
		unitSettings = ProfilePrefs.getInstance(this).getUnit();
		
		// Heart-rate entries show the min/max/avg strip instead of the one-line detail text. For
		// them detailString is never built, so it keeps any earlier value.
		if (item.isHealthRate(this)) {
			heartRateSummaryLayout.setVisibility(View.VISIBLE);
			detailSummaryLayout.setVisibility(View.GONE);
		}
		else {
			heartRateSummaryLayout.setVisibility(View.GONE);
			detailSummaryLayout.setVisibility(View.VISIBLE);
			// For workouts, label 9 holds the workout type and label 8 the elapsed seconds.
			if(actionName.equals(this.getResources().getString(R.string.string_recent_workout))){
                if(null == item.getLabel(9)){
                    // With no type, only the elapsed time is shown. For example, label 8 "3725"
                    // becomes "01:02:05" through formatValue.
                    detailString = formatValue(item.getLabel(8));
                }else{
                    int ActionTypeid = 0;
                    Log.d("ActivityDetailDialog", "item.getLabel(DataItem.OtherInfoIndex): " + item.getLabel(9)); 
                    if(item.getLabel(9).equals("WALK")) {
                    	ActionTypeid = R.string.string_recent_walking;
                    	actionImage.setImageResource(R.drawable.workout_walk);
					}else if(item.getLabel(9).equals("RUN")) {
						ActionTypeid = R.string.string_recent_runing;
						actionImage.setImageResource(R.drawable.workout_run);
					}else if(item.getLabel(9).equals("CLIMBING")) {
						ActionTypeid = R.string.string_climbing;
						actionImage.setImageResource(R.drawable.workout_climb);
					}
                    // An unrecognised type leaves ActionTypeid at 0. Only the time is shown, and
                    // the icon stays the one chosen by loadActionBitmap.
                    if(0 == ActionTypeid){
                        detailString = formatValue(item.getLabel(8));
                    }else{
                        detailString = this.getResources().getString(ActionTypeid) + " " + formatValue(item.getLabel(8));
                    }
                    
                }
			} else if (actionName.equals(this.getResources().getString(R.string.string_goals_sleep))) {
					// Sleep label 8 is total seconds, converted to minutes for formatMinutes. For
					// example, 27000 s gives 450.0 minutes, shown as 7 hours and 30 minutes using
					// the hour and minute resource strings.
					int sportSeconds = Integer.valueOf(item.getLabel(8));
					double floatSportHour = sportSeconds / 60.0;
					detailString = item.getLabel(0) + " " + formatMinutes(floatSportHour);
				} else{
					// Any other action shows label 0 as a prefix, followed by label 8 formatted by
					// formatValue.
					detailString = item.getLabel(0) + " " + formatValue(item.getLabel(8));
				}
			detailText.setText(detailString);
			detailText.setTextColor(actionColor(actionName));
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Workout bodies carry their own title, so the shared timeline title is hidden.
		if(actionName.equals(this.getResources().getString(R.string.string_recent_workout))){
			timeLineTitleLayout.setVisibility(View.GONE);
		} else {
			timeLineTitleLayout.setVisibility(View.VISIBLE);
		}
		if(actionName.equals(this.getResources().getString(R.string.string_recent_runing)) 
			|| actionName.equals(this.getResources().getString(R.string.string_recent_walking))
			|| actionName.equals(this.getResources().getString(R.string.string_climbing))) {
					
					// Fills heartRatePoints and the three statistics before the chart decision
					// below reads them.
					loadHeartRateSamples(item);
					// The chart layout is used only with at least two samples. With one sample or
					// none, the static fields in the activity's own layout are filled instead.
					if(heartRatePoints != null && heartRatePoints.size() > 1) {
						detailContentLayout.removeAllViews();
						View timelineDetailView = inflater.inflate(R.layout.sport_with_heartrate_detail, null);
						
						timeLineTitleLayout.setVisibility(View.GONE);
						
						speedText = (TextView) timelineDetailView.findViewById(R.id.sport_speed_text);
						distanceText = (TextView) timelineDetailView.findViewById(R.id.sport_distance_text);
						calText = (TextView) timelineDetailView.findViewById(R.id.sport_cal_text);
						stepText = (TextView) timelineDetailView.findViewById(R.id.sport_step_text);
						
						speedUnitText = (TextView) timelineDetailView.findViewById(R.id.sport_speed_unit);
						distanceUnitText = (TextView) timelineDetailView.findViewById(R.id.sport_distance_unit);
						calUnitText = (TextView) timelineDetailView.findViewById(R.id.sport_cal_unit);
						stepUnitText = (TextView) timelineDetailView.findViewById(R.id.sport_step_unit);
						
						detailScroll = (ScrollView) timelineDetailView.findViewById(R.id.sport_heart_rate_scroll);
			    		// Returns false, so the ScrollView still scrolls. On finger-up, a vertical
			    		// travel under 20 pixels since finger-down counts as a tap and closes the
			    		// activity; horizontal movement is not checked.
			    		detailScroll.setOnTouchListener(new View.OnTouchListener() {
			    			float upY, downY;
			    			@Override
			    			public boolean onTouch(View v, MotionEvent event) {
			    				switch(event.getAction()) {
			    				case MotionEvent.ACTION_DOWN:
			    					downY = event.getY();
			    					break;
			    				case MotionEvent.ACTION_UP:
			    					upY = event.getY();
			    					if(Math.abs(upY - downY) < 20) {
			    						finish();
			    					}
			    					break;
			    				}
			    				return false;
			    			}
			    		});
			    		
			    		workOutDetailText = (TextView) timelineDetailView.findViewById(R.id.sport_detail_text);
			    		workOutDetailText.setText(detailString);
			    		workOutDetailText.setTextColor(actionColor(actionName));
						
						sportHeartRateLayout = (SportHeartRateLayout) timelineDetailView.findViewById(R.id.sport_heart_rate_layout);
						rateMinText = (TextView)timelineDetailView.findViewById(R.id.rate_min);
						rateMaxText = (TextView)timelineDetailView.findViewById(R.id.rate_max);
						rateAvgText = (TextView)timelineDetailView.findViewById(R.id.rate_avg);
						
						// These values come from loadHeartRateSamples, called just above.
						rateMaxText.setText(Integer.toString(maxHeartRate));
						rateMinText.setText(Integer.toString(minHeartRate));
						rateAvgText.setText(Integer.toString(avgHeartRate));
						
						// Needs the speed, distance, calorie and step text fields assigned above
						// from the inflated view.
						bindSportMetrics(item);
						
						bindHeartRateAdapter();
						
						detailContentLayout.addView(timelineDetailView);
					} else{
				// These views belong to the activity's own layout. This path is reached when
				// heartRatePoints is null or holds at most one sample.
				LinearLayout speedLayout = (LinearLayout)findViewById(R.id.layout_speed);
				LinearLayout distanceLayout = (LinearLayout)findViewById(R.id.layout_distance);
				LinearLayout calLayout = (LinearLayout)findViewById(R.id.layout_cal);
				LinearLayout stepLayout = (LinearLayout)findViewById(R.id.layout_step);
				LinearLayout heartRateLayout = (LinearLayout)findViewById(R.id.layout_heart_rate);
				
				speedText = (TextView)findViewById(R.id.run_speed_text);
				distanceText = (TextView)findViewById(R.id.run_distance_text);
				calText = (TextView)findViewById(R.id.run_cal_text);
				stepText = (TextView)findViewById(R.id.run_step_text);
				
				speedUnitText = (TextView)findViewById(R.id.run_speed_unit);
				distanceUnitText = (TextView)findViewById(R.id.run_distance_unit);
				calUnitText = (TextView)findViewById(R.id.run_cal_unit);
				stepUnitText = (TextView)findViewById(R.id.run_step_unit);
				// Because the chart case was handled above, a non-empty list here holds exactly
				// one sample.
				if(heartRatePoints != null && heartRatePoints.size() != 0) {
					heartRateLayout.setVisibility(View.VISIBLE);
					
					LinearLayout.LayoutParams speedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Margins are given in dp and converted to pixels. For example, at density
					// 2.0, 104 dp becomes 208 px.
					speedLayoutParams.setMargins((int)dpToPx(104), (int)dpToPx(20), 0, 0);
					speedLayout.setLayoutParams(speedLayoutParams);
					
					LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					viewParams.setMargins((int)dpToPx(104), (int)dpToPx(42), 0, 0);
					distanceLayout.setLayoutParams(viewParams);
					calLayout.setLayoutParams(viewParams);
					stepLayout.setLayoutParams(viewParams);
					heartRateLayout.setLayoutParams(viewParams);
					
					LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					unitParams.setMargins(0, (int)dpToPx(5), 0, 0);
					speedUnitText.setLayoutParams(unitParams);
					distanceUnitText.setLayoutParams(unitParams);
					calUnitText.setLayoutParams(unitParams);
					stepUnitText.setLayoutParams(unitParams);
					TextView heartRateText = (TextView)findViewById(R.id.heart_rate_text);
					TextView heartTiemText = (TextView)findViewById(R.id.heart_rate_time);
					// For a single heartbeat sample, avgHeartRate is that sample's value, since
					// the sum is divided by a count of one.
					heartRateText.setText(Integer.toString(avgHeartRate));
					// TIME_12_24 is read as a string. A null value or "12" passes true to
					// formatTimeOfDay; any other value passes false.
					String formatter = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
					heartTiemText.setText(DateTimeUtil.formatTimeOfDay(formatter == null || (formatter != null && formatter.equals("12")) , heartRatePoints.get(0).getCheckTime()));
				} else {
					heartRateLayout.setVisibility(View.GONE);
				}
				// Fills the static-layout fields assigned just above. Distance, speed, steps and
				// calories each appear only if their labels are non-empty.
				bindSportMetrics(item);
			}
		} else if(actionName.equals(this.getResources().getString(R.string.string_recent_workout))){
	    		detailContentLayout.removeAllViews();
	    		View timelineDetailView = inflater.inflate(R.layout.timeline_detail_workout, null);
	    		speedText = (TextView)timelineDetailView.findViewById(R.id.workout_speed_text);
	    		distanceText = (TextView)timelineDetailView.findViewById(R.id.workout_distance_text);
	    		calText = (TextView)timelineDetailView.findViewById(R.id.workout_cal_text);
	    		stepText = (TextView)timelineDetailView.findViewById(R.id.workout_step_text);
	    		
	    		speedUnitText = (TextView)timelineDetailView.findViewById(R.id.workout_speed_unit);
	    		distanceUnitText = (TextView)timelineDetailView.findViewById(R.id.workout_distance_unit);
	    		calUnitText = (TextView)timelineDetailView.findViewById(R.id.workout_cal_unit);
	    		stepUnitText = (TextView)timelineDetailView.findViewById(R.id.workout_step_unit);
	    		
	    		lapsText = (TextView)timelineDetailView.findViewById(R.id.workout_laps_text);
	    		
	    		detailScroll = (ScrollView)timelineDetailView.findViewById(R.id.timeline_detail_scroll);
	    		detailScroll.setOnTouchListener(new View.OnTouchListener() {
	    			float upY, downY;
	    			@Override
	    			public boolean onTouch(View v, MotionEvent event) {
	    				switch(event.getAction()) {
	    				case MotionEvent.ACTION_DOWN:
	    					downY = event.getY();
	    					break;
	    				case MotionEvent.ACTION_UP:
	    					upY = event.getY();
	    					if(Math.abs(upY - downY) < 20) {
	    						finish();
	    					}
	    					break;
	    				}
	    				return false;
	    			}
	    		});
	    		
	    		// Receives all heart-rate points from loadHealthSummary when continuous samples
	    		// exist.
	    		heartRateMapXlabels = (WorkOutHeartRateMapXlabels)timelineDetailView.findViewById(R.id.heart_reat_map_xlabels);
	    		
	    		workOutDetailText = (TextView)timelineDetailView.findViewById(R.id.work_out_detail_text);
	    		workOutDetailText.setText(detailString);
	    		workOutDetailText.setTextColor(actionColor(actionName));
	    		
	    		lapsLayout = (LapsLinearLayout)timelineDetailView.findViewById(R.id.work_out_laps_layout);
	    		
	    		workOutHeartRateLayout = (LinearLayout)timelineDetailView.findViewById(R.id.work_out_heart_rate_layout);
	    		
	    		beatHeartRateLayout = (LinearLayout)timelineDetailView.findViewById(R.id.beat_heart_rate_layout);
	    		beatHeartRateShowLayout = (SportHeartRateLayout)timelineDetailView.findViewById(R.id.beat_heart_rate_show_layout);
	    		workOutRateMinText = (TextView)timelineDetailView.findViewById(R.id.work_out_rate_min);
	    		workOutRateMaxText = (TextView)timelineDetailView.findViewById(R.id.work_out_rate_max);
	    		
	    		beatHeartRateMaxText = (TextView)timelineDetailView.findViewById(R.id.beat_heart_rate_max);
	    		beatHeartRateMinText = (TextView)timelineDetailView.findViewById(R.id.beat_heart_rate_min);
	    		beatHeartRateAvgText = (TextView)timelineDetailView.findViewById(R.id.beat_heart_rate_avg);
	    		// Must follow the view lookups above, because loadHealthSummary writes into the
	    		// beat-rate layout and the x-label view. loadSummaryRates then writes into the
	    		// min/max texts.
	    		loadSummaryRates(item);
				
				bindSportMetrics(item);
				
				// Needs lapsLayout and lapsText, assigned above. It fills them only when the range
				// holds workout records that produce at least one lap.
				loadWorkoutLaps(item);
	    		detailContentLayout.addView(timelineDetailView);
		}else if(actionName.equals(this.getResources().getString(R.string.string_goals_sleep))){
				detailContentLayout.removeAllViews();
				View timelineDetailView = inflater.inflate(R.layout.timeline_detail_sleep, null);
				TextView deepText = (TextView)timelineDetailView.findViewById(R.id.sleep_deep_value);
				TextView lightText = (TextView)timelineDetailView.findViewById(R.id.sleep_light_value);
				TextView awakeText = (TextView)timelineDetailView.findViewById(R.id.sleep_awake_value);
				ScrollView sleepDetailScroll = (ScrollView)timelineDetailView.findViewById(R.id.sleep_detail_scroll);
				sleepDetailScroll.setOnTouchListener(new View.OnTouchListener() {
	    			float upY, downY;
	    			@Override
	    			public boolean onTouch(View v, MotionEvent event) {
	    				switch(event.getAction()) {
	    				case MotionEvent.ACTION_DOWN:
	    					downY = event.getY();
	    					break;
	    				case MotionEvent.ACTION_UP:
	    					upY = event.getY();
	    					if(Math.abs(upY - downY) < 20) {
	    						finish();
	    					}
	    					break;
	    				}
	    				return false;
	    			}
	    		});
				
				LinearLayout sleepHeartRateLayout = (LinearLayout)timelineDetailView.findViewById(R.id.sleep_heart_rate_layout);
				SportHeartRateLayout sleepHeartRateShowLayout = (SportHeartRateLayout)timelineDetailView.findViewById(R.id.sleep_heart_rate_show_layout);
				TextView sleepRateMinTextView = (TextView)timelineDetailView.findViewById(R.id.sleep_rate_min);
				TextView sleepRateMaxTextView = (TextView)timelineDetailView.findViewById(R.id.sleep_rate_max);
				TextView sleepRateAvgTextView = (TextView)timelineDetailView.findViewById(R.id.sleep_rate_avg);
				
				LinearLayout onlyOneHeartRateLayout = (LinearLayout)timelineDetailView.findViewById(R.id.only_one_heart_rate_layout);
				TextView onlyOneHeartRateTextView = (TextView)timelineDetailView.findViewById(R.id.one_heart_rate_text);
				TextView onlyOneHeartRateTimeView = (TextView)timelineDetailView.findViewById(R.id.one_heart_rate_time);
				
				// Heartbeat samples and statistics must be loaded before the one-sample and
				// many-sample checks below.
				loadHeartRateSamples(item);
				// A single sample is shown as a value with its time. With one heartbeat sample,
				// maxHeartRate is that sample unless an earlier call left a larger value.
				if(heartRatePoints != null && heartRatePoints.size() == 1) {
					onlyOneHeartRateLayout.setVisibility(View.VISIBLE);
					onlyOneHeartRateTextView.setText(Integer.toString(maxHeartRate));
					String formatter = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
					onlyOneHeartRateTimeView.setText(DateTimeUtil.formatTimeOfDay(formatter == null || (formatter != null && formatter.equals("12")) , heartRatePoints.get(0).getCheckTime()));
				}
				// With two or more samples, the chart and min/max/avg are shown. Both checks can
				// be false, leaving the two heart-rate areas as the layout defines them.
				if(heartRatePoints != null && heartRatePoints.size() > 1) {
					sleepHeartRateLayout.setVisibility(View.VISIBLE);					
					HeartRateTimelineAdapter mHeartRateTimelineAdapter = new HeartRateTimelineAdapter(this, heartRatePoints, R.layout.sport_heartrate);
					sleepHeartRateShowLayout.setAdapter(mHeartRateTimelineAdapter);
					sleepRateMinTextView.setText(Integer.toString(minHeartRate));
					sleepRateMaxTextView.setText(Integer.toString(maxHeartRate));
					sleepRateAvgTextView.setText(Integer.toString(avgHeartRate));
				}
				
				// In sleep items the labels mean: 8 total seconds, 7 deep seconds, 6 light
				// seconds, 1 awake seconds. Each must be an integer string, or parseInt throws.
				int sportSeconds = Integer.parseInt(item.getLabel(8));
				double floatSportMinutes = sportSeconds / 60.0;
				
				int deepSeconds = Integer.parseInt(item.getLabel(7));
				double floatDeepMinutes = deepSeconds / 60.0;
				
				int lightSeconds = Integer.parseInt(item.getLabel(6));
				double floatLightMinutes = lightSeconds / 60.0;
				
				int awakeSeconds = Integer.parseInt(item.getLabel(1));
				double floatAwakeMinutes = awakeSeconds / 60.0;
				
				// Each value is rounded to whole minutes on its own, so deep plus light can differ
				// from the rounded total by a minute.
				double tempSportMinutes = MathUtil.roundTo(floatSportMinutes, 0);
				double tempDeepMinutes = MathUtil.roundTo(floatDeepMinutes, 0);
				double tempLightMinutes = MathUtil.roundTo(floatLightMinutes, 0);
				double tempAwakeMinutes = MathUtil.roundTo(floatAwakeMinutes, 0);
				
				// keep deep + light equal to the total after rounding
				if(tempSportMinutes != tempDeepMinutes + tempLightMinutes) {
					// The larger part is kept and the smaller one absorbs the difference. For
					// example, if rounding gives deep 31, light 31 and total 61, light becomes 30.
					// Awake time is not adjusted.
					if(tempDeepMinutes >= tempLightMinutes) {
						tempLightMinutes = tempSportMinutes - tempDeepMinutes;
					} else {
						tempDeepMinutes = tempSportMinutes - tempLightMinutes;
					}
				}

				deepText.setText(formatMinutes(tempDeepMinutes));
				lightText.setText(formatMinutes(tempLightMinutes));
				awakeText.setText(formatMinutes(tempAwakeMinutes));
					detailContentLayout.addView(timelineDetailView);
		}else if (item.isHealthRate(this)) {
			detailContentLayout.removeAllViews();
			View timelineDetailView = inflater.inflate(R.layout.timeline_detail_heartrate, null);
			heartRateListView = (ListView)timelineDetailView.findViewById(R.id.heartrate_list);
			
			// Sets the list adapter and the statistics before the view is attached and the texts
			// are filled.
			loadHeartRateList(item);
			detailContentLayout.addView(timelineDetailView);
			
			// These are looked up through the activity, so they resolve anywhere in its view tree,
			// including the view just added.
			rateMaxText = (TextView)findViewById(R.id.rate_max);
			rateMinText = (TextView)findViewById(R.id.rate_min);
			rateAvgText = (TextView)findViewById(R.id.rate_avg);
			
			rateMaxText.setText(Integer.toString(maxHeartRate));
			rateMinText.setText(Integer.toString(minHeartRate));
			rateAvgText.setText(Integer.toString(avgHeartRate));
			
			heartRateUnitText.setVisibility(View.VISIBLE);
			
			// A tap on any row closes the activity, in the same way as the touch listeners on the
			// other bodies.
			heartRateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					finish();			
				}
				});
		}
	}
	
	/**
	 * Maps the action name to a drawable. An unmatched name leaves id at 0. Any exception while
	 * decoding is logged and null is returned, and the caller sets that result on the header image
	 * as it is.
	 */
	private Bitmap loadActionBitmap(String actionName) {
		Bitmap bitmap = null;
		int id = 0;
		
		Log.d("ActivityDetailDialog", "ActionName: " + actionName);
		Resources res = this.getResources();
		if(actionName.equals(res.getString(R.string.string_goals_sleep))) {
			id = R.drawable.sleeping;
		} else if(actionName.equals(res.getString(R.string.string_recent_runing))) {
			id = R.drawable.running;
		} else if(actionName.equals(res.getString(R.string.string_recent_walking))) {
			id = R.drawable.walking;
		} else if(actionName.equals(res.getString(R.string.string_climbing))) {
			id = R.drawable.climbing;
		} else if(actionName.equals(res.getString(R.string.string_recent_workout))) {
			id = R.drawable.workout;
		} else if (actionName.equals(res.getString(R.string.heart_rate_name))) {
		    id = R.drawable.heart_rate;
		}
		
		try {
			Log.d("ActivityDetailDialog", "drawid: " + id);
			bitmap = BitmapFactory.decodeResource(res, id);
		} catch(Exception e) {
			Log.e("ActivityDetailDialog", "get action image error!");
		}
		
		return bitmap;
	}

	/**
	 * Colour for the detail text. Any name not listed, including heart rate, gets grey 0x666666.
	 * Running and walking share one colour.
	 */
	private int actionColor(String actionName) {
		Resources res = this.getResources();
		int color = Color.rgb(0x66, 0x66, 0x66);
		if(actionName.equals(res.getString(R.string.string_goals_sleep))) {
			color = Color.rgb(203, 112, 241);
		} else if(actionName.equals(res.getString(R.string.string_recent_runing))) {
			color = Color.rgb(35, 187, 232);
		} else if(actionName.equals(res.getString(R.string.string_recent_walking))) {
			color = Color.rgb(35, 187, 232);
		} else if(actionName.equals(res.getString(R.string.string_climbing))) {
			color = Color.rgb(170, 231, 248);
		} else if(actionName.equals(res.getString(R.string.string_recent_workout))) {
			color = Color.rgb(248, 151, 26);
		}
		
		return color;
	}
	
	/**
	 * Reads actionName from the field, so it depends on populateDetail having set it. The value
	 * must be empty or an integer string of seconds.
	 */
	private String formatValue(String value) {
		String formatValue = " ";
		Log.d("ActivityDetailDialog", "distance: " + value);
		// An empty value returns a single space.
		if(!"".equals(value)) {
			if(actionName.equals(this.getResources().getString(R.string.string_recent_workout))){
				int sportSeconds = Integer.parseInt(value);
			    // Workout time as zero-padded hours, minutes and seconds. For example, 3725 s
			    // gives 01:02:05.
			    String string_seconds = String.format("%02d:%02d:%02d", sportSeconds / 3600, (sportSeconds / 60) % 60, sportSeconds % 60);
			    formatValue =  string_seconds;
			} else {
				int sportSeconds = Integer.parseInt(value);
				long sportMinutes = (sportSeconds / 60);
				long sportHour = sportMinutes / 60;
				if(actionName.equals(this.getResources().getString(R.string.string_goals_sleep))) {
					// Sleep shows whole minutes, truncated, and switches to hours plus the
					// remaining minutes once an hour is reached. For example, 3725 s gives 62
					// minutes, shown as 1 hour 2 minutes.
					formatValue = Long.toString(sportMinutes) + " " + getResources().getString(R.string.smartband_recent_min);
					if(sportHour > 0) {
						sportMinutes = sportMinutes % 60;
						formatValue = Long.toString(sportHour) + " " + getResources().getString(R.string.smartband_recent_hour) + " " 
								+ Long.toString(sportMinutes) + " " + getResources().getString(R.string.smartband_recent_min);
					}
				} else {
					// Other actions show at least one minute, so 30 s is shown as 1 minute. The
					// hour check uses the hour count taken before this bump, so it is unaffected.
					if(sportMinutes == 0) {
						sportMinutes = 1;
					}
					formatValue = Long.toString(sportMinutes) + " " + getResources().getString(R.string.smartband_recent_min);
					if(sportHour > 0) {
						sportMinutes = sportMinutes % 60;
						formatValue = Long.toString(sportHour) + " " + getResources().getString(R.string.smartband_recent_hour) + " " 
								+ Long.toString(sportMinutes) + " " + getResources().getString(R.string.smartband_recent_min);
					}
				}
			}
		}
		return formatValue;
	}
	
	/**
	 * Label 6 holds metres, label 8 seconds, label 7 steps and label 2 calories. An empty label
	 * skips its field, leaving whatever text the layout already had.
	 */
	private void bindSportMetrics(RecentItemLayout.DataItem item) {
		if(!"".equals(item.getLabel(6))) {		
			int distanceMeter = Integer.parseInt(item.getLabel(6));
			String unitText = "";
			String unitTextDetail = " ";
			DecimalFormat dof = new DecimalFormat("0.00");
			if(UnitSystem.british ==this.unitSettings){
				// British units convert metres to feet with factor 3.28, then to miles above 5280
				// ft. For example, 2000 m gives 6560 ft, shown as 1.24 miles.
				float footDistance = distanceMeter * 3.28f;
				unitText = Integer.toString((int)(footDistance + 0.5));
				unitTextDetail += this.getString(R.string.str_foot);
				if(footDistance > 5280f){
					footDistance /= 5280f;
					Log.d("ActivityDetailDialog", "distanceFloat: " + footDistance);
					unitText = dof.format(footDistance);
					unitTextDetail = " " + getString(R.string.length_units_mi);
				}
			} else{
				unitText = Integer.toString(distanceMeter);
				unitTextDetail = " " + getString(R.string.length_units_m);
				// Metric units show whole metres up to 1000 m, then kilometres with two decimals.
				// For example, 1534 m gives 1.53. This formatter uses the default locale's decimal
				// symbols.
				if(distanceMeter > 1000){
					float distanceFloat = (float)distanceMeter / 1000;
					Log.d("ActivityDetailDialog", "distanceFloat: " + distanceFloat);
					unitText = dof.format(distanceFloat);
					unitTextDetail = " " + getResources().getString(R.string.length_units);
				}		
			}
			distanceText.setText(unitText);
			distanceUnitText.setText(unitTextDetail);
		
			// Speed is computed only when distance exists, because it needs distanceMeter from the
			// block above.
			if(!"".equals(item.getLabel(8))) {
				int sportSeconds = Integer.parseInt(item.getLabel(8));
				float spd;
				String speedText_ = "";
				String speedTextDetail = "";	
				DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ENGLISH));
				 df.setRoundingMode(RoundingMode.HALF_UP);
				if(UnitSystem.british ==this.unitSettings){
					// Metres per second times 3.6 gives km/h, and dividing by 1.609 gives mph. For
					// example, 5000 m in 1800 s gives 10.0 km/h, or 6.2 mph.
					spd = distanceMeter * 3.6f / sportSeconds / 1.609f;
					// 0 m over 0 s gives NaN in float arithmetic, which is shown as 0.0. English
					// symbols keep the decimal separator a dot.
					speedText_ = df.format(Float.isNaN(spd) ? 0 : spd); 
					speedTextDetail = " " + getResources().getString(R.string.string_recent_speed_unit_mph);
				}else{
					spd = distanceMeter * 3.6f / sportSeconds; //original unit is m/s
					speedText_ = df.format(Float.isNaN(spd) ? 0 : spd); 
					speedTextDetail = " " + getResources().getString(R.string.speed_units_km_pre_hour);
				}
				speedText.setText(speedText_);
				speedUnitText.setText(speedTextDetail);
			}

		}
		if(!"".equals(item.getLabel(7))) {
			
			// The step count is shown exactly as stored, with no number formatting.
			String stepText_ = item.getLabel(7);
			String stepTextDetail = " " + getResources().getString(R.string.steps);
			stepText.setText(stepText_);
			stepUnitText.setText(stepTextDetail);
		}
		
		if(!"".equals(item.getLabel(2))){
			String calString = item.getLabel(2);
			// The outer test passes a null label, since "".equals(null) is false, so this second
			// check is what excludes null.
			if(null != calString && !calString.equals("")){
				String calTextDetail = " " + getResources().getString(R.string.string_unit_calories_Cal);
				
				calText.setText(calString);
				calUnitText.setText(calTextDetail);
			}
		}
	}
	
	/**
	 * Rebuilds per-lap durations from workout state records in the entry's time range. All times
	 * are milliseconds. A lap starts at a beginning or lap record and excludes the time between
	 * suspend and resume. Each lap record or finish record emits one lap line, and their sum is
	 * the total.
	 */
	private void loadWorkoutLaps(RecentItemLayout.DataItem item) {
		long pauseTime = 0;
		long suspendTime = 0;
		
		List<CloudWorkoutData> cloudWorkoutDatas = WorkoutDataOperation.selectHealthInfo(getContentResolver(), item.startTime, item.endTime);
		if(cloudWorkoutDatas != null && cloudWorkoutDatas.size() > 0) {
			ArrayList<String> laps = new ArrayList<String>();
			long curTime = 0;
			long durationTime = 0;
			long lapsTimes = 0;
			int lapsNum = 0;
			boolean timeBoundary = false;
			
			Logger.debug("ActivityDetailDialog", "cloudWorkoutDatas.size :" + cloudWorkoutDatas.size());
			// Only the first record decides the watch type. Any type other than 0 or 2 keeps the
			// field's current value.
			if(cloudWorkoutDatas.get(0).getWatchType() == 0){//smart band 2 = 0; go watch =2;
                goWatch = false;
            } else if(cloudWorkoutDatas.get(0).getWatchType() == 2){
                goWatch = true;
            }
			Log.d("ActivityDetailDialog", "watchType:" + (goWatch ? "go watch" : "smart band 2"));
			Logger.info("ActivityDetailDialog", "watchType:" + (goWatch ? "go watch" : "smart band 2"));

			for(CloudWorkoutData healthItem : cloudWorkoutDatas) {

				// Any of the four beginning states starts a new lap and clears the pause totals.
				if(((healthItem.getDataType() == WorkoutState.WORKOUT_BEGINNING.getCode()) || 
						healthItem.getDataType() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()) || 
						healthItem.getDataType() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode() || 
						healthItem.getDataType() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()) {
					lapsTimes = healthItem.getSaveTime();
					timeBoundary = false;
					pauseTime = 0;
					suspendTime = 0;
					durationTime = 0;
				} else if(lapsTimes > 0) {
					if(healthItem.getDataType() == WorkoutState.WORKOUT_SUSPEND.getCode()){
						suspendTime = healthItem.getSaveTime();
						// A provisional duration up to the suspend point. It is recomputed when a
						// lap or finish record arrives.
						durationTime = healthItem.getSaveTime() - lapsTimes - pauseTime;
					}else if(healthItem.getDataType() == WorkoutState.WORKOUT_RESUME.getCode()){
						// Adds the paused span only when the resume follows a recorded suspend.
						if(suspendTime > 0 && (healthItem.getSaveTime() > suspendTime)){
							pauseTime = pauseTime + (healthItem.getSaveTime() - suspendTime);
							suspendTime = 0;
						}
					}else if(healthItem.getDataType() == WorkoutState.WORKOUT_LAP.getCode()) {
						// Closes the current lap at this record, and the next lap starts here. For
						// example, begin at 0, suspend at 60000, resume at 90000 and lap at 150000
						// give 150000 − 0 − 30000 = 120000 ms, shown as 00 : 02 : 00.
						durationTime = healthItem.getSaveTime() - lapsTimes - pauseTime; //original time
						pauseTime = 0;
						suspendTime = 0;
						lapsTimes = healthItem.getSaveTime();
						timeBoundary = true;
					} else if(healthItem.getDataType() == WorkoutState.WORKOUT_FINISHED.getCode()) {
						// A suspend that was never resumed counts as paused until the finish.
						if(suspendTime > 0 && (healthItem.getSaveTime() > suspendTime)){
							pauseTime = pauseTime + (healthItem.getSaveTime() - suspendTime);
							suspendTime = 0;
						}
						durationTime = healthItem.getSaveTime() - lapsTimes - pauseTime; //original time
						timeBoundary = true;
					}
				}
				Logger.info("ActivityDetailDialog","CloudWorkoutData:"+lapsTimes+" "+healthItem.getDataType()+" "+healthItem.getSaveTime()+" duration="+durationTime);
				// Emits one numbered line per closed lap and adds it to the total. Continuing the
				// example, a finish at 200000 gives a second lap of 50000 ms and a total of 170000
				// ms, shown as 00 : 02 : 50.
				if(timeBoundary == true) {
					lapsNum = lapsNum + 1;
					curTime = curTime + durationTime;
					if(goWatch == true){
						String timeString_ = String.format(Locale.ENGLISH, "%02d : %02d : %02d . %02d", durationTime / 1000 / 3600, durationTime / 1000 / 60 % 60, durationTime / 1000 % 60, (durationTime % 1000) / 10);
						// U+202D and U+202C, left-to-right override and pop directional
						// formatting, keep the time reading left to right in right-to-left
						// locales.
						String lapString_ = Integer.toString(lapsNum) + ".    \u202d" + timeString_ + "\u202c";
						laps.add(lapString_);
					}else{
						String timeString_ = String.format(Locale.ENGLISH, "%02d : %02d : %02d", durationTime / 1000 / 3600, durationTime / 1000 / 60 % 60, durationTime / 1000 % 60);
						String lapString_ = Integer.toString(lapsNum) + ".    \u202d" + timeString_ + "\u202c";
						laps.add(lapString_);
					}
					timeBoundary = false;
				} 
			}
			
			if(laps != null && laps.size() > 0) {
				String lapTime;
				String lapStrig;
				if(goWatch == true){
					lapTime = String.format(Locale.ENGLISH, "%02d : %02d : %02d . %02d", curTime / 1000 / 3600, curTime / 1000 / 60 % 60, curTime / 1000 % 60, (curTime % 1000) / 10);
					// The lap-count string resource receives lapsNum as its format argument,
					// followed by the summed time.
					lapStrig = getResources().getString(R.string.string_timeline_workout_laps, lapsNum) + "  \u202d" + lapTime + "\u202c";
					lapsText.setText(lapStrig);
				} else{
					lapTime = String.format(Locale.ENGLISH, "%02d : %02d : %02d", curTime / 1000 / 3600, curTime / 1000 / 60 % 60, curTime / 1000 % 60);
					lapStrig = getResources().getString(R.string.string_timeline_workout_laps, lapsNum) + "  \u202d" + lapTime + "\u202c";
					lapsText.setText(lapStrig);
				}
				ArrayAdapter<String> mlapLayoutAdapter = new ArrayAdapter<String>(this, R.layout.workout_laps_text, laps);
				lapsLayout.setAdapter(mlapLayoutAdapter);
			}
		}
	}
	/**
	 * The parameter holds minutes despite its name. It is rounded to a whole number first; for
	 * example, 135.4 becomes 135, shown as 2 hours and 15 minutes.
	 */
	private String formatMinutes(double sportSeconds) {
		sportSeconds = Math.round(sportSeconds);
		int sportHour = (int)sportSeconds / 60;
		String tempString = "";
		if(sportHour > 0) {
			tempString = Long.toString(sportHour) + " " + getResources().getString(R.string.smartband_recent_hour) 
				+ " " + String.format("%.0f ", (sportSeconds - (sportHour * 60))) + " " 
					+ getResources().getString(R.string.smartband_recent_min);
		} else {
			tempString = String.format("%.0f ", sportSeconds) + " " + getResources().getString(R.string.smartband_recent_min);
		}
		
		return tempString;
	}
	
	/**
	 * Splits the samples into continuous ("heart_continuity") and beat ("heartbeat") types, while
	 * min, max and sum run over every sample. Only one chart is shown: the beat chart when no
	 * continuous sample exists, otherwise the x-label chart of all samples. Any exception is
	 * printed and swallowed, leaving the fields as far as they got.
	 */
	private void loadHealthSummary(RecentItemLayout.DataItem item) {
		try {
			List<CloudUserHealthSummaryInfo> cloudUserHealthSummaryInfos = HealthDataOperations.selectHealthSummaryInfo(getContentResolver(), item.startTime, item.endTime);
			List<CloudUserHealthInfo> cloudUserHealthInfos = HealthDataOperations.selectHealthInfo(getContentResolver(), item.startTime, item.endTime);
			
			int rateAverageSport = 0;
			if(cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
				List<HeartRatePoint> allRatePoints = new ArrayList<HeartRatePoint>();
				List<HeartRatePoint> continuityRates = new ArrayList<HeartRatePoint>();
				List<HeartRatePoint> beatRates = new ArrayList<HeartRatePoint>();
				for(CloudUserHealthInfo healthItem : cloudUserHealthInfos) {
					HeartRatePoint heartRatePoint = new HeartRatePoint(healthItem.getValue(), healthItem.getCheckTime());
					allRatePoints.add(heartRatePoint);
					
					if(healthItem.getType().equalsIgnoreCase("heart_continuity")) {
						continuityRates.add(heartRatePoint);
					} else if(healthItem.getType().equalsIgnoreCase("heartbeat")) {
						beatRates.add(heartRatePoint);
					}
					
					if(minHeartRate == 0) {
						minHeartRate = healthItem.getValue();				
					} else {
						 minHeartRate = minHeartRate < healthItem.getValue() ? minHeartRate : healthItem.getValue(); 
					}
					maxHeartRate = maxHeartRate > healthItem.getValue() ? maxHeartRate : healthItem.getValue();
					rateAverageSport += healthItem.getValue();
				}
				int continuityRateSize = continuityRates.size();
				int beatRateSize = beatRates.size();
				Logger.info("ActivityDetailDialog", "continuity heart size: " + continuityRateSize);
				Logger.info("ActivityDetailDialog", "beat heart size: " + beatRateSize);
				Log.d("ActivityDetailDialog", "continuity heart size: " + continuityRateSize);
				Log.d("ActivityDetailDialog", "beat heart size: " + beatRateSize);
				
				if(continuityRateSize == 0 && beatRateSize > 0) {
				    beatHeartRateLayout.setVisibility(View.VISIBLE);
				    HeartRateTimelineAdapter mHeartRateTimelineAdapter = new HeartRateTimelineAdapter(this, beatRates, R.layout.sport_heartrate);
                    beatHeartRateShowLayout.setAdapter(mHeartRateTimelineAdapter);              
                    beatHeartRateMaxText.setText(Integer.toString(maxHeartRate));
                    beatHeartRateMinText.setText(Integer.toString(minHeartRate));
                    // The running sum is divided by the number of heartbeat samples. For example,
                    // 70 + 80 + 90 over 3 gives 80.
                    avgHeartRate = rateAverageSport / beatRateSize;
                    beatHeartRateAvgText.setText(Integer.toString(avgHeartRate));
				} else if(continuityRateSize > 0) {
				    workOutHeartRateLayout.setVisibility(View.VISIBLE);
				    heartRateMapXlabels.setDataPoints(allRatePoints);
				}
				// The stored summary replaces min and max only after the beat texts were written.
				// Those texts therefore show sample values, while loadSummaryRates shows the
				// summary values.
				if(cloudUserHealthSummaryInfos != null && cloudUserHealthSummaryInfos.size() != 0) {
					minHeartRate = cloudUserHealthSummaryInfos.get(0).getMinValue();
					maxHeartRate = cloudUserHealthSummaryInfos.get(0).getMaxValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * loadHealthSummary must run first, because it sets the min and max written here.
	 */
	private void loadSummaryRates(RecentItemLayout.DataItem item) {
        loadHealthSummary(item);
        
        workOutRateMaxText.setText(Integer.toString(maxHeartRate));
        workOutRateMinText.setText(Integer.toString(minHeartRate));
    }
	
	/**
	 * Lists every sample in the range with the timeline_heartrate row layout. It updates min, max
	 * and average the same way the other loaders do, and any exception is printed and swallowed.
	 */
	private void loadHeartRateList(RecentItemLayout.DataItem item) {
		try {
			List<CloudUserHealthInfo> cloudUserHealthInfos = HealthDataOperations.selectHealthInfo(getContentResolver(), item.startTime, item.endTime);
			Logger.debug("ActivityDetailDialog", "cloudUserHealthInfos.size :" + ((cloudUserHealthInfos != null) ? cloudUserHealthInfos.size() : null));
			int rateAverageSport = 0;
			if(cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
				List<HeartRatePoint> heartrateList = new ArrayList<HeartRatePoint>();
				for(CloudUserHealthInfo healthItem : cloudUserHealthInfos) {
					Log.d("ActivityDetailDialog", "healthItem.getValue(): " + healthItem.getValue() + " healthItem.getCheck_time(): " + healthItem.getCheckTime());
					HeartRatePoint heartRatePoint = new HeartRatePoint(healthItem.getValue(), healthItem.getCheckTime());
					heartrateList.add(heartRatePoint);
					
					if(minHeartRate == 0) {
						minHeartRate = healthItem.getValue();				
					} else {
						 minHeartRate = minHeartRate < healthItem.getValue() ? minHeartRate : healthItem.getValue(); 
					}
					maxHeartRate = maxHeartRate > healthItem.getValue() ? maxHeartRate : healthItem.getValue();
					rateAverageSport += healthItem.getValue();
				}
				
				if(heartrateList.size() > 0) {
					HeartRateTimelineAdapter mHeartRateTimelineAdapter = new HeartRateTimelineAdapter(this, heartrateList, R.layout.timeline_heartrate);
					heartRateListView.setAdapter(mHeartRateTimelineAdapter);
					// Integer division. For example, 70, 80 and 91 give 241 / 3 = 80.
					avgHeartRate = rateAverageSport / heartrateList.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects only heartbeat-type samples into heartRatePoints and updates the shared statistics.
	 * Any exception is printed and swallowed.
	 */
	private void loadHeartRateSamples(RecentItemLayout.DataItem item) {
		try {
			int rateAverageSport = 0;
			List<CloudUserHealthInfo> cloudUserHealthInfos = HealthDataOperations.selectHealthInfo(getContentResolver(), item.startTime, item.endTime);
			Logger.debug("ActivityDetailDialog", "cloudUserHealthInfos.size :" + ((cloudUserHealthInfos != null) ? cloudUserHealthInfos.size() : null));
			if(cloudUserHealthInfos != null && cloudUserHealthInfos.size() > 0) {
				// The list is replaced only when the query returns records. If none of them are
				// heartbeat samples, it ends up empty.
				heartRatePoints = new ArrayList<HeartRatePoint>();
				for(CloudUserHealthInfo healthItem : cloudUserHealthInfos) {
					Log.d("ActivityDetailDialog", "healthItem.getValue(): " + healthItem.getValue() + " healthItem.getCheck_time(): " + healthItem.getCheckTime());
					if(healthItem.getType().equalsIgnoreCase("heartbeat")) {
						HeartRatePoint heartRatePoint = new HeartRatePoint(healthItem.getValue(), healthItem.getCheckTime());
						heartRatePoints.add(heartRatePoint);
						
						if(minHeartRate == 0) {
							minHeartRate = healthItem.getValue();				
						} else {
							 minHeartRate = minHeartRate < healthItem.getValue() ? minHeartRate : healthItem.getValue(); 
						}
						maxHeartRate = maxHeartRate > healthItem.getValue() ? maxHeartRate : healthItem.getValue();
						rateAverageSport += healthItem.getValue();
					}
				}
				// A zero sum means no heartbeat sample was added, which also avoids dividing by an
				// empty list's size.
				if(rateAverageSport > 0) {
					avgHeartRate = rateAverageSport / heartRatePoints.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs heartRatePoints and sportHeartRateLayout set. populateDetail calls it only after both
	 * are assigned and at least two samples exist.
	 */
	private void bindHeartRateAdapter() {
		HeartRateTimelineAdapter mHeartRateTimelineAdapter = new HeartRateTimelineAdapter(this, heartRatePoints, R.layout.sport_heartrate);
		sportHeartRateLayout.setAdapter(mHeartRateTimelineAdapter);
	}
	
	/**
	 * Converts dp to pixels with the cached display metrics, multiplying by the screen density.
	 * For example, 20 dp at density 1.5 gives 30.0.
	 */
	public float dpToPx(int dp) {
		if(displayMetrics == null) {
			displayMetrics = getResources().getDisplayMetrics();
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, displayMetrics);
	}
	
	@Override
	public void onClick(View v) {
		Log.d("ActivityDetailDialog", "onclick!");
		finish();
	}
}
