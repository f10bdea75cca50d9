/*
 * Holds static lookup tables for watch-face styles and turns images into the round or arc-shaped
 * wallpaper bitmaps the faces use. The tables are parallel arrays indexed by watch-face type 0 to
 * 5: needle drawables, wallpaper colors, big wallpaper drawables, wallpaper array ids, style names
 * and preview icons. The image loaders take an asset, an external-storage file, a Drawable or a
 * solid color and pass it through scaleBitmap and then toRoundedBitmap. Most of them return null
 * on failure. A second part packs six watch-face setting bytes into one tagged string and reads
 * single fields back from it, relying on the fields staying in the order encodeWatchfaceState
 * writes them.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.obdarel.wearable.smartband2.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * All members are static and the class keeps no instance state; every array field is public and
 * non-final, so a write to any of them is seen by every caller.
 */
public class WallpaperResources {
    /**
     * Each per-type needle array holds drawable resource ids, one per needle style: types 0, 1, 2
     * and 4 have four, type 3 has three and type 5 has two.
     */
    public static int[] watchfaceType0SmallNeedles = new int[] {
            R.drawable.icon_watchface_type0_needle0,
            R.drawable.icon_watchface_type0_needle1,
            R.drawable.icon_watchface_type0_needle2,
            R.drawable.icon_watchface_type0_needle3
    };
    public static int[] watchfaceType1SmallNeedles = new int[] {
            R.drawable.icon_watchface_type1_needle0,
            R.drawable.icon_watchface_type1_needle1,
            R.drawable.icon_watchface_type1_needle2,
            R.drawable.icon_watchface_type1_needle3
    };
    public static int[] watchfaceType2SmallNeedles = new int[] {
            R.drawable.icon_watchface_type2_needle0,
            R.drawable.icon_watchface_type2_needle1,
            R.drawable.icon_watchface_type2_needle2,
            R.drawable.icon_watchface_type2_needle3
    };
    public static int[] watchfaceType3SmallNeedles = new int[] {
            R.drawable.icon_watchface_type3_needle0,
            R.drawable.icon_watchface_type3_needle1,
            R.drawable.icon_watchface_type3_needle2
    };
    public static int[] watchfaceType4SmallNeedles = new int[] {
            R.drawable.icon_watchface_type4_needle0,
            R.drawable.icon_watchface_type4_needle1,
            R.drawable.icon_watchface_type4_needle2,
            R.drawable.icon_watchface_type4_needle3
    };
    public static int[] watchfaceType5SmallNeedles = new int[] {
            R.drawable.icon_watchface_type5_needle0,
            R.drawable.icon_watchface_type5_needle1
    };

    /**
     * The big needle arrays match the small ones in length for each type, so a needle index that
     * is valid in one is valid in the other for the same type.
     */
    public static int[] watchfaceType0BigNeedles = new int[] {
            R.drawable.watchface_type_0_needle0_big,
            R.drawable.watchface_type_0_needle1_big,
            R.drawable.watchface_type_0_needle2_big,
            R.drawable.watchface_type_0_needle3_big
    };
    public static int[] watchfaceType1BigNeedles = new int[] {
            R.drawable.watchface_type_1_needle0_big,
            R.drawable.watchface_type_1_needle1_big,
            R.drawable.watchface_type_1_needle2_big,
            R.drawable.watchface_type_1_needle3_big
    };
    public static int[] watchfaceType2BigNeedles = new int[] {
            R.drawable.watchface_type_2_needle0_big,
            R.drawable.watchface_type_2_needle1_big,
            R.drawable.watchface_type_2_needle2_big,
            R.drawable.watchface_type_2_needle3_big
    };
    public static int[] watchfaceType3BigNeedles = new int[] {
            R.drawable.watchface_type_3_needle0_big,
            R.drawable.watchface_type_3_needle1_big,
            R.drawable.watchface_type_3_needle2_big
    };
    public static int[] watchfaceType4BigNeedles = new int[] {
            R.drawable.watchface_type_4_needle0_big,
            R.drawable.watchface_type_4_needle1_big,
            R.drawable.watchface_type_4_needle2_big,
            R.drawable.watchface_type_4_needle3_big
    };
    public static int[] watchfaceType5BigNeedles = new int[] {
            R.drawable.watchface_type_5_needle0_big,
            R.drawable.watchface_type_5_needle1_big
    };

    /**
     * Indexed by watch-face type; smallNeedlesByType[3][2] is icon_watchface_type3_needle2, while
     * needle index 3 would be out of bounds for type 3.
     */
    public static int[][] smallNeedlesByType = new int[][] {
            WallpaperResources.watchfaceType0SmallNeedles,
            WallpaperResources.watchfaceType1SmallNeedles,
            WallpaperResources.watchfaceType2SmallNeedles,
            WallpaperResources.watchfaceType3SmallNeedles,
            WallpaperResources.watchfaceType4SmallNeedles,
            WallpaperResources.watchfaceType5SmallNeedles
    };
    /**
     * Parallel to smallNeedlesByType: bigNeedlesByType[t][n] is the larger drawable for the same
     * type t and needle n.
     */
    public static int[][] bigNeedlesByType = new int[][] {
            WallpaperResources.watchfaceType0BigNeedles,
            WallpaperResources.watchfaceType1BigNeedles,
            WallpaperResources.watchfaceType2BigNeedles,
            WallpaperResources.watchfaceType3BigNeedles,
            WallpaperResources.watchfaceType4BigNeedles,
            WallpaperResources.watchfaceType5BigNeedles
    };

    /**
     * Entries are color resource ids, not ARGB values, so they must be resolved through Resources
     * before use, for example before passing one to createColorBitmap. The palettes for types 0 to
     * 5 hold 20, 1, 5, 10, 8 and 16 entries, and several reuse the same ids in different orders.
     */
    public static int[] wallpaperColors0 = new int[] {
            R.color.wallpaper_color0,
            R.color.wallpaper_color1,
            R.color.wallpaper_color2,
            R.color.wallpaper_color3,
            R.color.wallpaper_color4,
            R.color.wallpaper_color5,
            R.color.wallpaper_color6,
            R.color.wallpaper_color7,
            R.color.wallpaper_color8,
            R.color.wallpaper_color9,
            R.color.wallpaper_color10,
            R.color.wallpaper_color11,
            R.color.wallpaper_color12,
            R.color.wallpaper_color13,
            R.color.wallpaper_color14,
            R.color.wallpaper_color15,
            R.color.wallpaper_color16,
            R.color.wallpaper_color17,
            R.color.wallpaper_color18,
            R.color.wallpaper_color19
    };
    /**
     * Type 1 offers a single color, so the only valid color index for it is 0.
     */
    public static int[] wallpaperColors1 = new int[] {
            R.color.wallpaper_color18
    };
    public static int[] wallpaperColors2 = new int[] {
            R.color.wallpaper_color18,
            R.color.wallpaper_color6,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color10
    };
    public static int[] wallpaperColors3 = new int[] {
            R.color.wallpaper_color7,
            R.color.wallpaper_color6,
            R.color.wallpaper_color4,
            R.color.wallpaper_color20,
            R.color.wallpaper_color10,
            R.color.wallpaper_color12,
            R.color.wallpaper_color11,
            R.color.wallpaper_color17,
            R.color.wallpaper_color14,
            R.color.wallpaper_color18
    };
    public static int[] wallpaperColors4 = new int[] {
            R.color.wallpaper_color18,
            R.color.wallpaper_color6,
            R.color.wallpaper_color7,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color10,
            R.color.wallpaper_color20,
            R.color.wallpaper_color9
    };
    public static int[] wallpaperColors5 = new int[] {
            R.color.wallpaper_color0,
            R.color.wallpaper_color1,
            R.color.wallpaper_color2,
            R.color.wallpaper_color21,
            R.color.wallpaper_color6,
            R.color.wallpaper_color8,
            R.color.wallpaper_color4,
            R.color.wallpaper_color7,
            R.color.wallpaper_color12,
            R.color.wallpaper_color13,
            R.color.wallpaper_color11,
            R.color.wallpaper_color20,
            R.color.wallpaper_color17,
            R.color.wallpaper_color14,
            R.color.wallpaper_color15,
            R.color.wallpaper_color16
    };

    /**
     * Drawable ids of the large wallpapers for each type. The sets hold 8, 17, 15, 22, 16 and 7
     * entries and overlap, so one drawable such as wallpaper12_big appears in several sets at
     * different positions.
     */
    public static int[] wallpaperBigSet0 = new int[] {
            R.drawable.wallpaper22_big,
            R.drawable.wallpaper23_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper25_big,
            R.drawable.wallpaper7_big,
            R.drawable.wallpaper10_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper19_big,
    };
    public static int[] wallpaperBigSet1 = new int[] {
            R.drawable.wallpaper1_big,
            R.drawable.wallpaper2_big,
            R.drawable.wallpaper3_big,
            R.drawable.wallpaper5_big,
            R.drawable.wallpaper6_big,
            R.drawable.wallpaper8_big,
            R.drawable.wallpaper9_big,
            R.drawable.wallpaper11_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper15_big,
            R.drawable.wallpaper16_big,
            R.drawable.wallpaper17_big,
            R.drawable.wallpaper18_big,
            R.drawable.wallpaper19_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper25_big,
            R.drawable.wallpaper26_big,
    };
    public static int[] wallpaperBigSet2 = new int[] {
            R.drawable.wallpaper1_big,
            R.drawable.wallpaper2_big,
            R.drawable.wallpaper3_big,
            R.drawable.wallpaper5_big,
            R.drawable.wallpaper6_big,
            R.drawable.wallpaper8_big,
            R.drawable.wallpaper9_big,
            R.drawable.wallpaper11_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper15_big,
            R.drawable.wallpaper16_big,
            R.drawable.wallpaper18_big,
            R.drawable.wallpaper19_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper26_big,
    };
    /**
     * The first four entries appear only in this set, so the same wallpaper index names a
     * different drawable here than in set 1: index 0 is wallpaper27_big here and wallpaper1_big
     * there.
     */
    public static int[] wallpaperBigSet3 = new int[] {
            R.drawable.wallpaper27_big,
            R.drawable.wallpaper28_big,
            R.drawable.wallpaper29_big,
            R.drawable.wallpaper30_big,

            R.drawable.wallpaper1_big,
            R.drawable.wallpaper2_big,
            R.drawable.wallpaper3_big,
            R.drawable.wallpaper5_big,
            R.drawable.wallpaper6_big,
            R.drawable.wallpaper7_big,
            R.drawable.wallpaper8_big,
            R.drawable.wallpaper9_big,
            R.drawable.wallpaper10_big,
            R.drawable.wallpaper11_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper13_big,
            R.drawable.wallpaper14_big,
            R.drawable.wallpaper17_big,
            R.drawable.wallpaper18_big,
            R.drawable.wallpaper19_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper26_big,
    };
    public static int[] wallpaperBigSet4 = new int[] {
            R.drawable.wallpaper1_big,
            R.drawable.wallpaper2_big,
            R.drawable.wallpaper3_big,
            R.drawable.wallpaper4_big,
            R.drawable.wallpaper5_big,
            R.drawable.wallpaper6_big,
            R.drawable.wallpaper8_big,
            R.drawable.wallpaper9_big,
            R.drawable.wallpaper11_big,
            R.drawable.wallpaper12_big,
            R.drawable.wallpaper15_big,
            R.drawable.wallpaper16_big,
            R.drawable.wallpaper18_big,
            R.drawable.wallpaper19_big,
            R.drawable.wallpaper24_big,
            R.drawable.wallpaper26_big,
    };
    public static int[] wallpaperBigSet5 = new int[] {
            R.drawable.wallpaper13_big,
            R.drawable.wallpaper14_big,
            R.drawable.wallpaper20_big,
            R.drawable.wallpaper21_big,
            R.drawable.wallpaper22_big,
            R.drawable.wallpaper23_big,
            R.drawable.wallpaper26_big,
    };


    /**
     * Array resource ids, one per watch-face type, in the same type order as the other per-type
     * tables.
     */
    public static int[] wallpaperArrayIds = new int[] {
            R.array.watchface_type0_wallpaper,
            R.array.watchface_type1_wallpaper,
            R.array.watchface_type2_wallpaper,
            R.array.watchface_type3_wallpaper,
            R.array.watchface_type4_wallpaper,
            R.array.watchface_type5_wallpaper
    };

    /**
     * Indexed by watch-face type; for example, wallpaperColorsByType[2][1] is the id of
     * wallpaper_color6.
     */
    public static int[][] wallpaperColorsByType = new int[][] {
        WallpaperResources.wallpaperColors0,
        WallpaperResources.wallpaperColors1,
        WallpaperResources.wallpaperColors2,
        WallpaperResources.wallpaperColors3,
        WallpaperResources.wallpaperColors4,
        WallpaperResources.wallpaperColors5
    };
    /**
     * Indexed by watch-face type; a wallpaper index is valid only below the length of that type's
     * set, for example below 7 for type 5.
     */
    public static int[][] wallpaperBigByType = new int[][] {
            WallpaperResources.wallpaperBigSet0,
            WallpaperResources.wallpaperBigSet1,
            WallpaperResources.wallpaperBigSet2,
            WallpaperResources.wallpaperBigSet3,
            WallpaperResources.wallpaperBigSet4,
            WallpaperResources.wallpaperBigSet5
    };

    /**
     * String ids of the style names, one per type, in the same order as previewIcons.
     */
    public static int[] styleNameIds = {
        R.string.gowatch_watchface_style_0,
        R.string.gowatch_watchface_style_1,
        R.string.gowatch_watchface_style_2,
        R.string.gowatch_watchface_style_3,
        R.string.gowatch_watchface_style_4,
        R.string.gowatch_watchface_style_5
    };
    public static int[] previewIcons = new int[] {
        R.drawable.watchface_type_0,
        R.drawable.watchface_type_1,
        R.drawable.watchface_type_2,
        R.drawable.watchface_type_3,
        R.drawable.watchface_type_4,
        R.drawable.watchface_type_5
    };


    /**
     * Decodes the asset watchface/wallpaper<index>_240.png (index 3 opens
     * watchface/wallpaper3_240.png) and copies it to ARGB_8888 at its own size. It then clips it
     * to a rounded rectangle whose corner radius is half its width, which is a circle for a square
     * image. Every exception is swallowed, and the result is null if the asset cannot be opened or
     * decoded.
     */
    public static Bitmap loadAssetWallpaper(Resources res, int index){
        Bitmap bm = null;
        InputStream in = null;
        String name="watchface/wallpaper"+index+"_240.png";
        try {
            in = res.getAssets().open(name);
            // decodeStream returns null for data it cannot decode; scaleBitmap then throws on the
            // null, and the catch leaves bm null.
            bm = BitmapFactory.decodeStream(new BufferedInputStream(in));
            bm = WallpaperResources.scaleBitmap(bm, 0, 0);
            bm = WallpaperResources.toRoundedBitmap(bm,true);
        }
        catch (Exception e)
        {
        }
        finally {
            // Runs on every path, so the asset stream is closed even when decoding or masking
            // throws.
            closeQuietly(in);
        }
        return bm;

    }

    /**
     * Works only with BitmapDrawable input: any other Drawable type, or null, throws inside the
     * try and yields null. The drawable's own bitmap is only read, because scaleBitmap draws it
     * into a new bitmap.
     */
    public static Bitmap toRoundedBitmapFromDrawable(Drawable drawable) {
        Bitmap bm = null;
        try {
            bm = ((BitmapDrawable) drawable).getBitmap();
            bm = WallpaperResources.scaleBitmap(bm, 0, 0);
            bm = WallpaperResources.toRoundedBitmap(bm, true);
        }
        catch (Exception e){ }
        return bm;
    }

    /**
     * Reads <external storage root>/<name>.jpg (name bg gives .../bg.jpg) and clips it the same
     * way as loadAssetWallpaper. Only FileNotFoundException is caught here, so other exceptions
     * from decoding or scaling reach the caller.
     */
    public static Bitmap loadExternalWallpaper(String name){
        File file = null;
        file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+name+".jpg");
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            // A missing file or undecodable data returns null.
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
            // Skips processing for undecodable data, since scaleBitmap cannot take a null bitmap.
            if (bitmap != null) {
           bitmap = WallpaperResources.scaleBitmap(bitmap, 0, 0);
            bitmap = WallpaperResources.toRoundedBitmap(bitmap,true);
            }
        } catch (FileNotFoundException exception) {
        } finally {
            closeQuietly(in);
        }
        return bitmap;
    }

    /**
     * Closes the stream only if one was opened and ignores a failure to close, so cleanup never
     * replaces the method's result with an exception.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stretches the bitmap to 332x332 whatever its aspect ratio, then applies the arc mask
     * (roundRect false). The result is a circle with its bottom cut off flat.
     */
    public static Drawable toRoundedDrawable(Bitmap bm) {
        bm = WallpaperResources.scaleBitmap(bm, 332, 332);
        bm = WallpaperResources.toRoundedBitmap(bm, false);
        return new BitmapDrawable(bm);
    }

    /**
     * Fills a new bitmap with one color, which must be an ARGB value rather than a color resource
     * id, and masks it. True gives a 224-pixel circle; false gives a 332-pixel circle with its
     * bottom cut off by the arc mask. Returns null if allocation or drawing throws.
     */
    public static Bitmap createColorBitmap(int color, boolean isRounded) {
        Bitmap bitmap = null;
        int width = 332;
        int height = 224;
        // square bitmap: 224x224 when rounded, 332x332 otherwise
        if (isRounded) {
            width = 224;
        } else {
            height = 332;
        }
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            // With zero sizes scaleBitmap keeps the current size, so this step only copies the
            // pixels into a new bitmap.
            bitmap = WallpaperResources.scaleBitmap(bitmap, 0, 0);
            bitmap = WallpaperResources.toRoundedBitmap(bitmap, isRounded);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Builds a new ARGB_8888 bitmap the same size as source. It first paints an opaque mask shape,
     * then draws source with SRC_IN, so only pixels inside the mask keep the image and all others
     * stay transparent. The source bitmap is not modified.
     */
    public static Bitmap toRoundedBitmap(Bitmap source,boolean roundRect) {
        Canvas canvas;
        Bitmap output = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion, so a 225-wide source gives a
        // radius of 112, not 112.5. For a square source this radius turns the rounded rectangle
        // into a full circle.
        final float roundPx = source.getWidth() / 2;
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so pixels outside the mask keep zero alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        if (roundRect) {
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        } else {
            // Android angles run clockwise from the 3 o'clock direction, so this arc runs from the
            // lower left (135 degrees) over the top to the lower right (45 degrees). With
            // useCenter false and the default fill style, the filled region is the circle closed
            // by the chord across its bottom.
            canvas.drawArc(rectF, 135, 270, false, paint);
        }
        // From here on, the paint keeps only the parts of each drawing that fall on the mask's
        // opaque pixels, and takes their alpha from the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        // Draws the outline in the mask color as a hairline, the default stroke width of zero. It
        // is still under SRC_IN, so it shows only on pixels already inside the shape, even in the
        // arc case where the outline is the full rounded rectangle.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        return output;
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap with the whole source stretched into it, and the
     * source must be non-null. A zero width or height keeps that source dimension, so (0, 0) gives
     * a same-size copy, while (332, 332) stretches without keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap,
            int width,
            int height) {
        Bitmap newb = null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (height == 0) {
            height = h;
        }
        if (width == 0) {
            width = w;
        }
        newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //the mutable bitmap
        Canvas cv = new Canvas(newb);
        Paint paint = new Paint();
        paint.setDither(false);
        // Bilinear filtering smooths the result when the size changes.
        paint.setFilterBitmap(true);
        Rect src = new Rect();//The area want to draw of the original image
        Rect dst = new Rect();//The area want to draw of the mutable bitmap
        dst.set(0, 0, width, height);
        src.set(0, 0, w, h);
        cv.drawBitmap(bitmap, src, dst, paint);
        return newb;
    }

    /**
     * Tag strings that precede each field in the encoded state. Most decoders find their field
     * between their own tag and the tag that encodeWatchfaceState writes next.
     */
    private final static String s_watchfaceTypePrefix = "@watchfacetype_";
    private final static String s_watchfaceNeedlePrefix = "@watchfaceneedle_";
    private final static String s_wallpaperTypePrefix = "@wallpapertype_";
    private final static String s_wallpaperIndexPrefix = "@wallpaperindex_";
    private final static String s_hometimeStatePrefix = "@hometimestate_";
    private final static String s_notificaionIconPrefix = "@notificaicon_";

    public static String encodeWatchfaceState(byte[] data) {
        StringBuilder builder = new StringBuilder();
        String watchfaceType = String.valueOf(data[0]);
        String watchfaceNeedle = String.valueOf(data[1]);
        String wallpaperType = String.valueOf(data[2]);
        String wallpaperIndex = String.valueOf(data[3]);
        String notificaionIcon = String.valueOf(data[4]);
        String hometimeState = String.valueOf(data[5]);

        builder.append(WallpaperResources.s_watchfaceTypePrefix).append(watchfaceType.trim());
        builder.append(WallpaperResources.s_watchfaceNeedlePrefix).append(watchfaceNeedle.trim());
        builder.append(WallpaperResources.s_wallpaperTypePrefix).append(wallpaperType.trim());
        builder.append(WallpaperResources.s_wallpaperIndexPrefix).append(wallpaperIndex.trim());
        // The notification-icon tag is written before the home-time tag because
        // decodeHomeTimeState reads to the end of the string, so the home-time field must stay
        // last.
        builder.append(WallpaperResources.s_notificaionIconPrefix).append(notificaionIcon.trim());
        builder.append(WallpaperResources.s_hometimeStatePrefix).append(hometimeState.trim());
        return builder.toString();
    }

    public static int decodeWatchfaceType(String state) {
        int beginIndex = WallpaperResources.s_watchfaceTypePrefix.length();
        String index = state.substring(beginIndex, state.indexOf(WallpaperResources.s_watchfaceNeedlePrefix));
        int type = Integer.valueOf(index);
        if (type < 0 || type > 8)
            type = 0;
        return type;
    }

    /**
     * Reads everything after the home-time tag to the end of the string, which gives 0 for the
     * example state; null also gives 0.
     */
    public static int decodeHomeTimeState(String state) {
        if (state == null)
            return 0;
        int beginIndex = WallpaperResources.s_hometimeStatePrefix.length();
        int index = state.indexOf(WallpaperResources.s_hometimeStatePrefix);
        String stateIndex = state.substring(beginIndex+index);
        return Integer.valueOf(stateIndex);
    }

    /**
     * Takes the text between the needle tag and the wallpaper-type tag, which is 2 for the example
     * state. Null gives 0, and non-numeric text throws NumberFormatException.
     */
    public static int decodeWatchfaceNeedle(String state) {
        if (state == null)
            return 0;
        int beginIndex = WallpaperResources.s_watchfaceNeedlePrefix.length();
        int index = state.indexOf(WallpaperResources.s_watchfaceNeedlePrefix);
        String needleIndex = state.substring(beginIndex+index,
                state.indexOf(WallpaperResources.s_wallpaperTypePrefix));
        return Integer.valueOf(needleIndex);
    }

    /**
     * Null gives 2 here, where the other null-checking decoders give 0. Otherwise it reads the
     * text between the wallpaper-type and wallpaper-index tags.
     */
    public static int decodeWallpaperType(String state) {
        if (state == null)
            return 2;
        int beginIndex = WallpaperResources.s_wallpaperTypePrefix.length();
        int index = state.indexOf(WallpaperResources.s_wallpaperTypePrefix);
        String typeIndex = state.substring(beginIndex+index,
                state.indexOf(WallpaperResources.s_wallpaperIndexPrefix));
        return Integer.valueOf(typeIndex);
    }

    /**
     * Reads the text between the wallpaper-index and notification-icon tags, which is 3 for the
     * example state; null gives 0.
     */
    public static int decodeWallpaperIndex(String state) {
        if (state == null)
            return 0;
        int beginIndex = WallpaperResources.s_wallpaperIndexPrefix.length();
        int index = state.indexOf(WallpaperResources.s_wallpaperIndexPrefix);
        String wallpaperIndex = state.substring(beginIndex+index,
                state.indexOf(WallpaperResources.s_notificaionIconPrefix));
        return Integer.valueOf(wallpaperIndex);
    }

    // returns the sequence length when the face id is not listed
    public static int indexOfWatchfaceNeedle(int faceId) {
        // This maps a face id to its position in this order, so face id 7 gives 3 and face id 5
        // gives 6.
        final int[] faceIds = new int[] {
                0, 3, 1, 7, 2, 4
        };
        int result = faceIds.length;
        // A linear scan that stops at the first match; the ids are distinct, so each listed id has
        // exactly one position.
        for (int i=0; i<faceIds.length; i++) {
            if (faceIds[i] == faceId) {
                result = i;
                break;
            }
        }
        return result;
    }
}
