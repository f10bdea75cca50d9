/*
 * Draws a heart-rate line chart from a list of time/value maps. setValue scans the points for
 * their time and value range and requests a redraw, and onDraw turns that range into pixel
 * positions. Each draw paints alternating grey stripes across the width, joins consecutive points
 * with a pink line and dot markers, writes five time labels along the bottom, and writes the 60,
 * 80, 100 and "Bmp" scale labels down the left side. The scale labels and the points share one
 * vertical step per 20 bpm, so they line up. Until setValue is called, only the stripes are drawn.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.util.List;
import java.util.Map;

public class HeartRateChartPanel extends View {
	private final String tag = "HeartRateTag";
	/**
	 * Each map is read with the keys "time" and "value". The list reference is kept as given and
	 * read again on every draw.
	 */
	private List<Map<String, Long>> dataPoints;
	private final float barWidth = WearableApplication.dpToPx(10);
	private final float bottomPadding = WearableApplication
			.dpToPx(9);
	private final float lineStrokeWidth = WearableApplication.dpToPx(2);

	private final float textSize = WearableApplication
			.dpToPx(9);

	private final float plotTopOffset = WearableApplication
			.dpToPx(56);

	private final float pointRadius = WearableApplication.dpToPx(7) / 2f;
	private final float sidePadding = WearableApplication.dpToPx(7);

	/**
	 * Range of the "time" entries, set by setValue. The x axis maps minTime to sidePadding and
	 * maxTime to sidePadding plus availableWidth.
	 */
	private long minTime;
	private long maxTime;

	/**
	 * The largest "value" seen. In onDraw it chooses the vertical pixel step.
	 */
	private long maxValue;
	private long minValue;

	/**
	 * Peaks below this use a fixed step of a third of the plot height per 20 bpm. Higher peaks
	 * shrink the step so that the peak still fits.
	 */
	private final int valueThreshold = 120;
	private float chartTop;
	/**
	 * All three hold the same per-20-bpm pixel step on each draw. They are the gaps between the
	 * 60, 80, 100 and Bmp labels, and two of them are summed to scale the points.
	 */
	private float gridStep80;
	private float gridStep100;
	private float gridStepBmp;
	private Paint paint = new Paint();

	private final Typeface lightTypeface;
	private final Typeface blackTypeface;

	public HeartRateChartPanel(Context context) {
		super(context);
		lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		blackTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
	}

	public HeartRateChartPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		blackTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
	}

	public HeartRateChartPanel(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		blackTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
	}

	/**
	 * In each of the four trackers a zero counts as unset, so the first point seeds them all.
	 * Every map must hold both "time" and "value", because each Long is unboxed here.
	 */
	public void setValue(List<Map<String, Long>> values) {
		this.dataPoints = values;
		maxValue = 0;
		minValue = 0;
		minTime = 0;
		maxTime = 0;

		for (Map<String, Long> i : dataPoints) {
			if (minTime > i.get("time") || minTime == 0) {
				minTime = i.get("time");
			}
			if (maxTime < i.get("time") || maxTime == 0) {
				maxTime = i.get("time");
			}
			if (maxValue < i.get("value") || maxValue == 0) {
				maxValue = i.get("value");
			}
			if (minValue > i.get("value") || minValue == 0) {
				minValue = i.get("value");
			}
		}
		// Requests onDraw so the new range and points are painted.
		invalidate();
	}

	/**
	 * print the background stripes
	 *
	 * @param canvas
	 *            The canvas
	 * @param paddingLeft
	 *            left padding of the chart
	 * @param paddingTop
	 *            height of the stripes
	 */
	private void drawStripes(Canvas canvas, float paddingLeft, float paddingTop) {
		Paint paint = new Paint();
		float width = getMeasuredWidth();
		// The stripe count is the whole number of barWidth widths that fit, and the stripe width
		// is then stretched to fill the view exactly. For example, 1000 px over a 30 px bar gives
		// 33 stripes of about 30.3 px.
		int stripes = (int) (width / barWidth);
		float stripeWidth = width / stripes;

		int left = 0;
		int right = 0;

		int plotArea_Left = (int) paddingLeft;
		int plotArea_top = (int) paddingTop;
		for (int i = 0; i < stripes; i++) {
			// Each right edge is rounded from the running multiple rather than by adding a rounded
			// width. This way stripes meet without gaps and the last one ends at the view edge.
			right = Math.round((i + 1) * stripeWidth);
			Rect stripe = new Rect(left, 0, right, plotArea_top);
			if (i % 2 == 0) {
				paint.setARGB(255, 236, 236, 236);
			} else {
				paint.setARGB(255, 229, 229, 231);
			}

			canvas.drawRect(stripe, paint);

			left = right;
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setStrokeWidth(5);

		final float h = getMeasuredHeight();
		final float w = getMeasuredWidth();
		final float availableWidth = w - sidePadding * 2;
		// availableHeight leaves room below the plot for the row of time labels.
		final float availableHeight = h - bottomPadding - textSize;

		chartTop = plotTopOffset;
		float tenHeight = 0;
		// Suppose the plot height h - chartTop is 240 px. A peak under 120 gives 80 px per 20 bpm.
		// A peak of 150 gives 240 * 20 / (150 + 10 - 60) = 48 px, so the five steps from 60 to 160
		// fill the height.
		if (maxValue < valueThreshold) {
			tenHeight = (h - chartTop) / 3;
		} else {
			tenHeight = ((h - chartTop) * 20) / (maxValue + 10L - 60L);
		}

		gridStep80 = tenHeight;
		gridStep100 = tenHeight;
		gridStepBmp = tenHeight;

		// Stripes are drawn first so that the line and labels land on top. They run from the top
		// of the view down to availableHeight.
		drawStripes(canvas, 0, availableHeight);
		paint.setColor(Color.argb(255, 246, 42, 100));

		paint.setStrokeWidth(lineStrokeWidth);

		if (dataPoints != null && dataPoints.size() > 0) {
			float lastX = 0;
			float lasty = 0;

			for (Map<String, Long> i : dataPoints) {
				// x grows linearly with time, from sidePadding at minTime to sidePadding plus
				// availableWidth at maxTime.
				float pointCenterX = 0 + sidePadding
						+ (i.get("time") - minTime) * availableWidth
						/ (maxTime - minTime);

				// Two steps span 40 bpm, so each bpm above 60 raises the point by tempHeight / 40
				// px. A value of 60 lands at availableHeight - plotTopOffset, level with the 60
				// label. With an 80 px step, 100 bpm sits 160 px above that.
				float tempHeight = gridStep100 + gridStep80;
				float pointCenter = availableHeight
						- (int) (tempHeight * (i.get("value") - 60)
								/ 40 + plotTopOffset);

				// The first point only becomes the start of the first segment. Each segment draws
				// both of its end dots, so a one-point list draws neither line nor dot.
				if (lastX != 0) {
					canvas.drawLine(lastX, lasty, pointCenterX, pointCenter,
							paint);

					canvas.drawCircle(lastX, lasty, pointRadius, paint);
					canvas.drawCircle(pointCenterX, pointCenter, pointRadius,
							paint);
				}
				lastX = pointCenterX;
				lasty = pointCenter;
			}

			paint.setTypeface(lightTypeface);
			paint.setColor(Color.argb(255, 110, 110, 110));
			paint.setTextSize(textSize);
			// The baseline sits bottomPadding plus one text height below the plot. Five labels
			// mark the start, each quarter and the end of the time range. The first is placed at x
			// 0. The middle three are centred on quarter points of availableWidth by subtracting
			// half their measured width. The last is right-aligned to availableWidth.
			int timeTextTop = (int) (availableHeight + bottomPadding + textSize);
			// draw first time tag
			canvas.drawText(DateTimeUtil.formatHourMinute(minTime), 0,
					timeTextTop, paint);
			// draw second time tag
			canvas.drawText(DateTimeUtil.formatHourMinute(minTime + (maxTime - minTime) / 4),
					0
							+ availableWidth
							/ 4
							- paint.measureText(DateTimeUtil.formatHourMinute(minTime
									+ (maxTime - minTime) / 4), 0,
									DateTimeUtil.formatHourMinute(minTime + (maxTime - minTime)/ 4).length()) / 2f, timeTextTop,
									paint);
			// draw third time tag
			canvas.drawText(DateTimeUtil.formatHourMinute(minTime + (2*(maxTime - minTime)) / 4),
					0
							+ availableWidth
							* 2
							/ 4
							- paint.measureText(DateTimeUtil.formatHourMinute(minTime
									+ (2*(maxTime - minTime)) / 4), 0,
									DateTimeUtil.formatHourMinute(minTime + (2*(maxTime - minTime))/ 4).length()) / 2f, timeTextTop,
									paint);

			// draw 4th time tag
			canvas.drawText(DateTimeUtil.formatHourMinute(minTime + (3*(maxTime - minTime)) / 4),
					0
							+ availableWidth
							* 3
							/ 4
							- paint.measureText(DateTimeUtil.formatHourMinute(minTime
									+ (3*(maxTime - minTime)) / 4), 0,
									DateTimeUtil.formatHourMinute(minTime + (3*(maxTime - minTime))/ 4).length()) / 2f, timeTextTop,
									paint);

			// draw 5th time tag
			canvas.drawText(DateTimeUtil.formatHourMinute(maxTime),
					0
							 + availableWidth
							 - paint.measureText(DateTimeUtil.formatHourMinute(maxTime),0,
									DateTimeUtil.formatHourMinute(maxTime).length()), timeTextTop,
									paint);




			// Scale labels use the black face, and the text size and grey colour carry over from
			// the time labels.
			paint.setTypeface(blackTypeface);
			// Starting at the y of 60 bpm and rising one grid step per label keeps each label
			// level with points of that value.
			float plotTextTop = (availableHeight - plotTopOffset);
			canvas.drawText(String.valueOf(60), 0, plotTextTop, paint);
			plotTextTop = plotTextTop - gridStep80;
			canvas.drawText(String.valueOf(80), 0, plotTextTop, paint);
			plotTextTop = plotTextTop - gridStep100;
			canvas.drawText(String.valueOf(100), 0, plotTextTop, paint);
			plotTextTop = plotTextTop - gridStepBmp;
			canvas.drawText(String.valueOf("Bmp"), 0, plotTextTop, paint);

		}
	}
}
