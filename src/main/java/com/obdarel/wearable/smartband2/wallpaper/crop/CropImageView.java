/*
 * Two rectangles in view coordinates drive everything: imageRect, where the bitmap lands after it
 * is drawn through matrix, and cropRect, the frame. layoutImage rebuilds both whenever the bitmap,
 * the aspect or the view size changes, so those calls reset any frame the user has set.
 * ACTION_DOWN picks a mode (resize when near a corner, move when inside), and each ACTION_MOVE
 * then applies it through moveBy or resizeTo, both of which clamp to imageRect. getCroppedBitmap
 * maps cropRect back through the inverse of matrix to get bitmap pixels.
 */
package com.obdarel.wearable.smartband2.wallpaper.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop frame of a fixed aspect ratio over it. The frame
 * is moved by dragging inside it and resized by dragging a corner; it never leaves the picture.
 */
public class CropImageView extends View {

    /**
     * Gesture state: chosen on ACTION_DOWN, used by ACTION_MOVE, and cleared on up or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_RESIZE = 2;

    /**
     * While this is null, drawing, touch handling and cropping all do nothing.
     */
    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;

    /**
     * Maps bitmap pixels to view pixels, using only a uniform scale and then a translation.
     */
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * How far a touch may be from a corner, on each axis, and still grab it; minSize is the
     * smallest side a resize allows unless the picture's edge is nearer.
     */
    private final float touchSlop;
    private final float minSize;

    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    // the corner held still while the opposite one is dragged
    private float anchorX;
    private float anchorY;

    public CropImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp: on a density-2 screen the slop is 48px and the minimum side is
        // 96px.
        touchSlop = 24 * density;
        minSize = 48 * density;
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    /** The frame's width : height; values of 0 or less leave it free. */
    public void setAspect(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        layoutImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // layoutImage does nothing until the view has a size, so a bitmap set before the first
        // layout is fitted here.
        layoutImage();
    }

    private boolean fixedAspect() {
        return aspectX > 0 && aspectY > 0;
    }

    /** Fits the picture in the view and starts with the largest frame that fits, at 80%. */
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000x800 view and a 2000x1000 bitmap give scale min(0.5, 0.8) = 0.5, so the
        // picture is 1000x500 with dx 0 and dy 150, and imageRect becomes (0, 150, 1000, 650).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);

        // Continuing the example: 80% is 800x400. With aspect 1:1, w/h = 2 exceeds 1, so w shrinks
        // to 400, and the frame becomes (300, 200, 700, 600) around the picture's centre.
        float w = imageRect.width() * 0.8f;
        float h = imageRect.height() * 0.8f;
        if (fixedAspect()) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2,
                imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        // shade what falls outside the frame
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
        // The top and bottom bands span the full width; the side bands cover only the frame's
        // height, so no area is shaded twice.
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                // Corners are tried in this order and the first one within the slop wins.
                float[][] corners = {
                        {cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                        {cropRect.left, cropRect.bottom}, {cropRect.right, cropRect.bottom}
                };
                for (float[] corner : corners) {
                    if (Math.abs(x - corner[0]) <= touchSlop && Math.abs(y - corner[1]) <= touchSlop) {
                        mode = MODE_RESIZE;
                        // The anchor is the diagonally opposite corner; the == tests are exact
                        // because corner values were copied from cropRect just above.
                        anchorX = corner[0] == cropRect.left ? cropRect.right : cropRect.left;
                        anchorY = corner[1] == cropRect.top ? cropRect.bottom : cropRect.top;
                        break;
                    }
                }
                if (mode == MODE_NONE && cropRect.contains(x, y)) {
                    mode = MODE_MOVE;
                }
                lastX = x;
                lastY = y;
                // Returning false for a down outside the frame declines the gesture, so Android
                // delivers none of its later events to this view.
                return mode != MODE_NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    moveBy(x - lastX, y - lastY);
                } else if (mode == MODE_RESIZE) {
                    resizeTo(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                return false;
        }
    }

    private void moveBy(float dx, float dy) {
        // dx is clamped to the range that keeps the frame inside the picture: with cropRect.right
        // 700 and imageRect.right 1000, a drag of 500 becomes 300.
        dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    /** Drags the free corner to (x, y), keeping the anchor, the aspect and the picture's bounds. */
    private void resizeTo(float x, float y) {
        // The size limit is the distance from the anchor to the picture edge on the side the
        // finger is on.
        float maxW = x < anchorX ? anchorX - imageRect.left : imageRect.right - anchorX;
        float maxH = y < anchorY ? anchorY - imageRect.top : imageRect.bottom - anchorY;
        // minSize is applied before the cap, so the picture edge wins when it is nearer. Example
        // at density 1, anchor (300, 200), finger at (900, 250), image right 1000 and bottom 650:
        // w = 600 and h = 50; at 1:1, w/h > 1, so w shrinks to 50.
        float w = Math.min(Math.max(Math.abs(x - anchorX), minSize), maxW);
        float h = Math.min(Math.max(Math.abs(y - anchorY), minSize), maxH);
        if (fixedAspect()) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        // The frame lies on whichever side of the anchor the finger is on, so dragging past the
        // anchor flips it over.
        float left = x < anchorX ? anchorX - w : anchorX;
        float top = y < anchorY ? anchorY - h : anchorY;
        cropRect.set(left, top, left + w, top + h);
    }

    /** The part of the picture inside the frame, at the picture's own resolution. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF src = new RectF(cropRect);
        inverse.mapRect(src);
        // Rounding can step just outside the bitmap, so the rectangle is clamped to it. Example:
        // scale 0.5 and dy 150 map (300, 200, 700, 600) to src (600, 100, 1400, 900).
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(src.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(src.height()));
        // A frame that is empty in bitmap pixels yields null instead of a bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }
}
