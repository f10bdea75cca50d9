/*
 * Draws a square outline in the centre of the layout, and a small state machine decides its colour
 * and whether it shows. showStart enters the focusing state in white. showSuccess moves only a
 * focusing frame to the finishing state in green and schedules the disappear runnable. clear
 * returns to idle, so onDraw draws nothing. Every transition invalidates the view so onDraw
 * repaints with the shared paint, and showStart cancels any pending hide before the frame
 * reappears.
 */
package com.obdarel.wearable.smartband2.camera.app.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws the focus frame over the preview: white while the camera focuses, green once it has
 * focused, gone again shortly after.
 */
public class FocusIndicatorRotateLayout extends FrameLayout {

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FINISHING = 2;
    /**
     * Delays in milliseconds for postDelayed: 200 after a timed-out focus, 800 after a normal
     * success.
     */
    private static final int DISAPPEAR_TIMEOUT = 200;
    private static final int SUCCESS_SHOW_TIME = 800;

    private int state = STATE_IDLE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Posted on the view's own queue, so the removeCallbacks calls in showStart and clear can
     * cancel it before it fires.
     */
    private final Runnable disappear = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public FocusIndicatorRotateLayout(Context context) {
        this(context, null);
    }

    public FocusIndicatorRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; this turns drawing back on so the frame can
        // appear.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp wide: on a screen of density 2.0 that is 6 pixels.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void showStart() {
        removeCallbacks(disappear);
        state = STATE_FOCUSING;
        paint.setColor(Color.WHITE);
        invalidate();
    }

    /** timeout: hide the frame sooner. */
    public void showSuccess(boolean timeout) {
        // A success without a prior showStart, or a second success, is ignored, so the hide is
        // posted at most once per focusing round.
        if (state != STATE_FOCUSING) {
            return;
        }
        state = STATE_FINISHING;
        paint.setColor(Color.GREEN);
        invalidate();
        postDelayed(disappear, timeout ? DISAPPEAR_TIMEOUT : SUCCESS_SHOW_TIME);
    }

    public void clear() {
        removeCallbacks(disappear);
        state = STATE_IDLE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_IDLE) {
            return;
        }
        // The square's side is a quarter of the shorter side: a 1080×1920 view gives half = 135,
        // so a 270-pixel square at the centre.
        float half = Math.min(getWidth(), getHeight()) / 8f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
    }
}
