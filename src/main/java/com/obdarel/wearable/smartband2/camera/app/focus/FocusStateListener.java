/*
 * Implemented by views to receive a camera mode and whether they are in focus.
 */
package com.obdarel.wearable.smartband2.camera.app.focus;

public interface FocusStateListener {
    public void setFocusState(int cameraMode, boolean inFocus);
}
