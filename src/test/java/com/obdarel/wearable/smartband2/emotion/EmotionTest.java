package com.obdarel.wearable.smartband2.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.graphics.Bitmap;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.ui.activitys.MoveActivity;
import com.obdarel.wearable.smartband2.gcm.PushTest;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sending the watch's emotions to the friend and the emotion history. The test
 * with a watch runs first: one without a watch leaves the band link unable to log in again in this
 * JVM.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmotionTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    private static String emotions(List<Map<String, Object>> received) {
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> e : received) {
            text.append(e.get("emotion")).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * The watch shares an emotion and it reaches the friend on the cloud; one shared while
     * the phone has no network is kept and sent when the network returns.
     */
    @Test
    public void shareReachesFriendAndAnOfflineOneIsSentWhenOnline() throws Exception {
        int me = PushTest.logIn(app, cloud, "ida@mail.test", "Ida");
        int tom = cloud.createAccount("tom@mail.test", "secret123", "Tom");
        cloud.makeFriends(me, tom);
        StandInBand band = TestBand.connect(app, PushTest.GO_WATCH, "C0:FF:EE:00:10:04");
        PushTest.waitFor(app, "bind", () -> cloud.pushToken(me) != null);

        band.send('h', 0x10, new byte[] {1, 2, 3, 4, 5, 1});
        PushTest.waitFor(app, "sent", () -> cloud.emotionsReceived(tom).size() == 1);
        assertEquals("12345", emotions(cloud.emotionsReceived(tom)));

        PushTest.wifi(app, false);
        band.send('h', 0x10, new byte[] {3, 1, 0, 2, 4, 1});
        EmotionManager manager = new EmotionManager(app);
        PushTest.waitFor(app, "kept", manager::hasFailedEmotions);
        assertEquals("31024#", manager.getFailedEmotionsRaw());
        PushTest.wifi(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PushTest.waitFor(app, "sent again", () -> cloud.emotionsReceived(tom).size() == 2);
        assertEquals("12345 31024", emotions(cloud.emotionsReceived(tom)));
        assertTrue(!manager.hasFailedEmotions());
    }

    /**
     * The dashboard's cloud sync pages the friend's 101 emotions (pages of 100) into the
     * emotion table and the timeline, and saves the sender's name and avatar.
     */
    @Test
    public void syncFromDashboardPagesHistoryWithSenderProfile() throws Exception {
        int me = PushTest.logIn(app, cloud, "joy@mail.test", "Joy");
        int tom = cloud.createAccount("tom2@mail.test", "secret123", "Tom");
        cloud.makeFriends(me, tom);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cloud.setAvatar(tom, png.toByteArray());
        long avatarTime = ((Number) cloud.profile(tom).get("avatar_timestamp")).longValue();
        for (int i = 0; i < 101; i++) {
            cloud.sendEmotion(tom, me, "1234" + (i % 9));
        }

        Robolectric.buildActivity(MoveActivity.class).setup();
        ContentResolver cr = app.getContentResolver();
        File avatar = new File(WearableApplication.getStoragePath() + tom + "_" + avatarTime + ".png");
        PushTest.waitFor(app, "history", () -> PushTest.emotions(cr).size() == 101
                && PushTest.emotionTimeline(cr).size() == 101 && avatar.exists()
                && WearableSettings.getInstance(app).getEmotionUserList() != null);
        int eights = 0;
        for (CloudTimelineData t : PushTest.emotionTimeline(cr)) {
            assertEquals((long) tom, t.getXinfo1());
            eights += "0102030408".equals(t.getXinfo3()) ? 1 : 0;
        }
        assertEquals(11, eights);
        assertTrue(WearableSettings.getInstance(app).getEmotionUserList().contains(tom + "_Tom"));
    }

}
