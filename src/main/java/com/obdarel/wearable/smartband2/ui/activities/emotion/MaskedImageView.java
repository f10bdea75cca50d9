package com.obdarel.wearable.smartband2.ui.activities.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its image only where the mask from createMask() is opaque. The mask is
 * made on the first draw at the current size and made again after a size change.
 */
public abstract class MaskedImageView extends ImageView {

    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Bitmap mask;

    public MaskedImageView(final Context context) {
        super(context);
        init();
    }

    public MaskedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // DST_IN keeps the image drawn so far where the mask is opaque and clears it elsewhere.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * @return a bitmap of the view's size whose opaque pixels mark what stays visible
     */
    public abstract Bitmap createMask();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        if (mask == null || mask.isRecycled()) {
            mask = createMask();
        }
        // The image is drawn into its own layer so that the mask clears only the image, not what
        // is behind the view.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }
}
