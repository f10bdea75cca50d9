/*
 * Provides a debug screen whose preference items dump stored data into a text dialog or start
 * photo-sharing tests. TestActivity only hosts TestPreferenceFragment, which binds a click
 * listener to five keys and branches on the clicked key. The calendar, git log and workout items
 * build a text, log it under TAG and show it in a TextDialog. The two sharing items decode or draw
 * a bitmap and hand it to FacebookPhotoSharer. readGitLog is a static helper of the activity that
 * the fragment calls to read the bundled gitlog.txt asset.
 */
package com.obdarel.wearable.test;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.b.CalendarService;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.sync.WorkoutState;
import com.obdarel.wearable.smartband2.ui.activities.emotion.facebook.FacebookPhotoSharer;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.test.dialog.TextDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

public class TestActivity extends Activity {
    private static final String TAG = "TestActivityTag";

    Charset charset = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        FragmentManager fm = obtainFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        TestPreferenceFragment fragment = new TestPreferenceFragment();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    private FragmentManager obtainFragmentManager() {
        return getFragmentManager();
    }

    public static class TestPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.move_test_preferences);
            bindClickListeners();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String preferenceKey = preference.getKey();
            // Each constant is compared on the left, so a preference without a key falls through
            // every branch instead of throwing.
            if (SHOW_CALENDAR.equals(preferenceKey)) {
                String calendarLog = CalendarService.dumpCalendar();
                Logger.info(TAG, calendarLog);
                TextDialog messageDialog = new TextDialog().setMessage(calendarLog);
                // The fragment's own simple class name serves as the dialog tag.
                messageDialog.show(getFragmentManager(), this.getClass().getSimpleName());

            } else if (SHOW_GIT_VERSION.equals(preferenceKey)) {
                // readGitLog only needs the asset manager, which it reaches here through the
                // application context.
                String gitLog = readGitLog(getActivity().getApplicationContext());
                Logger.info(TAG, gitLog);
                TextDialog messageDialog = new TextDialog().setMessage(gitLog);
                messageDialog.show(getFragmentManager(), this.getClass().getSimpleName());
            } else if (SHOW_WORKOUT.equals(preferenceKey)) {
                // Builds one text from three sections, each queried over the range 0 to now and
                // each skipped when its query returns null or nothing: saved workout rows,
                // per-date durations, and WORKOUT timeline entries.
                StringBuilder sb = new StringBuilder();
                List<CloudWorkoutData> cloudWorkoutDatas = WorkoutDataOperation.selectHealthInfo(
                        getActivity().getContentResolver(), 0, System.currentTimeMillis());
                if (cloudWorkoutDatas != null && cloudWorkoutDatas.size() > 0) {
                    for (CloudWorkoutData data : cloudWorkoutDatas) {
                        // Each row holds the formatted save time, the raw save time, the status
                        // number and the WorkoutState decoded from it with -1 as second argument;
                        // the cast to byte keeps only the low 8 bits, so a status of 258 reaches
                        // fromCode as 2.
                        sb.append(DateTimeUtil.formatLogTimestamp(data.getSaveTime())).append(" ").append(
                                data.getSaveTime()).append(" ").append(data.getStatusEnum()).append(" ").append(
                                WorkoutState.fromCode((byte) data.getStatusEnum(), -1)).append("\n");
                    }
                }

                HashMap<Long, WorkoutDataOperation.WorkoutDuration> workoutDurations = WorkoutDataOperation
                        .selectWorkoutDurations(getActivity().getContentResolver(), 0,
                                System.currentTimeMillis());
                if (workoutDurations != null && workoutDurations.size() > 0) {
                    // HashMap iteration order is unspecified, so duration lines do not come out
                    // sorted by date.
                    for (long date : workoutDurations.keySet()) {
                        WorkoutDataOperation.WorkoutDuration value = workoutDurations.get(date);
                        sb.append(DateTimeUtil.formatLogTimestamp(date)).append(" ").append(
                                value.startTime).append(" ").append(value.endTime).append(" ")
                                .append(value.duration).append("\n");
                    }
                }

                List<CloudTimelineData> timelineDatas = TimelineDataOperations.queryByStateAndTime(getActivity()
                        .getContentResolver(), "WORKOUT", 0, System.currentTimeMillis());
                if (timelineDatas != null && timelineDatas.size() > 0) {
                    for (CloudTimelineData data : timelineDatas) {
                        // Timeline lines show the formatted start time followed by the entry's own
                        // toString.
                        sb.append(DateTimeUtil.formatLogTimestamp(data.getStartTime())).append(" ").append(
                                data.toString()).append("\n");
                    }
                }

                String workoutLog = sb.toString();
                Logger.info(TAG, workoutLog);
                TextDialog messageDialog = new TextDialog().setMessage(workoutLog);
                messageDialog.show(getFragmentManager(), this.getClass().getSimpleName());
            } else if (TEST_PUSH_FACEBOOK.equals(preferenceKey)) {
                // Decodes the bundled fitness drawable, and run() is called directly, so the
                // sharer works synchronously on the thread handling the click.
                Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.fitness);
                FacebookPhotoSharer sharer = new FacebookPhotoSharer(photo);
                sharer.run();
            } else if (TEST_DIALOG_FACEBOOK.equals(preferenceKey)) {
                // Drawing, saving and sharing run on a pool thread instead of the UI thread; the
                // debug lines log milliseconds since start, so their gaps show the cost of drawing
                // and of saving.
                ThreadPools.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String path = WearableApplication.getStoragePath() + "/emontion_share.png";
                        Uri mImageUri = Uri.fromFile(new File(path));
                        EmotionManager emotionManager = new EmotionManager(getActivity());
                        long start = System.currentTimeMillis();
                        Logger.debug(TAG, "drawEmotion ...");
                        // Draws a 1000 by 1000 bitmap from a fixed six-byte input; it is saved to
                        // path, the same file that mImageUri points to for sharing.
                        Bitmap bm = emotionManager.drawEmotion(1000, 1000, new byte[]{1,0,0,0,0,0}, false);
                        Logger.debug(TAG, "saveBitmap2file ..." + (System.currentTimeMillis() - start));
                        emotionManager.saveBitmap(bm, path);
                        Logger.debug(TAG, "FacebookShare ..." + (System.currentTimeMillis() - start));
                        new FacebookPhotoSharer(getActivity(), false, mImageUri).share();
                    }
                });

            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change.
            return true;
        }

        private void bindClickListeners() {
            // The bindings stop at the first key missing from move_test_preferences:
            // findPreference returns null, the chained call throws, the error is logged, and the
            // keys after it get no listener.
            try {
                findPreference(SHOW_WORKOUT).setOnPreferenceClickListener(this);
                findPreference(SHOW_CALENDAR).setOnPreferenceClickListener(this);
                findPreference(SHOW_GIT_VERSION).setOnPreferenceClickListener(this);
                findPreference(TEST_DIALOG_FACEBOOK).setOnPreferenceClickListener(this);
                findPreference(TEST_PUSH_FACEBOOK).setOnPreferenceClickListener(this);
            } catch (NullPointerException e) {
                Logger.error(TAG, "", e);
            }
        }

        /**
         * These values must match the keys in move_test_preferences.
         */
        private static final String SHOW_CALENDAR = "show_calendar";
        private static final String SHOW_GIT_VERSION = "show_git_version";
        private static final String SHOW_WORKOUT = "show_workout";
        private static final String TEST_DIALOG_FACEBOOK = "test_dialog_facebook";
        private static final String TEST_PUSH_FACEBOOK = "test_push_facebook";

    }

    /**
     * Reads the whole gitlog.txt asset into a string with the platform charset; if opening or
     * reading throws, it returns null, and the caller then logs and shows that null.
     */
    private static String readGitLog(Context ctx) {
        String result = null;
        try {
            InputStream is = ctx.getAssets().open("gitlog.txt");

            // The buffer is sized by available() and filled by a single read call.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            result = new String(buffer, Charset.defaultCharset());
            is.close();
        } catch (IOException e) {
            Log.w(TAG, "Exception", e);
        } catch (Exception e) {
            Log.w(TAG, "Exception", e);
        }

        return result;
    }
}
