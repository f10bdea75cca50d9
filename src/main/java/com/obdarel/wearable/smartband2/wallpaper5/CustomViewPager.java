/*
 * Wraps the support ViewPager so that runtime exceptions raised while it intercepts or handles
 * touch events are caught, and the event is reported as unhandled instead of reaching the caller.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    // Touch errors thrown by ViewPager are swallowed and the event is treated as not handled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag = false;
        try{
            flag = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
        } catch (ArrayIndexOutOfBoundsException aiobe) {
        }
        return flag;
    }

    /**
     * Catches any Exception, not just the two types above, and returns false so the touch counts
     * as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean flag = false;
        try {
            flag = super.onTouchEvent(ev);
        } catch (Exception e) {
        }
        return flag;
    }

}
