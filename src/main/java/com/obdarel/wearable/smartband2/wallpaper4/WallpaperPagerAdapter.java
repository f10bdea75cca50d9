package com.obdarel.wearable.smartband2.wallpaper4;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Feeds the watch face Gallery with its page views, in an endless loop once there are three or
 * more pages: position p shows page p % pages, so the Gallery can be flung on in either direction
 * from a selection.
 */
public class WallpaperPagerAdapter extends BaseAdapter {

    private final Context context;
    private final List<View> views;

    public WallpaperPagerAdapter(Context context, List<View> views) {
        this.context = context;
        this.views = views;
    }

    @Override
    public int getCount() {
        if (views == null || views.isEmpty()) {
            return 0;
        }
        // A view can have only one parent, so with fewer than three pages a visible
        // neighbour would have to be the same view again; show each page once instead.
        return views.size() < 3 ? views.size() : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return views.get(position % views.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return views.get(position % views.size());
    }
}
