package com.obdarel.wearable.smartband2.camera.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The frame around the camera preview: it takes the largest size of the preview's aspect ratio
 * that fits, turned to the frame's own orientation.
 */
public class PreviewFrameLayout extends RelativeLayout {

    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context) {
        this(context, null);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** width / height of the preview size, as the camera gives it (landscape). */
    public void setAspectRatio(double ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (width > 0 && height > 0) {
            double ratio = aspectRatio;
            // a portrait frame shows the landscape preview turned
            if (width < height && ratio > 1.0) {
                ratio = 1.0 / ratio;
            } else if (width > height && ratio < 1.0) {
                ratio = 1.0 / ratio;
            }
            if (width > height * ratio) {
                width = (int) (height * ratio + 0.5);
            } else {
                height = (int) (width / ratio + 0.5);
            }
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
