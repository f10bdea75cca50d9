package com.obdarel.wearable.smartband2.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.emotion.EmotionEntity;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.ui.activities.MeActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Incoming pushes, against the stand-in cloud and push queue, and the helpers of the
 * friends and emotions tests. The tests with a watch are mostly one to a class (PushRegistrationTest,
 * PushWhileAwayTest, EmotionRefusedTest): a second one in the same JVM often finds the watch link
 * of the first test's app still answering.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class PushTest {

    public static final String GO_WATCH = "EXAMPLECO GO WATCH";

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    /** Logs in on the stand-in as the login screen saves it, with Wi-Fi up; returns the user id. */
    public static int logIn(Application app, CloudServer cloud, String email, String nickname)
            throws ReflectiveOperationException {
        int userId = cloud.createAccount(email, "secret123", nickname);
        String[] tokens = cloud.login(email);
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setAccessToken(tokens[0]);
        prefs.setRefreshToken(tokens[1]);
        prefs.setUserId(userId);
        prefs.setUserName(email);
        CloudRequest.loadLoginState(app);
        wifi(app, true);
        newProcess();
        return userId;
    }

    /**
     * The statics of the push and friend classes as a new process has them (tests of one class
     * share the JVM): GcmRegistrationReceiver's flags as its class loads with the login state
     * saved, no friends or requests cached, and no listeners of an earlier test's tasks on the
     * watch's commands.
     */
    static void newProcess() throws ReflectiveOperationException {
        Object[][] flags = {{"bleConnected", false}, {"gcmServiceStarted", false}, {"unbound", true},
                {"userLoggedIn", CloudRequest.isLoggedIn()}};
        for (Object[] flag : flags) {
            Field field = GcmRegistrationReceiver.class.getDeclaredField((String) flag[0]);
            field.setAccessible(true);
            field.set(null, flag[1]);
        }
        CloudEmotionRequest.myFriend.clear();
        CloudEmotionRequest.currentRequests.clear();
        CloudEmotionRequest.selectedFriends.clear();
        CloudEmotionRequest.recommendList.clear();
        CloudEmotionRequest.pendingUpdate = false;
        // the watch's commands answer only the listeners of this app's tasks
        for (Command command : Command.values()) {
            command.unregisterAll();
        }
    }

    /** Wi-Fi up (the active network) or no network at all. */
    public static void wifi(Application app, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
    }

    public static void waitFor(Application app, String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, TestBand.runUntil(app, condition, 60000));
    }

    /** Reports the activity class as the one in front, as the system does for the running task. */
    public static void inFront(Application app, Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Pushes queued for this install reach GcmMessageProcess: a friend's emotion goes to the
     * connected watch with the friend's name, and the emotion list is synced into the provider and
     * the timeline with the sender; a friend request shows its notification.
     */
    @Test
    public void friendsEmotionReachesWatchAndRequestIsNotified() throws Exception {
        int me = logIn(app, cloud, "max@mail.test", "Max");
        StandInBand band = TestBand.connect(app, GO_WATCH, "C0:FF:EE:00:10:02");
        waitFor(app, "bind", () -> cloud.pushToken(me) != null);
        inFront(app, com.obdarel.wearable.smartband2.ui.activities.WatchActivity.class);
        int tom = cloud.createAccount("tom@mail.test", "secret123", "Tom");
        cloud.makeFriends(tom, me);
        cloud.clearRequestLog();

        cloud.sendEmotion(tom, me, "12345");
        waitFor(app, "emotion on the watch", () -> !band.received('h', 0x80).isEmpty());
        assertEquals(Arrays.toString(new byte[] {1, 2, 3, 4, 5, 'T', 'o', 'm'}),
                Arrays.toString(band.received('h', 0x80).get(0)));
        ContentResolver cr = app.getContentResolver();
        waitFor(app, "emotion list", () -> emotions(cr).size() == 1
                && emotionTimeline(cr).size() == 1);
        EmotionEntity stored = emotions(cr).get(0);
        assertEquals("12345", stored.getEmotionData());
        assertEquals((long) tom, stored.getShareFromUserId());
        assertEquals("0102030405", emotionTimeline(cr).get(0).getXinfo3());
        assertEquals((long) tom, emotionTimeline(cr).get(0).getXinfo1());

        int amy = cloud.createAccount("amy@mail.test", "secret123", "Amy");
        cloud.sendFriendRequest(amy, me);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = app.getString(R.string.ep_notification_send_request, "Amy");
        waitFor(app, "notification", () -> shadowOf(nm).getNotification(102) != null
                && text.equals(shadowOf(shadowOf(nm).getNotification(102)).getContentText().toString()));
        // the list is synced again after that message: Tom's emotion is not stored twice
        waitFor(app, "second sync", () -> cloud.requestLog().stream().filter(l -> l.contains("queryEmotionList")).count() == 2);
        TestBand.runUntil(app, () -> false, 3000);
        assertEquals(1, emotions(cr).size());
        assertEquals(1, emotionTimeline(cr).size());
    }

    /** The emotions stored from the cloud, with their sender. */
    public static List<EmotionEntity> emotions(ContentResolver cr) {
        List<EmotionEntity> found = new ArrayList<EmotionEntity>();
        try (Cursor c = cr.query(EmotionEntity.CONTENT_URI, new String[] {"share_from_userId", "emotion_data"}, null, null, null)) {
            while (c.moveToNext()) {
                EmotionEntity e = new EmotionEntity();
                e.setShareFromUserId(c.getLong(0));
                e.setEmotionData(c.getString(1));
                found.add(e);
            }
        }
        return found;
    }

    public static List<CloudTimelineData> emotionTimeline(ContentResolver cr) {
        List<CloudTimelineData> found = new ArrayList<CloudTimelineData>();
        for (CloudTimelineData t : TimelineDataOperations.queryDirtyTimelineData(cr)) {
            if ("EmotionalPulse".equals(t.getState())) {
                found.add(t);
            }
        }
        return found;
    }
}
