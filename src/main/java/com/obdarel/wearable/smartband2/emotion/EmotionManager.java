/*
 * Renders emotion images from a five-byte id and manages their caches and related preferences.
 * drawEmotion centres a type icon on a canvas and overlays a hue-shifted layer from
 * composeEmotion. That layer is built from three indexed drawables plus a circle. An animation
 * frame goes on top, and at full size the type's name as well. getShareBitmap and
 * getTimelineBitmap read PNG files under the application storage path and draw only when the file
 * is missing, either through drawEmotion or through the createThumbnail, scaleBitmap and
 * toCircleBitmap chain. composeEmotion must run before the label is placed because it writes the
 * shared baseHeight field, and separate preference files hold a capped list of ids whose sending
 * failed, a bind flag and a push registration id.
 */
package com.obdarel.wearable.smartband2.emotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.NamedPreferences;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Instances are built per Context, and every drawable, string, font asset and preference file is
 * reached through that Context.
 */
public class EmotionManager {
    private static final String TAG = EmotionManager.class.getSimpleName();

    private Context context;
    /**
     * Filled by dpToPx on its first call and then reused by every instance, because the field is
     * static; toPixels reads metrics on its own instead.
     */
    private static DisplayMetrics displayMetrics = null;

    /**
     * Nine drawables each for the altitude, gesture and heart layers; composeEmotion indexes them
     * with the third, fourth and fifth id bytes, so those bytes must be 0 to 8.
     */
    int[] altitudeIcons = new int[] {R.drawable.altitude0, R.drawable.altitude1, R.drawable.altitude2, R.drawable.altitude3, R.drawable.altitude4,
            R.drawable.altitude5, R.drawable.altitude6, R.drawable.altitude7, R.drawable.altitude8};
    int[] gestureIcons = new int[] {R.drawable.gestes0, R.drawable.gestes1, R.drawable.gestes2, R.drawable.gestes3, R.drawable.gestes4,
            R.drawable.gestes5, R.drawable.gestes6, R.drawable.gestes7, R.drawable.gestes8};
    int[] heartIcons = new int[] {R.drawable.heart0, R.drawable.heart1, R.drawable.heart2, R.drawable.heart3, R.drawable.heart4,
            R.drawable.heart5, R.drawable.heart6, R.drawable.heart7, R.drawable.heart8};
    int[] circleIcons = new int[] {R.drawable.emotional_pluse_go_taste_circle};
    /**
     * Degrees added to the hue of the composed layer, one per emotion type; the order matches
     * goIcons, emotionFrames and the cases in getEmotionStringId, all indexed by the first id byte
     * (0 to 7).
     */
    int[] hueShifts = new int[] {0, -112, 19, -64, -128, 40, -180, 138};
    int[] goIcons = new int[] {R.drawable.bj_go_taste, R.drawable.bj_go_chill, R.drawable.bj_go_jam, R.drawable.bj_go_love,
            R.drawable.bj_go_scream, R.drawable.bj_go_jump, R.drawable.bj_go_crazy, R.drawable.bj_go_dive};

    /**
     * Eight rows of five frames: drawEmotion picks the row with the first id byte and the frame
     * with the second, so the second byte must be 0 to 4.
     */
    int[][] emotionFrames = new int[][] {{R.drawable.go_taste1, R.drawable.go_taste2, R.drawable.go_taste3, R.drawable.go_taste4,
            R.drawable.go_taste5}, {R.drawable.go_chill1, R.drawable.go_chill2, R.drawable.go_chill3, R.drawable.go_chill4, R.drawable.go_chill5},
            {R.drawable.go_jam1, R.drawable.go_jam2, R.drawable.go_jam3, R.drawable.go_jam4, R.drawable.go_jam5},
            {R.drawable.go_love1, R.drawable.go_love2, R.drawable.go_love3, R.drawable.go_love4, R.drawable.go_love5},
            {R.drawable.go_scream1, R.drawable.go_scream2, R.drawable.go_scream3, R.drawable.go_scream4, R.drawable.go_scream5},
            {R.drawable.go_jump1, R.drawable.go_jump2, R.drawable.go_jump3, R.drawable.go_jump4, R.drawable.go_jump5},
            {R.drawable.go_crazy1, R.drawable.go_crazy2, R.drawable.go_crazy3, R.drawable.go_crazy4, R.drawable.go_crazy5},
            {R.drawable.go_dive1, R.drawable.go_dive2, R.drawable.go_dive3, R.drawable.go_dive4, R.drawable.go_dive5}};

    /**
     * Unscaled height of the altitude drawable, written by composeEmotion only on the full-size
     * path and read by drawEmotion right after that call to place the label.
     */
    private float baseHeight;

    public EmotionManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a width by height ARGB image from a five-byte id, drawing the icon, the layer stack,
     * a frame and the label in that order so later ones sit on top. With thumbnail set, every
     * drawable is scaled to a tenth before centring. Returns null for a null or short id, a zero
     * dimension, or any exception thrown while drawing.
     */
    public Bitmap drawEmotion(int width, int height, byte[] emoId, boolean thumbnail) {
        Logger.info(TAG, "drawEmotion:" + width + " " + height + Arrays.toString(emoId));
        try {
            if (emoId == null || emoId.length < 5 || width == 0 || height == 0) {
                return null;
            }
            int centerX = width / 2;
            int centerY = height / 2;
            // The first byte selects the hue shift here and also the icon, the frame row and the
            // label below.
            int hueShift = hueShifts[emoId[0]];
            Bitmap canvasBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBackground);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Start: draw icon
            Bitmap iconBitmap = drawableToBitmap(context.getResources().getDrawable(goIcons[emoId[0]]));
            float baseY = 0.0f;
            float iconSize = 0;
            if (thumbnail) {
                Bitmap iconScaledBitmap;
                Matrix matrix = new Matrix();
                // Thumbnails draw each drawable at a tenth of its size, so a 600-pixel icon
                // becomes 60 pixels; createThumbnail likewise sizes its canvas to a tenth of the
                // screen width.
                matrix.postScale(0.1f, 0.1f);
                iconScaledBitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight(), matrix, true);
                canvas.drawBitmap(iconScaledBitmap, centerX - iconScaledBitmap.getWidth() / 2, centerY - iconScaledBitmap.getHeight() / 2, paint);
                // Top edge of the centred icon, the starting point for the label position computed
                // below.
                baseY = centerY - iconScaledBitmap.getHeight() / 2 + 0.0f;
                iconSize = iconScaledBitmap.getHeight();
            } else {
                canvas.drawBitmap(iconBitmap, centerX - iconBitmap.getWidth() / 2, centerY - iconBitmap.getHeight() / 2, paint);
                baseY = centerY - iconBitmap.getHeight() / 2 + 0.0f;
                iconSize = iconBitmap.getHeight();
            }
            // End: draw icon

            Bitmap emotionLayerBitmap = composeEmotion(width, height, Arrays.copyOfRange(emoId, 2, 5), hueShift, thumbnail);

            canvas.drawBitmap(emotionLayerBitmap, (centerX - emotionLayerBitmap.getWidth() / 2),
                    (centerY - emotionLayerBitmap.getHeight() / 2), paint);
            // Moves baseY halfway between the icon's top and the altitude image's top, since both
            // are centred. With centre 500, a 600-pixel icon (top 200) and a 400-pixel altitude
            // image (top 300), baseY = 200 + (300 - 200) / 2 = 250. In thumbnail mode baseHeight
            // keeps an older value, but baseY is then unused.
            baseY = baseY + ((iconSize / 2 - baseHeight / 2) / 2);
            // The frame is drawn after the composed layer, so it sits above it and takes no hue
            // shift.
            Bitmap animatedBitmap = drawableToBitmap(context.getResources().getDrawable(emotionFrames[emoId[0]][emoId[1]]));
            if (thumbnail) {
                Bitmap animateScaledBitmap;
                Matrix matrix = new Matrix();
                matrix.postScale(0.1f, 0.1f);
                animateScaledBitmap = Bitmap.createBitmap(animatedBitmap, 0, 0, animatedBitmap.getWidth(), animatedBitmap.getHeight(), matrix, true);
                canvas.drawBitmap(animateScaledBitmap, centerX - animateScaledBitmap.getWidth() / 2,
                        centerY - animateScaledBitmap.getHeight() / 2, paint);
            } else {
                canvas.drawBitmap(animatedBitmap, centerX - animatedBitmap.getWidth() / 2, centerY - animatedBitmap.getHeight() / 2, paint);
            }

            if (!thumbnail) {
                // Prefixes a zero so getEmotionStringId, which parses the first two characters,
                // reads the type: byte 3 gives "03" and the love string.
                String emotionId = "0" + String.valueOf(emoId[0]);
                int strId = getEmotionStringId(emotionId);
                String emotionString = context.getString(strId);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The font is loaded from assets again on every full-size call.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                paint.setTypeface(typeface);
                paint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 22));
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Together these lines put the text's vertical middle on baseY. With ascent -20
                // and descent 5, the baseline is baseY - 5 + 12.5 = baseY + 7.5, so the glyphs
                // span baseY - 12.5 to baseY + 12.5.
                float ascent = -fm.descent;
                float baseline = ascent + (fm.descent - fm.ascent) / 2 + baseY;
                canvas.drawText(emotionString, centerX - paint.measureText(emotionString) / 2, baseline, paint);
            }
            return canvasBackground;
        } catch (Exception e) {
            Logger.error(TAG, "drawEmotion error " + e.toString(), e);
            return null;
        }
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap, using RGB_565 only when the
     * drawable reports itself opaque and ARGB_8888 otherwise so transparency is kept.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the altitude, gesture, heart and circle layers and shifts the hue of every non-transparent pixel.
     */
    private Bitmap composeEmotion(int width, int height, byte[] emoId, int hueShift, boolean thumbnail) {
        int centerX = width / 2;
        int centerY = height / 2;

        // A separate transparent layer, so the hue pass below changes only these four drawables
        // and not the icon or frame that drawEmotion draws.
        Bitmap emotionLayerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(emotionLayerBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Layer 1: Altitude
        Bitmap altitudeBitmap = drawableToBitmap(context.getResources().getDrawable(altitudeIcons[emoId[0]]));
        if (thumbnail) {
            Bitmap altitudeScaledBitmap;
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.1f);
            altitudeScaledBitmap = Bitmap.createBitmap(altitudeBitmap, 0, 0, altitudeBitmap.getWidth(), altitudeBitmap.getHeight(), matrix, true);
            canvas.drawBitmap(altitudeScaledBitmap, (centerX - altitudeScaledBitmap.getWidth() / 2),
                    (centerY - altitudeScaledBitmap.getHeight() / 2), paint);
        } else {
            canvas.drawBitmap(altitudeBitmap, (centerX - altitudeBitmap.getWidth() / 2),
                    (centerY - altitudeBitmap.getHeight() / 2), paint);
            // Only the full-size path records this, because only full-size output draws the label
            // that needs it.
            baseHeight = altitudeBitmap.getHeight();
        }

        // Layer 2: Gesture
        Bitmap gestureBitmap = drawableToBitmap(context.getResources().getDrawable(gestureIcons[emoId[1]]));
        if (thumbnail) {
            Bitmap gestureScaledBitmap;
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.1f);
            gestureScaledBitmap = Bitmap.createBitmap(gestureBitmap, 0, 0, gestureBitmap.getWidth(), gestureBitmap.getHeight(), matrix, true);
            canvas.drawBitmap(gestureScaledBitmap, (centerX - gestureScaledBitmap.getWidth() / 2),
                    (centerY - gestureScaledBitmap.getHeight() / 2), paint);
        } else {
            canvas.drawBitmap(gestureBitmap, (centerX - gestureBitmap.getWidth() / 2),
                    (centerY - gestureBitmap.getHeight() / 2), paint);
        }

        // Layer 3: Heart
        Bitmap heartBitmap = drawableToBitmap(context.getResources().getDrawable(heartIcons[emoId[2]]));
        if (thumbnail) {
            Bitmap heartScaledBitmap;
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.1f);
            heartScaledBitmap = Bitmap.createBitmap(heartBitmap, 0, 0, heartBitmap.getWidth(), heartBitmap.getHeight(), matrix, true);
            canvas.drawBitmap(heartScaledBitmap, (centerX - heartScaledBitmap.getWidth() / 2),
                    (centerY - heartScaledBitmap.getHeight() / 2), paint);
        } else {
            canvas.drawBitmap(heartBitmap, (centerX - heartBitmap.getWidth() / 2), (centerY - heartBitmap.getHeight() / 2),
                    paint);
        }

        // Layer 4: Circle
        Bitmap circleBitmap = drawableToBitmap(context.getResources().getDrawable(circleIcons[0]));
        if (thumbnail) {
            Bitmap circleScaledBitmap;
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.1f);
            circleScaledBitmap = Bitmap.createBitmap(circleBitmap, 0, 0, circleBitmap.getWidth(), circleBitmap.getHeight(), matrix, true);
            canvas.drawBitmap(circleScaledBitmap, (centerX - circleScaledBitmap.getWidth() / 2),
                    (centerY - circleScaledBitmap.getHeight() / 2), paint);
        } else {
            canvas.drawBitmap(circleBitmap, (centerX - circleBitmap.getWidth() / 2), (centerY - circleBitmap.getHeight() / 2),
                    paint);
        }

        // Visits every pixel with getPixel and setPixel, so the work grows with width times
        // height. Only pixels equal to 0 (fully transparent black) are skipped, and partly
        // transparent pixels keep their alpha through shiftHue.
        for (int i = 0; i < emotionLayerBitmap.getHeight(); i++) {
            for (int j = 0; j < emotionLayerBitmap.getWidth(); j++) {
                int pixel = emotionLayerBitmap.getPixel(j, i);
                if (pixel != 0) {
                    emotionLayerBitmap.setPixel(j, i, shiftHue(pixel, hueShift));
                }
            }
        }
        return emotionLayerBitmap;
    }

    /**
     * Rotates a colour's hue by shift degrees while keeping its alpha, saturation and value.
     */
    private int shiftHue(int color, int shift) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float hsb[] = new float[3];
        Color.RGBToHSV(red, green, blue, hsb);
        // Rounds the hue to a whole degree before shifting, so fractional hue is lost.
        int hue = (int) (hsb[0] + 0.5);
        // Adds 360 first so negative shifts stay positive, then wraps the sum into 0..359.
        // Hue 200 with shift -112 gives 448, then 88. Hue 100 with shift -112 gives 348.
        hsb[0] = (hue + (360 + shift)) % 360;
        return Color.HSVToColor(alpha, hsb);
    }

    /**
     * save bitmap to local storage as png
     */
    public boolean saveBitmap(Bitmap bitmap, String path) {
        // Returns true only when the file was opened and compress reported success; a null bitmap,
        // unmounted external storage, too little space or an exception all give false.
        boolean success = false;
        if (bitmap == null) {
            return success;
        }
        Bitmap.CompressFormat type = Bitmap.CompressFormat.PNG;
        try {
            // The free-space test looks at the external storage root and needs at least 10000
            // bytes, whatever directory path points to.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().getFreeSpace() >= 10000) {
                FileOutputStream fout = new FileOutputStream(path);
                try {
                    boolean compressed = bitmap.compress(type, 100, fout);
                    fout.flush();
                    success = compressed;
                } finally {
                    // Closing in finally releases the stream even when compress or flush throws;
                    // an IOException from close also reaches the catch below.
                    fout.close();
                }
            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
        } catch (IOException e) {
            Logger.error(TAG, e.toString(), e);
            e.printStackTrace();
        }
        return success;
    }

    /***** API for save/load emotion to send later *****/

    public String[] getFailedEmotions() {
        // The list is one string of ids, each followed by '#', for example "A#B#".
        SharedPreferences preferences = context.getSharedPreferences("FILE_EMOTION_SEND_FAILED", Context.MODE_PRIVATE);
        String str = preferences.getString("KEY_EMOTION", "");
        // split drops trailing empty strings, so "A#B#" gives two ids, but an empty store gives a
        // single empty string rather than an empty array.
        return str.split("#");
    }

    public boolean hasFailedEmotions() {
        SharedPreferences preferences = context.getSharedPreferences("FILE_EMOTION_SEND_FAILED", Context.MODE_PRIVATE);
        String str = preferences.getString("KEY_EMOTION", "");
        // An empty string means no entries, which is exactly what clearFailedEmotions writes.
        return !str.isEmpty();
    }

    /**
     * Appends an id and keeps at most ten entries by dropping the oldest.
     */
    public void addFailedEmotion(String emoId) {
        SharedPreferences preferences = context.getSharedPreferences("FILE_EMOTION_SEND_FAILED", Context.MODE_PRIVATE);
        String str = preferences.getString("KEY_EMOTION", "");
        // An empty store and a one-entry store both split to length 1, so any count below ten
        // takes the plain append branch.
        String[] ss = str.split("#");
        int limit = 10;
        // At ten entries the text up to and including the first '#' is cut, so "1#2#...#10#"
        // becomes "2#...#10#" before the new id is added.
        if (ss.length == limit) {
            str = str.substring(str.indexOf('#') + 1);
            str = str + emoId;
            str = str + "#";
        } else if (ss.length < limit) {
            str = str + emoId;
            str = str + "#";
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("KEY_EMOTION", str);
        // commit writes to disk before returning, unlike the apply used for the bind flag.
        editor.commit();
    }

    public void clearFailedEmotions() {
        SharedPreferences.Editor editor = context.getSharedPreferences("FILE_EMOTION_SEND_FAILED", Context.MODE_PRIVATE).edit();
        editor.putString("KEY_EMOTION", "");
        editor.commit();
    }

    public String getFailedEmotionsRaw() {
        SharedPreferences preferences = context.getSharedPreferences("FILE_EMOTION_SEND_FAILED", Context.MODE_PRIVATE);
        return preferences.getString("KEY_EMOTION", "");
    }

    /**
     * whether the emotion bind flag is set
     */
    public boolean isEmotionBound() {
        // Kept in a different preference file from the failed-send list; reads false until
        // setEmotionBound stores a value.
        NamedPreferences namedPreferences = new NamedPreferences(context, "FILE_EMOTION_BIND_CONFIGURATION");
        return namedPreferences.getBoolean("KEY_EMOTION_BIND_FLAG", false);
    }

    public void setEmotionBound(boolean bound) {
        NamedPreferences namedPreferences = new NamedPreferences(context, "FILE_EMOTION_BIND_CONFIGURATION");
        SharedPreferences.Editor editor = namedPreferences.edit();
        editor.putBoolean("KEY_EMOTION_BIND_FLAG", bound);
        editor.apply();
    }

    /******************************* Start: Utility functions of emotion ********************************/
    /**
     * load 5 byte emotion as String
     */
    public static String toIdString(byte hue, byte halo, byte gesture, byte heart, byte rhythm) {

        // Each byte prints as exactly two uppercase hex digits, negatives in their unsigned form,
        // so the result is always ten characters: bytes 3, 2, 4, 1, 0 give "0302040100".
        return String.format(Locale.ENGLISH, "%02X%02X%02X%02X%02X", hue, halo, gesture, heart, rhythm);
    }

    /**
     * emotion byte[] to String
     */
    public static String toIdStringFromBytes(byte[] emoId) {
        // Bytes after the fifth are ignored.
        if (emoId == null || emoId.length < 5) { // 5 emotion element
            return null;
        } else {
            return String.format(Locale.ENGLISH, "%02X%02X%02X%02X%02X", emoId[0], emoId[1], emoId[2], emoId[3], emoId[4]);
        }
    }

    /**
     * emotion String to byte[]
     */
    public static byte[] idToBytes(String emoId) {
        byte[] bytes;
        // Two layouts are accepted; lengths below 5 and lengths 6 to 9 return null.
        if (emoId == null || emoId.length() < 5) {
            Logger.error(TAG, "getEmontionId fail, emontionId=" + emoId);
            return null;
        }
        int index = 0;
        // Five characters are read as one hex digit each, so "30241" gives 3, 0, 2, 4, 1.
        if (emoId.length() == 5) { // one hex digit per byte
            bytes = new byte[5];
            for (index = 0; index < bytes.length; index++) {
                bytes[index] = Byte.parseByte(emoId.substring(index, index + 1), 16);
            }
        } else if (emoId.length() >= 10) { // two hex digits per byte
            bytes = new byte[5];
            for (index = 0; index < bytes.length; index++) {
                bytes[index] = Byte.parseByte(emoId.substring(index * 2, index * 2 + 2), 16);
            }
        } else {
            return null;
        }
        return bytes;
    }

    public static String getShareImagePath(String emoId) {
        // The file name embeds the id string, so the share and timeline caches of one id use
        // distinct names.
        return WearableApplication.getStoragePath() + "v1_emontion_share_" + emoId + ".png";
    }

    public static String getTimelineImagePath(String emoId) {
        return WearableApplication.getStoragePath() + "v1_emontion_timeline_" + emoId + ".png";
    }

    public static String getShareImagePathFromBytes(byte[] emoId) {
        // A null or short array yields a null id, which string concatenation writes as "null" in
        // the file name.
        return getShareImagePath(toIdStringFromBytes(emoId));
    }

    /**
     * Returns the full-size image for an id from its PNG cache, drawing and saving it on first
     * request.
     */
    public Bitmap getShareBitmap(String emoId) {
        String path = getShareImagePath(emoId);
        File file = new File(path);

        // The image is square with the screen width as its side, set to 1000 when the width reads
        // 0 or exceeds 1000; a 720-pixel screen gives 720 by 720.
        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int height;
        if (width == 0 || width > 1000) {
            width = 1000;
        }
        height = width;
        Bitmap bitmap;
        if (!file.exists()) {
            // If drawEmotion returns null, saveBitmap writes nothing and this method returns null.
            bitmap = drawEmotion(width, height, idToBytes(emoId), false);
            saveBitmap(bitmap, path);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /**
     * Same flow as getShareBitmap but takes the bytes directly, so no idToBytes parsing happens.
     */
    public Bitmap getShareBitmapFromBytes(byte[] emoId) {
        String path = getShareImagePathFromBytes(emoId);
        File file = new File(path);

        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int height;
        if (width == 0 || width > 1000) {
            width = 1000;
        }
        height = width;
        Bitmap bitmap;
        if (!file.exists()) {
            bitmap = drawEmotion(width, height, emoId, false);
            saveBitmap(bitmap, path);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /**
     * Draws a thumbnail-mode emotion on a square canvas a tenth of the screen width, then resizes
     * it to 40 dp square.
     */
    public Bitmap createThumbnail(String emotionId) {
        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int height;
        int DEFAUT_WIDTH_HEIGHT = 100;
        // A zero or over-1000 width falls back to 100 pixels; otherwise a 720-pixel screen gives a
        // 72 by 72 canvas.
        if (width == 0 || width > 1000) {
            width = DEFAUT_WIDTH_HEIGHT;
        } else {
            width /= 10;
        }
        height = width;

        Bitmap emotionBitmap = drawEmotion(width, height, idToBytes(emotionId), true);
        if (emotionBitmap == null) {
            return null;
        }
        // At density 2.0, 40 dp is 80 pixels, so a 72-pixel canvas is enlarged to 80 by 80.
        return scaleBitmap(emotionBitmap, (int) dpToPx(40), (int) dpToPx(40));
    }

    /**
     * Reads the circular timeline PNG if present; otherwise builds and saves it through
     * createTimelineBitmap.
     */
    public Bitmap getTimelineBitmap(String emoId) {
        String path = getTimelineImagePath(emoId);
        File file = new File(path);
        Bitmap bitmap;
        if (!file.exists()) {
            Log.d(TAG, "Emotion is not exists!" + emoId);
            bitmap = createTimelineBitmap(emoId);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    public Bitmap createTimelineBitmap(String emoId) {
        String path = getTimelineImagePath(emoId);
        File file = new File(path);
        Bitmap bitmap;
        // Returns null when the file already exists; getTimelineBitmap calls this only when the
        // file is missing, so it receives the new bitmap.
        if (file.exists()) {
            bitmap = null;
        } else {

            Bitmap emoBitmap = createThumbnail(emoId);
            if (emoBitmap == null) {
                return null;
            }
            bitmap = toCircleBitmap(emoBitmap);
            saveBitmap(bitmap, path);
            // The thumbnail can be recycled here because toCircleBitmap has already drawn its
            // pixels into a separate output bitmap.
            emoBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Masks a bitmap into a circle with a flat bottom on a transparent ARGB canvas of the same
     * size.
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = bitmap.getWidth() / 2;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // With the default fill style and useCenter false, the arc and its chord enclose the
        // shape. Angles run clockwise from three o'clock, so starting at 137 and sweeping 266 ends
        // at 43, leaving the 94 degrees around the bottom cut off by a straight edge.
        canvas.drawArc(rectF, 137, 266, false, paint);
        // SRC_IN keeps the source image only where the arc left pixels, using the arc's alpha as
        // the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The paint still carries SRC_IN, so the 0xff424242 outline appears only where the masked
        // image already has pixels. On a square bitmap a corner radius of half the width makes the
        // rounded rectangle a circle.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return output;

    }

    /**
     * Parses the first two characters as a decimal number and maps it to a label resource; null,
     * short, non-numeric or out-of-range input returns 0.
     */
    public int getEmotionStringId(String emoId) {
        int strId = 0;
        if (emoId == null || emoId.length() < 2) {
            return strId;
        }
        String subString = emoId.substring(0, 2).toString();
        Log.d("Emo", "subString:" + subString);
        try {
            int id = Integer.parseInt(subString);
            // The case order matches goIcons and hueShifts, so the type byte used for drawing and
            // the label agree.
            switch (id) {
                case 0:
                    strId = R.string.string_timeline_emotion_taste;
                    break;
                case 1:
                    strId = R.string.string_timeline_emotion_chill;
                    break;
                case 2:
                    strId = R.string.string_timeline_emotion_jam;
                    break;
                case 3:
                    strId = R.string.string_timeline_emotion_love;
                    break;
                case 4:
                    strId = R.string.string_timeline_emotion_scream;
                    break;
                case 5:
                    strId = R.string.string_timeline_emotion_jump;
                    break;
                case 6:
                    strId = R.string.string_timeline_emotion_crazy;
                    break;
                case 7:
                    strId = R.string.string_timeline_emotion_dive;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "get emotion stringId error!" + e);
        }
        return strId;
    }

    /******************************* End: Utility functions of emotion ********************************/

    @SuppressWarnings("deprecation")
    public void setGcmRegistrationId(String registrationId) {
        // MODE_MULTI_PROCESS makes the file reload when another process opens it; the flag is
        // deprecated, hence the annotation.
        SharedPreferences sp = context.getSharedPreferences("gcm_register_id",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("registerId", registrationId);
        // The registration token itself is not logged
        Logger.info("EP_GCM", "setGcmRegistrationId, empty=" + sp.getString("registerId", "").isEmpty());
        editor.commit();
    }

    @SuppressWarnings("deprecation")
    public String getGcmRegistrationId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gcm_register_id",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // An empty string means no id has been stored or it was cleared.
        String registrationId = sharedPreferences.getString("registerId", "");
        Logger.info("EP_GCM", "getGcmRegistrationId, empty=" + registrationId.isEmpty());
        return registrationId;
    }

    @SuppressWarnings("deprecation")
    public void clearGcmRegistrationId() {
        SharedPreferences sp = context.getSharedPreferences("gcm_register_id",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("registerId", "");
        Logger.info("EP_GCM", "clearGcmRegistrationId:" + sp.getString("registerId", ""));
        editor.commit();
    }
    /******************************* Start: Utility functions of view ********************************/

    public float dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // At density 2.0, 40 dp gives 80.0 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Stretches the whole source to w by h with bitmap filtering; a 0 for either dimension keeps
     * the source size on that axis.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        final int srcWidth = bitmap.getWidth();
        final int srcHeight = bitmap.getHeight();
        if (h == 0) {
            h = srcHeight;
        }
        if (w == 0) {
            w = srcWidth;
        }
        final Bitmap dst = BitmapCache.getHashedBitmap(bitmap, w, h, 0);
        final Canvas canvas = new Canvas(dst);
        final Paint paint = new Paint();
        paint.setDither(false);
        paint.setFilterBitmap(true);
        Rect dstRect = new Rect();
        Rect srcRect = new Rect();
        dstRect.set(0, 0, w, h);
        srcRect.set(0, 0, srcWidth, srcHeight);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        return dst;
    }

    /**
     * Converts a size in the given TypedValue unit to pixels; drawEmotion passes 22 sp, which
     * scales with the user's font size setting as well as density.
     */
    public float toPixels(int unit, float size) {
        Context c = context;
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }

    /******************************* End: Utility functions of view ********************************/
}
