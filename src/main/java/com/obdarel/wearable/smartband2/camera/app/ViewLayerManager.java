package com.obdarel.wearable.smartband2.camera.app;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.obdarel.wearable.smartband2.R;

/**
 * Shows or hides the view layers of the camera screen above the preview, and hands the back key
 * to a BackKeyListener.
 */
public class ViewLayerManager {

    private static final String TAG = "ViewLayerManager";

    public interface BackKeyListener {
        /** Returns true when the key was used. */
        boolean onBackKey();
    }

    private static final int[] LAYER_IDS = {
            R.id.view_layer_normal, R.id.view_layer_top, R.id.view_layer_shutter,
            R.id.view_layer_setting, R.id.view_layer_overlay
    };

    private RemoteCamera camera;
    private View root;
    private BackKeyListener backKeyListener;

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK || backKeyListener == null) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return backKeyListener.onBackKey();
            }
            return false;
        }
    };

    public ViewLayerManager(RemoteCamera camera) {
        this.camera = camera;
        // The content frame takes the focus, so keys reach its listener.
        root = camera.findViewById(android.R.id.content);
        if (root != null) {
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(keyListener);
        }
    }

    public void setBackKeyListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    /** Shows or hides every layer but the preview. */
    public void setViewsVisible(boolean visible) {
        if (camera == null) {
            return;
        }
        for (int id : LAYER_IDS) {
            View layer = camera.findViewById(id);
            if (layer != null) {
                layer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        Log.d(TAG, "setViewsVisible " + visible);
    }

    public void release() {
        if (root != null) {
            root.setOnKeyListener(null);
            root = null;
        }
        backKeyListener = null;
        camera = null;
    }
}
