package com.obdarel.wearable.smartband2.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.AchievementActivity;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.activities.CloudAccountActivity;
import com.obdarel.wearable.smartband2.ui.activities.CloudLoginActivity;
import com.obdarel.wearable.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.obdarel.wearable.smartband2.ui.activities.HelpOptionsActivity;
import com.obdarel.wearable.smartband2.ui.activities.MeActivity;
import com.obdarel.wearable.smartband2.ui.activities.NewGoalsActivity;
import com.obdarel.wearable.smartband2.ui.activities.PersonalInfoActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;

/** Me and the drawer: each item reaches its screen; the header follows the login. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class MeAndDrawerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String clickOpens(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** A second of frames: the drawer slides as the screen is drawn. */
    private static void frames(Activity screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void meAndTheDrawerReachTheirScreens() throws Exception {
        TestBand.grantPermissions(app);
        Activity move = Robolectric.buildActivity(MoveActivity.class).setup().get();
        DrawerLayout drawer = move.findViewById(R.id.flip_drawer_layout);
        move.findViewById(R.id.main_menu_list).performClick();
        frames(move);
        assertTrue(drawer.isDrawerOpen(move.findViewById(R.id.menu_list_drawer)));
        // Signed out: the header asks to log in and the account line is hidden.
        assertEquals(move.getString(R.string.menu_str_login), ((TextView) move.findViewById(R.id.user_nickname_text)).getText());
        assertEquals(View.GONE, move.findViewById(R.id.user_name_text).getVisibility());
        assertEquals(CloudLoginActivity.class.getName(), clickOpens(move, R.id.user_nickname_text));
        assertEquals(MeActivity.class.getName(), clickOpens(move, R.id.menu_list_me_layout));
        assertFalse(move.isFinishing()); // the dashboard stays under the other screens

        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals(View.GONE, me.findViewById(R.id.log_out_layout).getVisibility());
        assertEquals(CloudLoginActivity.class.getName(), clickOpens(me, R.id.my_account_layout));
        me.findViewById(R.id.my_goals_layout).performClick();
        Intent goals = shadowOf(app).getNextStartedActivity();
        assertEquals(NewGoalsActivity.class.getName(), goals.getComponent().getClassName());
        assertEquals("STEPS", goals.getStringExtra("summary_type_tag"));
        assertEquals(AchievementActivity.class.getName(), clickOpens(me, R.id.my_achievement_layout));
        assertEquals(CloudSyncDataSettingActivity.class.getName(), clickOpens(me, R.id.synchronization_layout));
        assertEquals(HelpOptionsActivity.class.getName(), clickOpens(me, R.id.help_layout));
        assertEquals(PersonalInfoActivity.class.getName(), clickOpens(me, R.id.me_user_icon_image));
        assertEquals(PersonalInfoActivity.class.getName(), clickOpens(me, R.id.user_icon_image));
        assertEquals(null, clickOpens(me, R.id.menu_list_me_layout)); // already there
        assertEquals(WatchActivity.class.getName(), clickOpens(me, R.id.menu_list_watch_layout));
        assertTrue(me.isFinishing()); // Me, Watch and Help replace one another above the dashboard

        // Signed in: the header shows the nickname and the account, and they lead to the profile.
        StandInServers.shared();
        CloudLoginPrefs login = CloudLoginPrefs.getInstance(app);
        login.setLoggedIn(true);
        login.setUserId(7);
        login.setUserName("ada@example.com");
        CloudRequest.loadLoginState(app);
        ProfilePrefs.getInstance(app).setName("Ada");
        Activity me2 = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals("Ada", ((TextView) me2.findViewById(R.id.me_user_nickname_text)).getText().toString());
        assertEquals(View.VISIBLE, me2.findViewById(R.id.log_out_layout).getVisibility());
        assertEquals(CloudAccountActivity.class.getName(), clickOpens(me2, R.id.my_account_layout));
        ((DrawerLayout) me2.findViewById(R.id.flip_drawer_layout)).openDrawer(me2.findViewById(R.id.menu_list_drawer));
        frames(me2);
        assertEquals("Ada", ((TextView) me2.findViewById(R.id.user_nickname_text)).getText().toString());
        assertEquals("ada@example.com", ((TextView) me2.findViewById(R.id.user_name_text)).getText().toString());
        assertEquals(PersonalInfoActivity.class.getName(), clickOpens(me2, R.id.user_nickname_text));
        assertEquals(HelpOptionsActivity.class.getName(), clickOpens(me2, R.id.menu_list_help_layout));
        assertEquals(MoveActivity.class.getName(), clickOpens(me2, R.id.menu_list_dashboard_layout));
    }

    /** Log out from Me: confirmed, the cloud forgets the session and the app signs out. */
    @Test
    public void logOutFromMe() throws Exception {
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = cloud.createAccount("bye@example.com", "secret123");
        String[] tokens = cloud.login("bye@example.com");
        CloudLoginPrefs login = CloudLoginPrefs.getInstance(app);
        login.setLoggedIn(true);
        login.setAccessToken(tokens[0]);
        login.setRefreshToken(tokens[1]);
        login.setUserId(userId);
        login.setUserName("bye@example.com");
        CloudRequest.loadLoginState(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // The system's task list, which the host does not keep: Me is in front.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = me.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        me.findViewById(R.id.log_out_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestBand.runUntil(app, () -> !CloudRequest.isLoggedIn(), 120000));
        assertFalse(cloud.isTokenValid(tokens[0]));
        assertEquals(View.GONE, me.findViewById(R.id.log_out_layout).getVisibility());
    }
}
