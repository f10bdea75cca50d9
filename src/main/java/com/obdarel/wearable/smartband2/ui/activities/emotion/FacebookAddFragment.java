/*
 * Shows either a prompt to link a Facebook account or the linked account's picture and name,
 * depending on whether the Facebook SDK currently holds an access token. updateFacebookState
 * switches between the two layout areas and binds the matching click listener. It runs once from
 * onViewCreated and again on every resume, so the screen follows logins and logouts made in
 * FacebookActivity. The views it touches are looked up in onCreateView, which therefore has to run
 * first.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.emotion.facebook.FacebookActivity;
import com.obdarel.wearable.smartband2.ui.activities.emotion.facebook.FacebookPhotoSharer;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

public class FacebookAddFragment extends Fragment {

    private TextView addDescription;

    private ImageView addIcon;

    private ProfilePictureView profilePicture;

    private LinearLayout afterAddArea;

    private LinearLayout toAddArea;

    private TextView accountNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View myView = inflater.inflate(R.layout.ep_add_network, container, false);

        toAddArea = (LinearLayout) myView.findViewById(R.id.to_add_facebook_account_area);
        afterAddArea = (LinearLayout) myView.findViewById(R.id.after_add_facebook_account_area);
        accountNameView = (TextView)myView.findViewById(R.id.facebook_account_name);
        profilePicture = (ProfilePictureView) myView.findViewById(R.id.selection_profile_pic);
        // Cropped mode shows the profile picture cut to a square.
        profilePicture.setCropped(true);
        addIcon = (ImageView) myView.findViewById(R.id.add_network_pic);
        addDescription = (TextView) myView.findViewById(R.id.add_network_description);
        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateFacebookState();
    }

    /**
     * A non-null token selects the linked state: the add area is hidden, the picture is loaded by
     * the token's user id and tapping it reopens FacebookActivity silently. Without a token, the
     * add area is shown and its icon starts a normal login.
     */
    private void updateFacebookState() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            toAddArea.setVisibility(View.GONE);
            afterAddArea.setVisibility(View.VISIBLE);
            profilePicture.setProfileId(accessToken.getUserId());
            profilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap opens FacebookActivity only when a network is connected; otherwise a
                    // short toast is shown.
                    if (NetworkUtil.isNetworkConnected(getActivity().getBaseContext())) {
                        FacebookActivity.startSilently(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.download_network_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // A token can exist while no Profile is loaded yet; the name is then set to empty so a
            // name from an earlier state is not left on screen.
            Profile profile = Profile.getCurrentProfile();
            if(profile != null){
                accountNameView.setText(profile.getName());
            } else {
                accountNameView.setText("");
            }
        } else {
            toAddArea.setVisibility(View.VISIBLE);
            afterAddArea.setVisibility(View.GONE);
            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The installed check comes first, so a device without that app gets the
                    // not-installed toast even when offline.
                    if(!FacebookPhotoSharer.isAppInstalled(getActivity(), "com.facebook.katana")){
                        Toast.makeText(getActivity(), R.string.facebook_not_installed, Toast.LENGTH_SHORT).show();
                    }else if (NetworkUtil.isNetworkConnected(getActivity().getBaseContext())) {
                        FacebookActivity.start(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.download_network_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            addDescription.setText(getString(R.string.string_emotion_social_friend_facebook_add_intro));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates only while attached to an activity, since the listeners and getString depend on
        // it.
        if (isAdded()) {
            updateFacebookState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
