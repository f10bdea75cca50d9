/*
 * Fills this layout with one view per adapter item, building each view directly from the adapter
 * rather than through a list view.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class LapsLinearLayout extends LinearLayout {

	public LapsLinearLayout(Context context) {
		super(context);
	}

	public LapsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LapsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ArrayAdapter<String> adapter;
	
	public void setAdapter(ArrayAdapter<String> adapter) {
		this.adapter = adapter;
		populateViews();
	}
	
	/**
	 * The adapter must be set first. Existing children are removed so repeated calls do not
	 * duplicate rows, and each call asks the adapter for fresh views because no convertView is
	 * passed.
	 */
	public void populateViews() {
		int count = adapter.getCount();
		removeAllViews();
		for (int i = 0; i < count; i++) {
			View v = adapter.getView(i, null, null);
			addView(v, i);
		}
	}

}
