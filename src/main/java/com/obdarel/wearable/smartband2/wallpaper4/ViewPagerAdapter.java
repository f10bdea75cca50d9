/*
 * Pages through a fixed list of views given at construction, one view per page, with the page
 * count equal to the list size.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter{

	private List<View> views;

	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	/**
	 * Views are never removed from the pager. Adding a view that is still attached throws, and
	 * instantiateItem ignores that and returns the view anyway.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Log.d("ViewPagerAdapter", "instantiateItem is called   " + position);
		try {
			((ViewPager) container).addView(views.get(position % views.size()), 0);
		} catch (Exception e) {
		}
		return views.get(position % views.size());
	};
	/**
	 * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged.
	 */
	@Override
	public int getItemPosition(Object object)
	{
	return POSITION_NONE;
	}
}
