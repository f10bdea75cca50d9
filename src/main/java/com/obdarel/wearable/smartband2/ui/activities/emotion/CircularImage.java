/*
 * Provides a view whose image is cut to the largest oval that fits its bounds. It inherits from
 * MaskedImageView and only overrides createMask to supply the oval shape.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImageView {
     
    public CircularImage(final Context context) {
        super(context);
    }

    public CircularImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
 
    /**
     * create a mask for the circular image view
     * @return the oval mask bitmap
     */
    @Override
    public Bitmap createMask() {
        // The mask is sized to the view's current width and height. Bitmap.createBitmap rejects a
        // zero width or height, so this can only run once layout has given the view a size.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
 
        // A new ARGB_8888 bitmap starts fully transparent, so only the pixels inside the oval
        // become opaque black. The corners outside the oval stay transparent.
        paint.setColor(Color.BLACK);
 
        float w = getWidth(), h = getHeight();
        canvas.drawOval(new RectF(0, 0, w, h), paint);
 
        return mask;
    }
}
