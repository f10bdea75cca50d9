/*
 * Shows a share menu as a full-width popup: a white three-column grid of labelled icons sits at
 * the bottom of a relative-layout root, and the popup background tints the area around it
 * translucent black. Taps on grid items go straight to the supplied ShareActivity listener, and
 * setItems can swap in a new adapter later.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obdarel.wearable.smartband2.ui.activities.ShareActivity;

import java.util.List;

public class ShareMenuPopup extends PopupWindow {

    private Context context;
	private PopupListAdapter adapter;
    private GridView gridView;
    private List<String> labels;
	private List<Drawable> icons;
	private boolean allowFocus = false;

	public void setAllowFocus(boolean allowFocus) {
		this.allowFocus = allowFocus;
	}

	public ShareMenuPopup(Context context, List<String> titles,
			List<Drawable> images, ShareActivity.AppItemClickListener itemListener, int total,DisplayMetrics dm) {
		super(context);
		this.context = context;
		RelativeLayout viewGroup = new RelativeLayout(context);
		viewGroup.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.labels = titles;
		this.icons = images;
		adapter = new PopupListAdapter(context, titles, images);
		gridView = new GridView(context);
		gridView.setNumColumns(3);
		gridView.setPadding(8, 40, 8, 40);
		gridView.setHorizontalSpacing(10);
		// Converts 26 dp to pixels with rounding: at density 2.0, 26 * 2.0 + 0.5 = 52.5, which
		// truncates to 52.
		gridView.setVerticalSpacing((int)(dm.density * 26.0f + 0.5f));
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemListener);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pinning the wrap-content grid to the bottom leaves the space above it showing the tinted
		// popup background.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		gridView.setLayoutParams(params);
		viewGroup.addView(gridView);

		this.setContentView(viewGroup);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Release strings compare as text, so "4.3" or "4.4.2" passes while "4.4.4" does not; only
		// those older devices get a focusable popup.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.RELEASE.compareTo("4.4.2") <= 0) {
	        this.setFocusable(true);  
		}
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		 
	}

	/**
	 * Replaces the adapter and switches the grid to match-parent height, so it fills the popup
	 * instead of wrapping its rows at the bottom; the labels and icons fields keep the constructor
	 * lists.
	 */
	public void setItems(List<String> titles , List<Drawable> images) {
		adapter = new PopupListAdapter(context, titles,images);
    
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(params);
		gridView.setAdapter(adapter);
	}

  
}
