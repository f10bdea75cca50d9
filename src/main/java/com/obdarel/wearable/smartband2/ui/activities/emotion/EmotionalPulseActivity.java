/*
 * Shows the user's friend state and a social-network add section, keeping the friend area in step
 * with the cloud. Cloud calls on CloudEmotionRequest report back through the Handler with numeric
 * codes. Each code dismisses the spinner, may edit the shared static lists currentRequests or
 * myFriend, swaps the friend fragment and saves a bound flag through EmotionManager. Two flags
 * stop work after the activity has gone: CloudEmotionRequest.pendingUpdate makes the handler drop
 * every message, and stateSaved skips fragment transactions. An ON_MESSAGE broadcast or a plain
 * onNewIntent asks the cloud for the status again; an intent carrying TO_A_FRIEND_FRAGMENT shows
 * that fragment directly.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.util.Logger;

public class EmotionalPulseActivity extends BasePermissionActivity {

    private final static String MY_TAG = "EP_EmotionalPulseActivity";

    private Context context;

    private ImageButton backButton;

    private AddAFriendFragment friendStatusFragment;

    private FriendRequestReceiveFragment friendRequestFragment;

    private FacebookAddFragment socialNetworkFragment;

    private ProgressDialog progressDialog;

    /**
     * Static, so it is shared by all instances; it is set only in onNewIntent from the
     * TO_A_FRIEND_FRAGMENT extra.
     */
    private static int toAFriendFragmentType;

    /**
     * Index into CloudEmotionRequest.currentRequests of the request being acted on. Code 736
     * stores it, and the cancel and decline result codes use it to remove that entry.
     */
    private int progressActionPosition;

    /**
     * True after onSaveInstanceState or onDestroy, false again after onCreate, onNewIntent or
     * onResume. While it is true, showFriendFragment commits no transaction, because a commit
     * after the state is saved throws IllegalStateException.
     */
    private boolean stateSaved;

    // receives the message broadcast
    private MessageReceiver messageReceiver;

    /**
     * Built in onCreate with the single ON_MESSAGE action that MessageReceiver also checks.
     */
    private IntentFilter intentFilter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Status and result messages that pass the pendingUpdate check store this flag; 736
            // progress messages and unknown codes do not. Only 1522, 1272 and 1271 store true.
            boolean isBondStatus = false;

            // onDestroy sets this flag, so replies that come back after the activity is destroyed
            // are ignored, including 736.
            if (!CloudEmotionRequest.pendingUpdate) {
                switch (msg.what) {

                // the current status from cloud: no friend
                case 1520:
                    Logger.log(MY_TAG, "----" + "MSG_GET_STATUS_NULL" + "----");
                    dismissProgress();
                    showFriendFragment(0);
                    break;

                // the current status from cloud: friend requests
                case 1521:
                    Logger.log(MY_TAG, "----" + "MSG_GET_STATUS_REQUEST" + "----");
                    dismissProgress();
                    showFriendFragment(1);
                    break;

                // the current status from cloud: friend bound
                case 1522:
                    Logger.log(MY_TAG, "----" + "MSG_GET_STATUS_FRIEND" + "----");
                    isBondStatus = true;
                    dismissProgress();
                    showFriendFragment(2);
                    break;

                // start to show dialog
                case 736:
                    // The bundle carries a string resource id for the spinner text and the list
                    // position of the request being acted on. getInt returns 0 for a missing key.
                    if (msg.getData() != null) {
                        int strId = msg.getData().getInt("MSG_PROGRESS_MSG");
                        progressActionPosition = msg.getData().getInt("MSG_PROGRESS_ACTION_POSITION");
                        showProgress(getString(strId));
                    }
                    // Returns early so the saved bound flag is not changed when an action is only
                    // starting.
                    return;

                // cancel friend complete state
                case 1268:
                    dismissProgress();
                    // With one request left, the list is emptied and the no-friend fragment is
                    // shown. With more, only the entry at progressActionPosition is removed and
                    // the list is refreshed. Example: size 3 and position 1 leave size 2. A
                    // position out of range, or an empty list, changes nothing.
                    if (1 == CloudEmotionRequest.currentRequests.size()) {
                        CloudEmotionRequest.currentRequests.clear();
                        showFriendFragment(0);
                    } else if (CloudEmotionRequest.currentRequests.size() > 1) {
                        if (progressActionPosition >= 0 && progressActionPosition < CloudEmotionRequest.currentRequests.size()) {
                            CloudEmotionRequest.currentRequests.remove(progressActionPosition);
                            friendRequestFragment.refresh();
                        }
                    }
                    break;

                // cancel friend error state
                case 1269:
                    dismissProgress();
                    // A failed cancel still removes the entry, the same way a successful cancel
                    // does.
                    Toast.makeText(context, context.getResources().getString(R.string.ep_cancel_friend_error), Toast.LENGTH_SHORT).show();
                    if (1 == CloudEmotionRequest.currentRequests.size()) {
                        CloudEmotionRequest.currentRequests.clear();
                        showFriendFragment(0);
                    } else if (CloudEmotionRequest.currentRequests.size() > 1) {
                        if (progressActionPosition >= 0 && progressActionPosition < CloudEmotionRequest.currentRequests.size()) {
                            CloudEmotionRequest.currentRequests.remove(progressActionPosition);
                            friendRequestFragment.refresh();
                        }
                    }
                    break;

                // accept friend complete state
                case 1272:
                    dismissProgress();
                    // Once a request is accepted a friend is bound, so every pending request is
                    // dropped and the bound fragment is shown.
                    CloudEmotionRequest.currentRequests.clear();
                    showFriendFragment(2);
                    isBondStatus = true;
                    break;

                // accept friend error state
                case 1273:
                    dismissProgress();
                    // The accept failed, so the cached friend data is cleared and the fragment
                    // stays as it is.
                    CloudEmotionRequest.myFriend.clear();
                    Toast.makeText(context, context.getResources().getString(R.string.ep_accept_friend_error), Toast.LENGTH_SHORT).show();
                    break;

                // decline friend complete state
                case 1274:
                    dismissProgress();
                    if (1 == CloudEmotionRequest.currentRequests.size()) {
                        CloudEmotionRequest.currentRequests.clear();
                        showFriendFragment(0);
                    } else if (CloudEmotionRequest.currentRequests.size() > 1) {
                        if (progressActionPosition >= 0 && progressActionPosition < CloudEmotionRequest.currentRequests.size()) {
                            CloudEmotionRequest.currentRequests.remove(progressActionPosition);
                            friendRequestFragment.refresh();
                        }
                    }
                    break;

                // decline friend error state
                case 1275:
                    dismissProgress();
                    Toast.makeText(context, context.getResources().getString(R.string.ep_decline_friend_error), Toast.LENGTH_SHORT).show();

                    // Same removal as a successful decline: the entry leaves the list even though
                    // the cloud reported an error.
                    if (1 == CloudEmotionRequest.currentRequests.size()) {
                        CloudEmotionRequest.currentRequests.clear();
                        showFriendFragment(0);
                    } else if (CloudEmotionRequest.currentRequests.size() > 1) {
                        if (progressActionPosition >= 0 && progressActionPosition < CloudEmotionRequest.currentRequests.size()) {
                            CloudEmotionRequest.currentRequests.remove(progressActionPosition);
                            friendRequestFragment.refresh();
                        }
                    }
                    break;

                // delete friend complete state
                case 1270:
                    dismissProgress();
                    // The deletion worked, so the cached friend is cleared and the no-friend
                    // fragment is shown.
                    CloudEmotionRequest.myFriend.clear();
                    showFriendFragment(0);
                    break;

                // delete friend error state
                case 1271:
                    dismissProgress();
                    // The delete failed, so the friend is still bound. The bound fragment is shown
                    // again and the flag stays true.
                    isBondStatus = true;
                    showFriendFragment(2);
                    Toast.makeText(context, context.getResources().getString(R.string.ep_delete_friend_error), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // Unknown codes return before the bound flag is written.
                    return;
                }
                // Runs after every handled status or result code, so each one overwrites the value
                // saved before.
                new EmotionManager(context).setEmotionBound(isBondStatus);

            }
        };
    };

    @Override
    protected void onCreate(Bundle arg0) {
        Logger.log(MY_TAG, "----" + "onCreate" + "----");
        // pendingUpdate is reset before getCurrentStatus so that its reply is not dropped. The
        // receiver registered here is unregistered in onDestroy. The no-friend fragment is a
        // placeholder until the status code replaces it.
        super.onCreate(arg0);
        stateSaved = false;
        CloudEmotionRequest.pendingUpdate = false;
        setContentView(R.layout.emotional_pulse);
        initBackButton();
        context = this;
        messageReceiver = new MessageReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.obdarel.wearable.smartband2.ON_MESSAGE");
        registerReceiver(messageReceiver, intentFilter);
        cancelNotification();
        CloudEmotionRequest.getCurrentStatus(handler, context);
        showProgress(getString(R.string.ep_load_friend));
        showFriendFragment(0);
        showSocialNetworkFragment();
    }

    /**
     * initialize the back button
     */
    private void initBackButton() {
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * show addafriend fragment
     */
    private void showFriendFragment(int type) {
        // Type 1 shows the incoming-request list. Type 2 shows AddAFriendFragment in bound mode.
        // Any other value, 0 included, shows it in unbound mode. Each call builds a new fragment
        // and replaces the container. friendRequestFragment, which the handler refreshes, is
        // assigned only for type 1.
        Logger.log(MY_TAG, "----" + "setToAFriendFragment" + "----" + type);
        if (!stateSaved) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            switch (type) {
            case 1:
                friendRequestFragment = FriendRequestReceiveFragment.newInstance(handler, context);
                transaction.replace(R.id.frameLayout_to_a_friend, friendRequestFragment);
                break;
            case 2:
                friendStatusFragment = AddAFriendFragment.newInstance(handler, context, true);
                transaction.replace(R.id.frameLayout_to_a_friend, friendStatusFragment);
                break;
            default:
                friendStatusFragment = AddAFriendFragment.newInstance(handler, context, false);
                transaction.replace(R.id.frameLayout_to_a_friend, friendStatusFragment);
                break;
            }
            transaction.commit();
            // show what's up according to the actions in the ArrayList
            if (null != CloudEmotionRequest.selectedFriends && 1 == CloudEmotionRequest.selectedFriends.size()) {
                String name = (String) CloudEmotionRequest.selectedFriends.get(0).get("KEY_CURRENT_NAME");
                String action = (String) CloudEmotionRequest.selectedFriends.get(0).get("KEY_ACTION_FROM_GCM");
                Toast.makeText(context, getActionMessage(name, action), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * show social network fragment
     */
    private void showSocialNetworkFragment() {
        // Unlike showFriendFragment, this does not check stateSaved; it is called only from
        // onCreate.
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        socialNetworkFragment= new FacebookAddFragment();
        transaction.replace(R.id.frameLayout_to_your_social_network, socialNetworkFragment);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(MY_TAG, "----" + "onNewIntent" + "----" + intent);
        // The activity is being reused, so both blocking flags are cleared before anything else.
        // Example: AddFriendActivity sends the extra 1 after adding a friend, which shows the
        // request list with no cloud call. -1 is the default, meaning the extra is absent, and
        // that case asks the cloud for the status.
        stateSaved = false;
        CloudEmotionRequest.pendingUpdate = false;
        cancelNotification();
        if (null != intent && null != intent.getExtras() && -1 != intent.getExtras().getInt("TO_A_FRIEND_FRAGMENT", -1)) {
            Logger.log(MY_TAG, "----" + "onNewIntent" + "----from add");
            toAFriendFragmentType = intent.getExtras().getInt("TO_A_FRIEND_FRAGMENT");
            showFriendFragment(toAFriendFragmentType);
        } else {
            Logger.log(MY_TAG, "----" + "onNewIntent" + "----from else");
            CloudEmotionRequest.getCurrentStatus(handler, context);
            showProgress(getString(R.string.ep_load_friend));
        }
    }

    /**
     * One dialog is reused across calls. It cannot be cancelled and the key listener consumes
     * nothing, so the back key does not close it. Only dismissProgress hides it.
     */
    private void showProgress(final String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so handler cases can call
     * it without checking.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * when activity resume,set stateSaved to false
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears both flags so that handler messages and fragment swaps work again after a pause
        // or a saved state.
        stateSaved = false;
        CloudEmotionRequest.pendingUpdate = false;
    }

    /**
     * when activity pause,clear the selectfriends
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing here stops showFriendFragment from repeating the action toast for the same
        // entries.
        if (CloudEmotionRequest.selectedFriends != null) {
            CloudEmotionRequest.selectedFriends.clear();
        }
    }

    /**
     * rewrite the onDestroy of activity life cycle
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stateSaved = true;
        // Set after super.onDestroy so that late cloud replies to this handler are ignored; the
        // receiver from onCreate is also released.
        CloudEmotionRequest.pendingUpdate = true;
        dismissProgress();
        unregisterReceiver(messageReceiver);
    }

    /**
     * get the message for the action of a friend
     * 
     * @param name
     * @param action
     * @return the message, empty for an unknown action
     */
    private String getActionMessage(String name, String action) {
        // Matching is case-insensitive on four action words, and the friend's name is inserted
        // into the matching string resource. Any other action returns the initial value, so the
        // toast shows no text.
        String ret = "";
        if (action.equalsIgnoreCase("reject")) {
            ret = String.format(context.getString(R.string.ep_decline_friend_request), name);
        } else if (action.equalsIgnoreCase("accept")) {
            ret = String.format(context.getString(R.string.ep_accept_friend_request), name);
        } else if (action.equalsIgnoreCase("delete")) {
            ret = String.format(context.getString(R.string.ep_delete_friend_relationship), name);
        } else if (action.equalsIgnoreCase("cancel")) {
            ret = String.format(context.getString(R.string.ep_cancel_friend_request), name);
        }
        return ret;
    }

    /*
     * clear the notification shown in the status bar
     */
    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the status bar notification posted with id 102 each time the screen is created
        // or reused.
        mNotificationManager.cancel(102);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super so that later fragment swaps are skipped until onResume or onNewIntent
        // clears it.
        stateSaved = true;

    }

    /**
     * when the message broadcast is received, get the current status
     * from the cloud again
     * 
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.i(MY_TAG, "onReceive: " + intent);
            if (null != intent && null != intent.getAction() && intent.getAction().equals("com.obdarel.wearable.smartband2.ON_MESSAGE")) {
                // Asks for the status again without showing the spinner. The reply goes through
                // the handler like any other status code; its dismissProgress call does nothing
                // when no dialog is showing.
                CloudEmotionRequest.getCurrentStatus(handler, context);
            }
        }
    }
}
