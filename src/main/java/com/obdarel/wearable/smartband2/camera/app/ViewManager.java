/*
 * Base class for a camera screen control that lives on one layer of a RemoteCamera. It creates its
 * view lazily on the first show(), tracks visibility and the enabled state, and plays optional
 * show and hide animations. Subclasses supply createView and may override onRefresh, onRelease and
 * the animation factories. The constructor registers the manager as a preview listener and a
 * general listener, and destroy() hides the view, detaches it, releases it and unregisters both
 * listeners.
 */
package com.obdarel.wearable.smartband2.camera.app;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.obdarel.wearable.smartband2.camera.app.focus.FocusStateListener;

public abstract class  ViewManager implements RemoteCamera.CameraListener {
    private final int layer;
    private RemoteCamera camera;
    private View view;
    private boolean visible;
    /**
     * Read once at construction from camera.getCount() and passed to the focus listeners found in
     * the view tree.
     */
    private int cameraMode;
    /**
     * Stays -1 until the first show() records the current configuration orientation.
     */
    private int lastOrientation = -1;

    private boolean enabled = true;
    private boolean alphaEnabled = true;
    private boolean animateShow = true;
    private boolean animateHide = true;

    private Animation showAnimation;
    private Animation hideAnimation;

    public ViewManager(RemoteCamera camera) {
        this(camera, 0);
    }

    public ViewManager(RemoteCamera camera, int layer) {
        this.camera = camera;
        this.camera.addPreviewListener(this);
        this.camera.addListener(this);
        this.cameraMode = this.camera.getCount();
        this.layer = layer;
    }

    public final RemoteCamera getCamera() {
        return this.camera;
    }

    public boolean isShowing() {
        return visible;
    }

    /**
     * The first call creates the view, adds it to its layer and marks every focus listener found
     * as out of focus; later calls only make the view visible again, or refresh it if it is
     * already shown.
     */
    public void show() {
        Log.d("ViewManager", "show() " + this);
        if (view == null) {
            lastOrientation = camera.getResources().getConfiguration().orientation;
            view = createView();
            getCamera().addViewToLayer(view, layer);
            ViewManager.propagateFocus(view, cameraMode, false);
        }
        if (view != null && !visible) {
            visible = true;
            // This reapplies the stored flag, because a setViewEnabled call made before the view
            // existed only recorded it.
            setViewEnabled(enabled);
            refresh();
            playShowAnimation();
            view.setVisibility(View.VISIBLE);
        } else if (visible) {
            refresh();
        }
        Log.d("ViewManager", "mView=" + view);
    }

    protected void playShowAnimation() {
        if (animateShow) {
            // Each animation is created once and reused; a null factory result falls back to the
            // CameraUtils default animation.
            if (showAnimation == null) {
                showAnimation = createShowAnimation();
            }
            if (showAnimation != null) {
                view.startAnimation(showAnimation);
            } else {
                CameraUtils.animateIn(view);
            }
        }
    }

    public void hide() {
        Log.d("ViewManager", "hide() " + this);
        if (view != null && visible) {
            visible = false;
            playHideAnimation();
            // GONE releases the view's layout space and is set right after the hide animation
            // starts.
            view.setVisibility(View.GONE);
        }
    }

    protected void playHideAnimation() {
        if (animateHide) {
            if (hideAnimation == null) {
                hideAnimation = createHideAnimation();
            }
            if (hideAnimation != null) {
                view.startAnimation(hideAnimation);
            } else {
                CameraUtils.animateOut(view);
            }
        }
    }

    public final View findView(int layoutId) {
        return getCamera().inflateView(layoutId, layer);
    }

    /**
     * onRefresh runs only while visible, so refreshing a hidden manager does nothing.
     */
    public final void refresh() {
        if (visible) {
            onRefresh();
        }
    }

    public final void destroy() {
        hide();
        if (view != null) {
            getCamera().removeViewFromLayer(view, layer);
        }
        // onRelease runs before the view reference is cleared, so subclasses can still reach their
        // child views there.
        onRelease();

        view = null;
        camera.removePreviewListener(this);
        camera.removeListener(this);
    }

    protected abstract View createView();

    protected void onRefresh() {

    }

    protected void onRelease() {

    }

    /**
     * Disable or enable the current view. If current view is disable, the user can't
     * interactive with current view
     *
     * @param enabled
     */
    public void setViewEnabled(boolean enabled) {
        this.enabled = enabled;
        if (view != null) {
            view.setEnabled(this.enabled);
            if (alphaEnabled) {
                CameraUtils.applyEnabledAlpha(view, this.enabled);
            }
        }
    }
    
    protected Animation createShowAnimation() {
        return null;
    }

    protected Animation createHideAnimation() {
        return null;
    }

    /**
     * The recursion stops at the first FocusStateListener on each branch, so the children of a
     * listener are not visited.
     */
    public static void propagateFocus(View view, int cameraMode, boolean inFocus) {
        if (view != null) {
            if (view instanceof FocusStateListener) {
                ((FocusStateListener) view).setFocusState(cameraMode, inFocus);
            } else if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    propagateFocus(parent.getChildAt(i), cameraMode, inFocus);
                }
            }
        }
    }
}
