/*
 * Supplies the items of a popup list, pairing labels and icons by position. Each item is a new
 * vertical LinearLayout with an icon above a centred caption.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

import java.util.List;

public class PopupListAdapter extends BaseAdapter{
	private Context context;
	private List<String> labels;
	private List<Drawable> icons;
	
	
	public PopupListAdapter(Context context,List<String> labels,List<Drawable> icons){
		this.context = context;
		this.labels = labels;
		this.icons = icons;
	}
	@Override
	public int getCount() {
		// The count comes from icons, so labels must have at least as many entries or getView
		// throws.
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is simply its position, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new layout is built on every call; convertView is never reused.
		LinearLayout layout = new LinearLayout(context);
		
		// The dimension in pixels, truncated to int, sets both sides of the icon.
		int imageSize = (int) context.getResources().getDimension(R.dimen.popup_window_show_image);
		Log.d("log", "jdoe add getView " + imageSize);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// Labels longer than 20 characters keep the first 20 plus "...", so a 25-character label
		// shows as 23 characters.
		if(labels.get(position).length() > 20){
			textView.setText(labels.get(position).substring(0,20)+"...");
		}else{
			textView.setText(labels.get(position));
		}
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
		imageView.setImageDrawable(icons.get(position));
		layout.addView(imageView);
		layout.addView(textView);
		return  layout;
	}

}
