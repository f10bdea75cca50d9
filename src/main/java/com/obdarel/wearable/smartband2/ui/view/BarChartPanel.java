/*
 * Draws a bar chart of BarEntry values into an offscreen bitmap on a pool thread and shows an
 * immutable copy of it as this ImageView's image. refresh queues invalidateTask, which calls
 * renderChart under lock and then asks ChartHandler to invalidate the view; renderChart posts the
 * bitmap copy through the same handler. onMeasure sizes the cache and calls computeLayout, which
 * sets bar rectangles and the cursor rectangle that rendering, touch handling and cursor queries
 * rely on, so measuring or setSeries must come before a useful render. Touches move a dashed
 * cursor, update cursorIndex and run chickCallback about once per 100 ms, while an animation of
 * ANIMATION_HIGH scales stacked bar heights.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own animator and update listener, so an animator that drives ANIMATION_HIGH
 * re-renders the chart on each frame.
 */
public class BarChartPanel extends ImageView implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

	private final String TAG = "BarChartPanelTag";
	/**
	 * Guards the cache bitmap, layout values, series and cursor, which the pool thread, the
	 * handler's thread and touch handling all share.
	 */
	private Object lock = new Object();
	private Context context;

	private List<BarEntry> series;
	private boolean cursorEnabled = true;
	private boolean followCursor = true;
	/**
	 * Holds the last total computed by getCursorTotalValue.
	 */
	private double cursorTotal = -1;
	private int cursorIndex = 0;
	/**
	 * Share of the bar after the cursor that getCursorTotalValue adds to the total;
	 * updateCursorIndex resets it to 0.
	 */
	private float cursorFraction = 0;
	private long cursorTimeOffset;

	/**
	 * Written through ANIMATION_HIGH; while animating, each stacked segment height is multiplied
	 * by animationHigh / scaleRatio, so animating from 0 to scaleRatio grows bars from nothing to
	 * full height.
	 */
	private float animationHigh = 0;

	private boolean animating = false;

	private final int minBarSpacing = 10;
	private int viewWidth;
	private int viewHeight;

	private final int animationDuration = 300;
	/**
	 * The value range and the usable chart height are each divided into this many steps to map
	 * values to pixels.
	 */
	private final int gridSteps = 20;

	// Charting config
	private final float sidePadding = WearableApplication.dpToPx(11);
	private final float bottomPadding = WearableApplication.dpToPx(25);
	/**
	 * Set to 10% of the view height in onMeasure.
	 */
	private float topMargin;

	private float chartWidth;
	private float chartHeight;

	private final float leftEdge = sidePadding;
	/**
	 * Distance between the left edges of neighbouring bars, chosen so the last bar's right edge
	 * lands at leftEdge + chartWidth.
	 */
	private float barSpacing;

	private final float labelPadding = (int) WearableApplication.dpToPx(13);

	private final float maxBarWidth = (int) WearableApplication.dpToPx(22);

	private final float minBarWidth = (int) WearableApplication.dpToPx(7);

	/**
	 * Halving then doubling after the int cast keeps the width even; computeLayout replaces it.
	 */
	private int barWidth = (int) (labelPadding / 2) * 2;

	/**
	 * Bar-wide rectangle spanning the chart height whose centerX is the cursor position; null
	 * until computeLayout runs with a series.
	 */
	private Rect cursorRect;

	private final float textSize = WearableApplication.dpToPx(12);

	private Paint paint = new Paint();
	private Canvas cacheCanvas;
	/**
	 * cacheBitmap is drawn on the pool thread; displayBitmap is the copy handed to the view on the
	 * handler's thread.
	 */
	private Bitmap cacheBitmap;
	private Bitmap displayBitmap;

	private float minValue;
	private float maxValue;
	/**
	 * Pixel height of a bar holding maxValue, recomputed in computeLayout and renderChart.
	 */
	private float scaleRatio;

	// Animation objects
	private ObjectAnimator animator;

	// Texts
	private final String MIN_TIME_LABEL = "00:00";
	private final String MAX_TIME_LABEL = "24:00";
	private final String LAST_TIME_LABEL = "23:59";

	// Small helpers
	private final float dashGap = WearableApplication.dpToPx(1);

	private final float dashLength = WearableApplication.dpToPx(5);
	/**
	 * Dash pattern with gaps twice dashGap, started at a phase of dashGap.
	 */
	private final PathEffect dashEffect = new DashPathEffect(new float[] { dashLength, dashGap * 2, dashLength,
			dashGap * 2, }, dashGap);
	private final boolean showGrid = false;

	/**
	 * Created in the constructor, so its messages run on the looper of the thread that built the
	 * view.
	 */
	private Handler handler;
	private Runnable touchDownAction;
	private Runnable touchUpAction;

	/**
	 * Decoded lazily on first Day render and shared by every instance.
	 */
	private static Bitmap noonBitmap;
	private static Bitmap moonBitmap;
	/**
	 * Run from ChartHandler when the cursor lands on a bar.
	 */
	private Runnable chickCallback;

	/**
	 * Returns the smallest i with x <= leftEdge + i * barSpacing, walking from 0. Example:
	 * leftEdge 30, barSpacing 10 and x 45 give 2, and the touch handler then uses index 1, the bar
	 * starting at 40 whose span holds x.
	 */
	private int findIndex(int start, int end, float x) {
		float f = this.leftEdge;
		int i = 0;
		while (true) {
			if (x <= f)
				return i;
			f += this.barSpacing;
			i++;
		}
	}

	/**
	 * Recycles the old cache before allocating one at the current view size; Bitmap.createBitmap
	 * rejects a zero width or height, so this needs a measured size.
	 */
	private void recreateCache() {
		if (this.cacheBitmap != null) {
			if (!this.cacheBitmap.isRecycled())
				this.cacheBitmap.recycle();
			this.cacheBitmap = null;
		}
		this.cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		this.cacheCanvas = new Canvas(this.cacheBitmap);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Layout and cache are rebuilt only when the size changes or no cache exists. This happens
		// under the lock so a worker render never draws into a bitmap being replaced. Example: a
		// 200 px tall view gets a topMargin of 20. The new, empty cache is then rendered again.
		if ((this.cacheCanvas == null) || (this.viewWidth != width) || (this.viewHeight != height)) {
			synchronized (this.lock) {
				this.viewWidth = width;
				this.viewHeight = height;

				this.topMargin = viewHeight * 0.1F;
				this.chartWidth = (viewWidth - 2 * sidePadding);
				this.chartHeight = (viewHeight - topMargin - bottomPadding);
				this.computeLayout();
				recreateCache();
				this.needsRedraw = true;
			}
			refresh();
		}
		// Takes the spec sizes whatever their mode.
		this.setMeasuredDimension(viewWidth, viewHeight);
	}

	public void setChickCallback(Runnable chickCallback) {
		this.chickCallback = chickCallback;
	}

	/**
	 * Stores the entries and, once the view is measured, lays them out again, then renders. A
	 * series needs at least two entries (see computeLayout).
	 */
	public void setSeries(List<BarEntry> entries) {
		synchronized (this.lock) {
			this.series = entries;
			this.needsRedraw = true;
			if (this.cacheCanvas != null)
				this.computeLayout();
		}
		refresh();
	}

	/**
	 * Getter and setter used by ANIMATION_HIGH; the setter marks the chart dirty, and
	 * onAnimationUpdate queues the render.
	 */
	public float getAnimationHigh() {
		return this.animationHigh;
	}

	public void setAnimationHigh(float value) {
		this.needsRedraw = true;
		this.animationHigh = value;
	}

	/**
	 * Renders run on the shared pool, one at a time because renderChart holds lock; a call with
	 * nothing dirty still makes the view invalidate.
	 */
	public void refresh() {
		ThreadPools.getExecutor().execute(invalidateTask);
	}

	/**
	 * Runs on the handler's thread; holding lock keeps it from overlapping a display bitmap swap.
	 */
	private void invalidateView() {
		synchronized (this.lock) {
			super.invalidate();
		}
	}

	public BarChartPanel(Context context) {
		this(context, (AttributeSet) null);
	}

	/**
	 * The other constructors chain to this one, which creates the handler. Without it, rendered
	 * frames never reach the view and no cursor callbacks fire.
	 */
	public BarChartPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new ChartHandler();
		// Consumes every touch event; down and move drag the cursor, up only runs touchUpAction.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (touchUpAction != null)
						touchUpAction.run();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

					if (touchDownAction != null) {
						touchDownAction.run();
					}
					// cursorRect exists only after computeLayout ran with a series, so series is
					// set here.
					if (cursorRect != null) {
						float x = event.getX();
						float cx;
						int index = findIndex(0, series.size(), x);
						// Inside the chart the cursor snaps to the left edge of the bar whose span
						// holds x; outside it it clamps to the first or last bar.
						if (x >= leftEdge && x <= leftEdge + chartWidth) {
							cx = leftEdge + (index - 1) * barSpacing;
						} else {
							cx = x < leftEdge ? leftEdge : leftEdge + (series.size() - 1) * barSpacing;
						}
						synchronized (lock) {
							cursorRect.offsetTo((int) cx, cursorRect.top);
							cursorEnabled = true;
							// Must follow the move, since the index is found from the cursor's new
							// centre.
							updateCursorIndex();
							needsRedraw = true;
						}
						refresh();
					}
				}
				return true;
			}
		});

		this.context = context;
		// An unset 12/24 setting counts as 12-hour; drawLabels reads it again on each render.
		String timeFormat = Settings.System.getString(this.context.getContentResolver(), Settings.System.TIME_12_24);
		if (null == timeFormat) {
			use12HourFormat = true;
		} else if (timeFormat != null && timeFormat.equals("12")) {
			use12HourFormat = true;
		}

	}

	/**
	 * The identifier is ignored.
	 */
	public BarChartPanel(Context context, String cardAppIdentifier) {
		this(context);
	}

	public int getCursorIndex() {
		return cursorIndex;
	}

	/**
	 * Adds bars 0 to cursorIndex with negative values counted as 0, then cursorFraction of the
	 * next bar. Example: values 2, -1, 5, 4 with cursorIndex 2 and fraction 0.5 give 2 + 0 + 5 +
	 * 0.5 * 4 = 9. Returns 0 without a series.
	 */
	public double getCursorTotalValue() {
		double value = 0;
		if (this.series != null) {
			int i = 0;
			for (i = 0; i < this.cursorIndex + 1 && i < this.series.size(); i++) {
				double tem = this.series.get(i).getValue();
				value += tem < 0 ? 0 : tem;
			}
			if (i < this.series.size()) {
				double tem = this.series.get(i).getValue();
				tem = tem < 0 ? 0 : tem;
				value += cursorFraction * tem;
			}
			return this.cursorTotal = value;
		}
		return 0;
	}

	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * Returns the first non-zero unit among the entries, or 0 if there is none.
	 */
	public int getUnit() {
		if (this.series != null) {
			for (BarEntry barEntry : this.series) {
				if (barEntry.getUnit() != 0)
					return barEntry.getUnit();
			}
		}
		return 0;
	}

	/**
	 * Labels are centred on bars by adding half the cursor width to a bar's left edge, so nothing
	 * is drawn without cursorRect.
	 */
	private void drawLabels(Canvas canvas) {
		if (this.cursorRect == null) {
			Logger.log(TAG, "mCursor is null");
			return;
		}
		// Reread on each render so a change to the setting shows without rebuilding the view;
		// Period.Day formats from this static flag.
		String timeFormat = Settings.System.getString(this.context.getContentResolver(), Settings.System.TIME_12_24);
		if (null == timeFormat) {
			use12HourFormat = true;
		} else if (timeFormat != null && timeFormat.equals("12")) {
			use12HourFormat = true;
		} else {
			use12HourFormat = false;
		}

		if (series == null || series.size() < 0)
			throw new IllegalStateException("mSeries is empty");

		// Compares the first timestamp with 1 ms before the last one; the result picks which icon
		// sits at the ends and which in the middle.
		boolean isSameDay = DateTimeUtil.isSameDay(series.get(0).getTimestamp(),
				series.get(series.size() - 1).getTimestamp() - 1);
		Period period = Period.detectPeriod(series);

		paint.reset();
		paint.setTextSize(textSize);

		Typeface tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
		paint.setTypeface(tf);

		paint.setARGB(255, 135, 135, 135);
		float labelY = topMargin + chartHeight;
		// Day labels index entries up to 23, so a Day series needs at least 24 entries; bars 0, 12
		// and 23 get icons, the others listed get hour numbers.
		if (period == Period.Day) {
			if (noonBitmap == null) {
				noonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barchat_noon);
			}
			if (moonBitmap == null) {
				moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon);
			}

			int[] mLabels = null;
			if (isSameDay) {
				canvas.drawBitmap(noonBitmap, leftEdge + barSpacing * 12 + cursorRect.width() / 2
						- noonBitmap.getWidth() / 2, topMargin + chartHeight + textSize / 2, paint);
				canvas.drawBitmap(moonBitmap,
						leftEdge + cursorRect.width() / 2 - moonBitmap.getWidth() / 2,
						topMargin + chartHeight + textSize / 2, paint);
				canvas.drawBitmap(moonBitmap, leftEdge + barSpacing * 23 + cursorRect.width() / 2
						- noonBitmap.getWidth() / 2, topMargin + chartHeight + textSize / 2, paint);
				// Hours 0, 12 and 23 carry icons, so the text labels skip them.
				mLabels = new int[] { 3, 6, 9, 15, 18, 21 };
			} else {
				canvas.drawBitmap(moonBitmap, leftEdge + barSpacing * 12 + cursorRect.width() / 2
						- noonBitmap.getWidth() / 2, topMargin + chartHeight + textSize / 2, paint);
				canvas.drawBitmap(noonBitmap,
						leftEdge + cursorRect.width() / 2 - moonBitmap.getWidth() / 2,
						topMargin + chartHeight + textSize / 2, paint);
				canvas.drawBitmap(noonBitmap, leftEdge + barSpacing * 23 + cursorRect.width() / 2
						- noonBitmap.getWidth() / 2, topMargin + chartHeight + textSize / 2, paint);
				mLabels = new int[] { 3, 6, 9, 15, 18, 21 };
			}

			for (int i = 0, size = mLabels.length; i < size; ++i) {
				int labelIndex = mLabels[i];
				String label = period.formatLabel(series.get(labelIndex).getTimestamp());

				if (label != null) {
					int w = this.cursorRect.width();
					float pl = leftEdge + w / 2;

					// Day labels sit one and a half text sizes below the chart's bottom; other
					// periods sit one text size below.
					canvas.drawText(
							label,
							pl + labelIndex * barSpacing
									- paint.measureText(label, 0, label.length()) / 2,
							labelY + (textSize / 2) * 3, paint);
				}
			}
		} else if (period == Period.Week) {
			int size = series.size();
			// Week has a step of 1, so every weekday is labelled.
			for (int i = 0; i < size; i += period.step) {
				String label = period.formatLabel(series.get(i).getTimestamp());
				if (cursorRect != null) {
					canvas.drawText(label, leftEdge + this.cursorRect.width() / 2 + barSpacing * i
							- paint.measureText(label, 0, label.length()) / 2, labelY + (textSize), paint);
				}
			}
		} else {
			// Month and Year label only the first, middle and last bars; 30 entries give indexes
			// 0, 15 and 29.
			int[] mLabels = new int[] { 0, series.size() / 2, series.size() - 1 };
			for (int labelIndex : mLabels) {
				String label = period.formatLabel(series.get(labelIndex).getTimestamp());

				canvas
						.drawText(
								label,
								leftEdge
										+ this.cursorRect.width() / 2
										+ labelIndex * barSpacing
										- paint.measureText(label, 0, label.length()) / 2,
								labelY + (textSize), paint);
			}

		}

	}

	/**
	 * Until the user touches the chart, followCursor keeps the cursor centred on the bar at
	 * cursorIndex, but only when that bar starts after today's start.
	 */
	private void drawCursor(Canvas canvas) {
		if (this.cursorRect == null)
			return;
		if (this.cursorEnabled && this.cursorIndex < this.series.size()) {
			boolean noNeedSetPosition = false;
			BarEntry entry = this.series.get(this.cursorIndex);
			long leftLimit = DateTimeUtil.currentDayStart();
			noNeedSetPosition = entry.getTimestamp() > leftLimit;
			if (this.followCursor && noNeedSetPosition) {
				this.cursorRect.offsetTo(entry.getRect().centerX() - (int) (cursorRect.width()) / 2,
						this.cursorRect.top);
			}

			paint.reset();

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.rgb(181, 192, 200));
			// Dashed vertical line through the cursor centre, from chart top to bottom.
			Path path = new Path();
			path.moveTo(cursorRect.centerX(), cursorRect.top);
			path.lineTo(cursorRect.centerX(), cursorRect.bottom);

			paint.setPathEffect(dashEffect);
			canvas.drawPath(path, paint);

			paint.reset();

			getTimeAtOffset(cursorTimeOffset);

		}
	}

	public int getCurrentCursorPosX() {
		if (null != this.cursorRect) {
			return this.cursorRect.centerX();
		} else
			return 0;
	}

	/**
	 * Maps the time since today's start linearly across the chart width; at noon the result is
	 * leftEdge + chartWidth / 2.
	 */
	public float getCurrentTimePosX() {
		long time = System.currentTimeMillis() - DateTimeUtil.currentDayStart(); // ms
		// 8.64E7 ms = one day
		return leftEdge + chartWidth * time / 8.64E7F;

	}

	/**
	 * Interpolates offsetTime by the cursor centre's position across the chart, clamped at both
	 * ends. Example: chartWidth 300 and a centre 150 px from leftEdge add half of offsetTime to
	 * the first timestamp.
	 */
	public long getTimeAtOffset(long offsetTime) { // add time in millisecond unit
		long time = series.get(0).getTimestamp();
		if (cursorRect != null) {
			if (cursorRect.centerX() <= leftEdge) {
				return time;
			}
			if (cursorRect.centerX() >= (int) (leftEdge + chartWidth)) {
				return time + offsetTime;
			} else {
				return time + (long) (offsetTime * (cursorRect.centerX() - leftEdge)
						/ chartWidth);
			}
		}
		return time;
	}

	/**
	 * Same interpolation over one day; the right end gives the day's last millisecond. Example: a
	 * centre three quarters across adds 64,800,000 ms, 18 hours.
	 */
	public long getCursorTime() {
		long time = series.get(0).getTimestamp();
		if (cursorRect != null) {
			if (cursorRect.centerX() <= leftEdge) {
				return time;
			}
			if (cursorRect.centerX() >= (int) (leftEdge + chartWidth)) {
				return time + 86399999L;
			} else {
				return time + (long) (8.64E7F * (cursorRect.centerX() - leftEdge) / chartWidth);
			}
		}
		return time;
	}

	private void setCursor(int index) {
		this.cursorIndex = index - 1;
	}

	/**
	 * Finds the first bar whose left edge is at most the cursor centre and which spans at least
	 * barSpacing past it; if none matches, nothing changes. A match stops follow mode and
	 * schedules chickCallback: at once if the last run was over 100 ms ago, otherwise after the
	 * rest of the 100 ms, e.g. 70 ms if it ran 30 ms ago. ChartHandler drops queued duplicates, so
	 * a drag yields about one callback per 100 ms.
	 */
	public void updateCursorIndex() {
		if (this.series == null || this.cursorRect == null) {
			return;
		}
		int index = 0;
		Iterator<BarEntry> it = this.series.iterator();
		while (it.hasNext()) {
			BarEntry barEntry = it.next();
			float left = barEntry.getRect().left;
			if (left <= this.cursorRect.centerX() && this.cursorRect.centerX() <= left + barSpacing) {
				this.cursorIndex = index;
				this.followCursor = false;
				this.cursorFraction = 0;

				if (this.handler != null) {
					long time = System.currentTimeMillis() - this.lastCallbackTime;
					if (time > 100) {
						this.handler.sendEmptyMessage(ChartHandler.renderViewChange);
					} else {
						this.handler.sendEmptyMessageDelayed(ChartHandler.renderViewChange, 100 - time);
					}
				}
				break;
			}
			index++;
		}

	}

	/**
	 * Requires chartWidth and chartHeight from onMeasure and assigns each entry its rectangle.
	 */
	public void computeLayout() {
		if (series == null)
			return;
		// The range starts at 0 to 1 and only widens, so it always includes 0 and an all-zero
		// series still gets a range of 1.
		float min = this.minValue = 0;
		float max = this.maxValue = 1;
		// Get min/max one time
		for (BarEntry barEntry : series) {
			if (barEntry.getValue() > max)
				max = this.maxValue = (float) barEntry.getValue();
			if (barEntry.getValue() < min)
				min = this.minValue = (float) barEntry.getValue();
		}

		int count = series.size();

		// Bars take about two thirds of each slot, clamped between minBarWidth and maxBarWidth and
		// kept even. Example: chartWidth 300 and 24 entries give (int) 4.17 * 2 = 8 px before
		// clamping.
		barWidth = (int) ((chartWidth) / count / 3f) * 2;
		if (barWidth > maxBarWidth)
			barWidth = (int) (maxBarWidth) / 2 * 2;

		if (barWidth < minBarWidth)
			barWidth = (int) (minBarWidth) / 2 * 2;

		barSpacing = (chartWidth - barWidth) / (series.size() - 1);

		// The cursor is rebuilt at the bar of cursorIndex on each layout, dropping any dragged
		// position.
		if (cursorIndex >= 0 && cursorIndex < count) {
			float x = leftEdge + barSpacing * cursorIndex;
			cursorRect = new Rect((int) x, (int) topMargin, (int) (x + barWidth), (int) (topMargin + chartHeight));
		}

		// unit is the value per step and barHeight its pixel height, keeping 2 px clear at the
		// bottom. Example: values 0 to 200 and chartHeight 162 give unit 10 and barHeight 8, so 50
		// becomes 40 px and scaleRatio is 160.
		double unit = (maxValue - minValue) / this.gridSteps;
		float barHeight = (chartHeight - 2) / gridSteps;

		scaleRatio = (float) ((maxValue / unit) * barHeight);

		int index = 0;

		for (BarEntry barEntry : series) {
			float x = leftEdge + barSpacing * index++;
			paint.setColor(barEntry.getColor());
			float length = barWidth;
			if (barEntry.stacked)
				length = (int) (barEntry.getValue() / unit * barHeight);
			else
				length += barHeight;
			// These rectangles give updateCursorIndex the bar left edges and drawCursor the bar
			// centres; the drawn shapes come from renderChart.
			barEntry.setRect(new Rect((int) x, (int) (topMargin + chartHeight - 2 - length), (int) (x + barWidth),
					(int) (topMargin + chartHeight - 2)));
		}

	}

	/**
	 * Static, so every instance and Period.Day share it.
	 */
	static boolean use12HourFormat = false;

	/**
	 * Used for hour labels when the UI language is Arabic.
	 */
	private static Locale englishLocale = Locale.ENGLISH;

	/**
	 * Runs on the pool thread under lock; it exits unless there is a non-empty series, a cache and
	 * a pending change, and clears the flag before drawing so later refreshes skip until something
	 * changes again.
	 */
	public void renderChart() {
		synchronized (this.lock) {

			try {

				if (series == null || series.size() == 0 || cacheCanvas == null)
					return;

				if (!needsRedraw) {
					return;
				} else {
					needsRedraw = false;
				}

				Canvas canvas = this.cacheCanvas;

				float unit = (maxValue - minValue) / this.gridSteps;
				float barHeight = (chartHeight - 2) / gridSteps;

				scaleRatio = maxValue / unit * barHeight;

				List<BarEntry> entries = this.series;

				paint.reset();
				paint.setColor(Color.WHITE);

				// Clears the whole cache to white before each frame.
				canvas.drawRect(canvas.getClipBounds(), paint);

				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);

				int index = 0;
				for (BarEntry barEntry : entries) {

					float x = leftEdge + barSpacing * index++;
					x = (int) x;
					int length = 0;
					paint.setColor(barEntry.getColor());

					RectF rect = null;
					// Flat, non-positive or segmentless entries are drawn as a grey dot of
					// diameter barWidth sitting on the baseline.
					if (!barEntry.stacked || barEntry.getValue() <= 0 || barEntry.getSegmentCount() == 0) {
						paint.setARGB(255, 194, 194, 194);
						length = (int) (topMargin + chartHeight - 2 - barWidth / 2);
						canvas.drawCircle((x + x + barWidth) / 2, length, barWidth / 2, paint);
					} else {

						if (barEntry.getSegmentCount() > 0) {
							int color = 0;
							List<Map<String, Double>> segments = barEntry.getSegments();

							int segmentIndex = 0;
							// accumulated height of the segments drawn so far
							int stackedHeight = 0;
							for (Iterator<Map<String, Double>> iterator = segments.iterator(); iterator.hasNext();) {
								Map<String, Double> seg = iterator.next();
								Double sum = seg.get("value");
								color = seg.get("color").intValue();
								float tempheight = (int) (sum / unit * barHeight);
								// Example: with animationHigh at half of scaleRatio, each segment
								// is drawn at half height.
								if (animating && barEntry.stacked) {
									tempheight = (int) ((double) tempheight * this.animationHigh / scaleRatio);
								}
								paint.setColor(color);
								// A lone segment becomes a pill: a rectangle between two circle
								// centres with round caps at both ends, so its full height equals
								// tempheight, at least barWidth / 2. Example: height 40 and
								// barWidth 8 put the circle centres 4 and 36 px above the segment
								// base.
								if (segments.size() == 1) {
									if (tempheight < (barWidth / 2)) {
										tempheight = barWidth / 2;
									}
									float acc = stackedHeight;
									float size = chartHeight - acc - 2 + topMargin - (tempheight - barWidth / 2);
									float botton = (chartHeight - acc - 2 + topMargin - (barWidth / 2));
									float right = x + barWidth;
									float y = size > botton ? botton : size;
									rect = new RectF(x, y - 1, right, botton + 1);
									canvas.drawCircle((x + right) / 2, botton, barWidth / 2, paint);
									canvas.drawCircle((x + right) / 2, y, barWidth / 2, paint);
								} else if (segmentIndex == 0) {
									if (tempheight < (barWidth / 2)) {
										tempheight = barWidth / 2;
									}
									float size = chartHeight - stackedHeight - 2 + topMargin - tempheight;
									float botton = (chartHeight - stackedHeight - 2 + topMargin - (barWidth / 2));
									float right = x + barWidth;
									float y = size > botton ? botton : size;
									rect = new RectF(x, y - 1, right, botton + 1);
									canvas.drawCircle((x + right) / 2, botton, barWidth / 2, paint);
								} else if (segmentIndex == segments.size() - 1) {
									if (tempheight < (barWidth / 2)) {
										tempheight = barWidth / 2;
									}
									float acc = stackedHeight;
									float size = chartHeight - acc - 2 + topMargin - (tempheight - barWidth / 2);
									float bottonC = (chartHeight - acc - 2);
									float botton = (topMargin + bottonC);
									float right = x + barWidth;
									float y = size >= botton ? botton : size;

									ShapeDrawable shape = new ShapeDrawable();
									shape.setBounds((int) x, (int) (y - (barWidth / 2)), (int) right, (int) (y
											+ (barWidth / 2)) + 1);
									shape.getPaint().setColor(color);
									shape.setShape(new ArcShape(-180, 180));
									shape.draw(canvas);
									// The one-pixel extension at each end overlaps the
									// neighbouring shapes.
									rect = new RectF(x, y - 1, right, botton + 1);
								} else {
									float acc = stackedHeight;
									float size = chartHeight - acc - 2 + topMargin - tempheight;
									float botton = (chartHeight - acc - 2 + topMargin);
									float right = x + barWidth;
									rect = new RectF(x, size, right, botton);
								}
								canvas.drawRect(rect, paint);
								segmentIndex++;
								stackedHeight += tempheight;
							}
						}
					}
				}

				// Labels and cursor are drawn over the bars.
				drawLabels(canvas);

				drawCursor(canvas);

				// The copy lets the pool thread keep drawing into the cache while the view holds
				// its own bitmap; the previous display bitmap is recycled first.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (lock) {
								if (cacheBitmap != null) {
									if (displayBitmap != null) {
										if (!displayBitmap.isRecycled()) {
											displayBitmap.recycle();
										}
										displayBitmap = null;
									}

									Bitmap.Config bmp = Bitmap.Config.ARGB_8888;
									displayBitmap = cacheBitmap.copy(bmp, false);
									setImageBitmap(displayBitmap);
								}
							}
						}
					});
			} catch (Exception ex) {
				Logger.logError(TAG, "drawBitmap " + ex.toString(), ex);
				displayBitmap = null;
			} finally {
				paint.reset();
			}
		}
	}

	/**
	 * One bar: a value or coloured segments, its time span, and the rectangle computeLayout
	 * assigns.
	 */
	public static class BarEntry {
		private long timestamp;
		private long endTimestamp;
		private Rect rect;
		private int color;
		private double value;

		private boolean stacked;
		private int unit;

		private List<Map<String, Double>> segments;

		/**
		 * Each segment map holds a "value" and a "color"; with segments, they replace value.
		 */
		public BarEntry(long timestamp, long endTimestamp, double value, int color, int unit, boolean stacked,
				List<Map<String, Double>> segments) {
			this.timestamp = timestamp;
			this.endTimestamp = endTimestamp;
			this.value = value;
			this.color = color;
			this.unit = unit;
			this.stacked = stacked;
			this.segments = segments;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public int getUnit() {
			return this.unit;
		}

		public Rect getRect() {
			return this.rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		/**
		 * With segments, returns the sum of their values and ignores value.
		 */
		public double getValue() {
			if (this.getSegmentCount() > 0) {
				double sum = 0;
				for (Iterator<Map<String, Double>> iterator = this.segments.iterator(); iterator.hasNext();) {
					Map<String, Double> seg = iterator.next();
					sum += seg.get("value");
				}
				return sum;
			} else {
				return this.value;
			}
		}

		public int getColor() {
			return this.color;
		}

		public int getSegmentCount() {
			return this.segments == null ? 0 : this.segments.size();
		}

		public List<Map<String, Double>> getSegments() {
			return this.segments;
		}

		public long getEndTimestamp() {
			return this.endTimestamp;
		}

	}

	private boolean needsRedraw = true;
	/**
	 * Renders and then asks the handler's thread to invalidate the view.
	 */
	private Runnable invalidateTask = new Runnable() {

		@Override
		public void run() {
			renderChart();
			if (handler != null)
				handler.sendEmptyMessage(ChartHandler.renderOnGUI);
		}
	};

	/**
	 * renderOnGUI invalidates the view; renderViewChange runs chickCallback. Each case removes
	 * queued copies of its message, so a burst collapses into one run.
	 */
	private class ChartHandler extends Handler {
		public static final int renderOnGUI = 1;
		public static final int renderViewChange = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case renderOnGUI:
					this.removeMessages(renderOnGUI);
					invalidateView();
					break;
				case renderViewChange:
					this.removeMessages(renderViewChange);
					if (null != chickCallback) {
						// Recorded before the callback runs; updateCursorIndex throttles against
						// it.
						lastCallbackTime = System.currentTimeMillis();
						BarChartPanel.this.chickCallback.run();
					}
					break;
			}
		}
	};

	private long lastCallbackTime = 0;

	// -------------------------------- Animation callbacks
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		refresh();
	}

	@Override
	public void onAnimationStart(Animator animation) {
		animating = true;
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Once animating is false, segments are drawn unscaled, so this render shows final
		// heights.
		animating = false;
		needsRedraw = true;
		refresh();

		setLayerType(View.LAYER_TYPE_NONE, null);

	}

	@Override
	public void onAnimationCancel(Animator animation) {
		animating = false;
		setLayerType(View.LAYER_TYPE_NONE, null);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	/**
	 * Animatable property backed by get/setAnimationHigh; views that are not a BarChartPanel read
	 * 0 and ignore writes.
	 */
	public static final Property<View, Float> ANIMATION_HIGH = new Property(Float.class, "AnimationHigh") {
		public Float getHigh(View barChartPanel) {
			return barChartPanel instanceof BarChartPanel ? ((BarChartPanel) barChartPanel).getAnimationHigh() : 0;
		}

		public void setHigh(View barChartPanel, Float value) {
			if (barChartPanel instanceof BarChartPanel) {
				((BarChartPanel) barChartPanel).setAnimationHigh(value);
			}
		}

		@Override
		public Object get(Object object) {
			return getHigh((View) object);
		}

		@Override
		public void set(Object object, Object value) {
			setHigh((View) object, (Float) value);
		}
	};

	/**
	 * Chooses the axis label format for a series; step is the label stride used by the Week branch
	 * of drawLabels.
	 */
	static enum Period {

		Day(6) {
			// Hour number without leading zero, 12- or 24-hour per use12HourFormat, in the English
			// locale under Arabic.
			String formatLabel(long timestamp) {
				Date date = new Date(timestamp);
				SimpleDateFormat sdf;
				if (!LanguageUtil.isArabic()) {

					if (use12HourFormat) {
						sdf = new SimpleDateFormat("h");
					} else {
						sdf = new SimpleDateFormat("H");
					}
				} else {
					if (use12HourFormat) {
						sdf = new SimpleDateFormat("h", englishLocale);
					} else {
						sdf = new SimpleDateFormat("H", englishLocale);
					}
				}
				return sdf.format(date);
			}
		},

		Week(1) {
			String formatLabel(long timestamp) {
				Date date = new Date(timestamp);
				// Short weekday name in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("E");
				return sdf.format(date);
			}
		},

		Month(5) {
			// Day-of-month number.
			String formatLabel(long timestamp) {
				Date date = new Date(timestamp);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				SimpleDateFormat sdf2 = null;
				if (calendar.get(Calendar.DAY_OF_MONTH) > 9)
					sdf2 = new SimpleDateFormat("dd");
				else
					sdf2 = new SimpleDateFormat("d");
				return sdf2.format(date);
			}
		},

		Year(5) {
			String formatLabel(long timestamp) {
				Date date = new Date(timestamp);
				// Short month name in the default locale.
				SimpleDateFormat sdf1 = new SimpleDateFormat("MMM");
				return sdf1.format(date);
			}
		};

		private int step;

		Period(int step) {
			this.step = step;
		}

		/**
		 * Detect period of chart data
		 */
		static Period detectPeriod(List<BarEntry> steps) {
			if (steps.size() == 7 && steps.get(0).getEndTimestamp() >= 86399999L)
				return Week;
			else if (steps.size() == 12 && steps.get(0).getEndTimestamp() >= -1875767324L)
				return Year;
			else if (steps.size() >= 28 && steps.size() <= 31
					&& steps.get(0).getEndTimestamp() >= 86399999L) {
				return Month;
			} else
				return Period.Day;
		}

		abstract String formatLabel(long timestamp);
	}
}
