/*
 * Shows the single friend slot of the emotion screen in one of two modes. In friend mode it shows
 * the friend read from the static CloudEmotionRequest.myFriend list, and a long press on the info
 * area offers to delete that friend through CloudEmotionRequest.deleteFriend. In add mode it shows
 * an add icon that opens AddFriendActivity, plus a description that is read once from
 * CloudEmotionRequest.selectedFriends and then cleared. Mode, handler and context come from
 * newInstance. Context and mode fall back to the attaching activity and the argument bundle when
 * those fields are unset.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashMap;

public class AddAFriendFragment extends Fragment {

	private CircularImage portraitView;

	private TextView nameView;

	private TextView descriptionView;

	private LinearLayout friendInfoLayout;

	private Handler handler;

	private Context context;

	/**
	 * Boxed so that null marks an instance not built by newInstance. onCreateView then reads the
	 * mode from the "isFriend" argument, or uses false when there are no arguments.
	 */
	private Boolean isFriend;

	/**
	 * friendId, friendName and portrait are filled in onCreateView from the single myFriend entry.
	 * friendId goes to deleteFriend and friendName goes into the delete prompt.
	 */
	private int friendId;

	private String friendName;

	private Bitmap portrait;

	/**
	 * The handler is held only in a field set here, so create this fragment through this factory
	 * rather than the constructor.
	 */
	public static AddAFriendFragment newInstance(Handler messageHandler,
			Context context, boolean isFriend) {
		AddAFriendFragment newFragment = new AddAFriendFragment();
		newFragment.handler = messageHandler;
		newFragment.context = context;
		newFragment.isFriend = isFriend;
		Bundle args = new Bundle();
		args.putBoolean("isFriend", isFriend);
		newFragment.setArguments(args);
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
		View myView = inflater.inflate(R.layout.ep_add_a_friend, container,
				false);

		portraitView = (CircularImage) myView
				.findViewById(R.id.add_a_friend_pic);
		nameView = (TextView) myView.findViewById(R.id.my_friend_name);
		friendInfoLayout = (LinearLayout) myView
				.findViewById(R.id.friend_information);
		descriptionView = (TextView) myView
				.findViewById(R.id.add_a_friend_description);

		// Only a list with exactly one entry is read. An empty or longer list leaves the three
		// fields at their defaults, so the default user picture is shown.
		if (CloudEmotionRequest.myFriend != null
				&& 1 == CloudEmotionRequest.myFriend.size()) {
			HashMap<String, Object> map = CloudEmotionRequest.myFriend.get(0);
			if (map != null) {
				// The map must hold an Integer under the id key, because the value is cast and
				// unboxed. It must also hold a non-null name, because toString is called on it.
				// The portrait may be absent or null.
				friendId = (Integer) map
						.get("KEY_CURRENT_FRIEND_ID");
				portrait = (Bitmap) map
						.get("KEY_CURRENT_PORTRAIT");
				friendName = map.get("KEY_CURRENT_NAME")
						.toString();
			}
		}
		if (portrait == null) {
			portrait = BitmapFactory.decodeResource(getResources(),
					R.drawable.user_pic);
		}
		// Set from newInstance, this check is skipped; only a fragment created another way reads
		// the argument.
		if (isFriend == null) {
			isFriend = getArguments() != null
					&& getArguments().getBoolean("isFriend");
		}
		if (isFriend) {
			portraitView.setImageBitmap(portrait);
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(friendName);
			descriptionView.setVisibility(View.GONE);
			// Only friend mode gets the long-press delete, so in add mode the info area has no
			// long-press action.
			setupLongClickDelete();
		} else {
			portraitView.setImageResource(R.drawable.ep_add);
			portraitView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Logger.log("EP_AddAFriendFragment", "---onClick---");
					Intent intent = new Intent();
					intent.setClass(context, AddFriendActivity.class);
					startActivity(intent);
				}
			});
			nameView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.VISIBLE);
			// An action message appears only when there is exactly one entry. The list is cleared
			// right after, so the message shows once and the next creation falls back to the
			// default add description.
			if (CloudEmotionRequest.selectedFriends != null
					&& 1 == CloudEmotionRequest.selectedFriends.size()) {
				String friendName = (String) CloudEmotionRequest.selectedFriends
						.get(0).get("KEY_CURRENT_NAME");
				String actionString = (String) CloudEmotionRequest.selectedFriends
						.get(0).get("KEY_ACTION_FROM_GCM");
				descriptionView.setText(formatActionMessage(friendName,
						actionString));
				CloudEmotionRequest.selectedFriends.clear();
			} else {
				descriptionView
						.setText(getString(R.string.ep_description_add_friend));
			}
		}
		return myView;
	}

	private void setupLongClickDelete() {
		friendInfoLayout.setLongClickable(true);
		friendInfoLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// The prompt and the delete use friendName and friendId as loaded by the last
				// onCreateView.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(String.format(context
						.getString(R.string.ep_delete_friend_message),
						friendName));
				builder.setPositiveButton(R.string.ep_delete_friend_delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The handler given to newInstance is passed to deleteFriend and
								// also receives the progress request below. Clearing
								// selectedFriends keeps an old action message out of a later add
								// view.
								CloudEmotionRequest.deleteFriend(handler,
										context, friendId);
								CloudEmotionRequest.selectedFriends.clear();
								// ask the host to show its progress dialog
								Message message = new Message();
								message.what = 736;
								Bundle bundle = new Bundle();
								// The bundle carries a string resource id, not the text itself,
								// under MSG_PROGRESS_MSG.
								bundle.putInt(
										"MSG_PROGRESS_MSG",
										R.string.ep_load_friend);
								message.setData(bundle);
								handler.sendMessage(message);
							}
						});
				builder.setNegativeButton(R.string.ep_friend_request_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		Logger.log("EP_AddAFriendFragment", "---onResume---");
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.log("EP_AddAFriendFragment", "---onActivityCreated---");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Logger.log("EP_AddAFriendFragment", "onDestroy");
		super.onDestroy();
	}
	
	@Override
    public void onPause() {
		Logger.log("EP_AddAFriendFragment", "---onPause---");
        super.onPause();
    }

	/**
	 * Matches the action case-insensitively. For example, "Accept" for Ann formats
	 * ep_accept_friend_request with Ann. Any other action returns an empty string. actionString
	 * must be non-null, since equalsIgnoreCase is called on it.
	 */
	private String formatActionMessage(String friendName, String actionString) {
		String actionMessage = "";
		if (actionString.equalsIgnoreCase("reject")) {
			actionMessage = String.format(
					context.getString(R.string.ep_decline_friend_request),
					friendName);
		} else if (actionString
				.equalsIgnoreCase("accept")) {
			actionMessage = String.format(
					context.getString(R.string.ep_accept_friend_request),
					friendName);
		} else if (actionString
				.equalsIgnoreCase("delete")) {
			actionMessage = String.format(
					context.getString(R.string.ep_delete_friend_relationship),
					friendName);
		} else if (actionString
				.equalsIgnoreCase("cancel")) {
			actionMessage = String.format(
					context.getString(R.string.ep_cancel_friend_request),
					friendName);
		}
		return actionMessage;
	}
}
