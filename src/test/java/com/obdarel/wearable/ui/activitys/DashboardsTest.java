package com.obdarel.wearable.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.AchievementShareActivity;
import com.obdarel.wearable.smartband2.achievement.Achievements;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.ui.activities.EmotionShareActivity;
import com.obdarel.wearable.smartband2.ui.activities.HeartRateActivity;
import com.obdarel.wearable.smartband2.ui.activities.NewGoalsActivity;
import com.obdarel.wearable.smartband2.ui.activities.ShareActivity;
import com.obdarel.wearable.smartband2.ui.view.ActivityDetailDialog;
import com.obdarel.wearable.smartband2.ui.view.ActivityNonSportDetailDialog;
import com.obdarel.wearable.smartband2.ui.view.HeartRateHistoryChart;
import com.obdarel.wearable.smartband2.ui.view.RecentItemLayout;
import com.obdarel.wearable.smartband2.ui.view.ShareMenuPopup;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.ui.dashboard.DashboardFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The dashboards of MoveActivity (the screen the app's start leads to once a band is set up), over
 * rows put into the app's own provider the way a sync stores them.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class DashboardsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        // Each test is a fresh start of the app, but statics outlive a test here: the cached
        // summaries hold the previous test's application, and the timeline's view pool its activity.
        SportSummary.clearAll();
        Field pool = RecentItemLayout.class.getDeclaredField("recyclePool");
        pool.setAccessible(true);
        pool.set(null, null);
    }

    /** A dashboard row halfway through today so far. */
    private void addActivity(String action, int steps, int calories, float meters, int seconds) {
        long dayStart = DateTimeUtil.currentDayStart();
        addRow(dayStart + (System.currentTimeMillis() - dayStart) / 2, action, steps, calories, meters, seconds);
    }

    /** A dashboard row starting at the given time (stored in seconds, as the sync stores them). */
    private void addRow(long time, String action, int steps, int calories, float meters, int seconds) {
        long start = time / 1000;
        CloudDashboardData row = CloudDashboardData.obtain();
        row.setUserId(CloudRequest.getUserId());
        row.setActionType(action);
        row.setStartTime(start);
        row.setEndTime(start + seconds);
        row.setSteps(steps);
        row.setCalories(calories);
        row.setDistance(meters);
        row.setDurations(seconds);
        CloudDashboardData.insert(app.getContentResolver(), row);
    }

    /** Starts MoveActivity and waits for its first tab, as a user sees it before touching a tab. */
    private View start() {
        MoveActivity activity = Robolectric.buildActivity(MoveActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        StandInBand.runUntil(() -> root.findViewById(R.id.dashboard_scroll_view) != null, 5000);
        StandInBand.runUntil(() -> false, 500);
        return root;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, int id, String value) {
        return value.equals(text(root, id));
    }

    @Test
    public void todayRingShowsStoredStepsAndRefreshesWhenSyncEnds() {
        addActivity("WALK", 3000, 120000, 2100, 1800);
        addActivity("RUN", 1200, 90000, 1500, 600);
        View root = start();

        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "4,200"), 20000));
        assertTrue(text(root, R.id.dashboard_target_unit_text_view).endsWith("Steps"));

        // a sync stores more and reports its span; the ring follows
        addActivity("WALK", 800, 30000, 500, 300);
        Intent end = new Intent(BroadcastActions.SYNC_DATA_COMPLETE_ACTION);
        end.putExtra("start", DateTimeUtil.currentDayStart());
        end.putExtra("end", System.currentTimeMillis());
        app.sendBroadcast(end);
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "5,000"), 20000));

        // swiping up over the ring opens the bar-chart history with the summary strip
        View scroll = root.findViewById(R.id.dashboard_scroll_view);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.main_menu_title, app.getString(R.string.string_history)), 5000));
        assertEquals(View.VISIBLE, root.findViewById(R.id.summery_layout_second).getVisibility());
    }

    @Test
    public void sleepTabShowsLastNightsStages() {
        // within the sleep window, which runs from the last noon to now
        long night = SportSummary.getHalfDayStart() + (System.currentTimeMillis() - SportSummary.getHalfDayStart()) / 2;
        addRow(night, "DEEP", 0, 0, 0, 5400);
        addRow(night, "LIGHT", 0, 0, 0, 9000);
        View root = start();

        ((ViewGroup) root.findViewById(R.id.summery_layout)).getChildAt(3).performClick();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "4:00"), 20000));
        ViewGroup stages = root.findViewById(R.id.sleep_layout);
        assertEquals(View.VISIBLE, stages.getVisibility());
        assertEquals("1:30", text(stages.getChildAt(0), R.id.tips_value));
        assertEquals(app.getString(R.string.string_action_name_sleep_deep), text(stages.getChildAt(0), R.id.tips_unit));
        assertEquals("2:30", text(stages.getChildAt(1), R.id.tips_value));
    }

    /** The sleep goals screen's weekly average is the nights' sleep over 7, as hours:minutes. */
    @Test
    public void sleepGoalsScreenAveragesTheSleptTime() {
        for (int day = 1; day <= 6; day++) { // an hour of deep sleep at 2:00 on each of six nights
            addRow(DateTimeUtil.millisDaysAgo(day) + 2 * 3600 * 1000L, "DEEP", 0, 0, 0, 3600);
        }
        NewGoalsActivity goals = Robolectric.buildActivity(NewGoalsActivity.class,
                new Intent(app, NewGoalsActivity.class).putExtra("summary_type_tag", "SLEEP")).setup().get();
        TextView average = goals.findViewById(R.id.average_value);
        assertTrue(average.getText().toString(),
                StandInBand.runUntil(() -> "0:51".equals(average.getText().toString()), 10000)); // 360 min / 7
    }

    private CloudTimelineData timelineRow(String state, long start, long end, int steps, int meters) {
        CloudTimelineData row = new CloudTimelineData();
        row.setUserId(CloudRequest.getUserId());
        row.setState(state);
        row.setStartTime(start);
        row.setEndTime(end);
        row.setSteps(steps);
        row.setDistance(meters);
        row.setDurations((int) ((end - start) / 1000));
        row.setCalories(50000);
        return CloudTimelineData.insert(app.getContentResolver(), row);
    }

    /** The timeline's item views (date tags and lines left out). */
    private static List<RecentItemLayout> items(View root) {
        List<RecentItemLayout> list = new ArrayList<RecentItemLayout>();
        ViewGroup scroll = root.findViewById(R.id.list_item_view);
        ViewGroup line = scroll == null ? scroll : (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; line != null && i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof RecentItemLayout) {
                list.add((RecentItemLayout) line.getChildAt(i));
            }
        }
        return list;
    }

    @Test
    public void timelineListsTheDayOpensDetailsAndMovesToAnotherDay() {
        long dayStart = DateTimeUtil.currentDayStart();
        long walkStart = dayStart + (System.currentTimeMillis() - dayStart) / 2;
        long walkEnd = walkStart + (System.currentTimeMillis() - walkStart) / 2;
        timelineRow("WALK", walkStart, walkEnd, 2400, 1800);
        CloudUserHealthInfo beat = new CloudUserHealthInfo();
        beat.setUserId(CloudRequest.getUserId());
        beat.setCheckTime((walkStart + walkEnd) / 2);
        beat.setValue(96);
        CloudUserHealthInfo.insert(app.getContentResolver(), beat);
        long yesterdayNoon = dayStart - 12 * 3600 * 1000L;
        timelineRow("RUN", yesterdayNoon, yesterdayNoon + 1200 * 1000L, 3000, 3500);

        View root = start();
        ((ViewGroup) root.findViewById(R.id.summery_layout)).getChildAt(1).performClick();
        String walking = app.getString(R.string.string_recent_walking);
        assertTrue(StandInBand.runUntil(() -> !items(root).isEmpty()
                && walking.equals(text(items(root).get(0), R.id.action_name)), 20000));
        RecentItemLayout walk = items(root).get(0);
        assertEquals("96 " + app.getString(R.string.heart_rate_unit), text(walk, R.id.heart_text_view));

        // the item's icon opens its details, the item with heart rates the heart-rate chart of its span
        walk.findViewById(R.id.action_image).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDetailDialog.class.getName(), detail.getComponent().getClassName());
        View details = Robolectric.buildActivity(ActivityDetailDialog.class, detail).setup().get().getWindow().getDecorView();
        assertEquals(walking, text(details, R.id.item_name));
        assertEquals("2400", text(details, R.id.run_step_text));
        assertEquals("96", text(details, R.id.heart_rate_text));
        walk.performClick();
        Intent heart = shadowOf(app).getNextStartedActivity();
        assertEquals(HeartRateActivity.class.getName(), heart.getComponent().getClassName());
        View chart = Robolectric.buildActivity(HeartRateActivity.class, heart).setup().get().getWindow().getDecorView();
        assertEquals("96", text(chart, R.id.heart_rate_max_value));

        // the date picker moves the list to yesterday
        root.findViewById(R.id.go_day_tag_layout).performClick();
        StandInBand.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog, 2000);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(yesterdayNoon);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String running = app.getString(R.string.string_recent_runing);
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.day_tag_text_view, app.getString(R.string.yesterday))
                && !items(root).isEmpty() && running.equals(text(items(root).get(0), R.id.action_name)), 20000));
    }

    private static float field(Object chart, String name) throws Exception {
        Field f = HeartRateHistoryChart.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(chart);
    }

    private static ListView heartList(View root) {
        return root.findViewById(R.id.heart_rate_history_list);
    }

    @Test
    public void heartRateTabChartsTheDayAndDeletesASelectedRecord() throws Exception {
        long dayStart = DateTimeUtil.currentDayStart();
        long first = dayStart + (System.currentTimeMillis() - dayStart) / 2 / 3600000L * 3600000L;
        for (int value : new int[] {70, 88}) {
            CloudUserHealthInfo beat = new CloudUserHealthInfo();
            beat.setUserId(CloudRequest.getUserId());
            beat.setCheckTime(value == 70 ? first + 60000 : first + 120000);
            beat.setValue(value);
            CloudUserHealthInfo.insert(app.getContentResolver(), beat);
        }
        View root = start();
        ((ViewGroup) root.findViewById(R.id.summery_layout)).getChildAt(2).performClick();
        assertTrue(StandInBand.runUntil(() -> root.findViewById(R.id.min_bpm_value) != null
                && shows(root, R.id.min_bpm_value, "70") && shows(root, R.id.max_bpm_value, "88"), 20000));

        // a tap on the hour's bar opens the list of that day's records, newest first under the hour
        ViewGroup charts = root.findViewById(R.id.heart_rate_history_scroll_layout);
        View chart = charts.getChildAt(0);
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        int hour = (int) ((first - dayStart) / 3600000L);
        float x = HeartRateHistoryChart.leftPadding + (hour + 1) * field(chart, "intervalHorizontal");
        float y = field(chart, "chartBottom") - 79 * field(chart, "scaleY");
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(StandInBand.runUntil(() -> root.findViewById(R.id.heart_rate_history_view).getVisibility() == View.VISIBLE
                && heartList(root).getChildCount() == 3, 5000));
        assertEquals(View.GONE, root.findViewById(R.id.head_and_tag).getVisibility());
        assertEquals("88", text(heartList(root).getChildAt(1), R.id.heart_rate_value));

        // a long press selects a record, the trash deletes it from the list and the store
        heartList(root).getChildAt(1).performLongClick();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.heart_rate_history, "1"), 2000));
        root.findViewById(R.id.heart_rate_history_delete).performClick();
        assertTrue(StandInBand.runUntil(() -> heartList(root).getChildCount() == 2, 2000));
        assertEquals("70", text(heartList(root).getChildAt(1), R.id.heart_rate_value));
        List<CloudUserHealthInfo> left = HealthDataOperations.selectHealthInfo(app.getContentResolver(), dayStart, System.currentTimeMillis());
        assertEquals(1, left.size());
        assertEquals(70, left.get(0).getValue());
    }

    /** A photo app on the phone that takes pictures sent to it. */
    private ComponentName installPhotoApp() throws Exception {
        ComponentName photos = new ComponentName("com.example.photos", "com.example.photos.Receive");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(photos);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(photos, filter);
        return photos;
    }

    /** Picks the first app of the share popup the screen shows, and returns the picture it was sent. */
    private Bitmap shareToFirstApp(ComponentName expected) throws Exception {
        assertTrue(StandInBand.runUntil(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing(), 5000));
        GridView apps = (GridView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        assertTrue(StandInBand.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(expected, sent.getComponent());
        byte[] png = Files.readAllBytes(Paths.get(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardMenuSharesASnapshotToAnAppTakingImages() throws Exception {
        ComponentName photos = installPhotoApp();
        addActivity("WALK", 3000, 120000, 2100, 1800);
        View root = start();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "3,000"), 20000));

        root.findViewById(R.id.share_icon).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.menu_2).performClick();
        assertTrue(StandInBand.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("text_value").startsWith("3,000 "));
        assertTrue(new File(share.getStringExtra("pic_path")).length() > 0);

        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertTrue(StandInBand.runUntil(() -> shadowOf(app).getLatestPopupWindow() instanceof ShareMenuPopup, 2000));
        Bitmap picture = shareToFirstApp(photos);
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        assertTrue(screen.getWindow().getDecorView().findViewById(R.id.share_content_title) != null);
    }

    private void heartBeat(long time, int value) {
        CloudUserHealthInfo beat = new CloudUserHealthInfo();
        beat.setUserId(CloudRequest.getUserId());
        beat.setCheckTime(time);
        beat.setValue(value);
        CloudUserHealthInfo.insert(app.getContentResolver(), beat);
    }

    @Test
    public void timelineMergesHeartRatesWithinAnHourDropsActivityInSleepAndOpensMedals() {
        long hour = 3600000L;
        long day = DateTimeUtil.currentDayStart() - 24 * hour;
        timelineRow("sleep", day + 5 * hour, day + 7 * hour, 0, 0);
        timelineRow("WALK", day + 5 * hour + 1800000L, day + 6 * hour, 900, 600);
        heartBeat(day + 9 * hour, 60);
        heartBeat(day + 9 * hour + 600000L, 90);
        heartBeat(day + 9 * hour + 1200000L, 75);
        heartBeat(day + 12 * hour, 80);
        ContentValues medal = new ContentValues();
        medal.put("user_id", CloudRequest.getUserId());
        medal.put("badge_id", Achievements.Medal.DAY_1.getCode());
        medal.put("create_time", day + 15 * hour);
        medal.put("update_time", day + 15 * hour);
        medal.put("value", 1);
        medal.put("status", 1);
        medal.put("dirty", 0);
        medal.put("watch_dirty", 0);
        app.getContentResolver().insert(CloudProviderContract.AchievementTable.CONTENT_URI, medal);

        View root = start();
        ((ViewGroup) root.findViewById(R.id.summery_layout)).getChildAt(1).performClick();
        assertTrue(StandInBand.runUntil(() -> items(root).size() == 4, 20000));
        List<RecentItemLayout> items = items(root);
        // a name too wide for the row is broken at a space
        assertEquals(app.getString(R.string.ahieve_day1_name), text(items.get(0), R.id.action_name).replace('\n', ' '));
        assertEquals("80", text(items.get(1), R.id.action_name));
        assertEquals("90", text(items.get(2), R.id.rate_max));
        assertEquals("75", text(items.get(2), R.id.rate_avg));
        assertEquals("60", text(items.get(2), R.id.rate_min));
        assertEquals(app.getString(R.string.string_goals_sleep), text(items.get(3), R.id.action_name));

        items.get(0).findViewById(R.id.action_image).performClick();
        assertEquals(ActivityNonSportDetailDialog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static View stripItem(View root, int position) {
        ViewGroup strip = root.findViewById(R.id.time_line_scroll_layout);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(strip.getChildAt(i).getTag())) {
                return strip.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void monthSlotsFollowTheMonthAndEveryTypeRereadsAChangedGoal() {
        // the 31st day's bar starts 30 days after the 1st
        DashboardFragment.TimeType month = DashboardFragment.TimeType.MONTH;
        assertEquals(30 * 86400000L, month.startOfSlot(0, 31) - month.startOfSlot(0, 1));

        // a refresh marks the goals stale; the type read first must not use up the mark for the others
        GoalPrefs goals = GoalPrefs.getInstance(app);
        goals.setDailySteps(8000);
        goals.setDailyCalories(300);
        DashboardFragment.SummaryType.cacheStale = true;
        DashboardFragment.SummaryType.STEPS.getValue(app);
        DashboardFragment.SummaryType.CALORIES.getValue(app);
        goals.setDailyCalories(450);
        DashboardFragment.SummaryType.cacheStale = true;
        DashboardFragment.SummaryType.STEPS.getValue(app);
        assertEquals(450, DashboardFragment.SummaryType.CALORIES.getValue(app));
    }

    @Test
    public void periodStripMovesTheRingToAnotherDayAndToTheWeek() {
        long yesterdayNoon = DateTimeUtil.currentDayStart() - 12 * 3600000L;
        addActivity("WALK", 2000, 80000, 1400, 1200);
        addRow(yesterdayNoon, "WALK", 500, 20000, 350, 300);
        View root = start();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "2,000"), 20000));

        // the day before today in the strip (today sits at position 8 of 11)
        stripItem(root, 7).performClick();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "500"), 20000));
        root.findViewById(R.id.goto_today).performClick();
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, "2,000"), 20000));

        // in the history the period button switches the strip and the ring to this week
        View scroll = root.findViewById(R.id.dashboard_scroll_view);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(StandInBand.runUntil(() -> root.findViewById(R.id.date_tag_button_layout).getVisibility() == View.VISIBLE, 5000));
        root.findViewById(R.id.date_tag_button_layout).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_2).performClick();
        String week = yesterdayNoon >= DashboardFragment.TimeType.WEEK.startOf(0) ? "2,500" : "2,000";
        assertTrue(StandInBand.runUntil(() -> shows(root, R.id.dashboard_target_value_text_view, week), 20000));
        assertEquals(app.getString(R.string.str_week), text(root, R.id.date_tag_button_text));
        assertEquals(app.getString(R.string.str_this_week), text(stripItem(root, 6), R.id.date_text_view));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void medalAndEmotionScreensShareTheirPictureToo() throws Exception {
        ComponentName photos = installPhotoApp();
        // as the medal popup opens it
        Intent medal = new Intent(app, AchievementShareActivity.class);
        medal.putExtra("badges_position", Achievements.Medal.DAY_7.ordinal());
        medal.putExtra("badges_get_time", System.currentTimeMillis());
        // the window gets focus once it is shown, which starts the screen's snapshot
        View screen = Robolectric.buildActivity(AchievementShareActivity.class, medal).setup().windowFocusChanged(true)
                .get().getWindow().getDecorView();
        assertEquals(app.getString(R.string.ahieve_day7_name), text(screen, R.id.achievement_share_medal_name));
        Bitmap picture = shareToFirstApp(photos);
        View card = screen.findViewById(R.id.achievement_share_layout);
        assertEquals(card.getWidth(), picture.getWidth());
        assertEquals(card.getHeight(), picture.getHeight());

        // as a timeline emotion item opens it
        Intent emotion = new Intent(app, EmotionShareActivity.class);
        emotion.putExtra("extra_time", System.currentTimeMillis());
        emotion.putExtra("extra_id", "0102030405");
        screen = Robolectric.buildActivity(EmotionShareActivity.class, emotion).setup().windowFocusChanged(true)
                .get().getWindow().getDecorView();
        picture = shareToFirstApp(photos);
        assertEquals(screen.findViewById(R.id.emotion_share_layout).getWidth(), picture.getWidth());
    }
}
