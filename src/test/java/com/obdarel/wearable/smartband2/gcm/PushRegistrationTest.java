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

/** Push registration, against the stand-in cloud. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class PushRegistrationTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    /**
     * A Go watch connecting while the user is logged in gets this install's push token and
     * binds it to the user on the cloud; logging out unbinds it.
     */
    @Test
    public void goWatchConnectBindsPushTokenAndLogoutUnbindsIt() throws Exception {
        int userId = logIn(app, cloud, "pia@mail.test", "Pia");
        TestBand.connect(app, GO_WATCH, "C0:FF:EE:00:10:01");
        EmotionManager manager = new EmotionManager(app);
        waitFor(app, "bind", () -> cloud.pushToken(userId) != null);
        assertEquals(manager.getGcmRegistrationId(), cloud.pushToken(userId));

        // logging out on the Me screen
        MeActivity meScreen = Robolectric.buildActivity(MeActivity.class).setup().get();
        inFront(app, MeActivity.class);
        meScreen.findViewById(R.id.log_out_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(app, "unbind", () -> cloud.pushToken(userId) == null && manager.getGcmRegistrationId().isEmpty());
    }
}
