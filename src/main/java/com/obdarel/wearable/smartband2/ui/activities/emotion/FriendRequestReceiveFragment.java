/*
 * Lists incoming friend requests from the static CloudEmotionRequest.currentRequests through a
 * FriendRequestReceiveAdapter, with a toggle icon that folds the list. Each click on the toggle
 * flips the expended flag and the icon together, tells the adapter to expand or collapse, then
 * resizes the ListView to the rows the adapter now reports. The host calls refresh() after the
 * shared request list changes. refresh() must run after onCreateView, because it touches
 * expandIcon before checking the adapter.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.util.Logger;

public class FriendRequestReceiveFragment extends Fragment {

	private FriendRequestReceiveAdapter adapter;

	private Handler handler;

	private ListView receiveList;

	private ImageView expandIcon;

	// The adapter starts expanded; onCreateView collapses it when more than one request is shown.
	private boolean expended = true;

	protected Context context;

	public static FriendRequestReceiveFragment newInstance(
			Handler messageHandler, Context context) {
		FriendRequestReceiveFragment newFragment = new FriendRequestReceiveFragment();
		newFragment.handler = messageHandler;
		// Handler and context are set only here; onAttach supplies the activity as context when
		// none was given.
		newFragment.context = context;
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (context == null) {
			context = activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View myView = inflater.inflate(R.layout.ep_friend_request_list,
				container, false);
		expandIcon = (ImageView) myView.findViewById(R.id.receive_expand);
		receiveList = (ListView) myView.findViewById(R.id.receive_list);
		// The adapter receives the handler from newInstance along with the current static request
		// list.
		adapter = new FriendRequestReceiveAdapter(handler,
				context, CloudEmotionRequest.currentRequests);
		receiveList.setAdapter(adapter);
		// The toggle always has its listener, since refresh() may show it later.
		expandIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// expended true means the list is open. A click from the closed state shows the up
				// icon and expands the list; otherwise it shows the down icon and collapses it.
				if (!expended) {
					expandIcon.setImageResource(R.drawable.ep_icon_up);
					adapter.expand();
					expended = true;
				} else {
					expandIcon.setImageResource(R.drawable.ep_icon_down);
					adapter.collapse();
					expended = false;
				}
				adjustListHeight();
			}
		});
		// More than one request starts the list collapsed with the down icon, and exactly one
		// hides the toggle. Zero requests or a null list leave the icon as the layout defines it,
		// with the adapter expanded.
		if (CloudEmotionRequest.currentRequests != null
				&& CloudEmotionRequest.currentRequests.size() > 1) {
			expandIcon.setVisibility(View.VISIBLE);
			expandIcon.setImageResource(R.drawable.ep_icon_down);
			adapter.collapse();
			expended = false;
		} else if (1 == adapter.getCount()) {
			expandIcon.setVisibility(View.GONE);
		}
		return myView;
	}

	// sizes the list to fit all of its rows
	public void adjustListHeight() {
		// Each row is built fresh with getView and measured unconstrained with (0, 0), then the
		// dividers between rows are added. For example, three rows of 40 px with a 2 px divider
		// give 120 + 2 × 2 = 124 px.
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, receiveList);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = receiveList.getLayoutParams();
		params.height = totalHeight
				+ (receiveList.getDividerHeight() * (adapter.getCount() - 1));
		receiveList.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		Logger.log("EP_FriendRequestReceiveFragment", "---onResume---");
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.log("EP_FriendRequestReceiveFragment", "---onActivityCreated---");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Logger.log("EP_FriendRequestReceiveFragment", "onDestroy");
		super.onDestroy();
	}

    @Override
    public void onPause() {
		Logger.log("EP_FriendRequestReceiveFragment", "---onPause---");
        super.onPause();
    }

	public void refresh() {
		// One request hides the toggle and more than one shows it; with zero the icon keeps its
		// state. currentRequests must be non-null here, as its size is read without a check.
		if (1 == CloudEmotionRequest.currentRequests.size()) {
			expandIcon.setVisibility(View.GONE);
		} else if (CloudEmotionRequest.currentRequests.size() > 1) {
			expandIcon.setVisibility(View.VISIBLE);
		}
		if (adapter != null) {
			adjustListHeight();
			adapter.refresh();
		}	
	}
}
