package com.obdarel.wearable.smartband2.ui.activities.emotion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The friend requests' list on the Emotional Pulse screen, apart from the cloud (FriendsTest). */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestListTest {

    private static HashMap<String, Object> request(int id, String name) {
        HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("KEY_CURRENT_FRIEND_ID", id);
        request.put("KEY_CURRENT_NAME", name);
        request.put("KEY_CURRENT_EMAIL", name + "@mail.test");
        return request;
    }

    /** Requests that arrive after the list was built with one get a toggle that folds and unfolds them. */
    @Test
    public void theToggleWorksForRequestsThatArriveLater() {
        CloudEmotionRequest.currentRequests.clear();
        CloudEmotionRequest.currentRequests.add(request(1, "Ann"));
        Activity host = Robolectric.setupActivity(Activity.class);
        FriendRequestReceiveFragment list = FriendRequestReceiveFragment.newInstance(new Handler(Looper.getMainLooper()), host);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        CloudEmotionRequest.currentRequests.add(request(2, "Bo"));
        CloudEmotionRequest.currentRequests.add(request(3, "Cy"));
        list.refresh();
        View toggle = list.getView().findViewById(R.id.receive_expand);
        ListView rows = list.getView().findViewById(R.id.receive_list);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(1, rows.getAdapter().getCount());
        toggle.performClick();
        assertEquals(3, rows.getAdapter().getCount());
        CloudEmotionRequest.currentRequests.clear();
    }
}
