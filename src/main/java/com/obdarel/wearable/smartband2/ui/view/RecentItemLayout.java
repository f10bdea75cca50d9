/*
 * Shows one entry of a recent-activity timeline as a custom row view and keeps pools of spare rows
 * and data records for reuse. setItem reads a DataItem, whose values sit in a string map under
 * fixed key names, and fills the inflated children along one of three paths: heart rate, sleep or
 * sport, or medal and emotional pulse. It also draws the action icon, whose shape and height
 * depend on the activity's duration. onMeasure then adds up child sizes to find the row size and a
 * centre point, and onLayout places every child by its id around that centre. A row is filled by
 * obtain and setItem, then measured and laid out, and handed back by recycle; the row pool and the
 * DataItem pool each sit behind their own lock.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.Achievements.Medal;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.sync.HealthDataType;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Places children by view id, not by child order, so the layout XML only needs to supply views
 * with the ids handled in onMeasure and onLayout. The action image is the anchor: timestamps, the
 * line and the distance circle sit to its left, and the title sits to its right.
 */
public class RecentItemLayout extends ViewGroup {
    /**
     * Log tag for this class and for DataItem; the nested class can read it because it is a static
     * member.
     */
    private static final String TAG = RecentItemLayout.class.getSimpleName() + "Tag";
    /**
     * Both content sizes are rebuilt from scratch on every onMeasure and cleared again when the
     * row is pooled.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * Field initialisers run right after the super constructor, so getResources() already has the
     * context and each dp size is converted once per instance; the int cast drops fractions, e.g.
     * 12 dp at density 1.5 is 18.0 and becomes 18 px.
     */
    private final int smallPadding = (int) this.dpToPx(12);
    private final int iconSize = (int) this.dpToPx(32);
    private final int gapSmall = (int) this.dpToPx(10);
    private final int lineGap = (int) this.dpToPx(5);
    /**
     * Space between the action image and the title: 2 dp plus half the icon, e.g. at density 2
     * this is 4 + 64/2 = 36 px.
     */
    private final int iconOffsetX = (int) this.dpToPx(2) + this.iconSize/2;
    /**
     * The 5 dp value is cast to pixels first and then halved with integer division, e.g. density
     * 1.5 gives 7 px and then 3.
     */
    private final int halfGap = (int) this.dpToPx(5) / 2;
    private final int halfGapBottom = (int) this.dpToPx(5) / 2;
    /**
     * Width of the short grey line bitmap that links the icon to the distance circle.
     */
    private final int lineWidth = (int) this.dpToPx(20);
    /**
     * Side of the round distance backdrop; half of it is also the downward shift used for rows
     * that span two days.
     */
    private final int dotSize = (int) this.dpToPx(38);
    private final int heightTall = (int) this.dpToPx(105);
    private final int heightMedium = (int) this.dpToPx(63);
    /**
     * The lower and upper heights of the duration bar, used for activities of 20 to 120 minutes;
     * longer ones always use the maximum.
     */
    private final int barMinHeight = (int) this.dpToPx(90);
    private final int barMaxHeight = (int) this.dpToPx(136);
    private final int textMargin = (int) this.dpToPx(21);
    /**
     * The action image's centre inside this view, set in onMeasure and read by onLayout through
     * the getters below.
     */
    private int centerX = 0;
    private int centerY = 0;
    /**
     * The vertical centre sits halfway down the measured content height.
     */
    private final float centerRatio = 0.5f;
    private final Context context;
    /**
     * The bound record; null once the row has been reset for the pool.
     */
    protected RecentItemLayout.DataItem item;
    /**
     * Offset inside the row that the caller marks with setShowPos; -1 means unset.
     */
    private int showPos = -1;
    private DisplayMetrics metrics;
    /**
     * Set by setItem when a sport row with a distance spans two days. It adds 30 dp in onMeasure,
     * moves both timestamps in onLayout and keeps recycle from pooling the row.
     */
    private boolean needsExtraSpace = false;
    /**
     * Side output of loadHealthRecordCount: how many of the loaded records are heartbeat records.
     */
    private int heartRateCount;

    /**
     * Every constructor keeps the context: obtain compares it to decide whether pooled rows may be
     * reused, and the click handler uses it to start the detail dialogs.
     */
    public RecentItemLayout(final Context context) {
        super(context);
        this.context = context;
    }

    public RecentItemLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RecentItemLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Stores an offset from the row's top; getShowPos converts it to the parent's coordinates.
     */
    public void setShowPos(final int pos) {
        this.showPos = pos;
    }

    /**
     * Only meaningful after layout, e.g. top 300 and offset 40 give 340; before setShowPos the
     * offset is -1.
     */
    public int getShowPos() {
        return this.getTop() + this.showPos;
    }

    /**
     * Needs a bound item; on a pooled row item is null and this throws NullPointerException, as
     * getTimeEnd does.
     */
    public long getTimeStamp() {
        return this.item.startTime;
    }

    public long getTimeEnd() {
        return this.item.endTime;
    }

    /**
     * Both ends are inclusive and pos is in parent coordinates, e.g. with top 100 and bottom 250
     * both 100 and 250 count as visible.
     */
    public boolean isPositionVisible(final int pos) {
        return pos >= this.getTop() && pos <= this.getBottom();
    }

    /**
     * Binds a record to the children inflated from the recent_item layout, so findViewById must
     * find them. Fills times, icon and click target first, then follows one branch chosen by label
     * 0. Called once per bind; a row from the pool starts from the state set by setChildNull.
     */
    public void setItem(final RecentItemLayout.DataItem item) {
        this.item = item;
        final TextView tvTimestamp = (TextView) this.findViewById(R.id.timestamp_text_view);
        final TextView tvTimeend = (TextView) this.findViewById(R.id.timesend_text_view);
        // A missing 12/24 setting counts as 12-hour, as does the value "12".
        final String str = android.provider.Settings.System.getString(this.context.getContentResolver(),
                Settings.System.TIME_12_24);
        boolean is12Hour = false;
        if (str == null || (str != null && str.equals("12"))) {
            is12Hour = true;
        }
        tvTimestamp.setText(DateTimeUtil.formatTimeOfDay(is12Hour, item.startTime));
        tvTimeend.setText(DateTimeUtil.formatTimeOfDay(is12Hour, item.endTime));
        final ImageView image = (ImageView) this.findViewById(R.id.action_image);
        // createActionBitmap returns null when drawing fails; the image then shows nothing.
        image.setImageBitmap(createActionBitmap(item));
        // Each bind shows the title block and hides the type block, whatever the branch below.
        LinearLayout action_type_layout = (LinearLayout) findViewById(R.id.action_type_layout);
        LinearLayout action_title = (LinearLayout) findViewById(R.id.action_title);
        action_title.setVisibility(View.VISIBLE);
        action_type_layout.setVisibility(View.GONE);
        // Medal and emotional-pulse rows open a different dialog from all other rows. The item
        // goes in as a Parcelable extra, and writeToParcel only carries the two times and the
        // extras map.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if ((item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.ahieve_unlock_medal)))
                        || (item.getLabel(DataItem.ActionsIndex).equals(getResources().getString(R.string.emotional_pulse_menu)))) {
                    Intent action = new Intent(context, ActivityNonSportDetailDialog.class);
                    action.putExtra("item", item);
                    context.startActivity(action);
                } else {
                    Intent it = new Intent(context, ActivityDetailDialog.class);
                    it.putExtra("item", item);
                    context.startActivity(it);
                }
            }
        });
        LinearLayout heart_detail = (LinearLayout) this.findViewById(R.id.heart_detail_layout);
        LinearLayout distance_detail = (LinearLayout) this.findViewById(R.id.distance_detail_layout);
        LinearLayout step_detail = (LinearLayout) this.findViewById(R.id.step_detail_layout);
        LinearLayout cal_detail = (LinearLayout) this.findViewById(R.id.cal_detail_layout);
        LinearLayout action_time_tag_layout = (LinearLayout) this.findViewById(R.id.action_time_tag_layout);
        LinearLayout action_name_layout = (LinearLayout) this.findViewById(R.id.action_name_layout);
        LinearLayout heart_rate_title = (LinearLayout) this.findViewById(R.id.heart_rate_title);
        final RelativeLayout rlDistance = (RelativeLayout) this.findViewById(R.id.distance_layout);
        final TextView tvLabel = (TextView) this.findViewById(R.id.action_text_view);
        final TextView action_name = (TextView) this.findViewById(R.id.action_name);
        final TextView tvDuration = (TextView) this.findViewById(R.id.action_time);
        final TextView tvDistance = (TextView) this.findViewById(R.id.distance_text_view);
        final TextView time_detail = (TextView) this.findViewById(R.id.time_detail_view);
        final TextView distance_detail_view = (TextView) this.findViewById(R.id.distance_detail_view);
        final TextView step_detail_view = (TextView) this.findViewById(R.id.step_detail_view);
        final TextView action_unit = (TextView) this.findViewById(R.id.action_unit);
        ImageView action_line_view = (ImageView) this.findViewById(R.id.action_line);
        // The short link line uses a cached bitmap of lineWidth pixels.
        action_line_view.setImageBitmap(this.createLineBitmap(this.lineWidth));
        ImageView time_detail_img = (ImageView) this.findViewById(R.id.time_detail_img);
        ImageView distance_detail_img = (ImageView) this.findViewById(R.id.distance_detail_img);
        ImageView step_detail_img = (ImageView) this.findViewById(R.id.step_detail_img);
        final ImageView iv = (ImageView) this.findViewById(R.id.distance_circle_image);
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.action_layout);
        final LinearLayout.LayoutParams rowParam = (LinearLayout.LayoutParams) layout.getLayoutParams();
        ImageView sport_heart = (ImageView) this.findViewById(R.id.sport_heart);
        // Label 0 is the action name and chooses the branch below.
        final String labelAction = item.getLabel(0);
        // Heart-rate rows: a start before the end means a measured range and shows three values.
        // Otherwise the row is a single reading, shown from label 1.
        if (item.isHealthRate(context)) {
            if (item.startTime < item.endTime) {
                heart_rate_title.setVisibility(View.VISIBLE);
                action_name_layout.setVisibility(View.GONE);
                TextView rate_max = (TextView) this.findViewById(R.id.rate_max);
                TextView rate_min = (TextView) this.findViewById(R.id.rate_min);
                TextView rate_avg = (TextView) this.findViewById(R.id.rate_avg);
                // In a range row the slots are reused: the maximum is in the distance slot, the
                // average in the kcal slot and the minimum in the summary slot.
                rate_max.setText(item.getLabel(DataItem.DistanceValueIndex));
                rate_avg.setText(item.getLabel(DataItem.KcalValueIndex));
                rate_min.setText(item.getLabel(DataItem.Summery));
            } else {
                if (item.getLabel(1) != "") {
                    action_name.setTextColor(item.getDotColor());
                    action_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    action_name.setText(item.getLabel(1));
                    action_unit.setVisibility(View.VISIBLE);
                } else {
                    action_name.setText(item.getLabel(1));
                    action_unit.setVisibility(View.GONE);
                }
                // A single reading has no end time and no link line.
                action_line_view.setVisibility(View.GONE);
                tvTimeend.setVisibility(View.GONE);
                heart_rate_title.setVisibility(View.GONE);
                action_name_layout.setVisibility(View.VISIBLE);
            }
            // Heart-rate rows never show a duration or a distance circle.
            tvDuration.setVisibility(View.GONE);
            rlDistance.setVisibility(View.GONE);
        } else if (!(labelAction.equals(getResources().getString(R.string.ahieve_unlock_medal)))
                && !labelAction.equals(getResources().getString(R.string.emotional_pulse_menu))) {
            heart_rate_title.setVisibility(View.GONE);
            action_name_layout.setVisibility(View.VISIBLE);

            int count = 0;
            // load health heart info
            count = loadHealthRecordCount(item.startTime, item.endTime);
            item.heartRateCount = heartRateCount;
            // Which heart icon shows. For a workout, more records than heartbeat records gives
            // heart_3_little, e.g. 3 records with 2 heartbeats. Otherwise more than one record
            // gives heart_2_little and exactly one keeps heart_small. For other actions, 2 or more
            // heartbeats give heart_2_little, exactly 1 keeps heart_small and 0 hides the icon.
            if (count > 0) {
                sport_heart.setVisibility(View.VISIBLE);
                sport_heart.setImageResource(R.drawable.heart_small);
                if (labelAction.equals(getResources().getString(R.string.string_recent_workout))) {
                    if (count > heartRateCount) {
                        sport_heart.setImageResource(R.drawable.heart_3_little);
                    } else if (count > 1) {
                        sport_heart.setImageResource(R.drawable.heart_2_little);
                    }
                } else {
                    if (heartRateCount > 1) {
                        sport_heart.setImageResource(R.drawable.heart_2_little);
                    } else if (heartRateCount < 1) {
                        sport_heart.setVisibility(View.GONE);
                    }
                }
            } else {
                sport_heart.setVisibility(View.GONE);
            }

            // The duration slot holds seconds; formatDurationText turns it into workout clock time
            // or hours and minutes.
            String duration = formatDurationText(item.getLabel(DataItem.DurationValueIndex));
            action_name.setTextColor(item.getDotColor());
            tvLabel.setTextColor(item.getDotColor());
            tvLabel.setText(item.getLabel(0));
            action_name.setText(item.getLabel(0));
            tvDuration.setText(duration);

            UnitSystem unitSystem = ProfilePrefs.getInstance(context).getUnit();
            // One text row is the detail font's height from its top to its descent, plus 4 dp.
            // action_layout is sized in whole rows of it, e.g. 30 px at density 2 gives 38 px, so
            // five rows are 190 px.
            Paint paint = new Paint();
            paint.setTextSize(time_detail.getTextSize());
            Paint.FontMetrics fm = paint.getFontMetrics();
            metrics = new DisplayMetrics();
            metrics = (context.getApplicationContext()).getResources().getDisplayMetrics();
            float textHeight = (float) Math.ceil(fm.descent - fm.top) + 4 * metrics.density;
            Log.d("TAG", "textHeight = " + textHeight + "metric.density = " + metrics.density);

            // A row that crosses midnight gets a date tag above it: today, yesterday or the
            // formatted start date.
            if (!DateTimeUtil.isSameDay(item.endTime, item.startTime)) {
                action_time_tag_layout.setVisibility(View.VISIBLE);
                final TextView tvDate = (TextView) this.findViewById(R.id.action_date_text_view);
                final ImageView actionLineView = (ImageView) this.findViewById(R.id.action_time_tag_line);
                final String strDate = DateTimeUtil.formatDateOnly(context, item.startTime);
                final String strItemDate = DateTimeUtil.formatIsoDate(item.startTime);
                // Today and yesterday are found by comparing ISO date strings; yesterday is now
                // minus 24 hours.
                final String strToday = DateTimeUtil.formatIsoDate(System.currentTimeMillis());
                final String strYesterday = DateTimeUtil.formatIsoDate(
                        System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                // The tag's divider spans the full screen width.
                final WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
                final DisplayMetrics metric = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metric);
                actionLineView.setImageBitmap(this.createLineBitmap(metric.widthPixels));

                if (strItemDate.equals(strToday)) {
                    tvDate.setText(this.getContext().getString(R.string.today));
                } else if (strItemDate.equals(strYesterday)) {
                    tvDate.setText(this.getContext().getString(R.string.yesterday));
                } else {
                    tvDate.setText(strDate);
                }
            }
            // Sleep rows reuse the slots: duration holds the total, the step slot deep sleep, the
            // distance slot light sleep and the summary slot interrupted time. All are in seconds,
            // and dividing by 60.0 gives minutes. Each of these labels must hold an integer
            // string, or Integer.valueOf throws.
            if (labelAction.equals(getResources().getString(R.string.string_goals_sleep))) {
                double sleepDuration, deepLeep, lightSleep, interrupSleep;
                sleepDuration = (Integer.valueOf(item.getLabel(DataItem.DurationValueIndex))) / 60.0;
                deepLeep = (Integer.valueOf(item.getLabel(DataItem.StepValueIndex))) / 60.0;
                lightSleep = (Integer.valueOf(item.getLabel(DataItem.DistanceValueIndex))) / 60.0;
                interrupSleep = (Integer.valueOf(item.getLabel(DataItem.Summery))) / 60.0;
                double roundSleepDuration = MathUtil.roundTo(sleepDuration, 0);
                double roundDeepLeep = MathUtil.roundTo(deepLeep, 0);
                double roundLightSleep = MathUtil.roundTo(lightSleep, 0);
                double roundInterrupSleep = MathUtil.roundTo(interrupSleep, 0);
                double deltaValue = roundSleepDuration
                        - (roundDeepLeep + roundLightSleep);
                // Make the two phases add up to the rounded total by adjusting the smaller one.
                if (deltaValue != 0) {
                    // E.g. total 61, deep 25 and light 35 differ by 1; deep is the smaller, so it
                    // becomes 61 - 35 = 26.
                    if (roundDeepLeep >= roundLightSleep) {
                        roundLightSleep = roundSleepDuration - roundDeepLeep;
                    } else {
                        roundDeepLeep = roundSleepDuration - roundLightSleep;
                    }
                }
                formatDurationText(item.getLabel(DataItem.DurationValueIndex));
                tvTimeend.setVisibility(View.VISIBLE);

                // In sleep rows the three detail lines show deep, light and interrupted sleep,
                // with sleep icons in place of time, distance and step icons.
                tvDuration.setText(formatMinutesText(roundSleepDuration));
                time_detail_img.setImageResource(R.drawable.icon_108_31);
                distance_detail_img.setImageResource(R.drawable.icon_110);
                step_detail_img.setImageResource(R.drawable.icon_108);

                time_detail.setText(formatMinutesText(roundDeepLeep));
                distance_detail_view.setText(formatMinutesText(roundLightSleep));
                step_detail_view.setText(formatMinutesText(roundInterrupSleep));

                rlDistance.setVisibility(View.GONE);
                action_line_view.setVisibility(View.GONE);
                // Sleep rows use three text rows, since they have no speed or heart line.
                rowParam.height = (int) textHeight * 3;
            } else {
                time_detail_img.setImageResource(R.drawable.recent_time);
                distance_detail_img.setImageResource(R.drawable.recent_distance_image);
                step_detail_img.setImageResource(R.drawable.recent_step);
                tvLabel.setTextColor(item.getDotColor());
                action_name.setTextColor(item.getDotColor());
                time_detail.setText(duration);

                // Sport rows start at five text rows; one row is removed further down when there
                // is no heart rate.
                rowParam.height = (int) textHeight * 5;

                // The distance slot holds whole metres; without it the link line and the speed
                // line are hidden.
                if (item.getLabel(DataItem.DistanceValueIndex) != null
                        && !item.getLabel(DataItem.DistanceValueIndex).equals("")) {
                    int generalDistance = Integer.valueOf(item.getLabel(DataItem.DistanceValueIndex));
                    DecimalFormat df = new DecimalFormat("0.00");
                    String distanceText;
                    // Imperial units multiply metres by 3.28 for feet and round half up with +0.5
                    // before the int cast, e.g. 1000 m gives 3280 ft. Past 5280 ft the value
                    // switches to miles with two decimals, e.g. 2000 m gives 6560 ft, which is
                    // 1.24 mi.
                    if (UnitSystem.british == unitSystem)
                    {
                        float generalDistanceFloat = generalDistance * 3.28f;
                        String tempDistance = Integer.toString((int) ((generalDistanceFloat) + 0.5) ) + " " + getResources().getString(R.string.str_foot) ;
                        distanceText = Integer.toString((int) ((generalDistanceFloat) + 0.5) ) + "\n" + getResources().getString(R.string.str_foot);

                        if (generalDistanceFloat > 5280) {
                            generalDistanceFloat = generalDistanceFloat / 5280;
                            Log.d(TAG, "distanceFloat: " + generalDistanceFloat);
                            String tempDf = df.format(generalDistanceFloat);
                            tempDistance = tempDf + " " +
                            getResources().getString(R.string.length_units_mi);
                            distanceText = tempDf + "\n" + getResources().getString(R.string.length_units_mi);
                        }
                    }
                    else {
                        String tempDistance = Integer.toString(generalDistance) + " " + getResources().getString(R.string.length_units_m);
                        distanceText = Integer.toString(generalDistance) + "\n" + getResources().getString(R.string.length_units_m);
                        // Metric rows show metres up to 1000, so exactly 1000 stays "1000 m";
                        // above that they show kilometres with two decimals, e.g. 1500 gives 1.50.
                        if (generalDistance > 1000) {
                            float distanceFloat = (float) generalDistance / 1000;
                            Log.d(TAG, "distanceFloat: " + distanceFloat);
                            String tempDf = df.format(distanceFloat);
                            tempDistance = tempDf + " " + getResources().getString(R.string.length_units);
                            distanceText = tempDf + "\n" + getResources().getString(R.string.length_units);
                        }
                    }
                    // Speed needs the duration in seconds: metres × 3.6 / seconds gives km/h, e.g.
                    // 5000 m in 1800 s is 10.0 km/h. Imperial divides by 1.609, giving 6.2 mph.
                    // One decimal, rounded half up.
                    if (item.getLabel(DataItem.DurationValueIndex) != null
                            && !item.getLabel(DataItem.DurationValueIndex).equals("")) {
                        int durationTemp = Integer.valueOf(item.getLabel(DataItem.DurationValueIndex));
                        DecimalFormat speedText = new DecimalFormat("0.0");
                        speedText.setRoundingMode(RoundingMode.HALF_UP);

                        float SpeedFloat = (float) generalDistance * 3.6f / durationTemp;
                        if (UnitSystem.british == unitSystem)
                        {
                        distance_detail_view.setText(speedText.format((SpeedFloat / 1.609f)) + " " +
                                getResources().getString(R.string.string_recent_speed_unit_mph));

                        }
                        else{
                        distance_detail_view.setText(speedText.format(SpeedFloat) + " " +
                        getResources().getString(R.string.speed_units_km_pre_hour));
                        }
                    } else {
                        distance_detail.setVisibility(View.GONE);
                    }

                    // The distance text sits on a round backdrop of dotSize pixels.
                    iv.setImageDrawable(createCircleDrawable(item));
                    tvDistance.setText(distanceText);

                    // For rows that span two days, the circle and the line drop by half the dot to
                    // clear the date tag. The flag makes the next onMeasure add 30 dp of height,
                    // and requestLayout makes sure that measure happens.
                    if (!DateTimeUtil.isSameDay(item.endTime, item.startTime)) {
                        rlDistance.setTranslationY(dotSize / 2);
                        action_line_view.setTranslationY(dotSize / 2);
                        needsExtraSpace = true;
                        requestLayout();
                    }
                } else {
                    action_line_view.setVisibility(View.GONE);
                    distance_detail.setVisibility(View.GONE);
                }
                if (item.getLabel(DataItem.StepValueIndex) != "") {
                    step_detail_view.setText(item.getLabel(DataItem.StepValueIndex) + " " + getResources().getString(R.string.steps));
                } else {
                    step_detail.setVisibility(View.GONE);
                }
                // The heart line shows the value in the minimum-rate slot; without one the row
                // loses one text row of height.
                if (item.hasHeartRates()) {
                    Log.d(TAG, "item.hasHeartRates():" + item.getLabel(DataItem.HealthRateMinValueIndex));
                    heart_detail.setVisibility(View.VISIBLE);
                    final TextView heart_rate_text_view = (TextView) heart_detail
                            .findViewById(R.id.heart_text_view);
                    heart_rate_text_view.setText(item.getLabel(DataItem.HealthRateMinValueIndex));
                } else {
                    heart_detail.setVisibility(View.GONE);
                    rowParam.height = (int) (rowParam.height - textHeight);
                }
            }

            TextView kcal_text_view = (TextView) this.findViewById(R.id.kcal_text_view);
            // Kcal text is shown with the calorie unit right after it, with no space; an empty or
            // missing value hides the whole kcal line.
            String kcal = item.getLabel(DataItem.KcalValueIndex);
            if (kcal != null
                    && !kcal.equals("")) {
                kcal_text_view.setText(kcal + getResources().getString(R.string.string_unit_calories_Cal));
            } else {
                cal_detail.setVisibility(View.GONE);
            }

            // Applies the row count set above, e.g. 5 rows, or 4 when there is no heart rate.
            layout.setLayoutParams(rowParam);
        } else {
            // Medal and emotional-pulse rows show only a title next to the icon. For a medal,
            // label 1 holds the medal's id, which is turned into its name resource.
            if (labelAction.equals(getResources().getString(R.string.ahieve_unlock_medal))) {
                String medal = item.getLabel(1);
                String strMedal = null;
                action_name.setText(getResources().getString(findAchievementValue(medal)));
                strMedal = getResources().getString(findAchievementValue(medal));
                if (strMedal == null) {
                    strMedal = " ";
                }
                TextPaint paint = action_name.getPaint();
                float strMedalWidth = paint.measureText(strMedal);
                // Half the screen minus the icon and its offset, e.g. a 1080 px screen at density
                // 3: 540 - 96 - 54 = 390 px.
                int addWidthLimit = getResources().getDisplayMetrics().widthPixels / 2
                        - iconSize - iconOffsetX;
                // Too wide: break the text at the last space that leaves a fitting first line.
                if (strMedalWidth >= addWidthLimit) {
                    char[] temp = strMedal.trim().toCharArray();
                    loop:
                    for (int i = (temp.length - 1); i >= 0; i--) {
                        if (temp[i] == ' ') {
                            float tmpWidth = paint.measureText(strMedal.substring(0, i));
                            Log.d(TAG, "------leave text width: " + tmpWidth + "; limit width:"
                                    + addWidthLimit);
                            if (tmpWidth >= addWidthLimit) {
                                continue loop;
                            } else {
                                Log.d(TAG, "---------black location at: " + i);
                                temp[i] = '\n';
                                action_name.setText(String.valueOf(temp));
                                break loop;
                            }

                        }
                    }
                }
            } else {
                // Emotional pulse: label 1 holds the text itself, and it is wrapped by the same
                // rule as medal names.
                action_name.setText(item.getLabel(1));
                String achievementValue = item.getLabel(1);
                if (achievementValue == null) {
                    achievementValue = " ";
                }
                TextPaint paint = action_name.getPaint();
                float strMedalWidth = paint.measureText(achievementValue);
                int addWidthLimit = getResources().getDisplayMetrics().widthPixels / 2
                        - iconSize - iconOffsetX;
                if (strMedalWidth >= addWidthLimit) {
                    char[] temp = achievementValue.trim().toCharArray();
                    loop:
                    for (int i = (temp.length - 1); i >= 0; i--) {
                        if (temp[i] == ' ') {
                            float tmpWidth = paint.measureText(achievementValue.substring(0, i));
                            Log.d(TAG, "------leave text width: " + tmpWidth + "; limit width:"
                                    + addWidthLimit);
                            if (tmpWidth >= addWidthLimit) {
                                continue loop;
                            } else {
                                Log.d(TAG, "---------black location at: " + i);
                                temp[i] = '\n';
                                action_name.setText(String.valueOf(temp));
                                break loop;
                            }

                        }
                    }
                }
            }
            // These rows have no times, duration, distance or link line, only the coloured title.
            action_name.setTextColor(item.getDotColor());
            tvTimestamp.setVisibility(View.GONE);
            tvTimeend.setVisibility(View.GONE);
            tvDuration.setVisibility(View.GONE);
            rlDistance.setVisibility(View.GONE);
            action_line_view.setVisibility(View.GONE);
            heart_rate_title.setVisibility(View.GONE);
            action_name_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts the health records in a time section and stores how many of them
     * are heartbeat records in heartRateCount.
     * 
     * @param begin
     *            begin time of time section.
     * @param end
     *            end time of time section.
     * @return the number of health records found, 0 if none or on error.
     */
    private int loadHealthRecordCount(long begin, long end) {
        int cloudUserHealthInfosSize = 0;
        // Cleared before the query, so a failing query leaves both counts at 0.
        heartRateCount = 0;
        try {
            final List<CloudUserHealthInfo> cloudUserHealthInfos = HealthDataOperations
                    .selectHealthInfo(context.getContentResolver(), begin, end);
            Logger.info(TAG, "cloudUserHealthInfos.size :"
                    + (cloudUserHealthInfos != null ? cloudUserHealthInfos.size() : null));
            if (cloudUserHealthInfos != null) {
                if ((cloudUserHealthInfos.size() > 0)) {
                    // The total is stored before the loop. An exception inside the loop is caught
                    // below, so the total is still returned, with only the heartbeat records
                    // counted so far.
                    cloudUserHealthInfosSize = cloudUserHealthInfos.size();
                    for (CloudUserHealthInfo c : cloudUserHealthInfos) {
                        Log.d(TAG, "c.getType(): " + c.getType());
                        // Type names are compared ignoring case.
                        if ((c.getType()).equalsIgnoreCase("heartbeat")) {
                            heartRateCount++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception:" + e);
        }
        return cloudUserHealthInfosSize;
    }

    /**
     * Linear search of the Medal values by id string; returns 0 when no id matches.
     */
    private int findAchievementValue(final String name) {
        int rtn = 0;
        for (final Medal medal : Medal.values()) {
            if (medal.getIdString().equals(name)) {
                rtn = medal.getNameRes();
                break;
            }
        }
        return rtn;
    }

    /**
     * 0 for an unbound row.
     */
    public int getShowType() {
        return this.item != null ? this.item.getShowType() : 0;
    }

    /**
     * Height starts with the two half gaps, plus 30 dp for rows that span two days. Width starts
     * at the title offset. Each visible child is measured with the parent's size but UNSPECIFIED
     * mode and then added by id. centerX is the image's half width plus the widths of the
     * timestamp, gap, line gap and distance block that sit to its left. E.g. widths 64, 100, gap
     * 20, line gap 10, distance 76 give 32 + 120 + 10 + 76 = 238.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.contentWidth = this.iconOffsetX;
        this.contentHeight = this.halfGap + this.halfGapBottom;
        
        if (this.needsExtraSpace) {
            this.contentHeight = this.halfGap + this.halfGapBottom + (int) this.dpToPx(30);
        }

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthSpecMode != MeasureSpec.UNSPECIFIED) {
        }
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
        }

        // The parent's sizes pass through with UNSPECIFIED mode, so children report their full
        // wanted size.
        final int maxWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.UNSPECIFIED);
        final int maxHeight = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);

        int count = this.getChildCount();

        // Without children the default ViewGroup measure is used.
        if (count == 0) {
            super.onMeasure(maxWidth, maxHeight);
            return;
        }

        for (int i = 0; i < count; i++) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(maxWidth, maxHeight);
                switch (child.getId()) {
                    // This case sets centerX outright rather than adding to it, so the image must
                    // come before the children that add their widths to centerX.
                    case R.id.action_image:
                        this.contentHeight += child.getMeasuredHeight();
                        if (this.contentWidth != widthMeasureSpec) {
                            this.contentWidth += child.getMeasuredWidth();
                            this.centerX = child.getMeasuredWidth() / 2;
                        }
                        break;
                    case R.id.timestamp_text_view:
                        if(this.contentWidth != widthMeasureSpec){
                            this.contentWidth += child.getMeasuredWidth() + this.gapSmall;
                            this.centerX += child.getMeasuredWidth() + this.gapSmall;
                        }
                        this.contentHeight += child.getMeasuredHeight();
                        break;
                    case R.id.action_line:
                        if (this.contentWidth != widthMeasureSpec) {
                            this.contentWidth += this.lineGap;
                            this.centerX += this.lineGap;
                        }
                        break;
                    case R.id.distance_layout:
                        if (this.contentWidth != widthMeasureSpec){
                            this.contentWidth += child.getMeasuredWidth();
                            this.centerX += child.getMeasuredWidth();
                        }
                        break;
                    // The title and type blocks replace the height with gaps plus their own height
                    // when they are taller than the height so far.
                    case R.id.action_title:
                        if (this.contentHeight < child.getMeasuredHeight()){
                            this.contentHeight = halfGap + halfGapBottom + child.getMeasuredHeight();
                        }
                        if (this.contentWidth != widthMeasureSpec){
                            this.contentWidth += child.getMeasuredWidth();
                        }
                        break;
                    case R.id.action_type_layout:
                        if (this.contentHeight < child.getMeasuredHeight()){
                            this.contentHeight = halfGap + halfGapBottom + child.getMeasuredHeight();
                        }
                        if (this.contentWidth != widthMeasureSpec){
                            this.contentWidth += child.getMeasuredWidth();
                        }
                        break;
                    // Rows with a date tag take the offered width and put the icon's centre in its
                    // middle, whatever the left-side children added before.
                    case R.id.action_time_tag_layout:
                        this.contentWidth = widthMeasureSpec;
                        this.centerX = MeasureSpec.getSize(widthMeasureSpec) / 2;
                        break;
                    default:
                        break;
                }
            }
        }
        // E.g. a content height of 150 puts the centre at 75.
        this.centerY = (int) (this.centerRatio * this.contentHeight);
        setMeasuredDimension(resolveSize(this.contentWidth, widthMeasureSpec),
                resolveSize(this.contentHeight, heightMeasureSpec));
    }

    public int getCenterPosY() {
        return this.centerY;
    }

    public int getCenterPosX() {
        return this.centerX;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = 0;
        int childTop = 0;
        int childRight = 0;
        int lineChildLeftGap = 0;
        int childWidth = 0;
        int childHeight = 0;
        int childBottom = 0;
        int timestampWidth = 0;
        int imageLeft = 0;
        int imageTop = 0;
        
        int count = this.getChildCount();
        if (count == 0)
            return; // Nothing to lay out.
        // Children are placed around the action image; childRight/childBottom keep the image's right and bottom edges.
        for (int i = 0; i < count; i++) {
            final View child = this.getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            switch (child.getId()) {
                case R.id.action_image:
                    // Also keeps the image's right and bottom edges and its top-left corner, which
                    // the later cases use; so the image has to be laid out before them.
                    childLeft = this.getCenterPosX() - child.getMeasuredWidth() / 2;
                    childTop = this.getCenterPosY() - child.getMeasuredHeight() / 2;
                    childRight = getCenterPosX() + child.getMeasuredWidth() / 2;
                    childBottom = this.getCenterPosY() + child.getMeasuredHeight() / 2;
                    imageTop = this.getCenterPosY() - child.getMeasuredHeight() / 2;
                    imageLeft = childLeft;
                    break;
                case R.id.timestamp_text_view:
                    // E.g. an image bottom of 107 and a 40 px timestamp give a top of 87; rows
                    // that span two days move it up another 4 dp.
                    childTop = childBottom - child.getMeasuredHeight() / 2;
                    if(this.needsExtraSpace) {
                        childTop = childBottom - child.getMeasuredHeight() / 2 - (int) this.dpToPx(4);
                    }
                    childLeft = imageLeft - this.gapSmall - child.getMeasuredWidth();
                    // Saved so that the line's width below can include the timestamp's width; this
                    // needs the timestamp to be laid out before the line.
                    timestampWidth = child.getMeasuredWidth();
                    break;
                case R.id.timesend_text_view:
                    childTop = imageTop - child.getMeasuredHeight() / 2;
                    if(this.needsExtraSpace) {
                        // For two-day rows the end time sits wholly above the image instead of
                        // straddling its top edge.
                        childTop = imageTop - child.getMeasuredHeight();
                    }
                    childLeft = imageLeft - this.gapSmall - child.getMeasuredWidth();
                    break;
                case R.id.action_line:
                    childTop = this.getCenterPosY() - child.getMeasuredHeight() / 2;
                    // The line reaches from the distance block to the image: gap, timestamp width
                    // and line gap, e.g. 20 + 100 + 10 = 130 px.
                    lineChildLeftGap = this.gapSmall + timestampWidth + this.lineGap;
                    childLeft = imageLeft - lineChildLeftGap;
                    break;
                case R.id.distance_layout:
                    childTop = this.getCenterPosY() - child.getMeasuredHeight() / 2;
                    childLeft = imageLeft - lineChildLeftGap - child.getMeasuredWidth();
                    break;
                case R.id.action_title:
                    childTop = this.getCenterPosY() - child.getMeasuredHeight() / 2;
                    // The title starts iconOffsetX to the right of the image's right edge.
                    childLeft = this.iconOffsetX + childRight;
                    break;
                case R.id.action_type_layout:
                    childTop = this.halfGapBottom;
                    childLeft = this.iconOffsetX + childRight;
                    break;
                case R.id.action_time_tag_layout:
                    childTop = this.getCenterPosY() - child.getMeasuredHeight();
                    childLeft = 0;
                    break;
                default:
                    break;
            }
            // The line is stretched to the computed gap instead of its measured width.
            if (child.getId() == R.id.action_line) {
                child.layout(childLeft, childTop, childLeft + lineChildLeftGap, childTop + childHeight);
            } else {
                child.layout(childLeft, childTop, childWidth + childLeft, childTop + childHeight);
            }
            // Only matters for a child whose id has no case above: it keeps the previous left edge
            // and goes below the previous child, plus halfGap.
            childTop += childHeight + this.halfGap;
        }
    }

    /**
     * Display metrics cached on the first dpToPx call and shared by all instances.
     */
    private static DisplayMetrics sharedMetrics = null;

    /**
     * E.g. at density 2.0, 32 dp gives 64.0 px; callers cast the result to int.
     */
    public float dpToPx(final int dp) {
        if (sharedMetrics == null) {
            sharedMetrics = getResources().getDisplayMetrics();
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, sharedMetrics);
    }

    /**
     * Picks the icon by action. A heart-rate range gets the heart drawable and a single reading
     * gets the action's icon, both drawn at 30×27 dp. A medal gets its small image at 40 dp, and
     * an emotional pulse gets the EmotionManager bitmap for label 9. Any other action gets a
     * coloured shape whose size follows its duration. Any exception is logged and null is
     * returned.
     */
    public Bitmap createActionBitmap(final RecentItemLayout.DataItem item) {
        final int iconSize = this.iconSize;
        try {
            Bitmap bitmap = null;
            if (item.isHealthRate(context)) {
                if (item.startTime < item.endTime) {
                    bitmap = scaleBitmap(
                            BitmapCache.getResourceBitmap(R.drawable.recent_heart_2),
                            (int) this.dpToPx(30), (int) this.dpToPx(27));
                } else
                    bitmap = scaleBitmap(item.getActionBitmap(), (int) this.dpToPx(30),
                            (int) this.dpToPx(27));
            } else if (item.getLabel(DataItem.ActionsIndex).equals(
                    getResources().getString(R.string.ahieve_unlock_medal))) {
                bitmap = scaleBitmap(
                        this.findAchievementBitmap(item
                                .getLabel(DataItem.Summery)),
                        (int) this.dpToPx(40), (int) this.dpToPx(40));
            } else if (item.getLabel(DataItem.ActionsIndex).equals(
                    getResources().getString(R.string.emotional_pulse_menu))) {
                String otherInfo = item.getLabel(DataItem.OtherInfoIndex);
                EmotionManager mEmotionManager = new EmotionManager(context);
                bitmap = mEmotionManager.getTimelineBitmap(otherInfo);
            } else {
                // Seconds are cut to whole minutes, e.g. 1199 s gives 19, so a circle; 7260 s
                // gives 121, so a full-height bar.
                final int timeduration = (Integer.valueOf(item.getLabel(DataItem.DurationValueIndex))) / 60;
                Log.d(TAG, "timeduration: " + timeduration);
                final Bitmap bmp = item.getIconBitmap(context);

                // Under 20 minutes: a filled circle in the dot colour with the white icon centred
                // on it. The cache key is the label's hash plus 1, apart from the +2 to +4 keys
                // used for the bar shapes.
                if (timeduration < 20) {
                    final int s = iconSize;
                    bitmap = BitmapCache.getHashedBitmap(bmp, s, s,
                            item.getLabel(DataItem.ActionsIndex).hashCode() + 1);
                    final RectF rect = new RectF(0, 0, s, s);
                    final Canvas canvas = new Canvas(bitmap);
                    final Paint paint = new Paint();
                    paint.setColor(item.getDotColor());
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawCircle(s / 2, s / 2, s / 2, paint);
                    canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2, (s - bmp.getHeight()) / 2,
                            paint);
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();

                } else if (timeduration > 120) {
                    final int s = iconSize;
                    final int d = this.barMaxHeight;
                    bitmap = BitmapCache.getHashedBitmap(bmp, s, d,
                            item.getLabel(DataItem.ActionsIndex).hashCode() + 2);
                    final RectF rect = new RectF(0, 0, s, d);
                    final Canvas canvas = new Canvas(bitmap);
                    final Paint paint = new Paint();
                    paint.setColor(item.getDotColor());
                    // An undefined dot colour comes back as 0; only the long bar replaces it with
                    // green.
                    if (item.getDotColor() == 0) {
                        paint.setColor(Color.GREEN);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawRoundRect(rect, (int) this.dpToPx(30), (int) this.dpToPx(25), paint);
                    final Paint paintBmp = new Paint();
                    if (item.getLabel(DataItem.ActionsIndex).equals(
                            getResources().getString(R.string.string_goals_sleep))) {
                        // Sleep that crosses midnight gets a white diagonal line through the bar,
                        // starting 1 dp outside the left edge, and its icon near the top at 15 dp
                        // instead of in the middle.
                        if (!DateTimeUtil.isSameDay(item.endTime, item.startTime)) {
                            paintBmp.setColor(Color.WHITE);
                            paintBmp.setStrokeWidth(8);
                            canvas.drawLine((int) this.dpToPx(-1),
                                    (d / 2 + (int) this.dpToPx(10)), s + 1,
                                    (d / 2 - (int) this.dpToPx(10)), paintBmp);
                            canvas.drawBitmap(bmp,
                                    (s - bmp.getWidth()) / 2,
                                    (int) this.dpToPx(15),
                                    paintBmp);
                        } else {
                            canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2,
                                    (d - bmp.getHeight()) / 2, paintBmp);
                        }
                    } else {
                        canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2,
                                (d - bmp.getHeight()) / 2, paintBmp);
                    }
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();

                } else {
                    final int s = iconSize;
                    // Bar height grows linearly between the minimum and maximum height for 20..120 minutes.
                    final int d = this.barMinHeight
                            + (timeduration - 20) * (this.barMaxHeight - this.barMinHeight) / 100;
                    // Same-day and two-day bars use different keys, since only two-day sleep bars
                    // carry the diagonal line.
                    final int y = DateTimeUtil.isSameDay(item.endTime, item.startTime) ? 3 : 4;
                    bitmap = BitmapCache.getHashedBitmap(RecentItemLayout.class, s, d,
                            item.getLabel(DataItem.ActionsIndex).hashCode() + y);
                    final RectF rect = new RectF(0, 0, s, d);
                    final Canvas canvas = new Canvas(bitmap);
                    final Paint paint = new Paint();
                    paint.setColor(item.getDotColor());
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    canvas.drawRoundRect(rect, (int) this.dpToPx(30), (int) this.dpToPx(25), paint);
                    if (item.getLabel(DataItem.ActionsIndex).equals(
                            getResources().getString(R.string.string_goals_sleep))) {
                        if (!DateTimeUtil.isSameDay(item.endTime, item.startTime)) {
                            paint.setColor(Color.WHITE);
                            paint.setStrokeWidth(8);
                            canvas.drawLine((int) this.dpToPx(-1), (d / 2 + (int) this.dpToPx(10)),
                                    s + 1, (d / 2 - (int) this.dpToPx(10)), paint);
                            canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2,
                                    (int) this.dpToPx(15),
                                    paint);
                        } else {
                            canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2,
                                    (d - bmp.getHeight()) / 2, paint);
                        }
                    } else {
                        canvas.drawBitmap(bmp, (s - bmp.getWidth()) / 2, (d - bmp.getHeight()) / 2,
                                paint);
                    }
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();
                }
            }
            return bitmap;
        } catch (final Exception e) {
            Log.w(TAG, "get line action bitmap error!" + e);
        }
        return null;
    }

    /**
     * Returns null when no medal matches; scaleBitmap then throws on the null source, and
     * createActionBitmap's catch turns that into a null icon.
     */
    private Bitmap findAchievementBitmap(final String name) {
        Bitmap rtn = null;
        for (final Medal medal : Medal.values()) {
            if (medal.getIdString().equals(name)) {
                rtn = BitmapCache.getResourceBitmap(medal.getSmallImageRes());
                break;
            }
        }
        return rtn;
    }

    /**
     * A grey line along the top pixel row of a 2 dp tall bitmap of the given width; it returns
     * null if drawing throws.
     */
    public Bitmap createLineBitmap(final int width) {
        try {
            final int s = width;
            final int d = (int) this.dpToPx(2);
            Bitmap bitmap = BitmapCache.getHashedBitmap(RecentItemLayout.class, s, d, 0);
            final Canvas canvas = new Canvas(bitmap);

            final Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawLine(0, 0, s, 0, paint);
            return bitmap;
        } catch (final Exception e) {
            Log.w(TAG, "get line bitmap error!" + e);
        }
        return null;
    }

    /**
     * A dotSize filled circle in a fixed opaque light colour, wrapped as a drawable for the
     * distance backdrop.
     */
    public Drawable createCircleDrawable(final RecentItemLayout.DataItem item) {
        final int s = this.dotSize;
        final int d = this.dotSize;
        try {
            final int color = Color.argb(255, 0xEE, 0xF3, 0xF4);
            Bitmap bitmap = BitmapCache.getHashedBitmap(RecentItemLayout.class, s, d, 0);
            final Canvas canvas = new Canvas(bitmap);

            final Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawCircle(s / 2, d / 2, s / 2, paint);
            return new BitmapDrawable(getResources(), bitmap);
        } catch (final Exception e) {
            Log.w(TAG, "get drawable error!" + e);
        }
        return null;
    }

    /**
     * Reads label 0 of the bound item, so setItem must have set it. Input is seconds. Workouts
     * show clock time, e.g. 3725 gives 01:02:05. Other actions show minutes, e.g. 5400 gives "1
     * hour 30 min". Empty or null input gives a single space.
     */
    private String formatDurationText(String str) {
        String resultString = " ";
        Log.d(TAG, "distance: " + str);
        if (str != null && !str.equals("")) {
            if (item.getLabel(0).equals(getResources().getString(R.string.string_recent_workout))) {
                int d = Integer.valueOf(str);
                resultString = String.format("%02d:%02d:%02d", d / 3600, (d / 60) % 60, d % 60);
            } else {
                int temp = Integer.valueOf(str) / 60;
                int hour = temp / 60;
                // Anything but sleep shows at least one minute.
                if (!(item.getLabel(0).equals(getResources().getString(R.string.string_goals_sleep)))
                        && temp == 0) {
                    temp = 1;
                }
                // E.g. 30 s cuts to 0 minutes and shows as 1 min for sport, but 0 min for sleep.
                resultString = (Integer.toString(temp)) + " " + getResources().getString(R.string.smartband_recent_min);
                if (hour > 0) {
                    long min = temp % 60;
                    resultString = Long.toString(hour) + " " + getResources().getString(R.string.smartband_recent_hour)
                            + " " + Long.toString(min) + " " + getResources().getString(R.string.smartband_recent_min);
                }
            }
            return resultString;
        }
        return resultString;
    }

    /**
     * Minutes to text, with the fraction rounded by %.0f: 95.0 gives hour 1 and 35 min, and 45.0
     * gives just the minutes. The "%.0f " pattern puts two spaces before the unit.
     */
    private String formatMinutesText(double minutes) {
        String resultString;
        double doubleTemp = minutes;
        long hour = (int) doubleTemp / 60;
        if (hour > 0) {
            double min = doubleTemp - hour * 60;
            resultString = Long.toString(hour) + " " + getResources().getString(R.string.smartband_recent_hour)
                    + " " + String.format("%.0f ", min) + " " + getResources().getString(R.string.smartband_recent_min);
        } else {
                resultString = String.format("%.0f ", doubleTemp) + " " + getResources().getString(R.string.smartband_recent_min);
        }
        return resultString;
    }

    /**
     * Draws the source bitmap scaled into a bitmap of the given size; a size of 0 keeps the source's.
     */
    public static Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
        int oldWidth = source.getWidth();
        int oldHeight = source.getHeight();
        if (newHeight == 0) {
            newHeight = oldHeight;
        }
        if (newWidth == 0) {
            newWidth = oldWidth;
        }
        // The cache is asked for a target of the new size, keyed on the source with key 0. Bitmap
        // filtering smooths the scaled pixels, and the whole source rect is stretched into the
        // whole target rect.
        Bitmap newImg = BitmapCache.getHashedBitmap(source, newWidth, newHeight, 0);
        Canvas retCanvas = new Canvas(newImg);
        Paint paint = new Paint();
        paint.setDither(false);
        paint.setFilterBitmap(true);

        Rect newRect = new Rect();
        Rect oldRect = new Rect();
        newRect.set(0, 0, newWidth, newHeight);
        oldRect.set(0, 0, oldWidth, oldHeight);
        retCanvas.drawBitmap(source, oldRect, newRect, paint);
        return newImg;
    }

    // Recycled instances, linked through nextInPool.
    static RecentItemLayout recyclePool;
    /**
     * Guards recyclePool and poolSize, which the UI thread and the detach hook both change.
     */
    private static Object poolLock = new Object();
    /**
     * While true, recycling a row that is already pooled throws instead of being ignored.
     */
    private static boolean throwOnReuse = true;
    /**
     * The pool holds at most 200 rows; rows past that are reset but not kept.
     */
    static int poolSize;
    /**
     * Bit 1 is set while the row sits in the pool and cleared by obtain.
     */
    int useFlags;
    RecentItemLayout nextInPool;

    /**
     * @param context
     *            : Context for one layout
     * @param parent
     *            : the parent passed to the inflater when no recycled instance is available.
     * @return : the instance of RecentItemLayout
     */
    public static RecentItemLayout obtain(final Context context, final ViewGroup parent) {
        synchronized (poolLock) {
            // Takes the head of the pool when there is one and clears its pooled flag; otherwise a
            // fresh view is inflated from the recent_item layout. A pool built under another
            // context (an earlier activity) is dropped rather than reused.
            if (recyclePool != null && recyclePool.context != context) {
                recyclePool = null;
                poolSize = 0;
            }
            if (recyclePool != null) {
                RecentItemLayout result = recyclePool;
                recyclePool = result.nextInPool;
                result.nextInPool = null;
                result.useFlags = 0; // clear any flags
                poolSize--;
                return result;
            }
        }
        // Inflated outside the lock; with attachToRoot false the parent only supplies layout
        // params, and the caller adds the row.
        return (RecentItemLayout) LayoutInflater.from(context).inflate(R.layout.recent_item, parent, false);
    }

    /**
     * True while the row is in the pool, since resetForPool sets bit 1 and obtain clears it.
     */
    boolean isInUse() {
        return ((useFlags & 1) == 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The window of a destroyed activity is going away: the pool drops its views so the
        // static field does not keep that activity alive.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            synchronized (poolLock) {
                recyclePool = null;
                poolSize = 0;
            }
        }
    }

    /**
     * Rows flagged needsExtraSpace are never reset or pooled. Recycling a row that is already
     * pooled throws, because throwOnReuse is true.
     */
    public void recycle() {
        if (!this.needsExtraSpace) {

            if (this.isInUse()) {
                Logger.warn(TAG, "This Object cannot be recycled because it is still in use." + poolSize + " " + this);
                if (throwOnReuse) {
                    throw new IllegalStateException(
                            "This message cannot be recycled because it is still in use.");
                }
                return;
            }
            this.resetForPool();
        }
    }

    /**
     * Clears the row's state, clears its listeners and the children's contents, and marks it
     * pooled. It is pushed onto the pool only while fewer than 200 rows are kept.
     */
    void resetForPool() {
        useFlags = 1;
        contentWidth = 0;
        contentHeight = 0;
        centerX = 0;
        centerY = 0;
        showPos = -1;
        if (item != null)
            item = null;
        heartRateCount = 0;
        needsExtraSpace = false;
        setOnClickListener(null);
        RecentItemLayout.setChildNull(RecentItemLayout.this);
        synchronized (poolLock) {
            if (poolSize < 200) {
                nextInPool = recyclePool;
                recyclePool = this;
                poolSize++;
            }
        }
    }

    /**
     * Walks the child tree. The heart, date-tag, unit and type views are hidden again; every other
     * child is made visible and has its text or bitmap cleared. A child ViewGroup is cleared
     * recursively unless its id is one of the hidden ones.
     */
    private static void setChildNull(ViewGroup p) {
        int count = p.getChildCount();
        for (int i = 0; i < count; i++) {
            View _child = p.getChildAt(i);
            _child.setOnClickListener(null);
            if (_child.getId() == R.id.heart_rate_title || _child.getId() == R.id.sport_heart
                    || _child.getId() == R.id.heart_detail_layout
                    || _child.getId() == R.id.action_time_tag_layout
                    || _child.getId() == R.id.action_unit
                    || _child.getId() == R.id.action_type_layout) {
                _child.setVisibility(View.GONE);
            } else {
                _child.setVisibility(View.VISIBLE);
                if (_child instanceof TextView) {
                    ((TextView) _child).setText(null);
                }
                if (_child instanceof ImageView) {
                    ((ImageView) _child).setImageBitmap(null);
                } else if (_child instanceof ViewGroup) {
                    setChildNull((ViewGroup) _child);
                }
            }
        }
    }

    /**
     * One timeline record, with its values stored as strings in extras under fixed key names. It
     * sorts newest first, can be passed inside intents and has its own pool.
     */
    public static class DataItem implements Parcelable,Comparable {

        @Override
        public int compareTo(Object another) {
            return this.compareByStart((DataItem) another);
        }

        /**
         * Positions in labels; getLabel and setLabel turn them into the keys of extras. The
         * distance, kcal, summary, step and duration slots are reused for sleep and heart values,
         * as setItem shows.
         */
        public static final int ActionsIndex = 0;
        public static final int Summery = 1;
        public static final int KcalValueIndex = 2;
        public static final int ActionColor = 3;
        public static final int HealthRateMinValueIndex = 4;
        public static final int HealthRateMAXValueIndex = 5;
        public static final int DistanceValueIndex = 6;
        public static final int StepValueIndex = 7;
        public static final int DurationValueIndex = 8;
        public static final int OtherInfoIndex = 9;
        /**
         * A separate pool from the row pool, capped at 200, with the same in-pool flag in
         * useFlags.
         */
        static DataItem poolHead;
        static int poolSize;
        DataItem nextInPool;
        int useFlags;
        private static Object poolLock = new Object();
        private static boolean throwOnReuse = true;

        public long startTime;
        public long endTime;
        /**
         * Key names set by the constructor and never changed; pooling clears the values, not the
         * keys.
         */
        public final String[] labels = new String[10];
        public HashMap<String, String> extras = new HashMap<String, String>();
        private int pendingFlag = 0;

        private int showType = 0;

        private int marker = 0;


        /**
         * Copied in by setItem and read by hasValidHeartRates; it is not parceled.
         */
        private int heartRateCount = 0;

        /**
         * Takes the pool head and clears its pooled flag, or creates a new record. The record's
         * extras were cleared when it was pooled.
         */
        public static DataItem obtain() {
            synchronized (poolLock) {
                if (poolHead != null) {
                    DataItem result = poolHead;
                    poolHead = result.nextInPool;
                    result.nextInPool = null;
                    result.useFlags = 0; // clear any flags
                    poolSize--;
                    return result;
                }
            }
            return new DataItem();
        }

        boolean isInUse() {
            return ((useFlags & 1) == 1);
        }

        /**
         * Recycling an item that is already pooled throws, since throwOnReuse is true.
         */
        public void recycle() {
            if (this.isInUse()) {
                if (throwOnReuse) {
                    throw new IllegalStateException(
                            "This message cannot be recycled because it is still in use.");
                }
                return;
            }
            this.resetForPool();
        }

        /**
         * Clears values, times and flags but keeps the key names, so every getLabel returns null
         * until it is set again.
         */
        void resetForPool() {
            useFlags = 1;
            if (extras != null)
                extras.clear();
            startTime = 0;
            endTime = 0;
            pendingFlag = 0;
            heartRateCount = 0;
            showType = 0;
            marker =0;
            synchronized (poolLock) {
                if (poolSize < 200) {
                    nextInPool = poolHead;
                    poolHead = DataItem.this;
                    poolSize++;
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeLong(this.startTime);
            dest.writeLong(this.endTime);
            dest.writeMap(this.extras);
        }

        public DataItem setTimes(final long start, final long end) {
            this.startTime = start;
            this.endTime = end;
            this.pendingFlag = 0;
            return this;
        }

        /**
         * E.g. index 6 looks up "DistanceValueIndex". An index of 10 or more gives "", a missing
         * key gives null, and a negative index throws ArrayIndexOutOfBoundsException.
         */
        public String getLabel(final int i) {
            return i < this.labels.length ? this.extras.get(this.labels[i]) : "";
        }

        /**
         * Indexes of 10 or more are ignored without notice.
         */
        public void setLabel(final int i, final String s) {
            if (i < this.labels.length) {
                this.extras.put(this.labels[i], s);
            }
        }
        public void setShowType(final int type) {
            this.showType = type;
        }

        public int getShowType() {
            return this.showType;
        }

        /**
         * Newest first: a start of 2000 compared with 1000 gives -1, so it sorts ahead.
         */
        public int compareByStart(DataItem another) {
            return this.startTime > another.startTime ? -1
                    : this.startTime < another.startTime ? 1 : 0;
        }

        DataItem() {
            this.labels[0] = "Actions";
            this.labels[1] = "Summery";
            this.labels[2] = "KcalValue";
            this.labels[3] = "ActionColor";
            this.labels[4] = "HealthRateMinValueIndex";
            this.labels[5] = "HealthRateMAXValueIndex";
            this.labels[6] = "DistanceValueIndex";
            this.labels[7] = "StepValueIndex";
            this.labels[8] = "DurationValueIndex";
            this.labels[9] = "OtherInfoIndex";
        }

        /**
         * Matches either the enum constant name or its localised name from the context.
         */
        public boolean isHealthRate(Context c) {
            final String message = getLabel(DataItem.ActionsIndex);
            return HealthDataType.HEALTH_RATE.name().equals(message)
                    || HealthDataType.HEALTH_RATE.getName(c).equals(message);
        }

        public boolean hasHeartRates() {
            String rateNow = getLabel(DataItem.HealthRateMinValueIndex);
            return (rateNow != null && !"".equals(rateNow));
        }

        /**
         * Needs both heartbeat records counted by setItem and a value in the minimum-rate slot.
         */
        public boolean hasValidHeartRates() {
            return (this.heartRateCount > 0 && hasHeartRates());
        }

        /**
         * The colour slot holds a decimal int; a missing or non-numeric value is logged and gives
         * 0, which is fully transparent.
         */
        public int getDotColor() {
            int color = 0;
            try {
                color = Integer.valueOf(getLabel(DataItem.ActionColor));
            } catch (final NullPointerException | NumberFormatException e1) {
                Log.w(TAG, "not define dot color ", e1);
            }
            return color;
        }

        public Bitmap getActionBitmap() {
            return BitmapCache.getIconBitmap(getLabel(0));
        }

        /**
         * Maps the action label to a white activity drawable. Sleep, running, walking and climbing
         * each have their own. A workout picks by label 9 (RUN, WALK or CLIMBING) and keeps the
         * running figure when that label is missing or unmatched. Any other action passes 0 to the
         * cache; a failing lookup returns null.
         */
        public Bitmap getIconBitmap(Context context) {
            int drawid = R.drawable.running_person_white;
            Bitmap bitmap = null;
            Log.d(TAG, "getItemString(ActionsIndex): " + getLabel(ActionsIndex));
            if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_goals_sleep))) {
                drawid = R.drawable.sleep_white;
            } else {
                if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_recent_runing))) {
                    drawid = R.drawable.running_person_white;
                } else {
                    if (getLabel(ActionsIndex).equals(context.getResources().getString(R.string.string_recent_workout))) {
                        Log.d(TAG, "getItemString(OtherInfoIndex): " + getLabel(OtherInfoIndex));
                        if (getLabel(OtherInfoIndex) == null ) {
                            drawid =  R.drawable.running_person_white;
                        } else if ("RUN".equals(getLabel(OtherInfoIndex))) {
                            drawid = R.drawable.running_person_white;
                        } else if ("WALK".equals(getLabel(OtherInfoIndex))) {
                            drawid = R.drawable.walking_person_white;
                        } else if("CLIMBING".equals(getLabel(OtherInfoIndex))) {
                            drawid = R.drawable.climb_person_white;
                        }
                    } else {
                        if (getLabel(ActionsIndex).equals(
                                context.getResources().getString(R.string.string_recent_walking))) {
                            drawid = R.drawable.walking_person_white;
                        } else if (getLabel(ActionsIndex).equals(
                                context.getResources().getString(R.string.string_climbing))) {
                            drawid = R.drawable.climb_person_white;
                        } else {
                            drawid = 0;
                        }
                    }
                }
            }
            try {
                Log.d(TAG, "drawid: " + drawid);
                bitmap = BitmapCache.getResourceBitmap(drawid);
            } catch (Exception e) {
                Log.e(TAG, "get action image error!");
            }
            return bitmap;
        }

        /**
         * Rebuilds an item from a pooled one. Java evaluates arguments left to right, so the first
         * readLong is the start time and the second the end time, matching writeToParcel. The read
         * map then replaces extras.
         */
        public static final Parcelable.Creator<RecentItemLayout.DataItem> CREATOR = new Creator<RecentItemLayout.DataItem>() {

                @Override
                public DataItem createFromParcel(final Parcel source) {
                    final RecentItemLayout.DataItem item = RecentItemLayout.DataItem
                            .obtain().setTimes(source.readLong(), source.readLong());
                    item.extras = source.readHashMap(HashMap.class.getClassLoader());
                    return item;
                }

                @Override
                public DataItem[] newArray(final int size) {
                    return new DataItem[size];
                }
            };

    }

}
