/*
 * Searches other users by keyword, six per page, through CloudEmotionRequest.searchFriend, and
 * shows the accumulated results in a SearchFriendAdapter. Results and errors come back as messages
 * to messageHandler, which reads CloudEmotionRequest.recommendList. The same handler is given to
 * the adapter and also handles add-friend completion and failure. Pressing Enter searches from
 * page 1, and stopping the scroll on the last row fetches the next page while
 * CloudEmotionRequest.totalPages exceeds pageId. Tapping the search box hides the results until
 * Back restores them, together with the last keyword that produced results.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFriendActivity extends Activity {

    private SearchFriendAdapter adapter;

    private ImageButton backButton;

    private EditText searchEdit;

    private ListView friendList;

    private InputMethodManager inputMethodManager;

    private TextView errorText;

    private ProgressDialog progressDialog;

    protected Context context;

    /**
     * Holds every page received for the current search. Page 1 replaces the contents and later
     * pages append: six results on page 1 plus four on page 2 leave ten rows.
     */
    private ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();

    /**
     * Stays 0 until the first Enter sets it to 1. Each scroll to the end raises it before its
     * request, and a failed later page lowers it again.
     */
    private int pageId = 0;

    /**
     * The keyword of the last search whose page returned results; Back puts it back into the
     * search box.
     */
    private String committedKeyword = "";

    /**
     * Mirrors the edit text on every change and is sent with each page request. A later page
     * therefore uses whatever text is in the box when it is fetched.
     */
    private String searchKeyword = "";

    private ImageButton deleteButton;

    /**
     * False after the search box is tapped, true again once Back restores the results.
     */
    private boolean searchListVisible = true;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // friend search finished
                case 1264:
                    Logger.log("EP_SearchFriendActivity",
                            "----MSG_GET_FRIEND_COMPLETE----");
                    dismissProgress();
                    // An empty page changes nothing: earlier rows stay, and committedKeyword keeps
                    // its old value.
                    if (CloudEmotionRequest.recommendList.size() > 0) {
                        if (1 == pageId) {
                            friends.clear();
                        }
                        friends.addAll(CloudEmotionRequest.recommendList);
                        showSearchResults();
                        committedKeyword = searchKeyword;
                    }
                    break;
                // friend search failed
                case 1265:
                    Logger.log("EP_SearchFriendActivity",
                            "----MSG_GET_FRIEND_ERROR----");
                    dismissProgress();
                    // A failed later page is requested again on the next scroll to the end.
                    if (pageId > 1) {
                        pageId--;
                    }
                    showLoadError();
                    break;
                // friend request sent
                case 1266:
                    Logger.log("EP_SearchFriendActivity",
                            "----MSG_ADD_FRIEND_COMPLETE----");
                    dismissProgress();
                    // A sent request returns to EmotionalPulseActivity with TO_A_FRIEND_FRAGMENT
                    // set to 1.
                    Intent intent = new Intent();
                    intent.setClass(context, EmotionalPulseActivity.class);
                    intent.putExtra("TO_A_FRIEND_FRAGMENT", 1);
                    context.startActivity(intent);
                    break;
                // friend request failed
                case 1267:
                    Logger.log("EP_SearchFriendActivity",
                            "----MSG_ADD_FRIEND_ERROR----");
                    dismissProgress();
                    // Drops the last entry of the shared currentRequests list. The list must hold
                    // at least one entry here, or remove throws.
                    CloudEmotionRequest.currentRequests
                            .remove(CloudEmotionRequest.currentRequests.size() - 1);
                    Logger.log("EP_SearchFriendActivity",
                            "CloudEmotionRequest.mCurrentRequests size:" + CloudEmotionRequest.currentRequests.size());
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.ep_add_friend_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                // show the progress dialog
                case 752:
                    showProgress(getString(R.string.ep_load_friend));
                    break;
                // hide the progress dialog
                case 753:
                    dismissProgress();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("EP_SearchFriendActivity", "----onCreate----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_search_friend_list);
        // context is set before initViews and before any handler message, since listeners, toasts
        // and the adapter all use it.
        context = this;
        initViews();
        Logger.log("EP_SearchFriendActivity", "----onCreate-end---");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back_button);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        friendList = (ListView) findViewById(R.id.search_friend_list);
        errorText = (TextView) findViewById(R.id.search_friend_error);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        searchEdit.addTextChangedListener(searchTextWatcher);
        // Hides both the results and the error text while typing. searchListVisible records this
        // so that Back undoes it instead of closing the screen.
        searchEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.log("EP_SearchFriendActivity",
                        "mSearchList.setVisibility(View.INVISIBLE)");
                friendList.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                searchListVisible = false;
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.delete_icon);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing the text runs the watcher, which hides this button again.
                if (searchEdit != null && searchEdit.length() > 0) {
                    searchEdit.setText("");
                }
            }
        });

        friendList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // load the next page once scrolling stops on the last item
                if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && arg0.getLastVisiblePosition() == arg0.getCount() - 1) {
                    Logger.log("EP_SearchFriendActivity", "last item");
                    // Fetches another page only while pages remain. For example, with totalPages 3
                    // the third page is the last one requested.
                    if (CloudEmotionRequest.totalPages > pageId) {
                        pageId++;
                        requestSearchPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void showSearchResults() {
        errorText.setVisibility(View.GONE);
        friendList.setVisibility(View.VISIBLE);
        // Builds a new adapter over the whole friends list on every call, including on a failed
        // page when earlier rows exist.
        adapter = new SearchFriendAdapter(messageHandler, context, friends);
        friendList.setAdapter(adapter);
        adapter.refresh();
    }

    private void showLoadError() {
        // When earlier rows exist they stay visible and a toast reports the failure; when there
        // are none, only the error text shows.
        if (friends != null && friends.size() > 0) {
            showSearchResults();
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.ep_load_friend_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            errorText.setVisibility(View.VISIBLE);
            friendList.setVisibility(View.GONE);
        }
    }

    private void requestSearchPage() {
        Logger.log("EP_SearchFriendActivity", "mSearchKeyWords:" + searchKeyword);
        Logger.log("EP_SearchFriendActivity", "mPageId:" + pageId);

        // recommendList is emptied before the request so that the completion message reads only
        // this page. The progress dialog stays up until a completion or error message dismisses
        // it.
        CloudEmotionRequest.recommendList.clear();
        CloudEmotionRequest.searchFriend(messageHandler, context, pageId,
                6, searchKeyword);
        showProgress(getString(R.string.ep_load_friend));
    }

    public final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Runs on each edit, including setText calls made by this activity, so the stored
            // keyword always matches the box.
            searchKeyword = s.toString();
            Logger.log("EP_SearchFriendActivity", "onTextChanged:mSearchKeyWords:"
                    + searchKeyword);

            if (TextUtils.isEmpty(searchKeyword)) {
                deleteButton.setVisibility(View.INVISIBLE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log("EP_SearchFriendActivity", "----dispatchKeyEvent----" + event);
        // Starts true so that Enter and Back-while-editing are consumed here; every other key
        // takes the result of the default dispatch.
        boolean isHandled = true;
        // Searches on every Enter event that is not an up event, always from page 1 with the
        // current keyword. The up event falls through to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() != KeyEvent.ACTION_UP) {
            Logger.log("EP_SearchFriendActivity", "----dispatchKeyEvent----enter");
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
            }
            pageId = 1;
            requestSearchPage();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Logger.log("EP_SearchFriendActivity", "back");
            // While the results are hidden, Back restores them instead of leaving the screen.
            if (!searchListVisible) {
                Logger.log("EP_SearchFriendActivity",
                        "mSearchList.setVisibility(View.VISIBLE)");
                // setText runs the watcher, so searchKeyword also returns to the committed keyword
                // and later page requests use it.
                searchEdit.setText(committedKeyword);
                friendList.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                searchListVisible = true;
            } else {
                isHandled = super.dispatchKeyEvent(event);
            }
        } else {
            isHandled = super.dispatchKeyEvent(event);
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        Logger.log("EP_SearchFriendActivity", "----onResume----");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.log("EP_SearchFriendActivity", "----onPause----");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.log("EP_SearchFriendActivity", "----onDestroy----");
        super.onDestroy();
        // Closes a dialog that is still showing when the activity ends.
        dismissProgress();
    }

    private void showProgress(String message) {
        // One dialog is reused, and its settings are applied again on each show.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false hands keys to the dialog's default handling; because setCancelable is
        // false, Back does not close it.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
