/*
 * Feeds a list from a caller-owned list of request maps, building each row from FriendRow plus
 * three action buttons and reusing rows whose tag is a RowViews. getView picks the visible buttons
 * from the request's role and binds click handlers that post a progress message before calling the
 * cloud. collapse and expand change only the count the list sees. The adapter holds the caller's
 * list itself, so refresh must follow any change the caller makes to it.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of pending friend requests (the maps of CloudEmotionRequest.currentRequests:
 * KEY_CURRENT_FRIEND_ID, KEY_CURRENT_PORTRAIT, KEY_CURRENT_NAME, KEY_CURRENT_EMAIL,
 * KEY_CURRENT_ROLE, ...). KEY_CURRENT_ROLE is this user's part in the request: a request this
 * user received offers accept and decline, one this user sent offers cancel.
 * <p>
 * Each action first sends 736 to the host with the progress text (MSG_PROGRESS_MSG) and the row's
 * index in the list (MSG_PROGRESS_ACTION_POSITION), then calls CloudEmotionRequest, whose answer
 * reaches the same host (1268/1269 cancel, 1272/1273 accept, 1274/1275 decline).
 * <p>
 * Collapsed, only the first request is shown; expanded, all of them.
 */
public class FriendRequestReceiveAdapter extends BaseAdapter {

    private static final String MY_TAG = "EP_FriendRequestReceiveAdapter";

    /** This user sent the request to the other user. */
    public static final String ROLE_SENDER = "sender";

    private final Handler handler;

    private final Context context;

    /**
     * The adapter only reads this list; the caller changes it and then calls refresh.
     */
    private final List<HashMap<String, Object>> requests;

    private boolean collapsed = false;

    public FriendRequestReceiveAdapter(Handler handler, Context context, List<HashMap<String, Object>> requests) {
        this.handler = handler;
        this.context = context;
        this.requests = requests;
    }

    public void collapse() {
        collapsed = true;
        notifyDataSetChanged();
    }

    public void expand() {
        collapsed = false;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (requests == null) {
            return 0;
        }
        // When collapsed, an empty list still shows 0 rows and any other list shows 1.
        return collapsed ? Math.min(1, requests.size()) : requests.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        // The list asks only for positions below getCount, which keeps this call inside the list.
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Adds the three action buttons to FriendRow, whose row layout and show method the adapter
     * uses.
     */
    private static class RowViews extends FriendRow {
        ImageButton accept;
        ImageButton decline;
        Button cancel;

        RowViews(Context context) {
            super(context);
        }
    }

    private int dp(float value) {
        return FriendRow.dp(context, value);
    }

    private ImageButton createIconButton(int imageRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(imageRes);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(0);
        // Buttons left focusable inside a list row take focus from the row and stop its item
        // clicks.
        button.setFocusable(false);
        return button;
    }

    /**
     * All three buttons go into every row, and getView only toggles their visibility, so a
     * recycled row can serve either role.
     */
    private View createRow() {
        RowViews views = new RowViews(context);
        LinearLayout row = views.row;

        views.accept = createIconButton(R.drawable.ep_add);
        row.addView(views.accept, new LinearLayout.LayoutParams(dp(40), dp(40)));
        views.decline = createIconButton(android.R.drawable.ic_menu_close_clear_cancel);
        row.addView(views.decline, new LinearLayout.LayoutParams(dp(40), dp(40)));
        views.cancel = new Button(context);
        views.cancel.setText(R.string.ep_friend_request_cancel);
        views.cancel.setFocusable(false);
        row.addView(views.cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return row;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A convertView is reused only if its tag is a RowViews; any other view is replaced with a
        // fresh row.
        if (row == null || !(row.getTag() instanceof RowViews)) {
            row = createRow();
        }
        RowViews views = (RowViews) row.getTag();
        final HashMap<String, Object> request = getItem(position);
        // The map must hold an Integer under this key; if the key is missing, unboxing throws
        // NullPointerException.
        final int id = ((Integer) request.get("KEY_CURRENT_FRIEND_ID")).intValue();

        views.show(request.get("KEY_CURRENT_PORTRAIT"), request.get("KEY_CURRENT_NAME"), request.get("KEY_CURRENT_EMAIL"));

        // Any role other than "sender", including a missing role, shows accept and decline.
        boolean sentByMe = ROLE_SENDER.equals(request.get("KEY_CURRENT_ROLE"));
        views.accept.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        views.decline.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        views.cancel.setVisibility(sentByMe ? View.VISIBLE : View.GONE);

        // Listeners are rebound on every call because rows are recycled; each handler captures
        // this binding's id and position.
        views.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(MY_TAG, "accept:" + id);
                // The progress message is posted before the cloud call, so the host shows progress
                // ahead of the answer.
                sendProgress(position);
                // the user accepted becomes the bound friend the host shows on 1272 and drops
                // again on 1273
                CloudEmotionRequest.myFriend.clear();
                // After the clear, myFriend holds only this one request map.
                CloudEmotionRequest.myFriend.add(request);
                CloudEmotionRequest.acceptFriend(handler, context, id);
            }
        });
        views.decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(MY_TAG, "reject:" + id);
                sendProgress(position);
                CloudEmotionRequest.rejectFriend(handler, context, id);
            }
        });
        views.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(MY_TAG, "cancel:" + id);
                sendProgress(position);
                CloudEmotionRequest.cancelAddFriend(handler, context, id);
            }
        });
        return row;
    }

    private void sendProgress(int position) {
        Message message = handler.obtainMessage(736);
        Bundle bundle = new Bundle();
        // This passes a string resource id, not text; the host resolves it.
        bundle.putInt("MSG_PROGRESS_MSG", R.string.ep_load_friend);
        bundle.putInt("MSG_PROGRESS_ACTION_POSITION", position);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
