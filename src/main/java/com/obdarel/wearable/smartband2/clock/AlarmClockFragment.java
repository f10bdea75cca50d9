/*
 * Builds the alarm list screen in code and keeps it in step with the provider's alarm URI.
 * onResume registers a ContentObserver and reloads the list. Every edit (time picker, repeat-day
 * dialog, switch, delete button) writes through Alarm's static helpers. The provider's change
 * notification then brings the observer back to reloadAlarms, which refills the shared alarms list
 * and refreshes the adapter. Click listeners and the adapter index that same list by position.
 */
package com.obdarel.wearable.smartband2.clock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;
import com.obdarel.wearable.smartband2.clock.provider.AlarmInstance;
import com.obdarel.wearable.smartband2.clock.provider.RepeatDays;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the alarms of the alarm provider: a tap sets the time with the time picker, the switch
 * turns an alarm on or off, a long press picks the repeat days, the bin deletes it and the plus
 * adds one. The band holds MAX_ALARMS alarms, so no more can be added. Every change goes through
 * the provider, which tells AlarmSyncService to send the alarms to the band.
 */
public class AlarmClockFragment extends Fragment {
	private static final String TAG = "AlarmClockFragment";
	/**
	 * The count at which reloadAlarms disables the add button; that is the only place the cap is
	 * applied.
	 */
	private static final int MAX_ALARMS = 8;

	/**
	 * Shared by the adapter and the click listeners; reloadAlarms clears and refills it in place,
	 * so the adapter keeps reading the same list object.
	 */
	private final List<Alarm> alarms = new ArrayList<Alarm>();
	private AlarmAdapter adapter;
	private ImageButton addButton;
	private ContentResolver contentResolver;

	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment, so onChange
	 * runs there and can touch the views.
	 */
	private final ContentObserver alarmObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			reloadAlarms();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// Kept in a field because onResume, onPause and the edit callbacks all need it after
		// onCreateView returns.
		contentResolver = context.getContentResolver();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		ListView listView = new ListView(context);
		adapter = new AlarmAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editTime(alarms.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				editRepeatDays(alarms.get(position));
				return true;
			}
		});
		// Height 0 with weight 1 lets the list take all the space left above the add button.
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		addButton = new ImageButton(context);
		addButton.setImageResource(android.R.drawable.ic_input_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTime(null);
			}
		});
		LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addParams.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(addButton, addParams);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// notifyForDescendants is true because the provider notifies with the URI it was given,
		// such as alarms/5 for an update, and those child URIs must also trigger a reload.
		contentResolver.registerContentObserver(Alarm.CONTENT_URI, true, alarmObserver);
		// Changes made while paused were not observed, so the list is reloaded on every resume.
		reloadAlarms();
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so no reloads run while the screen is off.
		contentResolver.unregisterContentObserver(alarmObserver);
		super.onPause();
	}

	private void reloadAlarms() {
		alarms.clear();
		alarms.addAll(Alarm.getAlarms(contentResolver, null));
		AlarmLog.logDebug(TAG + " alarms: " + alarms.size());
		// With 8 alarms stored the button is disabled; deleting one re-enables it on the next
		// reload.
		addButton.setEnabled(alarms.size() < MAX_ALARMS);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the time picker on the alarm, or on a new alarm when alarm is null; the picked time is
	 * stored.
	 */
	private void editTime(final Alarm alarm) {
		// A new Alarm starts at the current time, so the picker opens there; its id stays -1 until
		// addAlarm stores it.
		final Alarm target = alarm != null ? alarm : new Alarm();
		TimePickerHelper.showTimePicker(getFragmentManager(), target, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
				target.hour = hourOfDay;
				target.minutes = minute;
				// The original argument, not target, tells adding apart from editing.
				if (alarm == null) {
					target.enabled = true;
					Alarm.addAlarm(contentResolver, target);
				} else {
					// The Alarm edited here is the object held in alarms, changed in place; the
					// reload that follows the provider's notification replaces it with a fresh
					// copy.
					Alarm.updateAlarm(contentResolver, target);
				}
			}

			@Override
			public void onTimeCleared(RadialPickerLayout view) {
			}
		}, DateFormat.is24HourFormat(getActivity()));
	}

	/**
	 * Day names Monday first, matching the RepeatDays bits.
	 */
	private static String[] weekDayNames() {
		// getWeekdays is indexed by the Calendar constants, SUNDAY = 1 to SATURDAY = 7, and index
		// 0 is unused.
		String[] names = new DateFormatSymbols().getWeekdays();
		String[] mondayFirst = new String[7];
		for (int i = 0; i < 7; i++) {
			// (i + 1) % 7 + 1 maps i = 0 to 2 (Monday), i = 5 to 7 (Saturday) and i = 6 to 1
			// (Sunday).
			mondayFirst[i] = names[(i + 1) % 7 + 1];
		}
		return mondayFirst;
	}

	private void editRepeatDays(final Alarm alarm) {
		// Shared with the dialog's item listener and read only when OK is pressed, so cancelling
		// leaves the alarm unchanged.
		final boolean[] checked = new boolean[7];
		for (int i = 0; i < 7; i++) {
			checked[i] = alarm.repeatDays.isSet(i);
		}
		new AlertDialog.Builder(getActivity())
				.setMultiChoiceItems(weekDayNames(), checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int bits = 0;
						for (int i = 0; i < 7; i++) {
							if (checked[i]) {
								// Day i sets RepeatDays.MONDAY shifted left by i; Monday and
								// Wednesday checked give MONDAY | MONDAY << 2.
								bits |= RepeatDays.MONDAY << i;
							}
						}
						// All repeat bits are replaced at once, so days unchecked in the dialog
						// are cleared.
						alarm.repeatDays.setDays(bits);
						Alarm.updateAlarm(contentResolver, alarm);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The repeat days by short name, or the date of the next instance of a one-shot alarm.
	 */
	private String describeDays(Alarm alarm) {
		// Repeating alarms list their days Monday first, using the same index mapping as
		// weekDayNames.
		if (alarm.repeatDays.isRepeating()) {
			String[] shortNames = new DateFormatSymbols().getShortWeekdays();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (alarm.repeatDays.isSet(i)) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(shortNames[(i + 1) % 7 + 1]);
				}
			}
			return sb.toString();
		}
		// A one-shot alarm shows the date of its stored instance; instances come earliest first,
		// so index 0 is the next one, and an empty list leaves the line blank.
		List<AlarmInstance> instances = AlarmInstance.getInstances(contentResolver, alarm.id);
		if (instances.isEmpty()) {
			return "";
		}
		AlarmInstance next = instances.get(0);
		Calendar date = Calendar.getInstance();
		// month is 0-based like Calendar.MONTH, so it is passed unchanged; the time of day stays
		// the current one, which the date format leaves out.
		date.set(next.year, next.month, next.day);
		return DateFormat.getDateFormat(getActivity()).format(date.getTime());
	}

	private class AlarmAdapter extends BaseAdapter {
		private class RowViews {
			TextView time;
			TextView days;
			Switch enabled;
			ImageButton delete;
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return alarms.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are built in code once and their views cached in a RowViews tag, so recycled
			// rows skip construction.
			RowViews row;
			if (convertView == null) {
				Context context = parent.getContext();
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				// The row's buttons would otherwise take the list's item clicks.
				layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
						context.getResources().getDisplayMetrics());
				layout.setPadding(pad, pad, pad, pad);

				row = new RowViews();
				LinearLayout texts = new LinearLayout(context);
				texts.setOrientation(LinearLayout.VERTICAL);
				row.time = new TextView(context);
				row.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				row.days = new TextView(context);
				texts.addView(row.time);
				texts.addView(row.days);
				// Width 0 with weight 1 gives the texts all the width left beside the switch and
				// the delete button.
				layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				row.enabled = new Switch(context);
				layout.addView(row.enabled);
				row.delete = new ImageButton(context);
				row.delete.setImageResource(android.R.drawable.ic_menu_delete);
				row.delete.setBackground(null);
				layout.addView(row.delete);
				layout.setTag(row);
				convertView = layout;
			} else {
				row = (RowViews) convertView.getTag();
			}

			final Alarm alarm = alarms.get(position);
			// Only hour and minute are set; the date part stays today, which the time format
			// leaves out.
			Calendar time = Calendar.getInstance();
			time.set(Calendar.HOUR_OF_DAY, alarm.hour);
			time.set(Calendar.MINUTE, alarm.minutes);
			row.time.setText(DateFormat.getTimeFormat(getActivity()).format(time.getTime()));
			row.days.setText(describeDays(alarm));

			// The listener is removed before setChecked, so binding a recycled row does not fire
			// the previous alarm's listener and write to the provider.
			row.enabled.setOnCheckedChangeListener(null);
			row.enabled.setChecked(alarm.enabled);
			row.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					alarm.enabled = isChecked;
					Alarm.updateAlarm(contentResolver, alarm);
				}
			});
			row.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is not removed here; the provider's notification reaches the
					// observer, which reloads the list.
					Alarm.deleteAlarm(contentResolver, alarm.id);
				}
			});
			return convertView;
		}
	}
}
