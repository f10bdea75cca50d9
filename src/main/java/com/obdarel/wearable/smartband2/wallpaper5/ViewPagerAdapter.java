/*
 * Serves a fixed list of ready-made views as ViewPager pages. Each page's key object is the view
 * itself, so isViewFromObject is an identity check, and getItemPosition answers POSITION_NONE so
 * that refresh makes the pager drop and re-instantiate every page.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    @Override
    public void destroyItem(View view, int i, Object obj) {
    }

    @Override
    public int getItemPosition(Object obj) {
        // force to refresh
        return POSITION_NONE;
    }

    public ViewPagerAdapter(List<View> list) {
        views = list;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(View view, int i) {
        Log.d("ViewPagerAdapter", "instantiateItem is called   " + i);
        // The index wraps by list size, e.g. with 3 views position 4 gives view 1. If adding
        // throws, the exception is dropped and the same view is still returned as the page key.
        try {
            ((ViewPager) view).addView(views.get(i % views.size()), 0);
        } catch (Exception localException) {
        }
        return views.get(i % views.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /** Rebuilds every page (getItemPosition answers POSITION_NONE). */
    public void refresh() {
        notifyDataSetChanged();
    }
}
