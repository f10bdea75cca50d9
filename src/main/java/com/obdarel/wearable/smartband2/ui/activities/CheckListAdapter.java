/*
 * Adapts a list of maps into single-choice rows with a label and a radio image. Each map supplies
 * its label under the "item_text" key, and getView shows the checked image only on the row at
 * selectedPosition. The setter does not notify observers, so callers must refresh the list
 * themselves after changing the selection.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.LanguageUtil;

import java.util.List;
import java.util.Map;

public class CheckListAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    public CheckListAdapter(Context context, List<Map<String, Object>> data) {

        this.context = context;
        this.items = data;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Defaults to 0, so the first row shows as checked until a position is set. A value outside
     * the list checks no row.
     */
    private int selectedPosition;// 选中的位置
    private Context context;

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {

        CheckItemViewHolder holder;
        // Rows are recycled. A new view is inflated, and its child views cached in a holder, only
        // when no old view is passed in.
        if (convertView == null) {
            holder = new CheckItemViewHolder();
            convertView = inflater.inflate(R.layout.list_check_item, null);
            holder.textView = (TextView) convertView.findViewById(R.id.item_text);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (CheckItemViewHolder) convertView.getTag();
        }
        // Only rows inside the language list get a script-specific font loaded from assets. Every
        // other row is reset to sans-serif, so a recycled view never keeps the font of the row it
        // showed before.
        if ( parent.getId() == R.id.language_list && items.get(position).get("item_text").toString().equals("தமிழ்")) {
            Typeface tamilFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lohit-Tamil.ttf");
            holder.textView.setTypeface(tamilFont);
        } else  if( parent.getId() == R.id.language_list && items.get(position).get("item_text").toString().equals("ဗမာ")){
            Typeface burmeseFont = Typeface.createFromAsset(context.getAssets(), "fonts/Padauk.ttf");
            holder.textView.setTypeface(burmeseFont,Typeface.NORMAL);
        }else{
            Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            holder.textView.setTypeface(typeface);
        }
        // The label for this entry is replaced by the display name from LanguageUtil. Every other
        // label is shown exactly as stored in the map.
        if(items.get(position).get("item_text").toString().equals("ខ្មែរ (កម្ពុជា)")){
            holder.textView.setText(LanguageUtil.getKhmerDisplayName());
        }else{
            holder.textView.setText((String) items.get(position).get("item_text"));
        }

        // Because this runs on every bind, a recycled row always gets the image that matches its
        // new position.
        if (selectedPosition == position ) {
            holder.imageView.setImageResource(R.drawable.radio_button_check);
        } else {
            holder.imageView.setImageResource(R.drawable.radio_button_uncheck);
        }

        return convertView;
    }
    public final class CheckItemViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

}
