/*
 * Screen with two tabs, time and alarm, that share one container. Each tab button replaces the
 * fragment in frameLayout_content and moves the underline and the selected state to itself.
 * initViews wires the buttons and then clicks the time tab, so the time-zone fragment is shown
 * first. onCreate and onResume also log the default time zone and the number of available zone
 * IDs.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmClockFragment;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GoWatchClockActivity extends BasePermissionActivity {

	private ImageButton backButton;

	private Button timeButton;
	private Button alarmButton;

	private ImageView timeLine;
	private ImageView alarmLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("GoWatchClockActivityLog", "----onCreate----");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_go_watch_clock);

		initViews();

		TimeZone timezone = TimeZone.getDefault();

		String[] s = TimeZone.getAvailableIDs();
		Log.i("GoWatchClockActivityLog", "s.length = " + s.length);
		for (int i = 0; i < s.length; i++) {
		}
		Log.i("GoWatchClockActivityLog", "----timezone.getID()----"
				+ timezone.getID());
		Log.i("GoWatchClockActivityLog", "----timezone.getID()----"
				+ timezone.toString());
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoWatchClockActivity.this.finish();
			}
		});

		timeButton = (Button) findViewById(R.id.time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				TimeZoneFragment timeFragment = new TimeZoneFragment();
				// replace removes whatever fragment the container holds, so only one tab's
				// fragment is attached at a time; both tabs use the same tag.
				ft.replace(R.id.frameLayout_content, timeFragment,
						"GoWatchClockActivityLog");
				ft.commit();
				
				// The underline under the active tab is shown and the other is hidden; the alarm
				// handler does the reverse.
				timeLine.setVisibility(View.VISIBLE);
			    alarmLine.setVisibility(View.INVISIBLE);
			    timeButton.setSelected(true);
			    alarmButton.setSelected(false);
				
			}
		});

		alarmButton = (Button) findViewById(R.id.alarm_button);
		alarmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				AlarmClockFragment alarmFragment = new AlarmClockFragment();
				ft.replace(R.id.frameLayout_content, alarmFragment,
						"GoWatchClockActivityLog");
				ft.commit();
				
				timeLine.setVisibility(View.INVISIBLE);
			    alarmLine.setVisibility(View.VISIBLE);
			    timeButton.setSelected(false);
			    alarmButton.setSelected(true);
				
			}
		});

		// These must be found before the performClick below, because the click handler calls
		// setVisibility on them.
		timeLine = (ImageView) findViewById(R.id.time_line);
		alarmLine = (ImageView) findViewById(R.id.alarm_line);

		// Simulates a tap on the time tab so the screen opens with the time-zone fragment and the
		// time tab selected.
		timeButton.performClick();
	}

	@Override
	protected void onResume() {
		Log.i("GoWatchClockActivityLog", "----onResume()----");
		logTimeZones();
		super.onResume();
	}

	/**
	 * Static and touches no view; it only logs how many time-zone IDs the platform offers.
	 */
	public static void logTimeZones() {

		Calendar nowUTC = new GregorianCalendar();
		nowUTC.setTime(new Date());

		nowUTC.getTimeZone();

		String[] s = TimeZone.getAvailableIDs();
		Log.i("GoWatchClockActivityLog", "s.length = " + s.length);
		for (int i = 0; i < s.length; i++) {
		}

	}

}
