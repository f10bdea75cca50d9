package com.obdarel.wearable.smartband2.gcm;

import static com.obdarel.wearable.smartband2.gcm.PushTest.GO_WATCH;
import static com.obdarel.wearable.smartband2.gcm.PushTest.inFront;
import static com.obdarel.wearable.smartband2.gcm.PushTest.logIn;
import static com.obdarel.wearable.smartband2.gcm.PushTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.ui.activities.MeActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Incoming pushes while the watch is away. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class PushWhileAwayTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    /**
     * A friend's emotion that comes while the watch is away is kept (with the friend's name) and
     * goes to the watch when it is back, and the kept list is emptied.
     */
    @Test
    public void emotionWhileWatchAwayIsKeptUntilItIsBack() throws Exception {
        int me = logIn(app, cloud, "una@mail.test", "Una");
        StandInBand band = TestBand.connect(app, GO_WATCH, "C0:FF:EE:00:10:08");
        waitFor(app, "bind", () -> cloud.pushToken(me) != null);
        inFront(app, com.obdarel.wearable.smartband2.ui.activities.WatchActivity.class);
        int bob = cloud.createAccount("bob@mail.test", "secret123", "Bob");
        cloud.makeFriends(bob, me);

        band.drop();
        waitFor(app, "watch away", () -> BleStateManager.getInstance(app).getBleState() != 12);
        cloud.sendEmotion(bob, me, "54321");
        SharedPreferences kept = app.getSharedPreferences("STORE_EMOTION_DATA_FROM_FRIEND", Context.MODE_PRIVATE);
        waitFor(app, "kept", () -> !kept.getString("KEY_EMOTION_FROM_FRIEND", "").isEmpty());
        assertEquals("54321Bob#", kept.getString("KEY_EMOTION_FROM_FRIEND", ""));
        waitFor(app, "on the watch", () -> !band.received('h', 0x80).isEmpty());
        assertEquals(Arrays.toString(new byte[] {5, 4, 3, 2, 1, 'B', 'o', 'b'}),
                Arrays.toString(band.received('h', 0x80).get(0)));
        assertEquals("", kept.getString("KEY_EMOTION_FROM_FRIEND", ""));
    }
}
