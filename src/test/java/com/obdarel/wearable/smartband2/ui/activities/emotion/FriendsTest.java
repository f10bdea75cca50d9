package com.obdarel.wearable.smartband2.ui.activities.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.gcm.PushTest;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends on the Emotional Pulse screen, against the stand-in friends service. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class FriendsTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) {
        PushTest.waitFor(app, what, condition);
    }

    /** Lays the window out at a phone's size, so lists have their rows. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The row's views of a list, after layout. */
    static ViewGroup row(Activity activity, ListView list, int position) {
        layout(activity);
        return (ViewGroup) list.getChildAt(position);
    }

    /** The first view of the row whose text is the given string's. */
    static View button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())
                    && child.getVisibility() == View.VISIBLE) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = button((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        assertNotNull("no activity started", intent);
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private String description(Activity pulse) {
        TextView text = pulse.findViewById(R.id.add_a_friend_description);
        return text != null && text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private String friendName(Activity pulse) {
        TextView text = pulse.findViewById(R.id.my_friend_name);
        return text != null && text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * From the watch screen to Emotional Pulse: no friend yet; a search finds Zoe, who is asked
     * and the request cancelled again; Amy's request comes in by push while the screen is open and
     * is accepted; Amy is then deleted.
     */
    @Test
    public void searchAddCancelAcceptAndDelete() throws Exception {
        int me = PushTest.logIn(app, cloud, "eve@mail.test", "Eve");
        TestBand.connect(app, PushTest.GO_WATCH, "C0:FF:EE:00:10:03");
        waitFor("bind", () -> cloud.pushToken(me) != null);
        int zoe = cloud.createAccount("zoe@mail.test", "secret123", "Zoe");
        int amy = cloud.createAccount("amy@mail.test", "secret123", "Amy");

        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        watch.findViewById(R.id.watch_emotion_layout).performClick();
        ActivityController<EmotionalPulseActivity> pulseController = Robolectric.buildActivity(
                EmotionalPulseActivity.class, shadowOf(watch).getNextStartedActivity()).setup();
        EmotionalPulseActivity pulse = pulseController.get();
        PushTest.inFront(app, EmotionalPulseActivity.class);
        String noFriend = app.getString(R.string.ep_description_add_friend);
        waitFor("no friend", () -> noFriend.equals(description(pulse)));

        pulse.findViewById(R.id.add_a_friend_pic).performClick();
        AddFriendActivity add = open(shadowOf(pulse).getNextStartedActivity());
        add.findViewById(R.id.search_view).performClick();
        SearchFriendActivity search = open(shadowOf(add).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.search_edit)).setText("zo");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView found = search.findViewById(R.id.search_friend_list);
        waitFor("search", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        ViewGroup zoeRow = row(search, found, 0);
        assertNotNull(button(zoeRow, "Zoe"));
        ((ViewGroup) zoeRow).getChildAt(2).performClick();
        waitFor("request sent", () -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(1, cloud.friendRequests(zoe).size());
        // the screen is brought back to the front with the request (singleTask)
        pulseController.newIntent(shadowOf(search).getNextStartedActivity());
        waitFor("request list", () -> pulse.findViewById(R.id.receive_list) != null);
        ListView requests = pulse.findViewById(R.id.receive_list);
        View cancel = button(row(pulse, requests, 0), app.getString(R.string.ep_friend_request_cancel));
        assertNotNull(button(row(pulse, requests, 0), "Zoe"));
        cancel.performClick();
        waitFor("cancelled", () -> noFriend.equals(description(pulse)));
        assertEquals("cancel", cloud.friendRequests(zoe).get(0).get("status"));

        cloud.sendFriendRequest(amy, me);
        waitFor("Amy's request", () -> pulse.findViewById(R.id.receive_list) != null
                && button(row(pulse, (ListView) pulse.findViewById(R.id.receive_list), 0), "Amy") != null);
        ListView incoming = pulse.findViewById(R.id.receive_list);
        // the row: portrait, texts, accept, decline, cancel
        row(pulse, incoming, 0).getChildAt(2).performClick();
        waitFor("friends", () -> "Amy".equals(friendName(pulse)));
        assertEquals(amy, cloud.friendOf(me));

        pulse.findViewById(R.id.friend_information).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> noFriend.equals(description(pulse)));
        assertEquals(-1, cloud.friendOf(me));
    }

    /**
     * Before the push id is stored the screens ask the cloud nothing (no friend shown, no
     * recommendations); once bound, a user found by search who got a friend meanwhile can't be
     * added (1602): the request is dropped with the screen's message.
     */
    @Test
    public void noPushIdAsksNothingAndARefusedAddIsDropped() throws Exception {
        int me = PushTest.logIn(app, cloud, "liv@mail.test", "Liv");
        int zia = cloud.createAccount("zia@mail.test", "secret123", "Zia");
        int xan = cloud.createAccount("xan@mail.test", "secret123", "Xan");
        cloud.makeFriends(me, xan);
        EmotionalPulseActivity pulse = Robolectric.buildActivity(EmotionalPulseActivity.class).setup().get();
        String noFriend = app.getString(R.string.ep_description_add_friend);
        waitFor("no friend", () -> noFriend.equals(description(pulse)));
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        waitFor("no list", () -> add.findViewById(R.id.recommend_friend_list).getVisibility() == View.GONE);
        assertTrue(cloud.requestLog().stream().noneMatch(l -> l.contains("closeFriends")));

        // bound now, and no friend any more
        TestBand.connect(app, PushTest.GO_WATCH, "C0:FF:EE:00:10:07");
        waitFor("bind", () -> cloud.pushToken(me) != null);
        cloud.makeFriends(xan, cloud.createAccount("yul@mail.test", "secret123", "Yul"));
        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("zia");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView found = search.findViewById(R.id.search_friend_list);
        waitFor("search", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        cloud.makeFriends(zia, cloud.createAccount("ned@mail.test", "secret123", "Ned"));
        row(search, found, 0).getChildAt(2).performClick();
        String refused = app.getString(R.string.ep_add_friend_error);
        waitFor("refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(CloudEmotionRequest.currentRequests.isEmpty());
        assertTrue(cloud.friendRequests(zia).isEmpty());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
