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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A share the cloud refuses. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class EmotionRefusedTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    /**
     * A share to the friend the phone knows, who has left the friendship on the cloud meanwhile
     * (1701), is sent once more and then kept as failed; no one gets it.
     */
    @Test
    public void shareRefusedIsTriedOnceMoreThenKept() throws Exception {
        int me = PushTest.logIn(app, cloud, "kim@mail.test", "Kim");
        int tom = cloud.createAccount("tom3@mail.test", "secret123", "Tom");
        cloud.makeFriends(me, tom);
        StandInBand band = TestBand.connect(app, PushTest.GO_WATCH, "C0:FF:EE:00:10:05");
        PushTest.waitFor(app, "bind and friend", () -> cloud.pushToken(me) != null
                && CloudEmotionRequest.myFriend.size() == 1);
        // Tom deletes the friendship from his phone
        HttpURLConnection delete = (HttpURLConnection) new URL("https://cloud.service.example/api/v1/relation/closeFriends/delete?userId="
                + tom + "&friendId=" + me).openConnection();
        delete.setRequestProperty("Authorization", "Bearer " + cloud.login("tom3@mail.test")[0]);
        assertEquals(200, delete.getResponseCode());
        assertEquals(-1, cloud.friendOf(me));
        cloud.clearRequestLog();

        band.send('h', 0x10, new byte[] {1, 2, 3, 4, 5, 1});
        EmotionManager manager = new EmotionManager(app);
        PushTest.waitFor(app, "kept", manager::hasFailedEmotions);
        assertEquals("12345#", manager.getFailedEmotionsRaw());
        long sends = cloud.requestLog().stream().filter(l -> l.contains("closeFriends/sendEmotion")).count();
        assertEquals(2, sends);
        assertTrue(cloud.emotionsReceived(tom).isEmpty());
    }
}
