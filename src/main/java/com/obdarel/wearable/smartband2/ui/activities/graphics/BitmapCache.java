/*
 * Keeps process-wide caches of Android bitmaps and draws ring-shaped chart segments into them.
 * Decoded resources are cached by id, and blank drawing surfaces by a key built from an owner's
 * hash, width, height and an id. Named icons and the bar image are built from those resource
 * bitmaps, either by a background preload or on first use. All cached bitmaps are shared, so a
 * bitmap returned for the same key is the same object and its contents are wiped by the next
 * request. recycleAll frees everything and resets the maps, so later calls decode and allocate
 * again.
 */
package com.obdarel.wearable.smartband2.ui.activities.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.HealthDataType;
import com.obdarel.wearable.smartband2.sync.SleepStage;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapCache
{
    /**
     * Drawing surfaces from getHashedBitmap; all four caches are created lazily and set back to
     * null by recycleAll.
     */
    private static HashMap<Long, Bitmap> hashedBitmaps;
    private static HashMap<Long, Bitmap> resourceBitmaps;
    /**
     * Volatile and replaced with a fully built map, so a reader sees either null or a complete
     * icon set.
     */
    private static volatile HashMap<String, Bitmap> iconBitmaps;
    /**
     * The same object as the bar entry in resourceBitmaps.
     */
    private static Bitmap barBitmap;

    /**
     * Pairs an enum constant name with a drawable id; SIT and UNKNOWN use the same image.
     */
    private static final Object[][] iconTable = {
        { ActivityType.RUN.name(), R.drawable.recent_popup_running },
        { ActivityType.WALK.name(), R.drawable.recent_popup_walking },
        { ActivityType.SIT.name(), R.drawable.recent_popup_idling },
        { ActivityType.UNKNOWN.name(), R.drawable.recent_popup_idling },
        { HealthDataType.HEALTH_RATE.name(), R.drawable.heart_2 },
        { ActivityType.STAND.name(), R.drawable.recent_idling },
        { SleepStage.DEEP.name(), R.drawable.recent_popup_deepsleep },
        { SleepStage.LIGHT.name(), R.drawable.recent_popup_lightsleep },
        { SleepStage.AWAKE.name(), R.drawable.recent_popup_snap },
    };

    /**
     * Running total of bytes allocated through the caches, read only in log lines and reset by
     * recycleAll.
     */
    private static int cacheBytes = 0;

    private static Resources getResources()
    {
        WearableApplication app = WearableApplication.getInstance();
        Context context = app.getApplicationContext();
        return context.getResources();
    }

    public static synchronized Bitmap getResourceBitmap(Resources res, int bitmapResId)
    {
        return getResourceBitmap(bitmapResId);
    }

    /**
     * Decodes from the application resources on the first request for an id, then returns that
     * same instance on every later call, so recycling it affects every holder.
     */
    public static synchronized Bitmap getResourceBitmap(int bitmapResId)
    {
        if (resourceBitmaps == null)
        {
            resourceBitmaps = new HashMap<Long, Bitmap>();
        }

        Bitmap bitmap = resourceBitmaps.get((long) bitmapResId);
        if (bitmap == null)
        {
            bitmap = BitmapFactory.decodeResource(getResources(), bitmapResId);
            cacheBytes += bitmap.getByteCount();
            resourceBitmaps.put((long) bitmapResId, bitmap);
            Logger.log("Bitmap", "getResourceBitmap " + Long.toHexString(bitmapResId) + " " + bitmap.toString() + " " + bitmap.getByteCount() + " " + resourceBitmaps.size() + "/" + cacheBytes);
        }

        return bitmap;
    }

    public static synchronized Bitmap getHashedBitmap(Object container, int witdh, int height, int resId)
    {
        if (hashedBitmaps == null)
        {
            hashedBitmaps = new HashMap<Long, Bitmap>();
        }

        // The owner's hash fills the high 32 bits and width, height and id are shifted into the
        // low bits. Width 100, height 50 and id 3 give 26214400 + 800 + 3 = 26215203 in the low
        // part.
        Long hashCode = ((long) container.hashCode() << 32) + (witdh << (14+4)) + (height << 4) + (resId);
        Bitmap bitmap = hashedBitmaps.get(hashCode);
        // A cached bitmap that someone else recycled is replaced with a new allocation under the
        // same key.
        if (bitmap == null || bitmap.isRecycled())
        {
            bitmap = Bitmap.createBitmap(witdh, height, Bitmap.Config.ARGB_8888);
            cacheBytes += bitmap.getByteCount();
            hashedBitmaps.put(hashCode, bitmap);
            Logger.log("Bitmap", "HashCode " + Long.toHexString(hashCode) + " " + bitmap.toString() + " " + bitmap.getByteCount() + " " + hashedBitmaps.size() + "/" + cacheBytes);
        }

        // Every call paints the bitmap white, including a cache hit, so earlier drawings on a
        // shared bitmap are lost.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        return bitmap;
    }

    /**
     * Icons and the bar are the same objects as resource entries, so those are already recycled by
     * the time their turn comes, which is why each step checks isRecycled first.
     */
    public static synchronized void recycleAll()
    {
        if (hashedBitmaps != null)
        {
            recycleBitmaps(hashedBitmaps);
            hashedBitmaps = null;
        }
        if (resourceBitmaps != null)
        {
            recycleBitmaps(resourceBitmaps);
            resourceBitmaps = null;
        }
        if (iconBitmaps != null)
        {
            recycleBitmaps(iconBitmaps);
            iconBitmaps = null;
        }
        if (barBitmap != null)
        {
            if (!barBitmap.isRecycled())
            {
                barBitmap.recycle();
            }

            barBitmap = null;
        }

        cacheBytes = 0;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void recycleBitmaps(HashMap hashmap)
    {
        Logger.log("Bitmap", "recycleBitmaps " + " " + hashmap.size());

        if (hashmap != null && hashmap.size() > 0)
        {
            Iterator iterator = hashmap.entrySet().iterator();
            // Walks every entry, recycles bitmaps not yet recycled and clears each value before
            // the map is emptied.
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }

                Map.Entry<Long, Bitmap> entry = (java.util.Map.Entry<Long, Bitmap>) iterator.next();
                Bitmap bitmap = entry.getValue();
                if (!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
                entry.setValue(null);
            }
            while (true);

            hashmap.clear();
        }
    }

    /**
     * Only starts the background preload.
     */
    public static synchronized void init(Context context)
    {
        startPreload();
    }

    public static void startPreload()
    {
        PreloadTask preloadTask = new PreloadTask();
        // The thread-pool executor lets the preload run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized on the class like getResourceBitmap, so preload and on-demand loads do not
     * decode the same resources at once.
     */
    private static synchronized void loadIconBitmaps()
    {
        barBitmap = getResourceBitmap(getResources(), R.drawable.bar);

        HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
        for (Object[] element : iconTable)
        {
            Bitmap bitmap = getResourceBitmap(getResources(), (Integer) element[1]);
            icons.put((String) element[0], bitmap);
        }
        iconBitmaps = icons;
    }

    /**
     * Not synchronized; if the preload has not finished, the first caller loads the icons itself.
     */
    public static Bitmap getIconBitmap(String name)
    {
        Context context = WearableApplication.getInstance().getApplicationContext();

        Bitmap bitmap = null;
        try
        {
            if (iconBitmaps == null)
            {
                loadIconBitmaps();
            }

            ActivityType activityType = ActivityType.fromLocalizedName(context, name);
            SleepStage sleepStage = SleepStage.fromName(name);
            HealthDataType healthDataType = HealthDataType.findByNameOrLabel(context, name);
            // The name is matched against a localized activity type other than UNKNOWN, then a
            // sleep stage, then a health data type; the first match's constant name becomes the
            // key, and with no match the raw name is looked up, which can return null.
            if (activityType != null && !activityType.equals(ActivityType.UNKNOWN))
            {
                name = activityType.name();
            }
            else if (sleepStage != null)
            {
                name = sleepStage.name();
            }
            else if (healthDataType != null)
            {
                name = healthDataType.name();
            }

            bitmap = iconBitmaps.get(name);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Loads the icons on demand if the preload has not yet set the bar bitmap.
     */
    public static Bitmap getBarBitmap()
    {
        if (barBitmap == null)
        {
            loadIconBitmaps();
        }
        return barBitmap;
    }

    private static class PreloadTask extends AsyncTask<Void, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            loadIcons(params);
            return null;
        }

        protected Integer loadIcons(Void... args)
        {
            loadIconBitmaps();
            return null;
        }
    }

    /**
     * Draws the nail bitmaps centered in the area first, so the ring is painted over them. Angles
     * are in degrees, 0 at the positive x axis and growing clockwise because canvas y grows
     * downward.
     */
    public static void drawRingSegment(Canvas canvas, int width, int height, float outerRadius, float innerRadius, float startAngle, float sweepAngle, int color, Bitmap... nails)
    {
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (nails != null)
        {
            for (Bitmap nail : nails)
            {
                if (nail != null)
                {
                    if (!nail.isRecycled())
                    {
                        int nailWidth = nail.getWidth();
                        int nailHeight = nail.getHeight();
                        canvas.drawBitmap(nail, centerX - nailWidth / 2, centerY - nailHeight / 2, paint);
                    }
                }
            }
        }

        // A sweep of 360 or more is clamped to 359 so the arcs keep their length instead of
        // closing on themselves.
        if (sweepAngle >= 360.0f)
        {
            sweepAngle = 359.0f;
        }

        // A sweep of 0.1 degrees or less, including any negative value, draws no ring, only the
        // nails.
        if (sweepAngle > 0.1f)
        {
            Path path = new Path();
            // The round caps are circles on the ring's middle line with a radius of half the
            // ring's thickness; an outer radius of 100 and an inner radius of 80 give a middle of
            // 90 and caps of radius 10.
            float midRadius = (outerRadius + innerRadius) / 2.0f;
            float startX = (float) (midRadius * Math.cos(Math.toRadians(startAngle))) + centerX;
            float startY = (float) (midRadius * Math.sin(Math.toRadians(startAngle))) + centerY;
            float endX = (float) (midRadius * Math.cos(Math.toRadians(startAngle + sweepAngle))) + centerX;
            float endY = (float) (midRadius * Math.sin(Math.toRadians(startAngle + sweepAngle))) + centerY;
            float capRadius = ((outerRadius - innerRadius) / 2.0f);

            path.addCircle(startX, startY, capRadius, Path.Direction.CW);
            path.addCircle(endX, endY, capRadius, Path.Direction.CW);
            path.moveTo(startX, startY);
            // The outline goes forward along the outer arc, crosses to the end cap, runs back
            // along the inner arc with a negative sweep and returns to the start.
            path.arcTo(new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius), startAngle, sweepAngle);
            path.lineTo(endX, endY);
            path.arcTo(new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius), startAngle + sweepAngle, -sweepAngle);
            path.lineTo(startX, startY);

            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static Bitmap createRingBitmap(int key, int width, int height, float outerRadius, float innerRadius, float startAngle, float sweepAngle, int color, Bitmap... nails)
    {
        // Keyed on the application class's hash and the caller's key, so repeated calls with the
        // same key and size reuse, and overwrite, one shared bitmap.
        Bitmap bitmap = BitmapCache.getHashedBitmap(WearableApplication.class, width, height, key);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        BitmapCache.drawRingSegment(canvas, width, height, outerRadius, innerRadius, startAngle, sweepAngle, color, nails);
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int height)
    {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        // A height of zero keeps the original height, giving a same-size copy.
        if (height == 0)
        {
            height = origHeight;
        }
        // Width keeps the aspect ratio with integer division; a 200 by 100 source at height 50
        // gives width 200 * 50 / 100 = 100.
        int width = origWidth * height / origHeight;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Keyed on the source bitmap's hash, so each source gets its own cached target for each
        // size.
        Bitmap scaledBitmap = getHashedBitmap(bitmap, width, height, 0);

        Canvas newCanvas = new Canvas(scaledBitmap);
        newCanvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setDither(false);
        // Filtering smooths the image when the drawBitmap call below shrinks or enlarges the
        // source.
        paint.setFilterBitmap(true);

        Rect newSrc = new Rect();
        Rect newDst = new Rect();

        newDst.set(0, 0, width, height);
        newSrc.set(0, 0, origWidth, origHeight);

        newCanvas.drawBitmap(bitmap, newSrc, newDst, paint);

        return scaledBitmap;
    }
}
