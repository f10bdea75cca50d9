/*
 * Renders a View into a PNG file and returns the file's path. One shared instance keeps the
 * Context passed at first creation. Each capture deletes the file that Context.getFileStreamPath
 * resolves for the previous name, chooses a new timestamped name, and draws the view into a
 * bitmap. It then copies that bitmap onto a fresh one filled with the status-bar color, optionally
 * shifted down by an offset, and writes it through saveBitmapToFile. The size of the last capture
 * is kept in static fields for callers to read back.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.obdarel.wearable.smartband2.WearableApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewSnapshot {
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static ViewSnapshot instance = null;
    /**
     * Pixel size of the most recent capture, offset included; 0 before any capture.
     */
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    /**
     * Name of the latest snapshot. Each capture sets it before saving, and saveBitmapToFile uses
     * it to build the path.
     */
    private String fileName = null;
    private Context context = null;

    private ViewSnapshot(Context context) {
        this.context = context;
    }

    public static ViewSnapshot getInstance(Context context) {
        if (instance == null)
            instance = new ViewSnapshot(context);

        return instance;
    }

    public static int getLastHeight() {
        return lastHeight;
    }

    public static int getLastWidth() {
        return lastWidth;
    }

    public String captureViewWithOffset(View view, int backgroup, int statusBarColor, int offset) {
        Bitmap temp = null;
        String res = null;
        // The offset is given in dp and converted to pixels here.
        int tempY = (int) WearableApplication.dpToPx(offset);

        if (fileName != null) {
            File file = context.getFileStreamPath(fileName);
            if (file.exists())
                file.delete();
        }
        fileName = System.currentTimeMillis() + "_snapshot.png";
        lastWidth = view.getWidth() + 0;
        // Adds tempY rows below the view. For example, a 1080x1920 view with tempY 48 gives a
        // 1080x1968 bitmap, with the view in rows 0-1919 and the rest transparent.
        lastHeight = view.getHeight() + tempY;
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // view must already be laid out.
        temp = Bitmap.createBitmap(lastWidth, lastHeight, Bitmap.Config.ARGB_8888);
        if (temp == null)
            return null;

        Canvas canvas = new Canvas(temp);
        // The view draws at the bitmap's origin, whatever its position on screen.
        view.draw(canvas);

        // Continuing the example, temp is drawn 48 px lower on a canvas of the same size. The view
        // lands in rows 48-1967, the transparent tail falls off the bottom, and rows 0-47 show the
        // status-bar color.
        Bitmap output = drawOverlay(temp, 0, tempY, BitmapFactory.decodeResource(
                context.getResources(), backgroup), context.getResources().getColor(statusBarColor));

        res = saveBitmapToFile(output);

        return res;
    }

    public String captureView(View view, int backgroup, int statusBarColor) {
        Bitmap temp = null;
        String res = null;
        if (fileName != null) {
            File file = context.getFileStreamPath(fileName);
            if (file.exists())
                file.delete();
        }
        fileName = System.currentTimeMillis() + "_snapshot.png";
        lastWidth = view.getWidth() + 0;
        lastHeight = view.getHeight() + 0;
        temp = Bitmap.createBitmap(lastWidth, lastHeight, Bitmap.Config.ARGB_8888);
        if (temp == null)
            return null;

        Canvas canvas = new Canvas(temp);
        view.draw(canvas);

        // Nothing is shifted here, so the status-bar color shows only through transparent parts of
        // the view.
        Bitmap output = drawOverlay(temp, 0, 0, BitmapFactory.decodeResource(context.getResources(),
                backgroup), context.getResources().getColor(statusBarColor));

        res = saveBitmapToFile(output);

        return res;
    }

    /**
     * Returns a new bitmap of bmp's size, filled with bgColor, with bmp drawn at (posx, posy);
     * anything pushed past the edges is clipped. A non-positive size gives null, which
     * saveBitmapToFile turns into a null path.
     */
    private Bitmap drawOverlay(Bitmap bmp, int posx, int posy, Bitmap overlay, int bgColor) {
        Bitmap output = null;
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        if ((width <= 0) || (height <= 0))
            return null;

        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (output == null)
            return null;

        Canvas canvas = new Canvas(output);

        // Filling first makes transparent pixels of bmp, and any band left uncovered by the shift,
        // show bgColor.
        canvas.drawColor(bgColor);

        Rect src = new Rect();
        src.set(0, 0, width, height);

        canvas.drawBitmap(bmp, posx, posy, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);

        canvas.restore();

        return output;
    }

    /**
     * Writes to the storage path under the current fileName, so a capture must have set fileName
     * first. The returned path joins folder and name with no separator; null is returned if
     * the file could not be written.
     */
    public String saveBitmapToFile(Bitmap bmp) {
        String filepath = null;
        FileOutputStream outstream = null;
        if (bmp == null)
            return null;

        try {
            filepath = WearableApplication.getStoragePath();
            // An existing file with the same name is replaced.
            File file = new File(filepath, fileName);
            if (file.exists())
                file.delete();

            outstream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outstream);

        } catch (FileNotFoundException e) {
            // no path is returned when the file could not be created
            filepath = null;
        } finally {
            if (outstream != null) {
                try {
                    // If flushing or closing fails, the path is discarded even though compress may
                    // already have written data.
                    outstream.flush();
                    outstream.close();
                } catch (IOException e) {
                    filepath = null;
                }
            }
        }

        return (filepath == null) ? null : (filepath + fileName);
    }


}
