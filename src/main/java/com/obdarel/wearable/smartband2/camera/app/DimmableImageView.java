/*
 * Image view whose setEnabled override also sets alpha to 1.0 when enabled or 0.4 when disabled,
 * but only while dimWhenDisabled is true; otherwise enabling leaves alpha untouched.
 */
package com.obdarel.wearable.smartband2.camera.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can lower its alpha while disabled
 */
public class DimmableImageView extends ImageView {

    private final float DISABLED_ALPHA = 0.4f;
    private final float ENABLED_ALPHA = 1.0f;

    /**
     * Gates the alpha change in setEnabled; while false, the view behaves like a plain ImageView.
     */
    private boolean dimWhenDisabled = false;

    public DimmableImageView(Context context) {
        this(context, null);
    }

    public DimmableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state is always passed to the base view first, whether or not alpha is
        // changed.
        super.setEnabled(enabled);
        if (dimWhenDisabled) {
            if (enabled) {
                this.setAlpha(ENABLED_ALPHA);
            } else {
                this.setAlpha(DISABLED_ALPHA);
            }
        }
    }

}
