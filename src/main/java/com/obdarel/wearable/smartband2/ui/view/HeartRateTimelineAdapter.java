/*
 * Binds HeartRatePoint items to rows of the given layout, showing each point's heart rate and its
 * time of day in the system's 12- or 24-hour format.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.util.List;

public class HeartRateTimelineAdapter extends ArrayAdapter<HeartRatePoint> {
	private Context		context;
	protected LayoutInflater	inflater;
	/**
	 * The default is replaced by the constructor argument, which is also the resource handed to
	 * ArrayAdapter.
	 */
	private int layoutResId = R.layout.timeline_heartrate;

	
	public HeartRateTimelineAdapter(Context context, List<HeartRatePoint> list,
			int layoutResId) {
		super(context, layoutResId, list);
		this.context = context;
		this.layoutResId = layoutResId;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup root) {
		// A recycled row is reused as is; a new one is inflated with no parent.
		if (view == null) {
			view = inflater.inflate(layoutResId, null);
		}
		
		TextView heartRateTextView = (TextView) view.findViewById(R.id.heartrate_value);
		heartRateTextView.setText(Integer.toString(getItem(position).getHeartRate()));
		
		// The system format is read again for every row. Unset or "12" means 12-hour, so a setting
		// change shows on the next bind.
		boolean is12Hour =true;
		String timeFormat = Settings.System.getString(
				context.getContentResolver(), Settings.System.TIME_12_24);
		// 如果 time_12_24 为空，则显示12小时格式
		if (timeFormat == null || (timeFormat != null && timeFormat.equals("12"))) {
			is12Hour = true;
		} else {
			is12Hour = false;
		}
		TextView durationTextView = (TextView) view.findViewById(R.id.heartrate_time);
		
		durationTextView.setText(DateTimeUtil.formatTimeOfDay(is12Hour, getItem(position).getTime()));
		return view;
	}
}
