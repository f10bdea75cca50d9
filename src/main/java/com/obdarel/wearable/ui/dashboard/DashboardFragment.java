/*
 * Shows one activity measure (steps, calories, distance, duration or sleep) for a chosen day,
 * week, month or year period as a ring summary, per-activity or per-sleep-stage breakdown texts,
 * labels for the other measures and a bar chart. updateView starts a task on the shared executor
 * that reloads SportSummary data, fills valueMaps through buildValueMaps, rebuilds the arc
 * segments and bar points, and posts text refreshes back to UpdateHandler on the main looper.
 * isUpdating, updateTask and lockObject let only one load run at a time, and a task that no longer
 * matches updateTask stops before building values. Scroll offsets feed calcScrollLayout, whose
 * results updateScrollLayout applies to collapse the header, shrink the summary and fade the chart
 * in. Tip icons are drawn on executor threads and handed to the main thread as TipsItem runnables,
 * while the nested TimeType and SummaryType enums supply period bounds, chart slots, goals, units
 * and colours.
 */
package com.obdarel.wearable.ui.dashboard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SleepStage;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.GoalsSetActivity;
import com.obdarel.wearable.smartband2.ui.activities.NewGoalsSetActivity;
import com.obdarel.wearable.smartband2.ui.activities.ShareActivity;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.ui.view.DashboardScrollView;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.FontHelper;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;
import com.obdarel.wearable.smartband2.util.ViewSnapshot;
import com.obdarel.wearable.ui.views.BarChartPanel;
import com.obdarel.wearable.ui.views.DashboardSummeryView;
import com.obdarel.wearable.ui.views.SummaryLabelView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own animators only to switch the root view to a hardware layer while one runs and
 * back to no layer when it ends or is cancelled.
 */
public class DashboardFragment extends HistoryFragment implements Animator.AnimatorListener {
	private static final String TAG = "Move/" + DashboardFragment.class.getSimpleName();
	/**
	 * Appends this instance's hash code in hex to the tag, so log lines from several dashboard
	 * pages alive at once can be told apart.
	 */
	private final String TAG_ID = TAG + "/" + Integer.toHexString(hashCode());
	/**
	 * Tip ring geometry is converted from dp to pixels once, when the class loads, and shared by
	 * every instance.
	 */
	private static final float tipsStrokeWidth = WearableApplication.dpToPx(20) - 1.0f;
	private static final float tipsTextSize = WearableApplication.dpToPx(14);
	private static final int tipsIconWidth = (int) WearableApplication.dpToPx(45);
	private static final int tipsIconHeight = (int) WearableApplication.dpToPx(45);
	private static final int tipsRingSize = (int) WearableApplication.dpToPx(30);
	/**
	 * Base layer for every ring bitmap drawn in updateTipsView; replaced with a fresh grey ring in
	 * each onCreateView.
	 */
	private static Bitmap emptyRingBitmap = null;
	/**
	 * Each row pairs an ActivityType name, the key used in tipsMap and in the bitmap maps, with a
	 * drawable. loadTipsBitmaps assigns the blue set to steps, green to distance, red to calories
	 * and yellow to duration.
	 */
	private static final Object blueIcons[][] = new Object[][] {
		{ActivityType.RUN.name(), R.drawable.running_person_blue},
		{ActivityType.WALK.name(), R.drawable.walking_person_blue},
		{ActivityType.CLIMBING.name(), R.drawable.climb_person_blue},
	};

	private static final Object greenIcons[][] = new Object[][] {
		{ActivityType.RUN.name(), R.drawable.running_person_green},
		{ActivityType.WALK.name(), R.drawable.walking_person_green},
		{ActivityType.CLIMBING.name(), R.drawable.climb_person_green},
	};

	private static final Object redIcons[][] = new Object[][] {
		{ActivityType.RUN.name(), R.drawable.running_person_red},
		{ActivityType.WALK.name(), R.drawable.walking_person_red},
		{ActivityType.CLIMBING.name(), R.drawable.climb_person_red},
	};

	private static final Object yellowIcons[][] = new Object[][] {
		{ActivityType.RUN.name(), R.drawable.running_person_yellow},
		{ActivityType.WALK.name(), R.drawable.walking_person_yelow},
		{ActivityType.CLIMBING.name(), R.drawable.climb_person_yellow},
	};
	/**
	 * Sleep rows are keyed by SleepStage name so getSleepTipsBitmap can look them up with the same
	 * key the tip views carry as tags.
	 */
	private static final Object sleepIcons[][] = new Object[][] {
		{SleepStage.DEEP.name(), R.drawable.icon_108_31},
		{SleepStage.LIGHT.name(), R.drawable.icon_110},
		{SleepStage.AWAKE.name(), R.drawable.icon_108},
	};
	/**
	 * Decoded icon bitmaps, shared by all instances and guarded by the class lock; loadTipsBitmaps
	 * fills a map only while it is null and recycleAllBitmaps recycles and nulls them again.
	 */
	private static HashMap<String, Bitmap> sleepBitmaps;
	private static HashMap<String, Bitmap> stepsBitmaps;
	private static HashMap<String, Bitmap> caloriesBitmaps;
	private static HashMap<String, Bitmap> distanceBitmaps;
	private static HashMap<String, Bitmap> durationBitmaps;

	/**
	 * Message codes for UpdateHandler: redraw the tips, rerun updateView without forcing, or pull
	 * a pending delayed reload forward.
	 */
	protected static final int MSG_ID_UPDATE_CHART = 0;
	protected static final int MSG_ID_FORCE_RELOAD_CHART = 1;
	protected static final int MSG_ID_RETRY_FORCE_RELOAD_MSG = 2;

	private LinearLayout sportLayout;
	private LinearLayout sleepLayout;
	private LinearLayout climbLayout;
	private View awakeTipsView;
	private View rootView;
	private TextView walkValueView;
	private TextView runValueView;
	private TextView climbValueView;
	private TextView walkUnitView;
	private TextView runUnitView;
	private TextView climbUnitView;
	private ImageView targetTitleImage;
	private TextView targetValueView;
	private TextView targetUnitView;
	private TextView targetUnitTextView;
	private TextView sleepDeepView;
	private TextView sleepLightView;
	private TextView sleepAwakeView;
	private TextView sleepDeepUnitView;
	private TextView sleepLightUnitView;
	private TextView sleepAwakeUnitView;

	private BarChartPanel barChart;
	private DashboardSummeryView summeryView;
	private List<DashboardSummeryView.ArcSegment> summaryItems;
	private List<BarChartPanel.DataPoint> barSeries;
	private TextView cursorValueText;
	private DashboardScrollView scrollView;
	private ImageView backgroundImage;
	private FrameLayout cursorValueLayout;
	private ProgressBar loadProgressBar;
	private ViewGroup uselessLayout;
	private ViewGroup summaryView;
	private ViewGroup chartContainer;
	private FrameLayout shareLayout;
	private Runnable updateTask;
	private Runnable onLoadedCallback;
	private Context activityContext;
	private int screenWidth;

	// layout metrics
	private float screenHeight;
	private float topBarHeight;
	private float contentAreaHeight;
	private float bottomBarHeight;
	private float totalHeight;
	private float summarySize;
	private float chartAreaHeight;
	private float minSummarySize;
	private float footerHeight;
	private float chartBaseHeight;
	private float barChartHeight;
	private float footerSpacing;
	private float headerHeight;
	private float collapsedHeaderHeight;
	private float headerCollapseRange;
	/**
	 * Current shrink of the header in pixels, from 0 at scroll 0 up to headerCollapseRange once
	 * the scroll reaches half of chartAreaHeight.
	 */
	private float headerCollapse;
	private float chartPadding;
	/**
	 * Opacity values from calcScrollLayout, clamped at 0 and applied in updateScrollLayout.
	 */
	private float summaryAlpha;
	private float chartAlpha;
	private float summaryTranslateY = 0;
	private float chartAreaBaseY = 0;
	private float headerY = 0;
	private float chartY = 0;
	private float summaryBaseY = 0;
	private float barBaseY = 0;
	private float headerBaseY = 0;
	private float chartBaseY = 0;
	/**
	 * Extra gap pushed between summary and chart while the page is not fully scrolled; it falls to
	 * 0 when scrollY reaches chartAreaHeight.
	 */
	private float spareOffset = 0;
	/**
	 * Last vertical scroll offset; written to the saved state and replayed in onViewCreated to
	 * restore the collapse layout.
	 */
	private int lastScrollY = 0;

	/**
	 * Tip views keyed by the string tag set on each ImageView (an ActivityType or SleepStage
	 * name), filled by registerTipsView.
	 */
	private HashMap<String, TipsItem> tipsMap;
	/**
	 * Measure shown before showSleepSummary switched to SLEEP; restorePreviousSummaryType returns
	 * to it unless it is SLEEP itself.
	 */
	private SummaryType previousSummaryType;
	/**
	 * Measure labels keyed by SummaryType ordinal; buildSummaryLabels creates no entry for SLEEP,
	 * so lookups for it return null.
	 */
	private SparseArray<SummaryLabelView> summaryLabels;
	private Runnable touchDownCallback;
	private Runnable touchUpCallback;
	private ObjectAnimator scrollToHistoryAnimator;
	private ObjectAnimator scrollToTopAnimator;
	/**
	 * True while the history chart is scrolled into view; isEditMode returns this value.
	 */
	private boolean historyShown;
	private Runnable uiCallback;
	private ObjectAnimator tipsModeAnimator;

	/**
	 * 43,200,000 ms, the amount updateTimeRange shifts a day's window by to get the sleep window.
	 */
	private final long ONE_HALF_DAY_MILLIS = 12 * 60 * 60 * 1000L;
	private int fragmentId = 0;
	protected SummaryType summaryType = SummaryType.STEPS;
	private SportSummary sportSum = null;
	/**
	 * Serializes the bodies of update tasks run on the executor so two loads never rebuild the
	 * lists at once.
	 */
	private Object lockObject = new Object();
	private long startTime = 0;
	private long endTime = 0;
	private long sleepStartTime = 0;
	private long sleepEndTime = 0;
	private final boolean unusedFlag = false;
	private boolean isWatchSleepMode = false;
	private boolean showClimbing = true;
	private UnitSystem unitSystem = UnitSystem.metric;
	private List<LinearLayout> chartLayouts = new ArrayList<LinearLayout>();
	private String unitSeparator = "/";
	/**
	 * Starts on the first constant, DAY.
	 */
	private TimeType timeType = TimeType.values()[0];
	private final boolean unusedLayoutFlag = false;
	/**
	 * Guards summaryItems, which the update task replaces while main-thread and tip code read it
	 * through findSummaryItem.
	 */
	private final Object summaryLock = new Object();
	// value map slots: 0 run, 1 walk, 2 climb, 3 deep, 4 light, 5 awake, 6 total
	private List<HashMap<String, Double>> valueMaps = null;
	/**
	 * Set by updateView before a load is queued and cleared when the task ends; while true,
	 * summary type changes and updateSleepDetail return early.
	 */
	public boolean isUpdating = false;
	/**
	 * Set only in the runnable posted from onViewCreated and cleared in onDestroy; updateView and
	 * onScrollChanged do nothing while it is false.
	 */
	boolean isViewCreated = false;
	private ProgressDialog shareDialog = null;
	/**
	 * Set when the summary ring reports a touch down; the scroll view's touch listener turns a
	 * short tap into scrollToHistory and clears it.
	 */
	public boolean isTapPending = false;
	private boolean chartTouching = false;
	private final int ANIMATION_DELAY = 200;
	/**
	 * Set by clearEditState and cleared by refreshData; updateView does nothing while it is false.
	 */
	private boolean isPageShown = false;
	/**
	 * 1 draws ring icons showing each segment's arc, 0 draws plain scaled icons; the same number
	 * is used as the tile orientation, where LinearLayout.HORIZONTAL is 0 and VERTICAL is 1.
	 */
	private int tipsMode = 1;
	/**
	 * Width of the value column in each tile; tipsMinWidth holds the widest caption measured in
	 * onCreateView and is the floor the width shrinks back to.
	 */
	private int tipsWidth = 0;
	private int tipsMinWidth = 0;
	/**
	 * Created here with the constructing thread's looper and replaced in onCreateView by a handler
	 * bound to the main looper, which is what later posts rely on.
	 */
	private Handler updateHandler = new UpdateHandler();

	/**
	 * Registered in onCreateView for the set-target action and unregistered in onDestroy.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			// Rebuilds the goal caption from the separator, the goal text of
			// SummaryType.formatValue and the unit name, e.g. "of 10,000 " followed by the unit in
			// English.
			targetUnitView.setText(unitSeparator + summaryType.formatValue(
					activityContext, unitSystem) + " "
					+ getString(summaryType.getUnitNameRes(activityContext, unitSystem)));
		}
	};

	/**
	 * Runs on the executor; being synchronized on the runnable keeps two tip redraws from
	 * overlapping.
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			updateTipsView();
		}
	};

	/**
	 * Registered in onViewCreated on the dashboard table URI with descendants and unregistered in
	 * onDestroy.
	 */
	private final ContentObserver dataObserver = new SportDataObserver();

	/**
	 * Passed to the bar chart through bindCallbacks, setCallbacks and setTouchCallbacks; while
	 * chartTouching is true the scroll view's touch listener skips swipe handling.
	 */
	private Runnable chartTouchDown = new Runnable() {
		@Override
		public void run() {
			chartTouching = true;
			showCursorValue();
		}
	};

	private Runnable chartTouchUp = new Runnable() {
		@Override
		public void run() {
			chartTouching = false;
		}
	};

	/**
	 * Shows in cursorValueText the value of the bar under the chart cursor, summed over actions or
	 * sleep stages. Returns early during a load because the chart series may be swapped
	 * underneath.
	 */
	public void updateSleepDetail() {
		if (isUpdating) {
			return;
		}
		int decimals = summaryType.decimals;
		int divisor = summaryType.divisor;
		// Sleep values are in milliseconds: 5,400,000 deep plus 1,800,000 light plus 0 awake is
		// 7,200,000, divided by 60,000 gives 120, which SLEEP's display type formats as "2:00".
		if (summaryType == SummaryType.SLEEP) {
			double awakeValue = 0;
			double deepValue = 0;
			double lightValue = 0;
			try {
				awakeValue = barChart.getValueForAction(SportSummary.sleepIndex(SleepStage.AWAKE));
				deepValue = barChart.getValueForAction(SportSummary.sleepIndex(SleepStage.DEEP));
				lightValue = barChart.getValueForAction(SportSummary.sleepIndex(SleepStage.LIGHT));
			} catch (Exception e) {
				Logger.w(TAG_ID, e.toString(), e);
			}
			Logger.d(TAG_ID, "deep sleep is" + formatValue(deepValue / 60000d, 0, SummaryType.SLEEP.typeCode));
			Logger.d(TAG_ID, "ligt sleep is" + formatValue(lightValue / 60000d, 0, SummaryType.SLEEP.typeCode));
			Logger.d(TAG_ID, "awake is" + formatValue(awakeValue / 60000d, 0, SummaryType.SLEEP.typeCode));
			cursorValueText.setText(formatValue(MathUtil.roundTo((lightValue + deepValue + awakeValue) / 60000d, 0), 0,
					summaryType.getDisplayType(activityContext)));
		} else {
			// Factor applied to every raw action value: the british-unit ratio for distance, 1
			// otherwise, and 0 for duration when the period's step total is 0 so the cursor shows
			// 0.
			double distanceRatio = 1;
			if (summaryType == SummaryType.DISTANCE) {
				if (unitSystem == UnitSystem.british) {
					distanceRatio = 0.6213712096214294;
				} else {
					distanceRatio = 1;
				}
			} else if (summaryType == SummaryType.CALORIES) {
				distanceRatio = 1;
			} else if (summaryType == SummaryType.STEPS) {
				distanceRatio = 1;
			} else if (summaryType == SummaryType.DURATION) {
				int stepsValue = (int) getValue(6, SummaryType.STEPS.name());
				if (stepsValue == 0) {
					distanceRatio = 0;
				}
			}
			// Raw chart values are divided by the measure's divisor, e.g. 250,000 calories units
			// over 1,000 give 250.
			double running = barChart.getValueForAction(SportSummary.actionIndex(ActivityType.RUN)) * distanceRatio / divisor;
			double walking = barChart.getValueForAction(SportSummary.actionIndex(ActivityType.WALK)) * distanceRatio / divisor;
			double climbing = distanceRatio * barChart.getValueForAction(SportSummary.actionIndex(ActivityType.CLIMBING)) / divisor;
			Logger.d(TAG_ID, "walk is " + formatValue(walking, decimals, summaryType.getDisplayType(activityContext)));
			Logger.d(TAG_ID, "run is " + Double.toString(running));
			double activityValue = MathUtil.roundTo(climbing + (running + walking), decimals);
			// Values of 999,999 and above do not fit, so only their leading digits followed by
			// "..." are shown.
			if (activityValue < 999999) {
				cursorValueText.setText(formatValue(activityValue, decimals, summaryType.getDisplayType(activityContext)));
			} else {
				double flooredValue = Math.floor(roundValue(activityValue));
				cursorValueText.setText(new DecimalFormat("0").format(flooredValue) + "...");
			}
		}
	}

	/**
	 * Divides by 10 until the value drops below 11: 12,345,678 ends at 1.2345678 and 10,500,000 at
	 * 10.5; callers floor the result. Negative input throws IllegalArgumentException.
	 */
	private double roundValue(double validation) {
		if (validation < 0) {
			throw new IllegalArgumentException("it cann't below zero");
		}
		if (validation < 11) {
			return validation;
		}
		return roundValue(validation / 10);
	}

	/**
	 * Keeps the value label 10 px left of the chart cursor's X position.
	 */
	private void updateCursorPosition() {
		cursorValueLayout.setX(barChart.getCurrentCursorPosX() - 10);
	}

	/**
	 * Derives all fixed layout sizes from the screen height: most are fractions of it over 638,
	 * others fixed dp. For a 1,276 px screen, collapsed header 64, footer 124, chart base 308,
	 * footer spacing 168 and minimum summary 112 px.
	 */
	private void calcLayoutSizes(int mScreenHeight) {
		screenHeight = mScreenHeight;
		headerCollapse = 0;
		topBarHeight = WearableApplication.dpToPx(56);
		collapsedHeaderHeight = 32.0f * screenHeight / 638.0f;
		headerHeight = WearableApplication.dpToPx(72);
		footerHeight = 62.0f * screenHeight / 638.0f;
		chartBaseHeight = 154.0f * screenHeight / 638.0f;
		footerSpacing = 84.0f * screenHeight / 638.0f;
		minSummarySize = 56.0f * screenHeight / 638.0f;
		bottomBarHeight = WearableApplication.dpToPx(56);
		headerCollapseRange = headerHeight - collapsedHeaderHeight;
		chartPadding = WearableApplication.dpToPx(25);
		// Screen height minus both bars and a further 30 dp margin.
		contentAreaHeight = screenHeight - topBarHeight - bottomBarHeight - WearableApplication.dpToPx(30);
		// Space left for the summary ring after header, footer spacing and footer;
		// calcScrollLayout uses it as the full scroll distance.
		chartAreaHeight = contentAreaHeight - headerHeight - footerSpacing - footerHeight;
		// Used in onCreateView as the height of the background image.
		totalHeight = screenHeight + chartAreaHeight + bottomBarHeight;
		summarySize = chartAreaHeight - 48.0f * screenHeight / 638.0f;
		// Chart height is what remains of the content area after chart base, minimum summary,
		// collapsed header and padding.
		barChartHeight = contentAreaHeight - chartBaseHeight - minSummarySize - collapsedHeaderHeight - chartPadding;
		// Base Y positions place summary, bar and chart below the header; only headerBaseY is read
		// again by calcScrollLayout.
		headerBaseY = headerHeight;
		summaryBaseY = chartAreaHeight + footerSpacing + headerBaseY;
		chartBaseY = chartAreaHeight + chartBaseHeight + headerBaseY + chartPadding;
		barBaseY = chartAreaHeight + headerBaseY;
		Logger.d(TAG_ID, "calcPosHeight:" + screenHeight + "," + topBarHeight + "," + contentAreaHeight + ","
				+ summarySize + "," + chartBaseHeight + "," + barChartHeight + "," + summaryBaseY + ","
				+ chartBaseY + "," + barBaseY + "," + headerBaseY);
	}

	/**
	 * Maps a scroll offset to sizes, positions and opacities. With chartAreaHeight 400: at scroll
	 * 0 alpha is 1 and the summary full size; at 100 alpha is 0.5 and the header half collapsed;
	 * at 200 alpha is 0 and the header fully collapsed.
	 */
	private void calcScrollLayout(int scrollY) {
		summaryTranslateY = summaryBaseY + (scrollY * 2);
		summaryAlpha = ((chartAreaHeight / 2.0f) - scrollY) / (chartAreaHeight / 2.0f);
		if (summaryAlpha < 0) {
			summaryAlpha = 0;
		}
		// In the second half of the scroll the summary shrinks linearly: from chartAreaHeight at
		// half the scroll down to minSummarySize at the full scroll, clamped below at that
		// minimum.
		if (scrollY < (chartAreaHeight / 2.0f)) {
			summarySize = chartAreaHeight;
			headerCollapse = scrollY * headerCollapseRange / (chartAreaHeight / 2.0f);
		} else {
			headerCollapse = headerCollapseRange;
			summarySize = minSummarySize
					+ ((chartAreaHeight - scrollY) * (chartAreaHeight - minSummarySize) / (chartAreaHeight - (chartAreaHeight / 2.0f)));
			if (summarySize < minSummarySize) {
				summarySize = minSummarySize;
			}
		}
		// The header moves with the scroll but is pulled up by its collapse, so it ends
		// headerCollapseRange higher than the raw scroll position.
		headerY = headerBaseY + scrollY - headerCollapse;
		// Share of the spare content space that scales with the scroll still left; it is clamped
		// at 0 for scroll values past chartAreaHeight.
		spareOffset = (chartAreaHeight - scrollY)
				* ((contentAreaHeight - chartAreaHeight - minSummarySize - chartBaseHeight) / chartAreaHeight);
		if (spareOffset < 0) {
			spareOffset = 0;
		}
		// The chart sits under the header, summary and chart base, pushed further down by the
		// spare offset.
		chartY = spareOffset + headerY + summarySize + chartBaseHeight;
		// The chart is fully opaque only when spareOffset is 0 and reaches alpha 0 once the offset
		// grows to a third of barChartHeight.
		chartAlpha = ((barChartHeight / 3.0f) - spareOffset) / (barChartHeight / 3.0f);
		if (chartAlpha < 0) {
			chartAlpha = 0f;
		}
	}

	/**
	 * Recycles each bitmap not already recycled and empties the map; null and empty maps are left
	 * as they are.
	 */
	private static void recycleBitmaps(HashMap<String, Bitmap> bitmaps) {
		if ((bitmaps != null) && (bitmaps.size() > 0)) {
			for (Bitmap bitmap : bitmaps.values()) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmaps.clear();
		}
	}

	/**
	 * Holds the same class lock as loadTipsBitmaps, so recycling cannot interleave with loading;
	 * nulling the fields makes the next load decode the icons again.
	 */
	public static void recycleAllBitmaps() {
		synchronized (DashboardFragment.class) {
			if (sleepBitmaps != null) {
				recycleBitmaps(sleepBitmaps);
				sleepBitmaps = null;
			}
			if (stepsBitmaps != null) {
				recycleBitmaps(stepsBitmaps);
				stepsBitmaps = null;
			}
			if (distanceBitmaps != null) {
				recycleBitmaps(distanceBitmaps);
				distanceBitmaps = null;
			}
			if (caloriesBitmaps != null) {
				recycleBitmaps(caloriesBitmaps);
				caloriesBitmaps = null;
			}
			if (durationBitmaps != null) {
				recycleBitmaps(durationBitmaps);
				durationBitmaps = null;
			}
		}
	}

	/**
	 * Decodes each icon set only while its map is null, so the first redraw after
	 * recycleAllBitmaps rebuilds them. Runs on executor threads from updateTipsView, hence the
	 * class lock.
	 */
	private void loadTipsBitmaps() {
		synchronized (DashboardFragment.class) {
			if (sleepBitmaps == null) {
				sleepBitmaps = new HashMap<String, Bitmap>();
				for (Object[] icon : sleepIcons) {
					Bitmap bitmap = BitmapCache.getResourceBitmap(getResources(), (Integer) icon[1]);
					Logger.d(TAG_ID, "loadBitmapRes " + bitmap + " " + bitmap.getByteCount());
					sleepBitmaps.put((String) icon[0], bitmap);
				}
			}
			if (stepsBitmaps == null) {
				stepsBitmaps = new HashMap<String, Bitmap>();
				for (Object[] icon : blueIcons) {
					Bitmap bitmap = BitmapCache.getResourceBitmap(getResources(), (Integer) icon[1]);
					Logger.d(TAG_ID, "loadBitmapRes " + bitmap + " " + bitmap.getByteCount());
					stepsBitmaps.put((String) icon[0], bitmap);
				}
			}
			if (distanceBitmaps == null) {
				distanceBitmaps = new HashMap<String, Bitmap>();
				for (Object[] icon : greenIcons) {
					Bitmap bitmap = BitmapCache.getResourceBitmap(getResources(), (Integer) icon[1]);
					Logger.d(TAG_ID, "loadBitmapRes " + bitmap + " " + bitmap.getByteCount());
					distanceBitmaps.put((String) icon[0], bitmap);
				}
			}
			if (caloriesBitmaps == null) {
				caloriesBitmaps = new HashMap<String, Bitmap>();
				for (Object[] icon : redIcons) {
					Bitmap bitmap = BitmapCache.getResourceBitmap(getResources(), (Integer) icon[1]);
					Logger.d(TAG_ID, "loadBitmapRes " + bitmap + " " + bitmap.getByteCount());
					caloriesBitmaps.put((String) icon[0], bitmap);
				}
			}
			if (durationBitmaps == null) {
				durationBitmaps = new HashMap<String, Bitmap>();
				for (Object[] icon : yellowIcons) {
					Bitmap bitmap = BitmapCache.getResourceBitmap(getResources(), (Integer) icon[1]);
					Logger.d(TAG_ID, "loadBitmapRes " + bitmap + " " + bitmap.getByteCount());
					durationBitmaps.put((String) icon[0], bitmap);
				}
			}
		}
	}

	/**
	 * Chooses the icon colour set for the current measure; returns null when the matching map has
	 * not been loaded or has been recycled.
	 */
	private HashMap<String, Bitmap> currentBitmapMap() {
		HashMap<String, Bitmap> bitmapMap = null;
		switch (summaryType) {
		case STEPS:
			bitmapMap = stepsBitmaps;
			break;
		case CALORIES:
			bitmapMap = caloriesBitmaps;
			break;
		case DISTANCE:
			bitmapMap = distanceBitmaps;
			break;
		case DURATION:
			bitmapMap = durationBitmaps;
			break;
		case SLEEP:
			bitmapMap = sleepBitmaps;
			break;
		default:
			break;
		}
		return bitmapMap;
	}

	/**
	 * Linear search by label under summaryLock, since the update task replaces the list; null when
	 * the list is not built, the label is null or nothing matches.
	 */
	public DashboardSummeryView.ArcSegment findSummaryItem(String label) {
		synchronized (summaryLock) {
			if ((summaryItems != null) && (label != null)) {
				for (DashboardSummeryView.ArcSegment item : summaryItems) {
					if (label.equals(item.getLabel())) {
						return item;
					}
				}
			}
			return null;
		}
	}

	/**
	 * TimeType.valueOf throws IllegalArgumentException for an unknown name; otherwise the period
	 * is set and start, end and sleep window are recomputed.
	 */
	public void setTimeType(String timeTypeName, int frangmentTimeId) {
		TimeType type = TimeType.valueOf(timeTypeName);
		if (type != null) {
			timeType = type;
		}
		fragmentId = frangmentTimeId;
		updateTimeRange();
	}

	public void setFragmentId(int frangmentTimeId) {
		fragmentId = frangmentTimeId;
		updateTimeRange();
	}

	/**
	 * The cache key packs the time type ordinal above bit 16 and the page index below it: WEEK
	 * (ordinal 1) with page 3 gives 65,539. Page indexes of 65,536 or more would reach into the
	 * next time type's keys.
	 */
	private void loadSportSum() {
		sportSum = SportSummary.getInstance(activityContext, (timeType.ordinal() << 16) + fragmentId);
		Logger.v(TAG_ID, "getSportSum=" + sportSum);
	}

	/**
	 * Reloads the summary object for the current key, then derives the activity window from
	 * TimeType and a sleep window from it.
	 */
	private void updateTimeRange() {
		loadSportSum();
		startTime = timeType.startOf(fragmentId);
		endTime = timeType.endOf(fragmentId);
		// For days, the sleep window is the activity window shifted 12 hours: forward when called
		// after noon of today, back otherwise, so a past day at 15:00 covers its noon to the next
		// noon.
		if (TimeType.DAY.equals(timeType)) {
			if (System.currentTimeMillis() > DateTimeUtil.todayStartMillis() + ONE_HALF_DAY_MILLIS) {
				sleepStartTime = startTime + ONE_HALF_DAY_MILLIS;
				sleepEndTime = endTime + ONE_HALF_DAY_MILLIS;
			} else {
				sleepStartTime = startTime - ONE_HALF_DAY_MILLIS;
				sleepEndTime = endTime - ONE_HALF_DAY_MILLIS;
			}
		} else {
			sleepStartTime = startTime;
			sleepEndTime = endTime;
		}
		// For today's day page the sleep window is replaced by SportSummary's half-day start up to
		// now.
		if (fragmentId == 0 && TimeType.DAY.equals(timeType)) {
			sleepStartTime = SportSummary.getHalfDayStart();
			sleepEndTime = SportSummary.now();
		}
		Logger.v(TAG_ID, "updateTime mFragmentId " + fragmentId);
		Logger.v(TAG_ID, "updateTime startTime: " + startTime);
		Logger.v(TAG_ID, "updateTime endTime: " + endTime);
	}

	public String getSummaryName() {
		return summaryType.name();
	}

	public int getSummaryNameRes() {
		return summaryType.getNameRes();
	}

	/**
	 * The view's tag must already be set, because it becomes the map key. findViewById on a view
	 * returns that view itself when it carries the id, as the tagged ImageViews passed here do.
	 */
	private void registerTipsView(View view) {
		if (tipsMap == null) {
			tipsMap = new HashMap<String, TipsItem>();
		}
		TipsItem tipsItem = new TipsItem();
		tipsItem.key = (String) view.getTag();
		tipsItem.bitmap = null;
		tipsItem.imageView = (ImageView) view.findViewById(R.id.tips_image);
		tipsMap.put(tipsItem.key, tipsItem);
	}

	/**
	 * Runs the redraw on the shared executor so bitmap drawing stays off the main thread.
	 */
	public void scheduleTipsUpdate() {
		ThreadPools.getExecutor().execute(updateRunnable);
	}

	/**
	 * Redraws each tip icon for the current measure, then posts its TipsItem so the ImageView is
	 * set on the main thread. Does nothing when detached or before any tip is registered;
	 * exceptions are logged.
	 */
	private void updateTipsView() {
		try {
			if (!isAdded()) {
				Logger.w(TAG_ID, "!isAdded :" + getId());
				return;
			}
			if (tipsMap == null) {
				Logger.w(TAG_ID, "mTipsMap is null");
				return;
			}
			// Makes sure the icon maps exist before any getSleepTipsBitmap or getSportTipsBitmap
			// lookup.
			loadTipsBitmaps();
			// The colour carries over between loop passes, so an item with no segment is drawn in
			// the previous item's colour, or black for the first one.
			int color = Color.BLACK;
			if (summaryType == SummaryType.SLEEP) {
				for (SleepStage sleepType : SleepStage.values()) {
					if (sleepType.isAsleep()) {
						TipsItem tipsItem = tipsMap.get(sleepType.name());
						if (tipsItem != null) {
							DashboardSummeryView.ArcSegment segment = findSummaryItem(tipsItem.key);
							float startDegree = 0;
							float sweepDegree = 0;
							boolean dirty = true;
							if (segment != null) {
								color = segment.getColor();
								// Segment angles are shifted by -90 degrees before drawing the
								// ring; without a segment start and sweep stay 0 and dirty stays
								// true.
								startDegree = segment.getStartDegree() - 90;
								sweepDegree = segment.getSweepDegree();
								dirty = segment.isDirty();
							}
							// Skips items whose segment is unchanged, and during a load skips
							// sweeps of 0.1 degree or less so empty rings are not drawn from
							// half-built data.
							if ((isUpdating && (sweepDegree <= 0.1f)) || !dirty) {
								continue;
							}
							// Layers the segment arc over the grey empty ring and the stage icon;
							// the stage's hash code is passed as the ring id.
							tipsItem.bitmap = BitmapCache.createRingBitmap(sleepType.hashCode(), tipsIconWidth, tipsIconHeight,
									tipsStrokeWidth, tipsTextSize, startDegree, sweepDegree, color,
									new Bitmap[]{emptyRingBitmap, getSleepTipsBitmap(sleepType)});
							if (segment != null) {
								// Records the angles just drawn so the next pass sees the segment
								// as clean until the angles change.
								segment.updateDirty(startDegree, sweepDegree);
							}
							updateHandler.post(tipsItem);
						}
					}
				}
			} else {
				for (ActivityType exerType : ActivityType.values()) {
					if (exerType.isExercise()) {
						TipsItem tipsItem = tipsMap.get(exerType.name());
						if (tipsItem != null) {
							// Ring mode uses the same dirty check as sleep; plain mode at 0 just
							// scales the icon to tipsRingSize on every pass.
							if (tipsMode == 1) {
								DashboardSummeryView.ArcSegment segment = findSummaryItem(tipsItem.key);
								float startDegree = 0;
								float sweepDegree = 0;
								boolean dirty = true;
								if (segment != null) {
									color = segment.getColor();
									startDegree = segment.getStartDegree() - 90;
									sweepDegree = segment.getSweepDegree();
									dirty = segment.isDirty();
								}
								if ((isUpdating && (sweepDegree <= 0.1f)) || !dirty) {
									continue;
								}
								tipsItem.bitmap = BitmapCache.createRingBitmap(exerType.hashCode(), tipsIconWidth, tipsIconHeight,
										tipsStrokeWidth, tipsTextSize, startDegree, sweepDegree, color,
										new Bitmap[]{emptyRingBitmap, getSportTipsBitmap(exerType)});
								if (segment != null) {
									segment.updateDirty(startDegree, sweepDegree);
								}
								updateHandler.post(tipsItem);
							} else if (tipsMode == 0) {
								tipsItem.bitmap = BitmapCache.scaleBitmap(getSportTipsBitmap(exerType), tipsRingSize);
								updateHandler.post(tipsItem);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG_ID, "updateTipsView " + e.toString(), e);
		}
	}

	/**
	 * Returns null when the map is missing, which surfaces here as a caught NullPointerException,
	 * or when the type is null.
	 */
	private Bitmap getSleepTipsBitmap(SleepStage type) {
		try {
			HashMap<String, Bitmap> map = currentBitmapMap();
			if (type != null) {
				return map.get(type.name());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * UNKNOWN has no icon; null types and missing maps also give null.
	 */
	private Bitmap getSportTipsBitmap(ActivityType type) {
		try {
			HashMap<String, Bitmap> map = currentBitmapMap();
			if (type != null && !type.equals(ActivityType.UNKNOWN)) {
				return map.get(type.name());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Formats the period total of the given measure from slot 6 for the labels of the other
	 * measures, with that measure's own decimals and display type. Duration reads 0 when steps are
	 * 0, and totals over 999,999 are cut to leading digits plus "...".
	 */
	private String getTargetText(SummaryType type) {
		double target = getValue(6, type.name());
		String targetValue = null;
		switch (type) {
		case STEPS:
			targetValue = formatValue(target, SummaryType.STEPS.decimals,
					SummaryType.STEPS.getDisplayType(activityContext));
			break;
		case CALORIES:
			targetValue = formatValue(target, SummaryType.CALORIES.decimals,
					SummaryType.CALORIES.getDisplayType(activityContext));
			break;
		case DISTANCE:
			targetValue = formatValue(target, SummaryType.DISTANCE.decimals,
					SummaryType.DISTANCE.getDisplayType(activityContext));
			break;
		case DURATION:
			if ((int) getValue(6, SummaryType.STEPS.name()) == 0) {
				target = 0;
			}
			targetValue = formatValue(target, SummaryType.DURATION.decimals,
					SummaryType.DURATION.getDisplayType(activityContext));
			break;
		case SLEEP:
			targetValue = formatValue(target, SummaryType.SLEEP.decimals,
					SummaryType.SLEEP.getDisplayType(activityContext));
			break;
		default:
			break;
		}
		if (target > 999999) {
			double flooredValue = Math.floor(roundValue(target));
			targetValue = new DecimalFormat("0").format(flooredValue) + "...";
		}
		return targetValue;
	}

	/**
	 * Today's day page uses SportSummary's day maxima, every other page sums over the period.
	 * Sleep today takes the larger of the stored sum and the live sleep seconds times 1,000, but
	 * only once the stored sum is positive. Any exception gives 0.
	 */
	private double getTargetValue(SummaryType type) {
		try {
			double targetValue;
			if (type == SummaryType.STEPS) {
				if (fragmentId == 0 && timeType.equals(TimeType.DAY)) {
					targetValue = sportSum.getMaxSteps();
				} else {
					targetValue = sportSum.getStepsSum(startTime, endTime);
				}
			} else if (type == SummaryType.CALORIES) {
				if (fragmentId == 0 && timeType.equals(TimeType.DAY)) {
					targetValue = sportSum.getMaxCalories();
				} else {
					targetValue = sportSum.getCaloriesSum(startTime, endTime);
				}
			} else if (type == SummaryType.DURATION) {
				if (fragmentId == 0 && timeType.equals(TimeType.DAY)) {
					targetValue = sportSum.getMaxDuration();
				} else {
					targetValue = sportSum.getDurationSum(startTime, endTime);
				}
			} else if (type == SummaryType.DISTANCE) {
				if (fragmentId == 0 && timeType.equals(TimeType.DAY)) {
					targetValue = sportSum.getMaxDistance();
				} else {
					targetValue = sportSum.getDistanceSum(startTime, endTime);
				}
			} else if (type == SummaryType.SLEEP) {
				if (fragmentId == 0 && timeType.equals(TimeType.DAY)) {
					targetValue = sportSum.getTodaySleepSum();
					if (targetValue > 0) {
						long realtimeSleeping = BleStateManager.getInstance().getRealTimeSleep() * 1000L;
						Logger.d(TAG_ID, "targetValue sleep_total_time:" + realtimeSleeping);
						if (realtimeSleeping >= targetValue) {
							targetValue = realtimeSleeping;
						}
					}
				} else {
					targetValue = sportSum.getSleepSum(sleepStartTime, sleepEndTime);
				}
			} else {
				targetValue = 0;
			}
			Logger.d(TAG_ID, type.name() + " targetValue:" + targetValue);
			return targetValue;
		} catch (Exception e) {
			Logger.w(TAG_ID, e.toString(), e);
			return 0;
		}
	}

	/**
	 * Stores into slot type; returns false when the maps are not built, the key is null or the
	 * slot holds no map.
	 */
	private boolean putValue(int type, String key, double value) {
		if (valueMaps == null || (type > valueMaps.size())) {
			return false;
		}
		if (key == null) {
			return false;
		}
		synchronized (valueMaps) {
			HashMap<String, Double> map = valueMaps.get(type);
			if (map == null) {
				return false;
			}
			map.put(key, value);
		}
		return true;
	}

	/**
	 * Reads a slot value; returns 0 when the maps are not built, the key is null, the slot holds
	 * no map or the key has no value.
	 */
	private double getValue(int type, String key) {
		if (valueMaps == null || (type > valueMaps.size())) {
			return 0;
		}
		if (key == null) {
			return 0;
		}
		// Locks the list itself, the same monitor putValue uses, because the update task writes
		// while the main thread reads.
		synchronized (valueMaps) {
			HashMap<String, Double> map = valueMaps.get(type);
			if (map == null) {
				return 0;
			}
			Double value = map.get(key);
			if (value != null) {
				return value;
			}
		}
		return 0;
	}

	/**
	 * Builds the seven slot maps once, then for every measure stores the rounded period total and
	 * its parts. Parts within 1 of the total are adjusted so they add up to it exactly.
	 */
	private void buildValueMaps() {
		if (valueMaps == null) {
			valueMaps = new ArrayList<HashMap<String, Double>>(7);
			for (int i = 0; i < 7; i++) {
				HashMap<String, Double> map = new HashMap<String, Double>();
				valueMaps.add(map);
			}
		}
		// Step total after the divisor; a value of 0 leaves every duration part at 0.
		int steps = (int) getTargetValue(SummaryType.STEPS) / SummaryType.STEPS.divisor;
		for (SummaryType type : SummaryType.values()) {
			float ratio = 1;
			int divisor = type.divisor;
			int decimals = type.decimals;
			// Total after the divisor, scaled by the british-unit ratio for distance and rounded:
			// 12,345 distance units over 1,000 at 2 decimals give 12.35 in metric.
			double originTargetValue = getTargetValue(type) / type.divisor;
			if ((type.equals(SummaryType.DISTANCE)) && (unitSystem == UnitSystem.british)) {
				ratio = 0.6213712f;
			}
			double targetValue = MathUtil.roundTo(originTargetValue * ratio, decimals);
			try {
				double running = 0.0;
				double walking = 0.0;
				double climbing = 0.0;
				double awake = 0.0;
				double deep = 0.0;
				double light = 0.0;
				switch (type) {
				case STEPS:
					running = MathUtil.roundTo(sportSum.getStepsByAction(startTime, endTime, ActivityType.RUN), decimals);
					walking = MathUtil.roundTo(sportSum.getStepsByAction(startTime, endTime, ActivityType.WALK), decimals);
					climbing = MathUtil.roundTo(sportSum.getStepsByAction(startTime, endTime, ActivityType.CLIMBING), decimals);
					break;
				case CALORIES:
					running = MathUtil.roundTo(sportSum.getCaloriesByAction(startTime, endTime, ActivityType.RUN) / divisor, decimals);
					walking = MathUtil.roundTo(sportSum.getCaloriesByAction(startTime, endTime, ActivityType.WALK) / divisor, decimals);
					climbing = MathUtil.roundTo(sportSum.getCaloriesByAction(startTime, endTime, ActivityType.CLIMBING) / divisor,
							decimals);
					break;
				case DISTANCE:
					if (unitSystem == UnitSystem.british) {
						ratio = 0.6213712f;
					}
					running = MathUtil.roundTo(
							sportSum.getDistanceByAction(startTime, endTime, ActivityType.RUN) * ratio / divisor, decimals);
					walking = MathUtil.roundTo(
							sportSum.getDistanceByAction(startTime, endTime, ActivityType.WALK) * ratio / divisor, decimals);
					climbing = MathUtil.roundTo(
							sportSum.getDistanceByAction(startTime, endTime, ActivityType.CLIMBING) * ratio / divisor, decimals);
					break;
				case DURATION:
					// Without steps the duration parts stay 0, matching getTargetText and
					// updateSleepDetail.
					if (steps != 0) {
						int normalizeDuration = type.divisor;
						running = MathUtil.roundTo(
								sportSum.getDurationByAction(startTime, endTime, ActivityType.RUN) / normalizeDuration, decimals);
						walking = MathUtil.roundTo(
								sportSum.getDurationByAction(startTime, endTime, ActivityType.WALK) / normalizeDuration, decimals);
						climbing = MathUtil.roundTo(
								sportSum.getDurationByAction(startTime, endTime, ActivityType.CLIMBING) / normalizeDuration,
								decimals);
					}
					break;
				case SLEEP:
					// Sleep parts come from the sleep window, divided by 60,000 and rounded to
					// whole numbers: 1,830,000 ms gives 31.
					int value = type.divisor;
					awake = MathUtil.roundTo(sportSum.getSleepSumByType(sleepStartTime, sleepEndTime, SleepStage.AWAKE) / value, 0);
					deep = MathUtil.roundTo(sportSum.getSleepSumByType(sleepStartTime, sleepEndTime, SleepStage.DEEP) / value, 0);
					light = MathUtil.roundTo(sportSum.getSleepSumByType(sleepStartTime, sleepEndTime, SleepStage.LIGHT) / value, 0);
					break;
				default:
					break;
				}
				// Slot 6 holds the total that getTargetText and updateStateTextView show.
				putValue(6, type.name(), targetValue);
				if (type.equals(SummaryType.SLEEP)) {
					// let the parts add up to the rounded total
					if (Math.abs(targetValue - deep - light) <= 1) {
						// The larger of deep and light absorbs the difference: total 480, deep 120
						// and light 359 gives light 360. Awake is left out of this sum.
						if (light > deep) {
							light = targetValue - deep;
						} else {
							deep = targetValue - light;
						}
					}
					putValue(5, type.name(), awake);
					putValue(3, type.name(), deep);
					putValue(4, type.name(), light);
				} else {
					// Example: total 1,000, run 300, walk 699, climb 0 is off by 1, so walking
					// becomes 1,000 - 300 - 0 = 700; on a tie running takes the difference, and
					// results are clamped at 0.
					if (Math.abs(targetValue - running - walking - climbing) <= 1) {
						if (running > walking) {
							running = targetValue - walking - climbing;
							if (running < 0) {
								running = 0;
							}
						} else if (running < walking) {
							walking = targetValue - running - climbing;
							if (walking < 0) {
								walking = 0;
							}
						} else {
							running = targetValue - walking - climbing;
							if (running < 0) {
								running = 0;
							}
						}
					}
					putValue(0, type.name(), running);
					putValue(1, type.name(), walking);
					putValue(2, type.name(), climbing);
				}
			} catch (SportSummary.SportSummaryException e) {
				Logger.e(TAG_ID, "updateValueMap " + e.toString(), e);
			} catch (Exception f) {
				Logger.w(TAG_ID, "updateValueMap " + f.toString(), f);
			}
		}
	}

	/**
	 * Main-thread refresh of the texts from valueMaps; it never queries the database, so
	 * buildValueMaps must have run for the values to be current. Returns when detached.
	 */
	public void updateStateTextView() {
		if (!isAdded()) {
			Logger.w(TAG_ID, "updateStateTextView !isAdded() " + getId());
			return;
		}
		int decimals = summaryType.decimals;
		double targetValue = getValue(6, summaryType.name());
		Logger.d(TAG_ID, "updateStateTextView:" + fragmentId + " " + summaryType);
		// Tip icons are redrawn on the executor in parallel with the text update.
		scheduleTipsUpdate();
		// Sleep shows the stage layout, everything else shows the activity layout; the hidden one
		// is set invisible rather than removed.
		if (summaryType == SummaryType.SLEEP) {
			sportLayout.setVisibility(View.INVISIBLE);
			sleepLayout.setVisibility(View.VISIBLE);
			sleepDeepView.setText("0");
			sleepLightView.setText("0");
			sleepAwakeView.setText("0");
			double sleepAwakeValue = getValue(5, summaryType.name());
			double sleepDeepValue = getValue(3, summaryType.name());
			double sleepLightValue = getValue(4, summaryType.name());
			sleepDeepView.setTextColor(SleepStage.DEEP.getColor());
			sleepLightView.setTextColor(SleepStage.LIGHT.getColor());
			sleepAwakeView.setTextColor(SleepStage.AWAKE.getColor());
			targetValueView.setTextColor(summaryType.getColor());
			sleepDeepUnitView.setTextColor(0xff888888);
			sleepLightUnitView.setTextColor(0xff888888);
			sleepAwakeUnitView.setTextColor(0xff888888);
			sleepDeepUnitView.setText(R.string.string_action_name_sleep_deep);
			sleepLightUnitView.setText(R.string.string_action_name_sleep_light);
			sleepAwakeUnitView.setText(R.string.string_action_name_sleep_awake);
			sleepDeepView.setText(formatValue(sleepDeepValue, 0, SummaryType.SLEEP.typeCode));
			sleepLightView.setText(formatValue(sleepLightValue, 0, SummaryType.SLEEP.typeCode));
			sleepAwakeView.setText(formatValue(sleepAwakeValue, 0, SummaryType.SLEEP.typeCode));
			targetValueView.setText(formatValue(targetValue, 0, SummaryType.SLEEP.typeCode));
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mSleepDeepTextView:" + sleepDeepView.getText().toString());
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mSleepLightTextView:" + sleepLightView.getText().toString());
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mSleepAwakeTextView:" + sleepAwakeView.getText().toString());
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mTargetValueTextView:" + targetValueView.getText().toString());
		} else {
			sportLayout.setVisibility(View.VISIBLE);
			sleepLayout.setVisibility(View.INVISIBLE);
			int climbColor = ActivityType.CLIMBING.getColor(summaryType.getDisplayType(activityContext));
			int runColor = ActivityType.RUN.getColor(summaryType.getDisplayType(activityContext));
			int walkColor = ActivityType.WALK.getColor(summaryType.getDisplayType(activityContext));
			climbValueView.setTextColor(climbColor);
			walkValueView.setTextColor(walkColor);
			runValueView.setTextColor(runColor);
			targetValueView.setTextColor(summaryType.getColor());
			climbUnitView.setTextColor(0xff888888);
			walkUnitView.setTextColor(0xff888888);
			runUnitView.setTextColor(0xff888888);
			climbUnitView.setText(getString(R.string.string_climbing));
			walkUnitView.setText(getString(R.string.string_recent_walking));
			runUnitView.setText(getString(R.string.string_recent_runing));
			Logger.d(TAG_ID, targetValue + " " + 0.0 + " " + 0.0);
			double runningValue = getValue(0, summaryType.name());
			double walkingValue = getValue(1, summaryType.name());
			double climbingValue = getValue(2, summaryType.name());
			walkValueView.setText(walkingValue < 999999
					? formatValue(walkingValue, decimals, summaryType.getDisplayType(activityContext))
					: formatLargeValue(walkingValue));
			runValueView.setText(runningValue < 999999
					? formatValue(runningValue, decimals, summaryType.getDisplayType(activityContext))
					: formatLargeValue(runningValue));
			climbValueView.setText(climbingValue < 999999
					? formatValue(climbingValue, decimals, summaryType.getDisplayType(activityContext))
					: formatLargeValue(climbingValue));
			// While the history is shown targets up to 99,999,999 are printed in full; otherwise
			// the cut-off is 999,999.
			if (targetValue < (isEditMode() ? 99999999 : 999999)) {
				targetValueView.setText(formatValue(targetValue, decimals, summaryType.getDisplayType(activityContext)));
			} else {
				double flooredValue = Math.floor(roundValue(targetValue));
				targetValueView.setText(new DecimalFormat("0").format(flooredValue) + "...");
			}
			String climbText = climbValueView.getText().toString();
			String walkText = walkValueView.getText().toString();
			String runText = runValueView.getText().toString();
			TextPaint deviceItemTextPaint = walkValueView.getPaint();
			float climb = deviceItemTextPaint.measureText(climbText);
			float walk = deviceItemTextPaint.measureText(walkText);
			float run = deviceItemTextPaint.measureText(runText);
			float max = Math.max(Math.max(climb, walk), run);
			// Value columns grow to the widest text and shrink back to the caption width only when
			// every text is narrower than it, so tiles keep a stable width.
			if (max > tipsWidth) {
				setTipsWidth((int) max);
			} else if (tipsWidth != tipsMinWidth && max < tipsMinWidth) {
				setTipsWidth(tipsMinWidth);
			}
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mClimbTextView:" + climbText);
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mWalkTextView:" + walkText);
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mRunTextView:" + runText);
			Logger.i(TAG_ID, timeType.name() + " " + fragmentId + " mTargetValueTextView:" + targetValueView.getText().toString());
		}
		// These lines run for every measure: icon, goal caption and unit caption, then the cursor
		// text and the labels of the other measures.
		targetTitleImage.setImageBitmap(BitmapCache.getResourceBitmap(summaryType.getIconRes()));
		targetUnitView.setText(unitSeparator + summaryType.formatValue(activityContext, unitSystem) + " "
				+ getString(summaryType.getUnitNameRes(activityContext, unitSystem)));
		targetUnitTextView.setText(getString(summaryType.getUnitNameRes(activityContext, unitSystem)));
		// Writes the cursor value first, then moves its label to the chart cursor.
		updateTexts();
		updateTipsText();
	}

	/**
	 * Same cut-off formatting as the target text: 1,234,567 becomes "1...".
	 */
	private String formatLargeValue(double value) {
		double flooredValue = Math.floor(roundValue(value));
		return new DecimalFormat("0").format(flooredValue) + "...";
	}

	private void updateTexts() {
		updateSleepDetail();
		updateCursorPosition();
	}

	public void showCursorValue() {
		cursorValueLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Formats a value for a display type code. Codes 2 and 6 read the value as minutes and print
	 * h:mm, so 135 gives "2:15".
	 */
	public static String formatValue(double value, int scale, int type) {
		String valueStr;
		try {
			// English symbols with groups of three regardless of the device locale, with exactly
			// scale fraction digits: 12,345.5 at scale 1 gives "12,345.5".
			DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			decimalFormat.setGroupingSize(3);
			decimalFormat.setMaximumFractionDigits(scale);
			decimalFormat.setMinimumFractionDigits(scale);
			if (type == 2 || type == 6) {
				valueStr = String.format(Locale.ENGLISH, "%d:%02d", (int) value / 60, ((int) value) % 60);
			} else if (type == 1 || type == 3 || type == 4) {
				if (scale == 1) {
					valueStr = value < 0.1f && value > 0 ? "0.1" : "" + decimalFormat.format(value);
				} else if (scale == 2) {
					valueStr = value < 0.01f && value > 0 ? "0.01" : "" + decimalFormat.format(value);
				} else {
					valueStr = value < 1 && value > 0 ? "1" : "" + decimalFormat.format(value);
				}
			} else {
				// Any other code shows positive values below 1 as "1".
				valueStr = value < 1 && value > 0 ? "1" : "" + decimalFormat.format(value);
			}
		} catch (NullPointerException e) {
			Logger.w(TAG, "", e);
			valueStr = String.valueOf((int) value);
		}
		return valueStr;
	}

	/**
	 * Ignored while a load runs. TimeType-style valueOf throws for unknown names. Segments are
	 * cleared and tips redrawn only when the measure really changes; the UI callback and
	 * updateView follow either way.
	 */
	public synchronized void setSummaryType(String typeName, boolean updateChart) {
		if (isUpdating) {
			return;
		}
		SummaryType type = SummaryType.valueOf(typeName);
		if (type != null) {
			if (!summaryType.equals(type)) {
				clearSummaryItems();
				scheduleTipsUpdate();
			}
			summaryType = type;
			updateTipsVisibility();
			if ((updateHandler != null) && (uiCallback != null)) {
				updateHandler.post(uiCallback);
			}
			updateView(updateChart);
		}
	}

	/**
	 * Starts a background reload and returns true only when one was queued. Returns false when the
	 * page is hidden, the view is not created, a load is running, or a non-forced call meets a
	 * running ring animation.
	 */
	public synchronized boolean updateView(final boolean jump) {
		boolean update = false;
		Logger.i(TAG_ID, "updateView " + jump + " " + isViewCreated + " " + isUpdating + " "
				+ fragmentId + " " + isPageShown);
		// Nothing runs until both onViewCreated's posted runnable and clearEditState have
		// happened.
		if (!isPageShown || !isViewCreated) {
			return update;
		}
		if (!isAdded()) {
			Logger.w(TAG_ID, "is not added");
		}
		// Dropping pending reload messages makes this call take their place.
		updateHandler.removeMessages(MSG_ID_FORCE_RELOAD_CHART);
		// The cursor value is shown only on the current period's page.
		if (fragmentId == 0) {
			cursorValueLayout.setVisibility(View.VISIBLE);
		} else {
			cursorValueLayout.setVisibility(View.INVISIBLE);
		}
		boolean animationRunning = summeryView.isAnimating();
		// A non-forced reload waits for the ring animation by retrying through the handler in 500
		// ms.
		if (!jump && animationRunning) {
			updateHandler.sendEmptyMessageDelayed(MSG_ID_FORCE_RELOAD_CHART, 500);
			Logger.d(TAG_ID, "mUpdateThread :" + "mAnimationRunning:" + animationRunning + " animation:" + jump);
		} else if (!isUpdating) {
			// Makes the next SummaryType.getValue re-read every goal from GoalPrefs; the unit
			// preference is re-read here too.
			SummaryType.cacheStale = true;
			this.unitSystem = ProfilePrefs.getInstance(activityContext).getUnit();
			try {
				isUpdating = true;
				// The task captures the force flag, measure and time type at creation; it compares
				// them with the fields at the end to decide whether another load is needed.
				updateTask = new Runnable() {
					private boolean forceRefresh = jump;
					private SummaryType type = summaryType;
					private TimeType fromType = timeType;

					@Override
					public void run() {
						Logger.i(TAG_ID, "mUpdateThread[" + getId() + "] ==>run");
						long start = System.currentTimeMillis();
						try {
							// Runs under lockObject so only one task's body executes at a time on
							// the executor.
							synchronized (lockObject) {
								if (updateTask == null) {
									return;
								}
								// Shows the spinner only if a forced load is still running after
								// 600 ms, so quick loads never flash it.
								updateHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (isUpdating && forceRefresh) {
											loadProgressBar.setVisibility(View.VISIBLE);
										}
									}
								}, 600);
								Logger.i(TAG_ID, "mUpdateThread[" + getId() + "] ==>mLoading");
								long targetValue;
								try {
									// Goal for the whole period: a 10,000 step daily goal on a
									// WEEK page gives 70,000.
									targetValue = type.getValue(activityContext) * timeType.days;
								} catch (NullPointerException e) {
									Logger.i(TAG_ID, "mTimeType is null");
									targetValue = type.getValue(activityContext);
								}
								// Recomputes the window inside the task so today's page ends at
								// the current time.
								updateTimeRange();
								// A forced load first empties the ring and shows empty bars, so
								// stale data is not shown while loading.
								if (forceRefresh) {
									refreshChart(type);
								}
								if (type.equals(SummaryType.SLEEP)) {
									Logger.d(TAG_ID, "mUpdateThread[" + getId() + "] ==>getSleepDetailSummary");
									// Detail lists are fetched here before the staleness check;
									// loadSleepItems or loadSportItems fetch them again further
									// down.
									sportSum.getSleepDetails(activityContext, sleepStartTime, sleepEndTime);
								} else {
									Logger.d(TAG_ID, "mUpdateThread[" + getId() + "] ==>getSportDetailSummary");
									sportSum.getSportDetails(activityContext, startTime, endTime);
								}
								// A task that is no longer the current one stops before touching
								// values or views and clears isUpdating.
								if (updateTask != this) {
									Logger.d(TAG_ID, "mUpdateTask[" + String.valueOf(updateTask) + "] != this [" + this
											+ "] return");
									isUpdating = false;
									return;
								}
								// Values must be built before the text refresh is posted, because
								// updateStateTextView only reads valueMaps.
								buildValueMaps();
								updateHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											updateStateTextView();
										} catch (Exception e) {
											Logger.w(TAG_ID, "" + e.toString(), e);
										}
									}
								});
								// Old segments are recycled before the list is replaced, both
								// under summaryLock.
								if (type == SummaryType.SLEEP) {
									synchronized (summaryLock) {
										if (summaryItems != null) {
											for (DashboardSummeryView.ArcSegment item : summaryItems) {
												item.recycle();
											}
										}
									}
									List<DashboardSummeryView.ArcSegment> segments = loadSleepItems(sleepStartTime, sleepEndTime);
									synchronized (summaryLock) {
										summaryItems = segments;
									}
									// Only forced loads animate: the bar chart when the history is
									// shown, the ring when it is not.
									boolean animation = historyShown && forceRefresh;
									if (barSeries != null) {
										for (BarChartPanel.DataPoint point : barSeries) {
											point.recycle();
										}
									}
									barSeries = loadBarSeries(type, sleepStartTime, sleepEndTime);
									barChart.setSeries(barSeries, animation);
									boolean summaryAnimation = !historyShown && forceRefresh;
									// The sleep ring is scaled to the period goal only in watch
									// sleep mode; otherwise 1 is passed.
									summeryView.setData(summaryItems, isWatchSleepMode ? targetValue : 1L, summaryAnimation,
											updateHandler);
								} else {
									// Duration goals are divided by 1,000 and shown only when the
									// period has steps; every other measure always has data.
									int stepsLong = (int) getTargetValue(SummaryType.STEPS) / SummaryType.STEPS.divisor;
									boolean hasData;
									if (type == SummaryType.DURATION) {
										targetValue = targetValue / 1000;
										hasData = stepsLong != 0;
									} else {
										hasData = true;
									}
									// Calories pass the goal times the divisor, 1,000, to the
									// ring.
									long scaleValue = type == SummaryType.CALORIES ? targetValue * type.divisor : targetValue;
									if (hasData) {
										synchronized (summaryLock) {
											if (summaryItems != null) {
												for (DashboardSummeryView.ArcSegment item : summaryItems) {
													item.recycle();
												}
											}
										}
										List<DashboardSummeryView.ArcSegment> sportItems = loadSportItems(type, startTime, endTime);
										synchronized (summaryLock) {
											summaryItems = sportItems;
										}
										boolean animation = historyShown && forceRefresh;
										if (barSeries != null) {
											for (BarChartPanel.DataPoint point : barSeries) {
												point.recycle();
											}
										}
										barSeries = loadBarSeries(type, startTime, endTime);
										barChart.setSeries(barSeries, animation);
										boolean summaryAnimation = !historyShown && forceRefresh;
										summeryView.setData(summaryItems, scaleValue, summaryAnimation, updateHandler);
									} else {
										Logger.i(TAG_ID, "not show data " + hasData + " ," + stepsLong + " " + type.name());
										synchronized (summaryLock) {
											if (summaryItems != null) {
												for (DashboardSummeryView.ArcSegment item : summaryItems) {
													item.recycle();
												}
											}
											summaryItems = null;
										}
										summeryView.setData(null, 0, false, updateHandler);
										barChart.setSeries(loadBarItems(startTime, endTime), false);
									}
								}
								Logger.d(TAG_ID, "mUpdateThread[" + getId() + "] ==> ...");
								Logger.d(TAG_ID, "mShapeDraw size:" + (summaryItems != null ? summaryItems.size() : 0));
							}
						} catch (SportSummary.SportSummaryException e) {
							Logger.e(TAG_ID, "mUpdateTask doInBackground DataBaseOperateException", e);
						} catch (Exception f) {
							Logger.e(TAG_ID, "mUpdateTask doInBackground", f);
						}
						// Reached after any caught failure too, so isUpdating never stays set by a
						// failed load.
						isUpdating = false;
						if (updateHandler != null) {
							// Back on the main thread: hide the spinner, run the loaded callback,
							// then refresh texts from the new values.
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										loadProgressBar.setVisibility(View.INVISIBLE);
										if (onLoadedCallback != null) {
											onLoadedCallback.run();
										}
										updateStateTextView();
									} catch (Exception e) {
										Logger.e(TAG_ID, "mUpdateTask onPostExecute", e);
									}
								}
							});
						}
						// If the measure or period changed while this task ran, another load is
						// requested at once.
						if (!fromType.equals(timeType) || !type.equals(summaryType)) {
							updateHandler.sendEmptyMessage(MSG_ID_FORCE_RELOAD_CHART);
						}
						Logger.i(TAG_ID, "mUpdateThread[" + getId() + "] ==>complete "
								+ (System.currentTimeMillis() - start));
					}
				};
				ThreadPools.getExecutor().execute(updateTask);
			} catch (Exception e) {
				Logger.e(TAG_ID, "", e);
			}
			update = true;
		}
		return update;
	}

	/**
	 * One segment per sleep item, leaving out awake and items not flagged as asleep, with the
	 * stage ordinal as priority. Sorted by ArcSegment's own ordering; returns null when the query
	 * fails.
	 */
	private List<DashboardSummeryView.ArcSegment> loadSleepItems(long startTime, long endTime) {
		List<DashboardSummeryView.ArcSegment> shapeItems = new ArrayList<DashboardSummeryView.ArcSegment>();
		synchronized (sportSum.getLock()) {
			List<SportSummary.SleepItem> sleepItems;
			try {
				sleepItems = sportSum.getSleepDetails(activityContext, startTime, endTime);
			} catch (SportSummary.SportSummaryException e) {
				Logger.w(TAG_ID, "", e);
				return null;
			}
			for (SportSummary.SleepItem sleepItem : sleepItems) {
				if (!sleepItem.sleepType.isAsleep() || sleepItem.sleepType.equals(SleepStage.AWAKE)) {
					continue;
				}
				int priority = sleepItem.sleepType.ordinal();
				DashboardSummeryView.ArcSegment shapeItem = DashboardSummeryView.ArcSegment.obtain();
				shapeItem.init(sleepItem.sleepType.name(), priority, sleepItem.durationMillis, sleepItem.sleepType.getColor());
				shapeItems.add(shapeItem);
			}
		}
		Collections.sort(shapeItems);
		return shapeItems;
	}

	/**
	 * Builds one ring segment per activity item valued by the requested measure and coloured for
	 * the current measure. Hidden climbing items are skipped, SLEEP returns null, and a failed
	 * query returns null.
	 */
	private List<DashboardSummeryView.ArcSegment> loadSportItems(SummaryType type, long startTime, long endTime) {
		List<DashboardSummeryView.ArcSegment> shapeItems = new ArrayList<DashboardSummeryView.ArcSegment>();
		synchronized (sportSum.getLock()) {
			List<SportSummary.SportItem> sportItems;
			try {
				sportItems = sportSum.getSportDetails(activityContext, startTime, endTime);
			} catch (SportSummary.SportSummaryException e) {
				Logger.e(TAG_ID, "", e);
				return null;
			}
			// all climbing entries are merged into one segment
			DashboardSummeryView.ArcSegment climbingItem = null;
			for (SportSummary.SportItem summaryItem : sportItems) {
				int color = summaryItem.actionType.getColor(summaryType.getDisplayType(activityContext));
				int id = summaryItem.actionType.getCode();
				String actionName = summaryItem.actionType.name();
				DashboardSummeryView.ArcSegment savedClimbingItem;
				// Any action whose name starts with CLIMBING counts as climbing and takes
				// CLIMBING's name and ordinal as id.
				if (actionName.startsWith(ActivityType.CLIMBING.name())) {
					if (!showClimbing) {
						continue;
					}
					actionName = ActivityType.CLIMBING.name();
					id = ActivityType.CLIMBING.ordinal();
					if (climbingItem == null) {
						climbingItem = DashboardSummeryView.ArcSegment.obtain();
						climbingItem.init(actionName, id, 0, color);
						shapeItems.add(climbingItem);
					}
					savedClimbingItem = climbingItem;
				} else {
					// Clearing climbingItem for other actions makes the check below create their
					// own segment; it is restored afterwards so later climbing items still add to
					// the merged one.
					savedClimbingItem = climbingItem;
					climbingItem = null;
				}
				double value = 0;
				switch (type) {
				case STEPS:
					value = summaryItem.steps;
					break;
				case CALORIES:
					value = summaryItem.calories;
					break;
				case DISTANCE:
					value = summaryItem.distance;
					break;
				case DURATION:
					value = summaryItem.duration;
					break;
				case SLEEP:
					return null;
				default:
					break;
				}
				Logger.d(TAG_ID, "new DashboardSummeryView.ShapeDraw:" + actionName);
				// Climbing values go into the merged segment, which starts at 0; every other item
				// gets a new pooled segment.
				if (climbingItem == null) {
					DashboardSummeryView.ArcSegment shape = DashboardSummeryView.ArcSegment.obtain();
					shape.init(actionName, id, value, color);
					shapeItems.add(shape);
				} else {
					climbingItem.addValue(value);
				}
				climbingItem = savedClimbingItem;
			}
		}
		Collections.sort(shapeItems);
		return shapeItems;
	}

	/**
	 * Empties the ring and shows placeholder bars for the window that matches the measure, then
	 * asks the handler to redraw the tips.
	 */
	private void refreshChart(SummaryType type) {
		synchronized (summaryLock) {
			if (summaryItems != null) {
				for (DashboardSummeryView.ArcSegment item : summaryItems) {
					item.recycle();
				}
			}
			summaryItems = null;
		}
		summeryView.setData(summaryItems, 0, false, updateHandler);
		if (type.equals(SummaryType.SLEEP)) {
			barChart.setSeries(loadBarItems(sleepStartTime, sleepEndTime), false);
		} else {
			barChart.setSeries(loadBarItems(startTime, endTime), false);
		}
		updateHandler.sendEmptyMessage(MSG_ID_UPDATE_CHART);
	}

	/**
	 * Placeholder bars, one per slot: slots starting at or before now get a zero value with the
	 * bar bitmap, later slots are empty. On a DAY page the 24 slots start 3,600,000 ms apart.
	 */
	public List<BarChartPanel.DataPoint> loadBarItems(long startTime, long endTime) {
		List<BarChartPanel.DataPoint> entries = new ArrayList<BarChartPanel.DataPoint>();
		int count = timeType.slotCount(fragmentId);
		long interval = timeType.slotLength(fragmentId);
		long slot = startTime;
		for (int i = 0; i < count; i++) {
			// Year slots advance by the previous month's length from DateTimeUtil.daysInMonth, so
			// slot 1 starts one month after startTime.
			if (timeType.equals(TimeType.YEAR)) {
				slot = (i == 0 ? 0 : DateTimeUtil.daysInMonth(0 + fragmentId, i - 1) * 86400000L) + slot;
			} else {
				slot = i * interval + startTime;
			}
			if (slot <= System.currentTimeMillis()) {
				entries.add(BarChartPanel.DataPoint.obtain()
						.initWithValue(i, slot, "", 0, 0, BitmapCache.getBarBitmap()).setEndTime(interval));
			} else {
				entries.add(BarChartPanel.DataPoint.obtain().initEmpty(i, slot, 0));
			}
		}
		return entries;
	}

	/**
	 * Turns SportSummary's timeline into chart points. Year pages pass the twelve month lengths,
	 * other pages one slot length; returns null without a summary or when the query fails.
	 */
	private List<BarChartPanel.DataPoint> loadBarSeries(SummaryType type, long startTime, long endTime) {
		List<BarChartPanel.DataPoint> chartItems;
		if (sportSum == null) {
			chartItems = null;
		} else {
			long[] series;
			if (timeType.equals(TimeType.YEAR)) {
				series = new long[12];
				for (int i = 0; i < 12; i++) {
					series[i] = DateTimeUtil.daysInMonth(0 + fragmentId, i) * 86400000L;
				}
			} else {
				series = new long[]{timeType.slotLength(fragmentId)};
			}
			List<SportSummary.TimeLineItem> sportSeries;
			try {
				if (type.equals(SummaryType.SLEEP)) {
					sportSeries = sportSum.getSleepTimeline(activityContext, type.getDisplayType(activityContext),
							startTime, endTime, timeType.slotCount(fragmentId), series);
				} else {
					sportSeries = sportSum.getTimeline(activityContext, type.getDisplayType(activityContext),
							startTime, endTime, timeType.slotCount(fragmentId), series);
				}
			} catch (SportSummary.SportSummaryException e) {
				Logger.e(TAG_ID, "getSportBarSeries ", e);
				return null;
			}
			synchronized (sportSum.getLock()) {
				chartItems = new ArrayList<BarChartPanel.DataPoint>();
				int i = 0;
				if (sportSeries != null) {
					for (SportSummary.TimeLineItem item : sportSeries) {
						BarChartPanel.DataPoint itemDraw;
						// Items with data get one entry per action, skipping awake and, when
						// hidden, climbing; items without data become empty points.
						if (item.hasData) {
							itemDraw = BarChartPanel.DataPoint.obtain().initWithValue(i++, item.startTime, "", 0, 0, null);
							if (item.items != null) {
								for (SportSummary.ActionItem detail : item.items) {
									if (detail.actionType == SportSummary.sleepIndex(SleepStage.AWAKE)) {
										continue;
									}
									if (!showClimbing && detail.actionType == SportSummary.actionIndex(ActivityType.CLIMBING)) {
										continue;
									}
									HashMap<String, Double> itemDetail = new HashMap<String, Double>();
									itemDetail.put("action", (double) detail.actionType);
									// The display type picks the value and its colour rank: 1 or 6
									// duration, 2 sleep milliseconds, 3 distance, 4 calories, 5
									// steps.
									switch (type.getDisplayType(activityContext)) {
									case 1:
									case 6:
										itemDetail.put("value", detail.duration);
										itemDetail.put("color", (double) detail.durationRank);
										break;
									case 2:
										itemDetail.put("value", detail.durationMillis);
										itemDetail.put("color", (double) detail.sleepRank);
										break;
									case 3:
										itemDetail.put("value", detail.distance);
										itemDetail.put("color", (double) detail.distanceRank);
										break;
									case 4:
										itemDetail.put("value", detail.calories);
										itemDetail.put("color", (double) detail.calorieRank);
										break;
									case 5:
										itemDetail.put("value", detail.steps);
										itemDetail.put("color", (double) detail.stepRank);
										break;
									default:
										break;
									}
									itemDraw.addEntry(itemDetail);
								}
							}
						} else {
							itemDraw = BarChartPanel.DataPoint.obtain().initEmpty(i++, item.startTime, 0);
						}
						// Each point's end is set from the item's duration.
						itemDraw.setEndTime(item.duration);
						chartItems.add(itemDraw);
					}
				}
			}
		}
		return chartItems;
	}

	/**
	 * Saves scroll offset, page index, measure and time type under these keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.v(TAG_ID, "Fragment onSaveInstanceState getId = " + getId() + ", getTag = " + getTag());
		outState.putInt("lastY", lastScrollY);
		outState.putInt("mFragmentTimeId", fragmentId);
		outState.putString("mSummaryType", summaryType.name());
		outState.putString("mTimeType", timeType.name());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Recycles the segments into their pool under summaryLock and hands the ring an empty data
	 * set.
	 */
	private void clearSummaryItems() {
		synchronized (summaryLock) {
			if (summaryItems != null) {
				for (DashboardSummeryView.ArcSegment arcSegment : summaryItems) {
					arcSegment.recycle();
				}
			}
			summaryItems = null;
		}
		summeryView.setData(summaryItems, 0, false, updateHandler);
	}

	/**
	 * Switches back without reloading; the caller is expected to trigger updateView.
	 */
	public void restorePreviousSummaryType() {
		if (previousSummaryType != null && !SummaryType.SLEEP.equals(previousSummaryType)) {
			summaryType = previousSummaryType;
			clearSummaryItems();
			scheduleTipsUpdate();
			updateTipsVisibility();
			targetUnitView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Remembers the current measure and switches to SLEEP without reloading; the goal caption is
	 * shown only in watch sleep mode.
	 */
	public void showSleepSummary() {
		if (!SummaryType.SLEEP.equals(summaryType)) {
			previousSummaryType = summaryType;
			summaryType = SummaryType.SLEEP;
			if (isWatchSleepMode) {
				targetUnitView.setVisibility(View.VISIBLE);
			} else {
				targetUnitView.setVisibility(View.GONE);
			}
			clearSummaryItems();
			scheduleTipsUpdate();
			updateTipsVisibility();
		}
	}

	/**
	 * Ignored during a load or when the measure is unchanged; otherwise clears the ring and forces
	 * a reload.
	 */
	public void setSummaryTypeValue(SummaryType type) {
		if (isUpdating) {
			return;
		}
		if (summaryType.equals(type)) {
			return;
		}
		this.summaryType = type;
		clearSummaryItems();
		scheduleTipsUpdate();
		updateView(true);
		updateTipsVisibility();
		if ((updateHandler != null) && (uiCallback != null)) {
			updateHandler.post(uiCallback);
		}
	}

	public void setSummaryTypeFromView(View view) {
		if (isUpdating) {
			return;
		}
		// Only the measure labels from buildSummaryLabels carry a SummaryType tag, so other views
		// are ignored.
		if (!(view.getTag() instanceof SummaryType)) {
			return;
		}
		if (summaryType.equals(view.getTag())) {
			return;
		}
		this.summaryType = (SummaryType) view.getTag();
		clearSummaryItems();
		scheduleTipsUpdate();
		updateView(true);
		updateTipsVisibility();
		if ((updateHandler != null) && (uiCallback != null)) {
			updateHandler.post(uiCallback);
		}
	}

	/**
	 * Activity measures open the new goals screen with the measure's name; sleep opens the older
	 * screen with goals_type 3. Failures are logged.
	 */
	public void goalsClick(View view) {
		Intent intent = new Intent();
		try {
			switch (summaryType) {
			case STEPS:
			case CALORIES:
			case DISTANCE:
			case DURATION:
				intent = new Intent(getActivity(), NewGoalsSetActivity.class);
				intent.putExtra("summary_type_tag", summaryType.name());
				break;
			case SLEEP:
				intent = new Intent(getActivity(), GoalsSetActivity.class);
				intent.putExtra("goals_type", 3);
				break;
			default:
				break;
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		} catch (Exception e) {
			Logger.e(TAG_ID, "goalsClick ", e);
		}
	}

	private void setTipsAlpha(float alpha) {
		for (SummaryType type : SummaryType.values()) {
			SummaryLabelView summaryLabel = summaryLabels.get(type.ordinal());
			if (summaryLabel != null) {
				summaryLabel.setAlpha(alpha);
			}
		}
	}

	/**
	 * Applies the values from calcScrollLayout to the views.
	 */
	private void updateScrollLayout() {
		setViewHeight(summaryView, (int) summarySize);
		summaryView.setAlpha(summaryAlpha);
		setTipsAlpha(summaryAlpha);
		// Once the summary is half faded the unit caption fades in as 1 - 2 × alpha, 0.5 at alpha
		// 0.25, and the tips switch to plain icons.
		if (summaryAlpha <= 0.5f) {
			targetUnitTextView.setVisibility(View.VISIBLE);
			targetUnitTextView.setAlpha(1.0f - (2.0f * summaryAlpha));
			setTipsMode(0);
		} else {
			targetUnitTextView.setVisibility(View.INVISIBLE);
			setTipsMode(1);
		}
		uselessLayout.setY(headerY);
		chartContainer.setY(chartY);
		chartContainer.setAlpha(chartAlpha);
	}

	/**
	 * Scroll events before the view is created are ignored; the offset is replayed in
	 * onViewCreated.
	 */
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		if (isViewReady()) {
			lastScrollY = y;
			calcScrollLayout(lastScrollY);
			updateScrollLayout();
		}
	}

	private boolean isViewReady() {
		return isViewCreated;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		rootView.setLayerType(View.LAYER_TYPE_NONE, null);
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		rootView.setLayerType(View.LAYER_TYPE_NONE, null);
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	/**
	 * Unregisters the observer and receiver registered in onViewCreated and onCreateView.
	 */
	@Override
	public void onDestroy() {
		Logger.v(TAG_ID, "onDestroy:   " + rootView);
		isViewCreated = false;
		unregisterObserver();
		activityContext.unregisterReceiver(actionReceiver);
		sportSum = null;
		super.onDestroy();
	}

	/**
	 * The first layout pass is posted so it runs after the view is attached.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.v(TAG_ID, "onViewCreated:   " + view + " " + savedInstanceState);
		// Order matters: isViewCreated must be set before onScrollChanged, which ignores calls
		// without it; then the page is hidden if not shown, the chart emptied and the texts
		// filled.
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				rootView.setVisibility(View.VISIBLE);
				isViewCreated = true;
				onScrollChanged(0, lastScrollY, 0, 0);
				if (!isPageShown) {
					refreshData();
				}
				refreshChart(summaryType);
				updateStateTextView();
			}
		});
		registerObserver();
		// Label positions are refreshed again after a second.
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTipsVisibility();
			}
		}, 1000);
	}

	/**
	 * Binds views and sizes them from the screen metrics. The main-looper handler is created
	 * before anything posts, and calcLayoutSizes runs before any view is sized.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v(TAG_ID, "onCreateView:   " + savedInstanceState);
		activityContext = getActivity();
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("action.dialog.set.target.receiver");
		activityContext.registerReceiver(actionReceiver, actionFilter);
		updateHandler = new UpdateHandler(getActivity().getMainLooper());
		// With a saved state the page starts again on today's steps at scroll 0; the saved keys
		// are not read.
		if (savedInstanceState != null) {
			fragmentId = 0;
			summaryType = SummaryType.STEPS;
			timeType = TimeType.DAY;
			lastScrollY = 0;
			setFragmentId(fragmentId);
			Logger.v(TAG_ID, "savedInstanceState:" + fragmentId + "," + summaryType.name() + ","
					+ timeType.name() + "," + lastScrollY);
		}
		// A grey ring of 359 degrees with no icons, the base layer under each tip ring.
		emptyRingBitmap = BitmapCache.createRingBitmap(0, tipsIconWidth, tipsIconHeight, tipsStrokeWidth, tipsTextSize, 0,
				359, Color.argb(255, 229, 229, 229), new Bitmap[]{});
		// Climbing is shown only when the setting allows it and the watch type is 2; SportSummary
		// is told the same flag.
		showClimbing = WearableSettings.getInstance(getActivity()).isClimbingEnable()
				&& Tracker.getWatchType(getActivity().getBaseContext()) == 2;
		SportSummary.setClimbingEnabled(showClimbing);
		isWatchSleepMode = Tracker.getWatchType(getActivity().getBaseContext()) == 1;
		loadSportSum();
		// English uses "of " between value and goal, other languages "/".
		if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			unitSeparator = "of ";
		} else {
			unitSeparator = "/";
		}
		View rootView = inflater.inflate(R.layout.dashbaord_fragment_view, null);
		// The root stays invisible until the runnable posted from onViewCreated shows it.
		rootView.setVisibility(View.INVISIBLE);
		setupScrollListener(rootView);
		bindCallbacks(this);
		this.rootView = rootView;
		targetTitleImage = (ImageView) rootView.findViewById(R.id.dashboard_target_title_image_view);
		targetValueView = (TextView) rootView.findViewById(R.id.dashboard_target_value_text_view);
		targetUnitTextView = (TextView) rootView.findViewById(R.id.target_unit_text_view);
		FontHelper.applyFont(targetValueView, getActivity(), 2);
		targetUnitView = (TextView) rootView.findViewById(R.id.dashboard_target_unit_text_view);
		if ((SummaryType.SLEEP.equals(summaryType)) && !isWatchSleepMode) {
			targetUnitView.setVisibility(View.GONE);
		}
		sportLayout = (LinearLayout) rootView.findViewById(R.id.sport_layout);
		sleepLayout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
		// Three tiles in order walk, run, climb; chartLayouts lists them for orientation and width
		// changes.
		LinearLayout sportLayout1 = (LinearLayout) inflater.inflate(R.layout.dashboard_custom_view, null);
		LinearLayout sportLayout2 = (LinearLayout) inflater.inflate(R.layout.dashboard_custom_view, null);
		climbLayout = (LinearLayout) inflater.inflate(R.layout.dashboard_custom_view, null);
		chartLayouts.add(sportLayout1);
		chartLayouts.add(sportLayout2);
		chartLayouts.add(climbLayout);
		if (!showClimbing) {
			climbLayout.setVisibility(View.GONE);
		}
		View sleepTipsView1 = inflater.inflate(R.layout.dashboard_sleep_tips, null);
		View sleepTipsView2 = inflater.inflate(R.layout.dashboard_sleep_tips, null);
		// The awake tile is built but never added to the sleep layout.
		awakeTipsView = inflater.inflate(R.layout.dashboard_sleep_tips, null);
		awakeTipsView.setVisibility(View.GONE);
		sportLayout.addView(sportLayout1);
		sportLayout.addView(sportLayout2);
		if (showClimbing) {
			sportLayout.addView(climbLayout);
		}
		sportLayout.setVisibility(View.INVISIBLE);
		sleepLayout.addView(sleepTipsView1);
		sleepLayout.addView(sleepTipsView2);
		sleepLayout.setVisibility(View.INVISIBLE);
		walkValueView = (TextView) sportLayout1.findViewById(R.id.tips_value);
		FontHelper.applyFont(walkValueView, getActivity(), 2);
		climbValueView = (TextView) climbLayout.findViewById(R.id.tips_value);
		runValueView = (TextView) sportLayout2.findViewById(R.id.tips_value);
		FontHelper.applyFont(runValueView, getActivity(), 2);
		ImageView walkImageView = (ImageView) sportLayout1.findViewById(R.id.tips_image);
		walkImageView.setTag(ActivityType.WALK.name());
		registerTipsView(walkImageView);
		ImageView climbImageView = (ImageView) climbLayout.findViewById(R.id.tips_image);
		climbImageView.setTag(ActivityType.CLIMBING.name());
		registerTipsView(climbImageView);
		ImageView runImageView = (ImageView) sportLayout2.findViewById(R.id.tips_image);
		runImageView.setTag(ActivityType.RUN.name());
		registerTipsView(runImageView);
		walkUnitView = (TextView) sportLayout1.findViewById(R.id.tips_unit);
		FontHelper.applyFont(walkUnitView, getActivity(), 3);
		runUnitView = (TextView) sportLayout2.findViewById(R.id.tips_unit);
		FontHelper.applyFont(runUnitView, getActivity(), 3);
		climbUnitView = (TextView) climbLayout.findViewById(R.id.tips_unit);
		String fullText = getString(R.string.string_climbing);
		String fullText1 = getString(R.string.string_recent_walking);
		String fullText2 = getString(R.string.string_recent_runing);
		TextPaint deviceItemTextPaint = walkUnitView.getPaint();
		float size = deviceItemTextPaint.measureText(fullText);
		float size1 = deviceItemTextPaint.measureText(fullText1);
		float size2 = deviceItemTextPaint.measureText(fullText2);
		float maxSize = Math.max(Math.max(size, size1), size2);
		// The widest caption text sets the starting column width and the minimum width.
		setTipsWidth((int) maxSize);
		tipsMinWidth = (int) maxSize;
		sleepDeepView = (TextView) sleepTipsView1.findViewById(R.id.tips_value);
		FontHelper.applyFont(sleepDeepView, getActivity(), 3);
		sleepLightView = (TextView) sleepTipsView2.findViewById(R.id.tips_value);
		FontHelper.applyFont(sleepLightView, getActivity(), 3);
		sleepAwakeView = (TextView) awakeTipsView.findViewById(R.id.tips_value);
		FontHelper.applyFont(sleepAwakeView, getActivity(), 3);
		ImageView sleepDeepImageView = (ImageView) sleepTipsView1.findViewById(R.id.tips_image);
		sleepDeepImageView.setTag(SleepStage.DEEP.name());
		registerTipsView(sleepDeepImageView);
		ImageView sleepAwakeImageView = (ImageView) awakeTipsView.findViewById(R.id.tips_image);
		sleepAwakeImageView.setTag(SleepStage.AWAKE.name());
		registerTipsView(sleepAwakeImageView);
		ImageView sleepLightImageView = (ImageView) sleepTipsView2.findViewById(R.id.tips_image);
		sleepLightImageView.setTag(SleepStage.LIGHT.name());
		registerTipsView(sleepLightImageView);
		sleepDeepUnitView = (TextView) sleepTipsView1.findViewById(R.id.tips_unit);
		FontHelper.applyFont(sleepDeepUnitView, getActivity(), 3);
		sleepAwakeUnitView = (TextView) awakeTipsView.findViewById(R.id.tips_unit);
		FontHelper.applyFont(sleepAwakeUnitView, getActivity(), 3);
		sleepLightUnitView = (TextView) sleepTipsView2.findViewById(R.id.tips_unit);
		FontHelper.applyFont(sleepLightUnitView, getActivity(), 3);
		barChart = (BarChartPanel) rootView.findViewById(R.id.history_summary_chat);
		chartContainer = (ViewGroup) rootView.findViewById(R.id.history_summary_chat_layout);
		loadProgressBar = (ProgressBar) rootView.findViewById(R.id.history_load_progress_bar);
		backgroundImage = (ImageView) rootView.findViewById(R.id.view_background);
		summeryView = (DashboardSummeryView) rootView.findViewById(R.id.dashboard_summery_view);
		summeryView.setTouchEventDown(new Runnable() {
			@Override
			public void run() {
				isTapPending = true;
			}
		});
		summeryView.setBackgroundView(backgroundImage);
		cursorValueLayout = (FrameLayout) rootView.findViewById(R.id.history_value_text_layout);
		cursorValueText = (TextView) rootView.findViewById(R.id.cursor_value_textview);
		shareLayout = (FrameLayout) this.rootView.findViewById(R.id.framelayout_share);
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		screenWidth = mDisplayMetrics.widthPixels;
		calcLayoutSizes(mDisplayMetrics.heightPixels);
		Logger.i(TAG_ID, "mDisplayMetrics.heightPixels:" + mDisplayMetrics.heightPixels
				+ ",mDisplayMetrics.widthPixels:" + mDisplayMetrics.widthPixels);
		buildSummaryLabels(shareLayout);
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTipsVisibility();
			}
		}, 500);
		ImageView imageView = (ImageView) rootView.findViewById(R.id.background_image);
		uselessLayout = (ViewGroup) rootView.findViewById(R.id.linearlayout_useless);
		ImageView centerImageView = (ImageView) rootView.findViewById(R.id.center_view);
		summaryView = (ViewGroup) rootView.findViewById(R.id.summary_view);
		setViewHeight(imageView, (int) totalHeight);
		ViewGroup.LayoutParams summaryParams = summaryView.getLayoutParams();
		summaryParams.width = summaryParams.height = (int) summarySize;
		((TextView) rootView.findViewById(R.id.dashboard_target_value_text_view))
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize / 4);
		targetUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize / 14);
		FontHelper.applyFont(targetUnitView, getActivity(), 3);
		summaryView.setLayoutParams(summaryParams);
		setViewHeight(centerImageView, (int) (summarySize / 4));
		ViewGroup.LayoutParams titleparams = targetTitleImage.getLayoutParams();
		// The cast binds before the division, so a 400.7 px area gives 400 / 6 = 66 px.
		titleparams.width = titleparams.height = (int) chartAreaHeight / 6;
		targetTitleImage.setLayoutParams(titleparams);
		setViewHeight(barChart, (int) barChartHeight);
		setViewHeight(chartContainer, (int) (barChartHeight + chartPadding));
		// Chart taps refresh the texts on the main thread.
		barChart.setChickCallback(new Runnable() {
			@Override
			public void run() {
				updateHandler.post(new Runnable() {
					@Override
					public void run() {
						updateStateTextView();
					}
				});
			}
		});
		barChart.setTouchCallbacks(touchDownCallback, touchUpCallback);
		if (fragmentId == 0) {
			cursorValueLayout.setVisibility(View.VISIBLE);
		}
		// The page index is stored on the root view as its tag.
		rootView.setTag(Integer.valueOf(fragmentId));
		return rootView;
	}

	/**
	 * Places the labels of the measures other than the current one left to right in a fixed order.
	 * The x is index × screenWidth / 3 with five types, so on a 1,080 px screen with STEPS
	 * current, CALORIES sits at 0, DISTANCE at 360 and DURATION at 720.
	 */
	private Point calcLabelPoint(SummaryLabelView textView) {
		Point point = null;
		SummaryType type = (SummaryType) (textView.getTag());
		// The current measure's label gets null and is hidden; with SLEEP current every label is
		// hidden.
		if (!summaryType.equals(type)) {
			final int[] stepsOrder = {SummaryType.CALORIES.ordinal(), SummaryType.DISTANCE.ordinal(),
					SummaryType.DURATION.ordinal()};
			final int[] caloriesOrder = {SummaryType.STEPS.ordinal(), SummaryType.DISTANCE.ordinal(),
					SummaryType.DURATION.ordinal()};
			final int[] durationOrder = {SummaryType.STEPS.ordinal(), SummaryType.CALORIES.ordinal(),
					SummaryType.DISTANCE.ordinal()};
			final int[] distanceOrder = {SummaryType.STEPS.ordinal(), SummaryType.CALORIES.ordinal(),
					SummaryType.DURATION.ordinal()};
			int[] order;
			switch (summaryType) {
			case STEPS:
				order = stepsOrder;
				break;
			case CALORIES:
				order = caloriesOrder;
				break;
			case DISTANCE:
				order = distanceOrder;
				break;
			case DURATION:
				order = durationOrder;
				break;
			case SLEEP:
				return null;
			default:
				order = null;
				break;
			}
			if (order != null) {
				point = new Point();
				for (int i = 0; i < order.length; i++) {
					if (order[i] == type.ordinal()) {
						int typeCount = SummaryType.values().length;
						point.set(i * screenWidth / (typeCount - 2), 0);
						return point;
					}
				}
			}
		}
		return point;
	}

	private void updateTipsText() {
		for (SummaryType type : SummaryType.values()) {
			SummaryLabelView summaryLabel = summaryLabels.get(type.ordinal());
			if (summaryLabel != null) {
				summaryLabel.setText(getTargetText(type));
			}
		}
	}

	/**
	 * Shows each label at its computed x, or hides it when calcLabelPoint returns null.
	 */
	private void updateTipsVisibility() {
		for (SummaryType type : SummaryType.values()) {
			SummaryLabelView summaryLabel = summaryLabels.get(type.ordinal());
			if (summaryLabel != null) {
				Point point = calcLabelPoint(summaryLabel);
				if (point != null) {
					summaryLabel.setVisibility(View.VISIBLE);
					summaryLabel.setX(point.x);
				} else {
					summaryLabel.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Re-reads the unit preference and updates each non-sleep label's unit; does nothing before
	 * buildSummaryLabels has run.
	 */
	private void refreshUnits(FrameLayout shareLayout) {
		if ((summaryLabels == null) || (summaryLabels.size() == 0)) {
			return;
		}
		this.unitSystem = ProfilePrefs.getInstance(activityContext).getUnit();
		int typeCount = SummaryType.values().length;
		for (int i = 0; i < typeCount; i++) {
			if (SummaryType.values()[i].equals(SummaryType.SLEEP)) {
				continue;
			}
			SummaryLabelView textView = summaryLabels.get(SummaryType.values()[i].ordinal());
			if (textView != null) {
				textView.setTextUnit(SummaryType.values()[i].getUnitNameRes(activityContext, unitSystem));
			}
		}
	}

	/**
	 * Creates one clickable label per non-sleep measure, a third of the screen wide and 44 dp
	 * high; clicks change the measure only while the history is hidden.
	 */
	private void buildSummaryLabels(FrameLayout shareLayout) {
		if (summaryLabels == null) {
			summaryLabels = new SparseArray<SummaryLabelView>();
		} else {
			summaryLabels.clear();
		}
		this.unitSystem = ProfilePrefs.getInstance(activityContext).getUnit();
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEditMode()) {
					setSummaryTypeFromView(v);
				}
			}
		};
		int typeCount = SummaryType.values().length;
		int labelhigh = (int) WearableApplication.dpToPx(22) * 2;
		for (int i = 0; i < typeCount; i++) {
			if (SummaryType.SLEEP.equals(SummaryType.values()[i])) {
				continue;
			}
			SummaryLabelView label = new SummaryLabelView(getActivity());
			label.setTag(SummaryType.values()[i]);
			label.setTextColor(SummaryType.values()[i].getColor());
			label.setText("0");
			label.setTextUnit(SummaryType.values()[i].getUnitNameRes(activityContext, unitSystem));
			label.setLayoutParams(new ViewGroup.LayoutParams(screenWidth / (typeCount - 2), labelhigh));
			// Inserting at index 0 places each label below the layout's existing children in
			// drawing order.
			shareLayout.addView(label, 0);
			Point point = calcLabelPoint(label);
			if (point != null) {
				label.setVisibility(View.VISIBLE);
				label.setX(point.x);
			} else {
				label.setVisibility(View.INVISIBLE);
			}
			summaryLabels.put(SummaryType.values()[i].ordinal(), label);
			label.setOnClickListener(click);
		}
	}

	public void setCallbacks(Runnable touchDown, Runnable touchUp) {
		touchDownCallback = touchDown;
		touchUpCallback = touchUp;
	}

	public void onClickShare(View view) {
		if (shareLayout != null) {
			shareSnapshot(shareLayout);
		}
	}

	/**
	 * Shows a modal progress dialog, captures the share layout on a background thread and opens
	 * ShareActivity with the picture path and text, or shows a failure toast.
	 */
	private void shareSnapshot(final FrameLayout layout) {
		shareDialog = new ProgressDialog(getActivity());
		shareDialog.setCancelable(false);
		shareDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
		shareDialog.show();

		final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private String shareText;

			@Override
			protected String doInBackground(Void... params) {
				return capture(params);
			}

			@Override
			protected void onPostExecute(String result) {
				sharePicture(result);
			}

			// The share text is read on the main thread before capture: target value, unit name
			// and "!".
			@Override
			protected void onPreExecute() {
				shareText = (String) targetValueView.getText() + " "
						+ getString(summaryType.getUnitNameRes(activityContext, unitSystem)) + "!";
			}

			protected String capture(Void... params) {
				return ViewSnapshot.getInstance(activityContext)
						.captureViewWithOffset(layout, R.drawable.fitness, R.color.dashboard_bg, 90);
			}

			protected void sharePicture(String filePath) {
				if (filePath != null) {
					Intent intent = new Intent(activityContext, ShareActivity.class);
					intent.putExtra("summary_type", summaryType.getDisplayType(activityContext));
					intent.putExtra("pic_path", filePath);
					Log.i("ShareLog", "textValue = " + shareText);
					intent.putExtra("text_value", shareText);
					DashboardFragment.this.startActivity(intent);
				} else {
					Toast.makeText(activityContext, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
				}
				if (shareDialog != null && shareDialog.isShowing()) {
					shareDialog.dismiss();
					shareDialog = null;
				}
				super.onPostExecute(filePath);
			}
		}.execute();

		// Dismissing the dialog cancels the task; sharePicture itself dismisses it after the
		// result arrives.
		shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (task != null) {
					task.cancel(true);
				}
			}
		});
	}

	private static void setViewWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	private static void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * Watches the dashboard table URI and all URIs below it.
	 */
	private void registerObserver() {
		activityContext.getContentResolver().registerContentObserver(CloudProviderContract.DashboardTable.CONTENT_URI,
				true, dataObserver);
	}

	private void unregisterObserver() {
		activityContext.getContentResolver().unregisterContentObserver(dataObserver);
	}

	private void bindCallbacks(DashboardFragment fragment) {
		fragment.setCallbacks(chartTouchDown, chartTouchUp);
	}

	/**
	 * Forwards scroll changes to onScrollChanged and turns touches into taps and swipes; the
	 * thresholds are 50 px.
	 */
	private void setupScrollListener(View view) {
		DashboardScrollView sView = (DashboardScrollView) view.findViewById(R.id.dashboard_scroll_view);
		scrollView = sView;
		sView.setOnListenScrollChanged(new DashboardScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				DashboardFragment.this.onScrollChanged(l, t, oldl, oldt);
			}
		});
		sView.setOnTouchListener(new View.OnTouchListener() {
			float bottomX;
			float bottomY;
			float topX;
			float topY;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Touches are consumed while either view animates, so the scroll view does not
				// move underneath them.
				if (summeryView.isAnimating() || barChart.isAnimating()) {
					return true;
				}
				boolean handled = false;
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bottomX = e.getX();
					bottomY = e.getY();
					break;
				// Gestures are decided on finger up from the distance travelled since the down
				// event.
				case MotionEvent.ACTION_UP:
					topX = e.getX();
					topY = e.getY();
					float dx = topX - bottomX;
					float dy = topY - bottomY;
					// a tap on the summary opens the history
					if (!historyShown && isTapPending && Math.abs(dx) < 50 && Math.abs(dy) < 50) {
						scrollToHistory(null);
						isTapPending = false;
						handled = true;
						break;
					}
					// Swipes on the chart are left to the chart; in history view a horizontal
					// swipe moves to the next or previous activity measure, but not while sleep is
					// shown.
					if (!chartTouching) {
						isTapPending = false;
						chartTouching = false;
						if (historyShown) {
							if ((dx < -50) && (Math.abs(dx) > Math.abs(dy))) {
								if (!SummaryType.SLEEP.equals(summaryType)) {
									setSummaryTypeValue(summaryType.next());
								}
								handled = true;
							} else if ((dx > 50) && (Math.abs(dx) > Math.abs(dy))) {
								if (!SummaryType.SLEEP.equals(summaryType)) {
									setSummaryTypeValue(summaryType.previous());
								}
								handled = true;
							}
						}
						// A mostly vertical drag down returns to the top, one up opens the
						// history; the dominant-axis checks keep these apart from horizontal
						// swipes.
						if ((dy > 50) && (Math.abs(dy) > Math.abs(dx))) {
							scrollToTop(null);
							handled = true;
							break;
						}
						if ((dy < -50) && (Math.abs(dy) > Math.abs(dx))) {
							scrollToHistory(null);
							handled = true;
						}
					}
					break;
				default:
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * Linear 100 ms scroll to the top after cancelling any running scroll animation.
	 */
	public void scrollToTop(View v) {
		setHistoryShown(false);
		cancelScrollAnimators();
		scrollToTopAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(), 0);
		scrollToTopAnimator.setInterpolator(new LinearInterpolator());
		scrollToTopAnimator.setDuration(100);
		scrollToTopAnimator.start();
	}

	private void cancelScrollAnimators() {
		if ((scrollToTopAnimator != null) && scrollToTopAnimator.isRunning()) {
			scrollToTopAnimator.cancel();
		}
		if ((scrollToHistoryAnimator != null) && scrollToHistoryAnimator.isRunning()) {
			scrollToHistoryAnimator.cancel();
		}
	}

	public void scrollToHistory(View v) {
		setHistoryShown(true);
		cancelScrollAnimators();
		// Scrolls to the measured height of the scroll view over 200 ms.
		scrollToHistoryAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(),
				scrollView.getMeasuredHeight());
		scrollToHistoryAnimator.setInterpolator(new LinearInterpolator());
		scrollToHistoryAnimator.setDuration(200);
		scrollToHistoryAnimator.start();
	}

	@Override
	public int getItemCount() {
		return summaryType.getChartColor();
	}

	/**
	 * The history view counts as edit mode.
	 */
	@Override
	public boolean isEditMode() {
		return historyShown;
	}

	/**
	 * The UI callback is posted only when the state really changes.
	 */
	private void setHistoryShown(boolean shown) {
		if (shown != historyShown) {
			historyShown = shown;
			if ((updateHandler != null) && (uiCallback != null)) {
				updateHandler.post(uiCallback);
			}
			Logger.v(TAG_ID, "setHistroy = " + historyShown);
		}
	}

	@Override
	public void setPendingRunnable(Runnable uiCallback) {
		this.uiCallback = uiCallback;
	}

	/**
	 * Called by the host with the page's time type, index and history state. A different type or
	 * index forces a reload; only a history-state change leads to a non-forced one.
	 */
	@Override
	public void updateRecord(String type, int fragmentTimeId, boolean jump) {
		boolean reload;
		if (timeType.name().equals(type) && fragmentId == fragmentTimeId) {
			reload = false;
		} else {
			reload = true;
		}
		if (reload || (jump != isEditMode())) {
			setTimeType(type, fragmentTimeId);
			// If no load could start, for example while one runs, a reload is retried after 3
			// seconds.
			if (!updateView(reload)) {
				updateHandler.sendEmptyMessageDelayed(MSG_ID_FORCE_RELOAD_CHART, 3000);
			}
		}
		// Moves the scroll view to match the requested history state.
		if (jump != isEditMode()) {
			if (jump) {
				scrollView.showHistory();
			} else {
				scrollView.hideHistory();
			}
			setHistoryShown(jump);
		}
	}

	private void showChart() {
		if (barChart != null) {
			barChart.setVisibility(View.VISIBLE);
		}
	}

	private void showSummary() {
		if (summeryView != null) {
			summeryView.setVisibility(View.VISIBLE);
		}
	}

	private void showAll() {
		showChart();
		showSummary();
	}

	/**
	 * Hides chart and ring, cancelling their animations first.
	 */
	private void hideAll() {
		if (barChart != null) {
			if (barChart.isAnimating()) {
				barChart.cancelAnimation();
				// hide a little later so a finishing animation cannot show the chart again
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						barChart.setVisibility(View.INVISIBLE);
					}
				}, 10);
			} else {
				barChart.setVisibility(View.INVISIBLE);
			}
		}
		if (summeryView != null) {
			if (summeryView.isAnimating()) {
				summeryView.stopAnimation();
				updateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						summeryView.setVisibility(View.INVISIBLE);
					}
				}, 10);
			} else {
				summeryView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Marks the page shown and makes chart, ring and root visible.
	 */
	@Override
	public void clearEditState() {
		isPageShown = true;
		showAll();
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the page hidden; updateView then does nothing until clearEditState.
	 */
	@Override
	public void refreshData() {
		isPageShown = false;
		hideAll();
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void exitEditMode() {
		updateView(true);
	}

	@Override
	public void onStop() {
		Logger.v(TAG_ID, "onStop");
		super.onStop();
	}

	@Override
	public void onPause() {
		Logger.v(TAG_ID, "onPause");
		hideAll();
		super.onPause();
	}

	/**
	 * Re-reads watch type and climbing setting, fixes tile visibility, shows the chart at once and
	 * the ring after a second, refreshes units and requests a reload.
	 */
	@Override
	public void onResume() {
		Logger.v(TAG_ID, "onResume");
		super.onResume();
		isWatchSleepMode = Tracker.getWatchType(getActivity().getBaseContext()) == 1;
		// In sleep view the awake tile is removed from the layout.
		if (SummaryType.SLEEP.equals(summaryType)) {
			if (awakeTipsView != null) {
				awakeTipsView.setVisibility(View.GONE);
				sleepLayout.removeView(awakeTipsView);
			}
			if (isWatchSleepMode) {
				targetUnitView.setVisibility(View.VISIBLE);
			} else {
				targetUnitView.setVisibility(View.GONE);
			}
		} else {
			showClimbing = WearableSettings.getInstance(getActivity()).isClimbingEnable()
					&& Tracker.getWatchType(getActivity().getBaseContext()) == 2;
			SportSummary.setClimbingEnabled(showClimbing);
			if (climbLayout != null) {
				if (showClimbing) {
					climbLayout.setVisibility(View.VISIBLE);
					// The climb tile is added back only if it is not already a child.
					if (sportLayout.indexOfChild(climbLayout) < 0) {
						sportLayout.addView(climbLayout);
					}
				} else {
					climbLayout.setVisibility(View.GONE);
					sportLayout.removeView(climbLayout);
				}
			}
		}
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isPageShown) {
					showSummary();
				}
			}
		}, 1000);
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isPageShown) {
					showChart();
				}
			}
		}, 0);
		refreshUnits(shareLayout);
		// A reload already queued is not queued twice.
		if (!updateHandler.hasMessages(MSG_ID_FORCE_RELOAD_CHART)) {
			updateHandler.sendEmptyMessage(MSG_ID_FORCE_RELOAD_CHART);
		}
	}

	@Override
	public void onStart() {
		Logger.v(TAG_ID, "onResume");
		super.onStart();
	}

	/**
	 * Values other than 0 or 1 are ignored. A change fades the activity tiles out and in over one
	 * second and swaps the orientation while they are invisible.
	 */
	private void setTipsMode(int mode) {
		if (chartLayouts != null && (mode == 0 || mode == 1)) {
			if (tipsMode != mode) {
				if (tipsModeAnimator != null && tipsModeAnimator.isRunning()) {
					tipsModeAnimator.cancel();
				}
				// Alpha 1 to 0 to 1, so the tiles are invisible around the 500 ms midpoint.
				tipsModeAnimator = ObjectAnimator.ofFloat(sportLayout, "alpha", 1, 0, 1);
				tipsModeAnimator.setInterpolator(new LinearInterpolator());
				tipsModeAnimator.setDuration(1000);
				tipsModeAnimator.start();
				tipsModeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// switch the layout orientation while the tips are faded out
						if (sportLayout.getAlpha() <= 0.1f && (tipsMode == 0 || tipsMode == 1)) {
							boolean changed = false;
							for (LinearLayout item : chartLayouts) {
								int orientation = item.getOrientation();
								changed = tipsMode != orientation;
								item.setOrientation(tipsMode);
							}
							if (changed) {
								scheduleTipsUpdate();
							}
						}
					}
				});
			}
			// Set right after the animator starts, so the update listener sees the new mode when
			// it reorients the tiles.
			tipsMode = mode;
		}
	}

	/**
	 * Sets the value column width in each tile and remembers it for the next comparison in
	 * updateStateTextView.
	 */
	private void setTipsWidth(int width) {
		if (chartLayouts != null) {
			for (LinearLayout item : chartLayouts) {
				setViewWidth((LinearLayout) item.findViewById(R.id.value_layout), width);
			}
			tipsWidth = width;
		}
	}

	/**
	 * Its Handler uses the looper of the thread that creates the fragment, which is where change
	 * callbacks are delivered.
	 */
	private class SportDataObserver extends ContentObserver {
		long lastChangeTime = 0;
		private Object lock = new Object();
		/**
		 * Clears the summary's cached values and records when that happened, under the observer's
		 * lock.
		 */
		private Runnable refreshTask = new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					sportSum.clearValues();
					lastChangeTime = SystemClock.elapsedRealtime();
				}
			}
		};

		public SportDataObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
		}
	}

	/**
	 * Period length in days, used to scale daily goals, plus period bounds and chart slots for a
	 * page index that counts back from the current period.
	 */
	public static enum TimeType {
		DAY(1), WEEK(7), MONTH(30), YEAR(365);

		private int days;

		private TimeType(int days) {
			this.days = days;
		}

		/**
		 * Start of the period delta periods back; weeks pass 2 to weekStartMillis for Chinese and
		 * Russian and 1 for other languages.
		 */
		public long startOf(int delta) {
			long startTime = 0;
			switch (this) {
			case DAY:
				startTime = DateTimeUtil.millisDaysAgo(0 + delta);
				break;
			case WEEK:
				startTime = LanguageUtil.isChinese() || LanguageUtil.isRussian() ? DateTimeUtil.weekStartMillis(0 + delta, 2)
						: DateTimeUtil.weekStartMillis(0 + delta, 1);
				break;
			case MONTH:
				startTime = DateTimeUtil.monthStartMillis(0 + delta);
				break;
			case YEAR:
				startTime = DateTimeUtil.yearStartMillis(0 + delta);
				break;
			default:
				break;
			}
			return startTime;
		}

		/**
		 * The current period ends now; earlier periods end where the following one starts, and
		 * days one second before that.
		 */
		public long endOf(int delta) {
			long endTime = 0;
			if (delta == 0) {
				endTime = System.currentTimeMillis();
			} else {
				switch (this) {
				case DAY:
					endTime = DateTimeUtil.millisDaysAgo(0 + delta - 1) - 1000;
					break;
				case WEEK:
					endTime = LanguageUtil.isChinese() || LanguageUtil.isRussian() ? DateTimeUtil.weekStartMillis(0 + delta - 1, 2)
							: DateTimeUtil.weekStartMillis(0 + delta - 1, 1);
					break;
				case MONTH:
					endTime = DateTimeUtil.monthStartMillis(0 + delta - 1);
					break;
				case YEAR:
					endTime = DateTimeUtil.yearStartMillis(0 + delta - 1);
					break;
				default:
					break;
				}
			}
			return endTime;
		}

		/**
		 * Slots are numbered from 1: on a DAY page slot 3 starts two hours after the day's start,
		 * and year slots start at their month's start.
		 */
		public long startOfSlot(int delta, int slot) {
			long startTime = 0;
			switch (this) {
			case DAY:
				startTime = DateTimeUtil.millisDaysAgo(0 + delta) + (slot - 1) * 60 * 60 * 1000;
				break;
			case WEEK:
				startTime = LanguageUtil.isChinese() || LanguageUtil.isRussian()
						? DateTimeUtil.weekStartMillis(0 + delta, 2) + (slot - 1) * 24 * 60 * 60 * 1000
						: DateTimeUtil.weekStartMillis(0 + delta, 1) + (slot - 1) * 24 * 60 * 60 * 1000;
				break;
			case MONTH:
				startTime = DateTimeUtil.monthStartMillis(0 + delta) + (slot - 1) * 24L * 60 * 60 * 1000;
				break;
			case YEAR:
				startTime = DateTimeUtil.monthStartMillisOf(0 + delta, slot - 1);
				break;
			default:
				break;
			}
			return startTime;
		}

		/**
		 * 24 hourly slots a day, 7 a week, one per day of the month and 12 a year.
		 */
		public int slotCount(int delta) {
			int count = 0;
			switch (this) {
			case DAY:
				count = 24;
				break;
			case WEEK:
				count = 7;
				break;
			case MONTH:
				count = DateTimeUtil.daysInMonthAgo(0 + delta);
				break;
			case YEAR:
				count = 12;
				break;
			default:
				break;
			}
			return count;
		}

		/**
		 * DAY gives 86,400,000 / 24 = 3,600,000; WEEK and MONTH keep one day; YEAR gives
		 * 31,449,600,000 / 12 = 2,620,800,000, though the loaders use real month lengths for
		 * years.
		 */
		public long slotLength(int delta) {
			long length = 86400000L;
			int count = slotCount(delta);
			switch (this) {
			case DAY:
				length = 86400000L / count;
				break;
			case WEEK:
			case MONTH:
				break;
			case YEAR:
				length = 31449600000L / count;
				break;
			default:
				length = 0;
				break;
			}
			return length;
		}
	}

	/**
	 * Each measure carries a display type code for formatting and units, the divisor turning
	 * stored values into shown ones, and its decimals; sleep milliseconds over 60,000 become
	 * minutes.
	 */
	public static enum SummaryType {
		STEPS(5, 1, 0), CALORIES(4, 1000, 0), DISTANCE(3, 1000, 2), DURATION(1, 60, 0), SLEEP(2, 60000, 0);

		/**
		 * One flag is shared by all constants. The first getValue after it is set marks every
		 * constant for reload and clears the flag.
		 */
		public static boolean cacheStale = true;
		/**
		 * Goal cached from GoalPrefs; -1 means not loaded yet.
		 */
		private long cachedValue = -1;
		private final int typeCode;
		public final int divisor;
		public final int decimals;

		private SummaryType(int typeCode, int divisor, int decimals) {
			this.typeCode = typeCode;
			this.divisor = divisor;
			this.decimals = decimals;
		}

		/**
		 * Duration switches to code 6, the h:mm format, when its goal exceeds 3,600,000, which is
		 * 60 after the division by 60,000 in formatValue.
		 */
		public int getDisplayType(Context ctx) {
			return this.equals(DURATION) && getValue(ctx) > 3600000L ? 6 : typeCode;
		}

		/**
		 * Formats the daily goal. Distance is divided by 1,000, or scaled by the british ratio and
		 * rounded; duration is shown in minutes or h:mm; sleep 27,000,000 over 3,600,000 shows
		 * "7".
		 */
		public String formatValue(Context ctx, UnitSystem unit) {
			DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
			decimalFormat.setGroupingSize(3);
			String str;
			switch (this) {
			case STEPS:
				str = decimalFormat.format(getValue(ctx));
				break;
			case CALORIES:
				str = decimalFormat.format(getValue(ctx));
				break;
			case DISTANCE:
				str = unit == UnitSystem.british
						? decimalFormat.format((int) MathUtil.roundTo(getValue(ctx) * 1f / 1000f * 0.6213712096214294, 0))
						: decimalFormat.format(getValue(ctx) / 1000L);
				break;
			case DURATION:
				str = getDisplayType(ctx) == 6 ? DashboardFragment.formatValue(getValue(ctx) / 60000L, 0, 6)
						: decimalFormat.format(getValue(ctx) / 60000L);
				break;
			case SLEEP:
				str = String.format(Locale.ENGLISH, "%d", Long.valueOf((int) getValue(ctx) / 3600000L));
				break;
			default:
				str = null;
				break;
			}
			return str;
		}

		/**
		 * Loads the goal lazily; a ClassCastException from the preferences leaves 0 cached.
		 */
		public long getValue(Context ctx) {
			long value = 0;
			if (cacheStale) {
				for (SummaryType type : values()) {
					type.cachedValue = -1;
				}
				cacheStale = false;
			}
			if (cachedValue < 0) {
				GoalPrefs prefs = GoalPrefs.getInstance(ctx);
				try {
					switch (this) {
					case STEPS:
						value = prefs.getDailySteps();
						break;
					case CALORIES:
						value = prefs.getDailyCalories();
						break;
					case DISTANCE:
						value = prefs.getDailyDistance();
						break;
					case DURATION:
						value = prefs.getDailyDuration();
						break;
					case SLEEP:
						value = prefs.getDailySleep();
						break;
					default:
						break;
					}
				} catch (ClassCastException e) {
					Logger.w(TAG, "", e);
				}
				cachedValue = value;
			}
			return cachedValue;
		}

		public int getColor() {
			int color;
			switch (this) {
			case STEPS:
				color = Color.argb(255, 35, 187, 232);
				break;
			case CALORIES:
				color = Color.argb(255, 238, 104, 108);
				break;
			case DISTANCE:
				color = Color.argb(255, 70, 189, 101);
				break;
			case DURATION:
				color = Color.argb(255, 248, 151, 26);
				break;
			case SLEEP:
				color = Color.argb(255, 203, 112, 241);
				break;
			default:
				color = Color.BLACK;
				break;
			}
			return color;
		}

		public int getIconRes() {
			int res;
			switch (this) {
			case STEPS:
				res = R.drawable.steps_large;
				break;
			case CALORIES:
				res = R.drawable.clories_large;
				break;
			case DISTANCE:
				res = R.drawable.distance_large;
				break;
			case DURATION:
				res = R.drawable.duration_large;
				break;
			case SLEEP:
				res = R.drawable.sleep_large;
				break;
			default:
				res = 0;
				break;
			}
			return res;
		}

		public int getNameRes() {
			int res;
			switch (this) {
			case STEPS:
				res = R.string.string_goals_steps;
				break;
			case CALORIES:
				res = R.string.string_goals_calories;
				break;
			case DISTANCE:
				res = R.string.string_goals_distance;
				break;
			case DURATION:
				res = R.string.string_goals_duration;
				break;
			case SLEEP:
				res = R.string.string_goals_sleep;
				break;
			default:
				res = 0;
				break;
			}
			return res;
		}

		/**
		 * The unit resource depends on the display type, so a duration goal above the threshold
		 * gets the code 6 unit.
		 */
		public int getUnitNameRes(Context context, UnitSystem unit) {
			return ActivityType.getUnitNameResId(getDisplayType(context), unit);
		}

		public int getChartColor() {
			int color;
			switch (this) {
			case STEPS:
				color = Color.argb(255, 35, 187, 232);
				break;
			case CALORIES:
				color = Color.argb(255, 238, 104, 108);
				break;
			case DISTANCE:
				color = Color.argb(255, 70, 189, 101);
				break;
			case DURATION:
				color = Color.argb(255, 248, 151, 26);
				break;
			case SLEEP:
				color = Color.argb(255, 203, 112, 241);
				break;
			default:
				color = Color.BLACK;
				break;
			}
			return color;
		}

		/**
		 * Never moves onto SLEEP: DURATION.next() returns DURATION. previous() stops at STEPS.
		 */
		public SummaryType next() {
			SummaryType[] values = SummaryType.values();
			int idx = ordinal() + 1;
			return idx < SLEEP.ordinal() ? values[idx] : this;
		}

		public SummaryType previous() {
			SummaryType[] values = SummaryType.values();
			int idx = ordinal() - 1;
			return idx >= 0 ? values[idx] : this;
		}
	}

	/**
	 * Main-thread dispatcher for the three message codes.
	 */
	class UpdateHandler extends Handler {
		public UpdateHandler(Looper looper) {
			super(looper);
		}

		/**
		 * A Handler built without a looper uses the looper of the constructing thread.
		 */
		public UpdateHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_UPDATE_CHART:
				scheduleTipsUpdate();
				break;
			case MSG_ID_FORCE_RELOAD_CHART:
				updateView(false);
				break;
			// Pulls a pending delayed reload forward to run at once; does nothing when none is
			// pending.
			case MSG_ID_RETRY_FORCE_RELOAD_MSG:
				if (updateHandler.hasMessages(MSG_ID_FORCE_RELOAD_CHART)) {
					updateHandler.removeMessages(MSG_ID_FORCE_RELOAD_CHART);
					updateHandler.sendEmptyMessage(MSG_ID_FORCE_RELOAD_CHART);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Posted to the handler by updateTipsView; run sets whatever bitmap the field holds at that
	 * moment, so a later redraw's bitmap wins.
	 */
	private class TipsItem implements Runnable {
		String key;
		ImageView imageView;
		Bitmap bitmap;

		@Override
		public void run() {
			if ((bitmap != null) && (imageView != null)) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
