package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows recommended friends four per page. Pages are fetched one at a time from
 * CloudEmotionRequest, and recommendList keeps every page loaded so far, so going back never
 * refetches.
 */
public class AddFriendActivity extends Activity{

	/**
	 * the constant of tag
	 */
	private final static String MY_TAG = "EP_AddFriendActivity";

	/**
	 * the activity context
	 */
	protected Context context;

	/**
	 * the back button in title
	 */
	private ImageButton backButton;

	/**
	 * the search view in 'search_friend' 
	 */
	private TextView searchView;

	/**
	 * the error view in 'search_friend' 
	 */
	private TextView recommendErrorView;

	/**
	 * the recommend list in 'search_friend' 
	 */
	private ListView recommendListView;

	/**
	 * the adapter for 'recommend_friend' list
	 */
	private SearchFriendAdapter recommendAdapter;

	/**
	 * the left button control of page 
	 */
	private ImageButton leftButton;

	/**
	 * the right button control of page 
	 */	
	private ImageButton rightButton;

	/**
	 * the page id the activity show
	 */
	private int currentPage = 0;

	/**
	 * the total page of the activity shows
	 */
	private int totalPages;

	/**
	 * the list for the add friend recommend data
	 */
	private List<HashMap<String, Object>> recommendList = new ArrayList<HashMap<String, Object>>();

	/**
	 * the dialog for the network processing
	 */
	private ProgressDialog progressDialog;

	/**
	 * handle the message from CloudEmotionRequest  
	 * all the reactions when the network is responded
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//start to show dialog
			case 752:
				showProgress(getString(R.string.ep_load_friend), false);
				break;

				//to hide progress dialog
			case 753:
				dismissProgress();
				break;

				//get friend recommend completed
			case 1264:
				Logger.log(MY_TAG,"----"+"MSG_GET_FRIEND_COMPLETE"+"----");
				dismissProgress();
				// totalPages is read from the shared CloudEmotionRequest field after every load,
				// and the page buttons are redrawn even when the page came back empty.
				totalPages = CloudEmotionRequest.totalPages;
				updatePageButtons();
				// An empty page leaves recommendList and the current views as they were.
				if (CloudEmotionRequest.recommendList.size() > 0) {
					mergeRecommendItems();
					showRecommendList();
				}
				break;

				//get friend recommend error
			case 1265:
				Logger.log(MY_TAG,"----"+"MSG_GET_FRIEND_ERROR"+"----");
				dismissProgress();
				showRecommendError();
				break;

				//add friend success, go back to the friend page
			case 1266:
				Logger.log(MY_TAG,"----"+"MSG_ADD_FRIEND_COMPLETE"+"----");
				dismissProgress();
				Intent intent = new Intent();
				intent.setClass(context, EmotionalPulseActivity.class);
				intent.putExtra("TO_A_FRIEND_FRAGMENT", 1);
				context.startActivity(intent);
				break;

				//add friend error, drop the last pending request
			case 1267:
				Logger.log(MY_TAG,"----"+"MSG_ADD_FRIEND_ERROR"+"----");
				dismissProgress();
				// Expects the add request to have left at least one entry in currentRequests and
				// drops the last one. On an empty list, remove(-1) throws
				// IndexOutOfBoundsException.
				CloudEmotionRequest.currentRequests.remove(CloudEmotionRequest.currentRequests.size() - 1);
				Logger.log(MY_TAG, "CloudEmotionRequest.mCurrentRequests size:" + CloudEmotionRequest.currentRequests.size());
				Toast.makeText(context, context.getResources().getString(R.string.ep_add_friend_error), Toast.LENGTH_SHORT).show();
				break;

				//get recommend error
			case 1278:
				Logger.log(MY_TAG,"----"+"MSG_GET_RECOMMEND_ERROR"+"----");
				dismissProgress();
				hideRecommendList();
				break;
			}
		};
	};

	/**
	 * To Do when Activity call back
	 * @param arg0 --bundle for Activity launch
	 */
	@Override
	protected void onCreate(final Bundle arg0) {
		Logger.log(MY_TAG,"----"+"onCreate"+"----");
		super.onCreate(arg0);
		this.context = this;
		setContentView(R.layout.ep_search_friend);
		// Pages are 1-based. This is set before requestRecommendPage, which sends currentPage.
		currentPage = 1;
		recommendList.clear();
		// Every handler case except 752 touches views assigned in initViews, so those views must
		// exist before any reply is handled.
		requestRecommendPage();
		initViews();
	}

	/**
	 * initialize the views of the activity
	 * @return none
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back_button);
		searchView = (TextView) findViewById(R.id.search_view);
		recommendErrorView = (TextView) findViewById(R.id.recommend_friend_error);
		recommendListView = (ListView) findViewById(R.id.recommend_friend_list);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rightButton = (ImageButton) findViewById(R.id.right_button);
		// The paging buttons stay hidden until a page with items has been shown.
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				finish();
			}       
		});

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, SearchFriendActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * request the recommend data according to page id
	 * @return none
	 */
	private void requestRecommendPage() {
		// The shared list is cleared so the completion case sees only this page's items.
		CloudEmotionRequest.recommendList.clear();
		// Page size 4 must match setPageSize(4) and the divisions by 4 in the right button
		// listener.
		CloudEmotionRequest.getRecommendFriend(handler, context, currentPage, 4);
		showProgress(getString(R.string.ep_load_friend), false);
	}

	/**
	 * show the 'recommend friend' list 
	 * @return none
	 */
	private void showRecommendList() {
		recommendErrorView.setVisibility(View.GONE);
		recommendListView.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		// The adapter is rebuilt on every page change with the whole accumulated list and the
		// current page number.
		recommendAdapter = new SearchFriendAdapter(handler, context, recommendList, currentPage);
		recommendListView.setAdapter(recommendAdapter);
		recommendAdapter.setPageSize(4);
		recommendAdapter.refresh();
		// With zero or one page there is nothing to page through, so both buttons stay hidden.
		if(totalPages <= 1) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		} else {
			// The listeners are set again on each call and replace the previous ones.
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPage > 1) {
						currentPage--;
						updatePageButtons();
						showRecommendList();
					}
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentPage < totalPages) {
						// load the next page from the cloud when it is not loaded yet
						if((recommendList.size() <= (totalPages - 1) * 4) && (currentPage == (recommendList.size() / 4))) {
							// The page number is raised before the request because
							// requestRecommendPage sends currentPage.
							currentPage ++;
							requestRecommendPage();
						} else {
							currentPage ++;
							updatePageButtons();
							showRecommendList();
						}
					}
				}
			});
		}
	}

	/**
	 * update the button color and status according to the page status
	 * @return none
	 */
	private void updatePageButtons() {
		Logger.log(MY_TAG, "mPageId:" + currentPage);
		Logger.log(MY_TAG, "mRecommendWholePage:" + totalPages);
		if (currentPage > 1) {
			leftButton.setImageResource(R.drawable.ep_icon_page_up);
		} else {
			leftButton.setImageResource(R.drawable.ep_icon_page_up_gray);
		}
		if (currentPage < totalPages) {
			rightButton.setImageResource(R.drawable.ep_icon_page_down);
		} else {
			rightButton.setImageResource(R.drawable.ep_icon_page_down_gray);
		}
	}

	/**
	 * hide the 'recommend_friend' list view
	 * @return none
	 */
	private void hideRecommendList() {
		recommendErrorView.setVisibility(View.GONE);
		recommendListView.setVisibility(View.GONE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}
	/**
	 * show the 'recommend_friend' error view
	 * @return none
	 */
	private void showRecommendError() {
		recommendErrorView.setVisibility(View.VISIBLE);
		recommendListView.setVisibility(View.GONE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
	}

	/**
	 * the progress dialog
	 * @param msg --the string information show in the progress dialog
	 * @return none
	 */
	private void showProgress(final String msg, final boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The key listener below cancels on a back-key press even when cancelable is false.
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Logger.log(MY_TAG,"----"+"onKey"+"----"+event);
				boolean ret = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() != KeyEvent.ACTION_UP) {
					ret = true;
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
				return ret;
			}
		});
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * to cancel the progress dialog
	 * @return none
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * log the resume of the activity
	 * @return none
	 */
	@Override
	protected void onResume() {
		Logger.log(MY_TAG,"----"+"onResume"+"----");
		super.onResume();
	}

	/**
	 * log the pause of the activity
	 * @return none
	 */
	@Override
	public void onPause() {
		Logger.log(MY_TAG,"----"+"onPause"+"----");
		super.onPause();
	}

	/**
	 * rewrite the onDestroy of activity life cycle,cancel the progress dialog 
	 * @return none
	 */
	@Override
	public void onDestroy() {
		Logger.log(MY_TAG,"----"+"onDestroy"+"----");
		super.onDestroy();
		dismissProgress();
	}

	/**
	 * add the loaded recommend items that are not in the list yet
	 * @return none
	 */
	private void mergeRecommendItems() {
		if (null != recommendList && null != CloudEmotionRequest.recommendList) {
			Logger.log(MY_TAG,"clearSameItems:mRecommendList.size():" + recommendList.size());
			for(int i = 0; i < CloudEmotionRequest.recommendList.size();i++) {
				// contains compares with HashMap.equals, so an entry equal to one already held is
				// skipped. Arrival order is kept.
				if(!recommendList.contains( CloudEmotionRequest.recommendList.get(i))) {
					recommendList.add(CloudEmotionRequest.recommendList.get(i));
				}
			}
			Logger.log(MY_TAG,"clearSameItems:mRecommendList.size():" + recommendList.size());
		}
	}
}
