package com.obdarel.wearable.smartband2.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a WheelView: each row is the item layout with the item's text put into its text view.
 * Subclasses give the count and the texts.
 */
public abstract class ArrayWheelAdapter {
	private final LayoutInflater inflater;
	private final int itemResource;
	private int itemTextResource;

	/**
	 * @param itemResource layout of one row
	 * @param itemTextResource id of the TextView in that layout taking the text, 0 when the row
	 *            itself is the TextView
	 */
	protected ArrayWheelAdapter(Context context, int itemResource, int itemTextResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public int getItemTextResource() {
		return itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * Builds the row for index, reusing cachedView when given.
	 */
	public View getItemView(int index, View cachedView, ViewGroup parent) {
		View view = cachedView != null ? cachedView : inflater.inflate(itemResource, parent, false);
		TextView textView = itemTextResource == 0 ? (TextView) view : (TextView) view.findViewById(itemTextResource);
		textView.setText(getItemText(index));
		return view;
	}
}
