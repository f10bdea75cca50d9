/*
 * Shows a list of AppInfo entries as rows with icon, label, package name and a checkbox. Each
 * row's checkbox is ticked when a key built from the app's package name is in the notification-app
 * set stored by WearableSettings. Rows are recycled through a ViewHolder kept in the row's tag, so
 * each row view is inflated and looked up once, then rebound on every getView call.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

import java.util.ArrayList;
import java.util.HashSet;

public class AppPickerAdapter extends BaseAdapter {

    /**
     * Caches the four child views of one row so a recycled row is rebound without repeating
     * findViewById; it is stored as the row view's tag.
     */
    static public class ViewHolder {
        ImageView icon;
        TextView label;
        TextView description;
        CheckBox checkbox;
    }

    private LayoutInflater inflater = null;
    private Context context;
    private ArrayList<AppInfo> items;

    /**
     * With this constructor items, context and inflater stay null, so getCount and getView need
     * the two-argument constructor.
     */
    public AppPickerAdapter() {
    }

    public AppPickerAdapter(ArrayList<AppInfo> list, Context context) {
        this.context = context;
        // The caller's list is held by reference, so changes to it show up once the adapter is
        // notified of a data change.
        this.items = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow an entry when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when no recycled view is passed in; otherwise its cached holder
        // is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.app_picker_list_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.app_picker_list_item_icon);
            holder.label = (TextView) convertView.findViewById(R.id.app_picker_list_item_label);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.app_picker_list_item_checkbox);
            holder.description = (TextView) convertView.findViewById(R.id.app_picker_list_item_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(items.get(position).toString());
        holder.icon.setBackground(items.get(position).getIcon());
        holder.description.setText(items.get(position).getPackageName());
        boolean checked = isChecked(buildKey(items.get(position).getPackageName(), items.get(position).getPackageName()));
        holder.checkbox.setChecked(checked);

        return convertView;
    }

    private boolean isChecked(String key) {
        // getNotificationApps must return a HashSet or null for this cast to succeed.
        HashSet<String> set = (HashSet<String>) WearableSettings.getInstance(context).getNotificationApps();
        boolean isChecked = true;
        // With no stored set every row shows as checked; otherwise only apps whose key is in the
        // set are checked.
        if (set == null) {
            new HashSet<String>();
        } else {
            isChecked = set.contains(key);
        }
        return isChecked;
    }

    private String buildKey(String name, String number) {
        // Both parts are trimmed, so surrounding whitespace never changes the key.
        return "@name_" + name.trim() + "@number_" + number.trim();
    }
}
