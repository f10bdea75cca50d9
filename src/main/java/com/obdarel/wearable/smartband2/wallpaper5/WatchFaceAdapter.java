/*
 * Fills a list of watch-face thumbnails from integer pairs, using only the first value of each as
 * a drawable resource id. Rows are inflated once and reused through a holder kept in each row's
 * tag. The row at the selected index gets the selection mask and second background.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

import java.util.List;

public class WatchFaceAdapter extends BaseAdapter {
	private List<IntPair> items;
	private LayoutInflater inflater;
	private int selectedIndex;

	public WatchFaceAdapter(Context context, List<IntPair> items, int selectedIndex) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		// The index is used as given, with no modulo, so an index outside the list selects no row.
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return this.items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		WatchFaceHolder holder = new WatchFaceHolder();
		// A recycled row keeps its holder in its tag, so the image views are looked up only once
		// per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.watch_face_item_layout, null);
			holder.needleImage = (ImageView) convertView.findViewById(R.id.paper_needle_image);
			holder.bgMask = (ImageView) convertView.findViewById(R.id.face_background1);
			holder.background2 = (ImageView) convertView.findViewById(R.id.face_background2);
			convertView.setTag(holder);
		} else {
			holder = (WatchFaceHolder) convertView.getTag();
		}

		ImageView needleImage = holder.needleImage;
		ImageView bgMask = holder.bgMask;
		ImageView background2 = holder.background2;

		try {
			if (this.items != null && this.items.size() > 0) {
				needleImage.setImageResource(items.get(index).first);

				// Both branches set the mask and background visibility, since a recycled row may
				// still show the other state.
				if (index == selectedIndex) {
					bgMask.setImageResource(R.drawable.bg_mask_sel2);
					bgMask.setVisibility(View.VISIBLE);
					background2.setVisibility(View.VISIBLE);
					background2.setImageResource(R.drawable.bg_watchface2);
				} else {
					bgMask.setImageResource(R.drawable.bg_mask_unsel);
					bgMask.setVisibility(View.INVISIBLE);
					background2.setVisibility(View.INVISIBLE);
				}

			}
		} catch (Exception ex) {
			Log.d("WallpaperAdapter", "get view error!", ex);
		}
		return convertView;
	}

	class WatchFaceHolder {
		ImageView needleImage;
		ImageView bgMask;
		ImageView background2;
	}
}
