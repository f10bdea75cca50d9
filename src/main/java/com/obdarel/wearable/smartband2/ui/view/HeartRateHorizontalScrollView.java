/*
 * Horizontal scroll view that reports when a touch begins and when the scrolling after the finger
 * lifts has come to rest. On lift, a handler polls the scroll position every 100 ms; once two
 * polls match, it posts the scroll-end action 100 ms later. The touch-down action goes through the
 * same handler, so both callbacks run on the handler's thread after the current event.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HeartRateHorizontalScrollView extends HorizontalScrollView {

    private final Handler handler = new ScrollHandler();

    private Runnable touchDownAction;

    private Runnable scrollEndAction;

    public void setOnTouchDown(Runnable touchDownAction) {
        this.touchDownAction = touchDownAction;
    }

    public void setScrollEnd(Runnable scrollEndAction) {
        this.scrollEndAction = scrollEndAction;
    }

    public HeartRateHorizontalScrollView(Context context) {
        super(context);
    }

    public HeartRateHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartRateHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The scroll position seen by the last poll. It persists between gestures, so if the view has
     * not moved since then, the first poll already counts as rest.
     */
    private int lastScrollX;

    class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (lastScrollX == getScrollX()) {
                        if (scrollEndAction != null) {
                            handler.postDelayed(scrollEndAction, 100);
                        }
                    } else {
                        lastScrollX = getScrollX();
                        handler.sendEmptyMessageDelayed(0, 100);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Each lift starts a polling chain. The event still reaches the superclass, so normal
            // scrolling and flinging go on.
            handler.sendEmptyMessage(0);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchDownAction != null) {
                handler.post(touchDownAction);
            }
        }
        return super.onTouchEvent(ev);
    }

}
