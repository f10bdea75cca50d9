/*
 * Shares one photo stored at a fixed path on the device, using FacebookPhotoSharer, as soon as its
 * view exists. onViewCreated builds the sharer with this fragment as host and opens the share
 * dialog. onActivityResult forwards each result to the sharer, whose callback then finishes the
 * host activity.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.smartband2.R;

import java.io.File;

public class FacebookShareFragment extends Fragment {
    
    private static final String TAG = FacebookShareFragment.class.getSimpleName();
    
    private FacebookPhotoSharer photoSharer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.facebook_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        File f = new File("/sdcard/DCIM/Camera/IMG_20150825_094351.jpg");
        // With this fragment as host, the dialog's result returns here. finishOnDone true makes
        // the sharer finish the activity when sharing ends.
        photoSharer = new FacebookPhotoSharer(FacebookShareFragment.this, true, Uri.fromFile(f));
        photoSharer.share();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the sharer's CallbackManager would not receive the dialog or
        // login result.
        photoSharer.handleActivityResult(requestCode, resultCode, data);
     }
}
