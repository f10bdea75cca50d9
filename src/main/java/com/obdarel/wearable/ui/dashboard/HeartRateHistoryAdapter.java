/*
 * Binds a list of heart-rate records, each a map of keyed values, to list rows that show either a
 * date header, a single reading, or a continuous range with its max, min and average. getView
 * recycles row views through a ViewHolder stored as the view's tag and chooses the row kind from
 * the record's date-title and single flags. Selection lives in a static position-to-boolean map
 * shared by every instance, kept alongside HeartRateHistoryFragment.selectedItems. In normal mode
 * a long click seeds both with one item and sends message 1088 to the handler. In edit mode a
 * checkbox click toggles both and sends 1089.
 */
package com.obdarel.wearable.ui.dashboard;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.util.HashMap;
import java.util.List;

public class HeartRateHistoryAdapter extends BaseAdapter {

    private List<HashMap<String, Object>> data;
    private Handler handler;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Keyed by list position, not by record. Being static, it is shared by every adapter instance
     * and outlives any single one. A missing key is read as unchecked everywhere.
     */
    private static HashMap<Integer, Boolean> checkedStates;
    /**
     * Reassigned on each getView call, so it refers to the current row only during that call. The
     * listeners capture a position rather than this holder.
     */
    private ViewHolder holder;
    private boolean editMode;

    public HeartRateHistoryAdapter(Handler handler, Context context, List<HashMap<String, Object>> data, boolean isEditMode) {
        this.handler = handler;
        this.context = context;
        this.data = data;
        this.editMode = isEditMode;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An edit-mode adapter keeps an existing map, so positions already marked (for example by
        // a long click) stay checked. Otherwise every position starts false, e.g. five records
        // give keys 0 to 4 set to false.
        if(checkedStates == null || !editMode) {
            checkedStates = new HashMap<Integer, Boolean>();
            for(int i = 0; i <data.size(); i++) {
                checkedStates.put(i, false);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
        // only once per inflated row.
        if(convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied against the list.
            convertView = inflater.inflate(R.layout.heart_rate_history_list_view,null);

            holder = new ViewHolder();
            holder.listItem = (LinearLayout) convertView.findViewById(R.id.heart_rate_list_item);
            holder.dateTitle = (TextView) convertView.findViewById(R.id.heart_rate_date_title);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.heart_rate_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.heart_rate_icon);
            // single heart rate
            holder.singleRateLayout = (LinearLayout) convertView.findViewById(R.id.single_heart_rate);
            holder.singleValue = (TextView) convertView.findViewById(R.id.heart_rate_value);
            holder.singleDate = (TextView) convertView.findViewById(R.id.heart_rate_date);
            // continuous heart rate
            holder.continuousLayout = (LinearLayout) convertView.findViewById(R.id.continuous_heart_rate);
            holder.maxValue = (TextView) convertView.findViewById(R.id.max_heart_rate_value);
            holder.minValue = (TextView) convertView.findViewById(R.id.min_heart_rate_value);
            holder.avgValue = (TextView) convertView.findViewById(R.id.avg_heart_rate_value);
            holder.continuousDate = (TextView) convertView.findViewById(R.id.continuous_heart_rate_date);
            // CheckBox for edit mode
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.heart_rate_history_check);

            convertView.setTag(holder);
        }

        // Out-of-range or empty data returns the row unbound, so a recycled view keeps whatever it
        // showed last.
        if(data == null || data.size() <= 0 || position >= data.size()) {
            return convertView;
        }
        HashMap<String, Object> item = data.get(position);
        if(item == null) {
            return convertView;
        }
        // Every record, header rows included, must hold all of these keys before any branching.
        // The casts need Long values, so a missing key throws NullPointerException and an Integer
        // throws ClassCastException, as does a missing value key on toString.
        long dateTitle = (long)item.get("KEY_DATE_TITLE");
        long date = (long)item.get("KEY_DATE");
        long dateEnd = (long)item.get("KEY_DATE_END");
        // single & continuous
        String dateStr = DateTimeUtil.formatDateWithTime(context, dateTitle);
        String valueStr = item.get("KEY_VALUE").toString();
        String maxValueStr = item.get("KEY_VALUE_MAX").toString();
        String minValueStr = item.get("KEY_VALUE_MIN").toString();
        String avgValueStr = item.get("KEY_VALUE_AVG").toString();
        String isSingleStr = item.get("KEY_IS_SINGLE").toString();

        // Header rows hide the checkbox and drop any long-click listener from a recycled item row.
        if(0 != dateTitle) {
            holder.dateTitle.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.dateTitle.setText(dateStr);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setOnClickListener(null);
            holder.listItem.setOnLongClickListener(null);
            holder.listItem.setLongClickable(false);
        } else {
            // anything other than "false" is shown as a single measurement
            if(!isSingleStr.equalsIgnoreCase("false")) {
                holder.dateTitle.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                // single
                holder.singleRateLayout.setVisibility(View.VISIBLE);
                holder.continuousLayout.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.heart_2);
                holder.singleValue.setText(valueStr);
                holder.singleDate.setText(DateTimeUtil.formatTimeOnly(context, date));

            } else {
                holder.dateTitle.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                // continuous
                holder.singleRateLayout.setVisibility(View.GONE);
                holder.continuousLayout.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.heart_3);
                holder.maxValue.setText(maxValueStr);
                holder.minValue.setText(minValueStr);
                holder.avgValue.setText(avgValueStr);

                Time timeStart = new Time();
                Time timeEnd = new Time();
                timeStart.set(date);
                timeEnd.set(dateEnd);
                String dateText;
                // Only month and day of month are compared. From 10:00 to 11:30 on one day shows
                // two times only, while 23:00 to 01:00 the next day shows date and time at both
                // ends.
                if(timeEnd.month == timeStart.month && timeEnd.monthDay == timeStart.monthDay) {
                    dateText = DateTimeUtil.formatTimeOnly(context, date) + " - " + DateTimeUtil.formatTimeOnly(context, dateEnd);
                } else {
                    dateText = DateTimeUtil.formatDateWithTime(context, date) + " - " + DateTimeUtil.formatDateWithTime(context, dateEnd);
                }
                holder.continuousDate.setText(dateText);
            }
            boolean isEditMode = editMode;
            if(isEditMode){
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnClickListener(new ItemCheckListener(position));
                // The null check covers positions absent after clearSelection or after data grew,
                // and treats them as unchecked.
                if(checkedStates.get(position) != null && checkedStates.get(position) == true) {
                    holder.checkBox.setChecked(true);
                }else{
                    holder.checkBox.setChecked(false);
                }
                // In edit mode, long clicks are switched off so that only the checkbox changes the
                // selection.
                holder.listItem.setLongClickable(false);
            }else{
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.checkBox.setChecked(false);
                holder.listItem.setLongClickable(true);
                // A new listener is created on every bind so that it captures this row's current
                // position, not the one from the view's previous use.
                holder.listItem.setOnLongClickListener(new ItemLongClickListener(position));
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the data is reordered.
        return position;
    }

    /**
     * Empties the shared map rather than setting entries to false. Later reads return null, which
     * getView and the check listener treat as unchecked.
     */
    public static void clearSelection(){
        if(checkedStates != null) {
            checkedStates.clear();
        }
    }

    /**
     * Caches every child view of one row. The single and continuous groups are both present, and
     * getView shows one and hides the other.
     */
    private class ViewHolder {
        LinearLayout listItem;
        // date
        TextView dateTitle;

        LinearLayout itemLayout;

        ImageView icon;
        // single
        LinearLayout singleRateLayout;
        TextView singleValue;
        TextView singleDate;
        // continuous
        LinearLayout continuousLayout;
        TextView maxValue;
        TextView minValue;
        TextView avgValue;
        TextView continuousDate;

        CheckBox checkBox;
    }

    /**
     * Toggles the checked state of an item while in edit mode.
     */
    class ItemCheckListener implements View.OnClickListener {

        private int position;

        ItemCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The click is ignored unless this adapter was built in edit mode, even though the
            // checkbox listener is only attached in that mode.
            boolean isEditMode = editMode;
            if(isEditMode) {
                // checkedStates and HeartRateHistoryFragment.selectedItems must change
                // together. The item object is added or removed, not its index.
                if(checkedStates.get(position) != null && checkedStates.get(position) == true) {
                    checkedStates.put(position, false);
                    // HashMap equality compares contents, so this removes the first record in the
                    // list whose entries equal this one's.
                    HeartRateHistoryFragment.selectedItems.remove(data.get(position));
                } else {
                    checkedStates.put(position, true);
                    HeartRateHistoryFragment.selectedItems.add(data.get(position));
                }
                // updateview
                handler.sendEmptyMessage(1089);
            }
        }
    }

    /**
     * Entering edit-mode by long click on an item
     */
    class ItemLongClickListener implements View.OnLongClickListener {

        private int position;

        ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Any earlier selection is discarded, so the long-pressed record becomes the only
            // entry in selectedItems.
            HeartRateHistoryFragment.selectedItems.clear();

            HeartRateHistoryFragment.selectedItems.add(data.get(position));
            // The position is marked in the map but nothing is redrawn here. The handler message
            // is what leads to a later rebind.
            checkedStates.put(position, true);
            handler.sendEmptyMessage(1088);
            // Returning false tells Android that the long click was not consumed, so other
            // long-click handling on the view can still run.
            return false;
        }
    }
}
