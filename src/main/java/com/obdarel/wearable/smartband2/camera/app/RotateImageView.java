package com.obdarel.wearable.smartband2.camera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;

/**
 * The thumbnail button of the camera screen: shows the latest picture cut to the button's size.
 */
public class RotateImageView extends DimmableImageView {

    public RotateImageView(Context context) {
        this(context, null);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap centre-cropped to the view's size; null clears the image. */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width > 0 && height > 0) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        setImageBitmap(bitmap);
    }
}
