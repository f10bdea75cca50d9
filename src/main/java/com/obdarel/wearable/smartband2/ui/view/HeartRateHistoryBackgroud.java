/*
 * Draws the vertical scale of a heart-rate history chart: labels 0 to 220 in steps of 20 on a
 * linear scale. Zero sits at 12/13 of the view height and 220 sits at topMargin. onMeasure stores
 * the sizes from the parent's measure specs, and onDraw reads them to place each label.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obdarel.wearable.smartband2.WearableApplication;

public class HeartRateHistoryBackgroud extends View {
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Value mapped to the top of the scale (gridTop); the label loop also stops at 220.
     */
    private final int maxValue = 220;
    private float xStep = 0;
    private float labelStep = 25.0f;
    private float baseline = 25.0f;
    public final static float topMargin = WearableApplication.dpToPx(20);
    private final float tickLength = WearableApplication.dpToPx(8);
    private final float labelTextSize = WearableApplication.dpToPx(12);
    private final float labelLeft = WearableApplication.dpToPx(12);
    private final Typeface labelTypeface = Typeface.create("sans-serif",
            Typeface.NORMAL);

    private float strokeHalfWidth = WearableApplication.dpToPx(1) / 2.0f;

    public HeartRateHistoryBackgroud(Context context) {
        super(context);
    }

    public HeartRateHistoryBackgroud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartRateHistoryBackgroud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so the view claims all the space the parent
        // offers.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private float gridTop = WearableApplication.dpToPx(4);
    private float yScale = 0f;

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTypeface(labelTypeface);

        xStep = measuredWidth / 8;
        gridTop = topMargin;
        // Integer arithmetic before the float assignment; e.g. height 650 gives a baseline of 600.
        baseline = measuredHeight * 12 / 13;//used as the baseline and the response of 0 value
        // Pixels per bpm; e.g. baseline 600 and gridTop 60 give 540 / 220 ≈ 2.45.
        yScale = (baseline - gridTop) / maxValue;
        labelStep = xStep;


        for (int i = 0; i <= 220; i += 20) {
        	Log.i("heartdebug", "draw text i = "+i);
            // For example, i = 100 with the numbers above lands at 600 - 245 = 355.
            float labelBaseline = baseline - yScale * i;
            paint.setTextSize(labelTextSize);
            paint.setTypeface(Typeface.create("Roboto Regular",
                    Typeface.NORMAL));
            paint.setARGB(255, 205, 211, 216);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifts the baseline by half the text height minus the descent, so each label is
            // vertically centred on its scale position.
            float yText = (fm.bottom - fm.top) / 2 - fm.bottom;
            canvas.drawText(String.valueOf(i), labelLeft, labelBaseline + yText, paint);
        }

    }
}
