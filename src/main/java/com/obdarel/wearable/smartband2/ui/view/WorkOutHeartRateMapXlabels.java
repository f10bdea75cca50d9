/*
 * Draws a workout heart-rate line over a background image, with hour:minute labels along the
 * bottom edge. setDataPoints must run before the first draw, because onDraw paints the bitmap it
 * decodes. Heart rates are offset by 40 and scaled so that 40 to 200 fill the space between
 * topOffset and bottomPadding. The x layout depends on the count: one point is a single dot, up to
 * six points get one label each, and more get six labels sampled at fifths with the line spread
 * over the full width.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkOutHeartRateMapXlabels extends View {
	/**
	 * Fixes the bottom of the background image whatever the view's actual height.
	 */
	private static final float		graphHeight	= WearableApplication.dpToPx(149);
	private int						paddingLeft	= 0;
	private static final float		labelOffset	= WearableApplication.dpToPx(44);
	private static final float		bottomPadding = WearableApplication.dpToPx(9);
	/**
	 * Equals 14dp; the top edge of both the background and the plot range.
	 */
	private static final float		topOffset	= WearableApplication.dpToPx(140) / 10;
	private static final float		labelTextSize = WearableApplication.dpToPx(8);

	private int					viewHeight	= 0;
	private int						itemCount;
	private float						columnWidth	= 1;
	private float						viewWidth;
	private float dpScale = 1.0f;
	private Paint						textPaint	= new Paint();
	private Paint						linePaint	= new Paint();


	private List<HeartRatePoint> dataPoints	= new ArrayList<HeartRatePoint>();

	public WorkOutHeartRateMapXlabels(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public WorkOutHeartRateMapXlabels(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorkOutHeartRateMapXlabels(Context context) {
		super(context);
	}

	public void setDataPoints(List<HeartRatePoint> pointList) {
		dataPoints = pointList;


		// Decoded again on every call, so each new data set gets a fresh bitmap.
		background = BitmapFactory.decodeResource(getResources(), R.drawable.heart_bg);
		invalidate();
	}
	private Bitmap background;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(background, null, new Rect(0, (int) topOffset, getWidth(), (int) (graphHeight - bottomPadding)), null);

		viewHeight = getHeight();
		// Pixels per unit over a span of 160. Example: height 447, bottomPadding 27 and topOffset
		// 42 give 378/160 = 2.3625, so 120 bpm becomes 80 and is drawn at 447-27-189 = 231.
		float dataScaleY = (viewHeight - bottomPadding - topOffset) / 160;
		viewWidth = getWidth();
		if (dataPoints != null && !dataPoints.isEmpty()) {
			itemCount = dataPoints.size();
			columnWidth = (viewWidth + 10) / 5;

			textPaint.setAntiAlias(true);
			textPaint.setTextSize(labelTextSize);
			textPaint.setColor(Color.parseColor("#b5c0c8"));
			textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

			linePaint.setColor(Color.parseColor("#ff2c6d"));
			linePaint.setAntiAlias(true);
			linePaint.setStyle(Paint.Style.STROKE);

			// With one point the spacing is (width+10)/5, so the label and the 1px dot sit at two
			// fifths; at width 1000 that is x = 404.
			if (itemCount == 1) {
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get(0).getTime()), paddingLeft + columnWidth * 2, viewHeight, textPaint);
				int heartRate = dataPoints.get(0).getHeartRate() - 40;
				canvas.drawCircle(paddingLeft + columnWidth * 2, viewHeight - bottomPadding - heartRate * dataScaleY, 1, linePaint);
			} else if (itemCount <= 6) {
				float previous = 0;
				int previousIndex = 0;
				// The last label stays inside the edge. Example: width 1000 (over 500) and 4
				// points give (1000-70)/3 = 310, so labels sit at 0, 310, 620 and 930.
				columnWidth = (viewWidth - 40) / (itemCount - 1);
				if(viewWidth > 500){
					columnWidth = (viewWidth - 70) / (itemCount -1);
				}
				// Runs while i*columnWidth fits the width; the i < itemCount check turns any extra
				// iterations into no-ops.
				for (int i = 0; i * columnWidth <= viewWidth; i++) {
					try {
						if (i < itemCount) {
							Log.d("WorkOutHeartRateMap",""+ dataPoints.get(i).getHeartRate());
							canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get(i).getTime()), paddingLeft + i * columnWidth, viewHeight, textPaint);
							int heartRate = dataPoints.get(i).getHeartRate()-40;
							// A segment is drawn only when the previous offset value is non-zero,
							// so the first point only starts the line and a reading of exactly 40
							// starts it afresh.
							if (previous != 0) {
								canvas.drawLine(paddingLeft + previousIndex * columnWidth, viewHeight - bottomPadding - previous * dataScaleY, paddingLeft + i * columnWidth, viewHeight - bottomPadding - heartRate * dataScaleY, linePaint);
							}
							previous = heartRate;
							previousIndex = i;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("WorkOutHeartRateMap",e.toString());
					}
				}
			} else {
				// Six labels at steps of (width+10)/6 taken at fifths of the list; 21 points use
				// indices 0, 4, 8, 12, 16 and 20.
				columnWidth = (viewWidth + 10) / 6;
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get(0).getTime()), paddingLeft + 0 * columnWidth, viewHeight, textPaint);
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get((itemCount-1)/5).getTime()), paddingLeft + 1 * columnWidth, viewHeight, textPaint);
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get((itemCount-1)*2/5).getTime()), paddingLeft + 2 * columnWidth, viewHeight, textPaint);
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get((itemCount-1)*3/5).getTime()), paddingLeft + 3 * columnWidth, viewHeight, textPaint);
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get((itemCount-1)*4/5).getTime()), paddingLeft + 4 * columnWidth, viewHeight, textPaint);
				canvas.drawText(DateTimeUtil.formatHourMinute(dataPoints.get(itemCount-1).getTime()), paddingLeft + 5 * columnWidth, viewHeight, textPaint);
				// The line uses its own spacing of width/n, so the last point lands at
				// width*(n-1)/n, just short of the right edge.
				columnWidth = viewWidth / itemCount;
				float previous = 0;
				int previousIndex = 0;
				for (int i = 0; i * columnWidth <= viewWidth; i++) {
					try {
						if (i < itemCount) {

							int heartRate = dataPoints.get(i).getHeartRate()-40;
							if (previous != 0) {
								canvas.drawLine(paddingLeft + previousIndex * columnWidth, viewHeight - bottomPadding - previous * dataScaleY, paddingLeft + i * columnWidth, viewHeight - bottomPadding - heartRate * dataScaleY, linePaint);
							}
							previous = heartRate;
							previousIndex = i;
						}
					} catch (Exception e) {
						Log.d("WorkOutHeartRateMap",e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}

}
