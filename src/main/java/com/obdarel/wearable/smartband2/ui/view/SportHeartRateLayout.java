/*
 * Fills a LinearLayout with every view a HeartRateTimelineAdapter produces: setAdapter stores the
 * adapter and calls populateViews, which clears the children and adds adapter.getView for each
 * position in order.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SportHeartRateLayout extends LinearLayout {
    private HeartRateTimelineAdapter adapter;


    public SportHeartRateLayout(Context context) {
        super(context);
    }

    public SportHeartRateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportHeartRateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(HeartRateTimelineAdapter adapter) {
        this.adapter = adapter;
        populateViews();
    }

    /**
     * Rebuilds from scratch on each call and needs an adapter set first; views are requested with
     * no convertView, so none are reused.
     */
    public void populateViews() {
        final int count = adapter.getCount();

        this.removeAllViews();

        for (int i = 0; i < count; i++) {
            final View v = adapter.getView(i, null, null);
            addView(v, i);
        }
    }
}
