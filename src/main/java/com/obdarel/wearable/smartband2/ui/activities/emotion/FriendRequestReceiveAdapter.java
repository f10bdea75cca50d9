package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        return collapsed ? Math.min(1, requests.size()) : requests.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class RowViews {
        CircularImage portrait;
        TextView name;
        TextView email;
        ImageButton accept;
        ImageButton decline;
        Button cancel;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private ImageButton createIconButton(int imageRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(imageRes);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(0);
        button.setFocusable(false);
        return button;
    }

    private View createRow() {
        RowViews views = new RowViews();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        views.portrait = new CircularImage(context);
        views.portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(views.portrait, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, dp(12), 0);
        views.name = new TextView(context);
        views.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        views.name.setSingleLine(true);
        views.name.setEllipsize(TextUtils.TruncateAt.END);
        views.email = new TextView(context);
        views.email.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        views.email.setSingleLine(true);
        views.email.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(views.name);
        texts.addView(views.email);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        views.accept = createIconButton(R.drawable.ep_add);
        row.addView(views.accept, new LinearLayout.LayoutParams(dp(40), dp(40)));
        views.decline = createIconButton(android.R.drawable.ic_menu_close_clear_cancel);
        row.addView(views.decline, new LinearLayout.LayoutParams(dp(40), dp(40)));
        views.cancel = new Button(context);
        views.cancel.setText(R.string.ep_friend_request_cancel);
        views.cancel.setFocusable(false);
        row.addView(views.cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        row.setTag(views);
        return row;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null || !(row.getTag() instanceof RowViews)) {
            row = createRow();
        }
        RowViews views = (RowViews) row.getTag();
        final HashMap<String, Object> request = getItem(position);
        final int id = ((Integer) request.get("KEY_CURRENT_FRIEND_ID")).intValue();

        Bitmap portrait = (Bitmap) request.get("KEY_CURRENT_PORTRAIT");
        if (portrait != null) {
            views.portrait.setImageBitmap(portrait);
        } else {
            views.portrait.setImageResource(R.drawable.user_pic);
        }
        Object name = request.get("KEY_CURRENT_NAME");
        views.name.setText(name == null ? "" : name.toString());
        Object email = request.get("KEY_CURRENT_EMAIL");
        views.email.setText(email == null ? "" : email.toString());
        views.email.setVisibility(email == null || email.toString().isEmpty() ? View.GONE : View.VISIBLE);

        boolean sentByMe = ROLE_SENDER.equals(request.get("KEY_CURRENT_ROLE"));
        views.accept.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        views.decline.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        views.cancel.setVisibility(sentByMe ? View.VISIBLE : View.GONE);

        views.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(MY_TAG, "accept:" + id);
                sendProgress(position);
                // the user accepted becomes the bound friend the host shows on 1272 and drops
                // again on 1273
                CloudEmotionRequest.myFriend.clear();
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
        bundle.putInt("MSG_PROGRESS_MSG", R.string.ep_load_friend);
        bundle.putInt("MSG_PROGRESS_ACTION_POSITION", position);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
