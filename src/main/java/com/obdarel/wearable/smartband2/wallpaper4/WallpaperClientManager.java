/*
 * Pushes wallpaper images to the band and keeps wallpaper rows in the content provider. A transfer
 * runs as START carrying the 4-byte little-endian total length, then DATA packets of at most
 * BleProtocol.maxPayloadLength() bytes, then END. Each DATA packet after the first is sent from
 * the previous packet's success callback. The instance fields sentBytes, totalBytes and startTime
 * carry the position, size and start time between those callbacks and feed the progress and speed
 * broadcasts. Static helpers encode bitmaps as JPEG and read, insert and delete wallpaper rows.
 * compressBitmap reads the static context, which only the constructor sets, so an instance must
 * exist first.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.ble.BleProtocol;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class WallpaperClientManager {
    /**
     * Shared by all instances and by the static helpers; each constructor call replaces it.
     */
    static Context context;
    private static int packetSize;
    private long startTime;
    HashMap<String, String> properties = null;

    private static WallpaperClientManager instance;

    /**
     * Offset in the current image of the next byte to send. It returns to 0 only in sendEnd or
     * when a DATA packet is rejected.
     */
    private int sentBytes = 0;
    /**
     * Image length recorded by sendStart; 0 means no transfer, which getProgress reports as 0%.
     */
    private int totalBytes = 0;

    /**
     * Lazily creates one shared instance; later calls keep the instance from the first call and
     * ignore their Context.
     */
    public static WallpaperClientManager getInstance(Context c) {
        if (instance == null) {
            instance = new WallpaperClientManager(c);
        }
        return instance;
    }

    public WallpaperClientManager(Context c) {
        context = c;
    }

    /**
     * Sends the whole color payload in one command. Success maps to the success broadcast, and any
     * result code maps to the failure broadcast.
     */
    public void sendColorData(byte[] data) {
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SEND_WALLPAPER_COLOR_DATA,
                data,
                new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long ret) {
                        sendBroadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
                    }

                    @Override
                    public void onResultCode(long ret, int result) {
                        sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");
                    }
                }
        );
    }

    /**
     * Sends the watch data in one command. Both result callbacks are empty, so callers get no
     * success or failure signal.
     */
    public void setWatchData(byte[] bytes) {
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SET_WATCH_DATA,
                bytes,
                new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long ret) {
                    }

                    @Override
                    public void onResultCode(long ret, int result) {
                    }
                }
        );
    }

    /**
     * The first slice is one full payload, or what is left of data past sentBytes when that is
     * shorter. When no bytes remain, for example for an empty array, nothing is sent, not even
     * START.
     */
    public void sendWallpaper(byte[] data) {
        packetSize = BleProtocol.maxPayloadLength();
        int length = packetSize;
        if (sentBytes + packetSize > data.length) {
            length = data.length - sentBytes;
        }

        if (length > 0) {
            // sendData is called right after START is issued, without waiting for START's result.
            sendStart(data);
            sendData(length, data);
        }
    }


    /**
     * Announces the total length as four little-endian bytes. Only a rejection of START is
     * reported, as the failure broadcast.
     */
    private void sendStart(byte[] data) {
        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SEND_WALLPAPER_START,
                toLittleEndianBytes(data.length),
                new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long ret) {

                    }

                    @Override
                    public void onResultCode(long ret, int result) {
                        sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");
                    }
                }
        );
        // getProgress and getSpeed measure against these two values.
        totalBytes = data.length;
        startTime = System.currentTimeMillis();
    }

    /**
     * Copies the slice from sentBytes to sentBytes + length into its own packet and sends it.
     * Success chains to sendNext with the same array. A result code abandons the transfer and
     * resets both counters.
     */
    private void sendData(int length, final byte[] data) {

        if (data == null)
            return;

        byte[] packet = new byte[length];

        System.arraycopy(data, sentBytes, packet, 0, packet.length);

        BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SEND_WALLPAPER_DATA,
                packet,
                new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long ret) {
                        sendNext(data);
                    }

                    @Override
                    public void onResultCode(long ret, int result) {
                        sentBytes = 0;
                        totalBytes = 0;
                        Log.i("mys", "sendFileBuf:---------");
                        sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");
                    }
                }
        );

        // The offset moves forward once the command has been issued, and sendNext computes the
        // next slice from it. With a payload size of 20 and 50 bytes of data, the slices are 20,
        // 20 and 10, and the fourth call finds 0 bytes left.
        sentBytes += packet.length;
    }

    protected void sendNext(byte[] data) {
        if (data == null)
            return;

        // The payload size is read again for each slice, so a change in
        // BleProtocol.maxPayloadLength() during a transfer changes the size of later packets.
        packetSize = BleProtocol.maxPayloadLength();
        int length = packetSize;

        if (sentBytes + packetSize > data.length) {
            length = data.length - sentBytes;
        }

        if (length > 0) {
            sendData(length, data);
            // Progress is broadcast from a separate thread after each DATA packet, reading the
            // counters at the moment that thread runs.
            new Thread() {
                public void run() {
                    sendProgress(getProgress(), getSpeed());
                }
            }.start();
        } else {
            // No bytes are left, so the transfer finishes with END.
            sendEnd();
        }
    }

    private void sendEnd() {
        BleCmdManager.getInstance();
        // The counters are cleared before END is sent. For that reason 100% is broadcast directly
        // below, since getProgress would now return 0.
        sentBytes = 0;
        totalBytes = 0;
        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_WALLPAPER_END, null, new CommandManager.ResultCallback() {
            @Override
            public void onResult(long ret) {
                sendBroadcastAction("action.wearable.smartband2.wallpaper.SetSuccess");
            }

            @Override
            public void onResultCode(long ret, int result) {
                sendBroadcastAction("action.wearable.smartband2.wallpaper.setFiled");
            }
        });
        sendProgress(100, getSpeed());
    }

    static private byte[] toLittleEndianBytes(long src) {
		/*
         * little endian: low byte first
		 */
        byte[] ret = new byte[4];
        // Keeps the low 32 bits of src and drops any higher bits. For 0x01020304 the result is 04
        // 03 02 01.
        ret[0] = (byte) (src >> 0);
        ret[1] = (byte) (src >> 8);
        ret[2] = (byte) (src >> 16);
        ret[3] = (byte) (src >> 24);
        return ret;
    }

    public static Uri insertWallpaper(ContentResolver resolver, byte[] buf, int selected, int type) {
        ContentValues values = buildValues(buf, selected, type);
        return resolver.insert(CloudProviderContract.WallpaperTable.CONTENT_URI, values);
    }

    /**
     * Ignores res and encodes the resource id itself as four little-endian bytes.
     */
    public static byte[] intToBytes(Resources res, int resId) {
        return toLittleEndianBytes(resId);
    }

    /**
     * Reads asset name + ".png", decodes it and recompresses it as JPEG. Any failure is swallowed
     * and gives null. The decoded bitmap is recycled once the bytes exist.
     */
    public static byte[] loadAssetBytes(Resources resource, String name) {
        Bitmap bitmap = null;
        byte[] resultBytes = null;

        InputStream in = null;
        try {
            in = new BufferedInputStream(resource.getAssets().open(
                    name + ".png"));
            bitmap = BitmapFactory.decodeStream(in);
            resultBytes = compressBitmap(bitmap);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
        return resultBytes;
    }

    /**
     * Only a BitmapDrawable works; any other drawable fails the cast and gives null. The
     * drawable's own bitmap is recycled afterwards, so that drawable cannot be drawn again.
     */
    public static byte[] drawableToBytes(Resources resource, Drawable bg) {
        Bitmap bitmap = null;
        byte[] resultBytes = null;

        try {
            bitmap = ((BitmapDrawable) bg).getBitmap();
            resultBytes = compressBitmap(bitmap);
        } catch (Exception e) {
        }

        if (bitmap != null) {
            bitmap.recycle();
        }
        return resultBytes;
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        int imgQulity = 100;

        WearableSettings settings = WearableSettings.getInstance(context);
        String mainCodeVersion = settings.getMainCodeVersion();
        String version = VersionUtil.getVersionSeries(mainCodeVersion);
        // Firmware whose version series compares below "14J" gets JPEG quality 75; every other
        // version gets 100.
        int comparison = VersionUtil.compareVersion(version, "14J");
        if (comparison < 0) {
            imgQulity = 75;
        } else {
            imgQulity = 100;
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, imgQulity, baos);
        return baos.toByteArray();
    }

    public static boolean deleteWallpaper(ContentResolver resolver, Uri uri) {
        int retval = resolver.delete(uri, "", null);
        // Counts as success only when exactly one row was removed.
        return retval == 1;
    }


    public static ContentValues buildValues(byte[] buf, int selected, int type) {
        ContentValues values = new ContentValues(3);
        // wallpaper_data is left out when buf is null, so the row is written without image bytes.
        if (buf != null) {
            values.put("wallpaper_data",
                    buf);
        }
        values.put("selected", selected);
        values.put("wallpaper_type", type);
        return values;
    }

    /**
     * Deletes every row marked selected = 1, one by one through its id URI, instead of clearing
     * the flag. An error ends the loop silently.
     */
    public static void clearSelected(ContentResolver resolver) {
        Cursor cur = null;
        try {
            String selection = "selected = 1";
            cur = resolver.query(CloudProviderContract.WallpaperTable.CONTENT_URI,
                    null, selection, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    long id = cur.getLong(cur
                            .getColumnIndex("_id"));
                    Uri uri = getWallpaperUri(id);
                    deleteWallpaper(resolver, uri);
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns the _id of the first selected row. It returns -1 when no row is selected, the query
     * returns null or an exception is thrown. The finally block closes the cursor even after a
     * return.
     */
    public static long getSelectedId(ContentResolver resolver) {
        Cursor cur = null;
        try {
            String selection = "selected = 1";
            cur = resolver.query(CloudProviderContract.WallpaperTable.CONTENT_URI,
                    null, selection, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    return cur.getLong(cur
                            .getColumnIndex("_id"));
                }
                return -1;
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    public static Uri getWallpaperUri(long id) {
        return ContentUris.withAppendedId(CloudProviderContract.WallpaperTable.CONTENT_URI, id);
    }


    /**
     * The bitmap argument is ignored, and decoding uses only the bytes. Bytes that cannot be
     * decoded give null.
     */
    private static Bitmap decodeBitmap(Bitmap bitmap, byte[] wallpaper) {
        return BitmapFactory.decodeByteArray(wallpaper, 0,
                wallpaper.length);
    }

    /**
     * Decodes the wallpaper_data blob of the row with this id. If several rows match, the last
     * decoded one wins. A missing row or an error gives null.
     */
    public static Bitmap loadBitmap(ContentResolver resolver, long id) {
        Cursor cur = null;
        Bitmap bitmap = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = {"" + id};
            cur = resolver.query(CloudProviderContract.WallpaperTable.CONTENT_URI,
                    null, selection, selectionArgs, null);
            byte[] wallpaper = null;
            if (cur != null) {
                while (cur.moveToNext()) {
                    wallpaper = cur
                            .getBlob(cur
                                    .getColumnIndex("wallpaper_data"));
                    // byte[] to bitmap
                    bitmap = decodeBitmap(bitmap, wallpaper);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.i("WallpaperClientManager", "get bitmap error!");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return bitmap;
    }


    /**
     * Returns the wallpaper_type of the row with this id, or -1 when the row is absent or the
     * query fails.
     */
    public static int getWallpaperType(ContentResolver resolver, long id) {
        Cursor cur = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = {"" + id};
            cur = resolver.query(CloudProviderContract.WallpaperTable.CONTENT_URI,
                    null, selection, selectionArgs, null);
            if (cur != null && cur.moveToNext()) {
                return cur
                        .getInt(cur
                                .getColumnIndex("wallpaper_type"));
            }
        } catch (Exception e) {
            Log.i("WallpaperClientManager", "get bitmap error!");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return -1;
    }


    /**
     * Broadcasts the percentage under the command extra and the speed, in KB/s, under the speed
     * extra.
     */
    public void sendProgress(int progress, float speed) {
        Intent intent = new Intent("action.wearable.smartband2.wallpaper.Progress");
        intent.putExtra("extra.wearable.smartband2.wallpaper.command", progress);
        intent.putExtra("extra.wearable.smartband2.wallpaper.speed", speed);
        context.sendBroadcast(intent);
    }

    public void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }


    private float getSpeed() {
        long currentTime = System.currentTimeMillis();
        // Average rate since START in bytes per second, cut to a whole number before the division
        // by 1024. For 40960 bytes in 2000 ms, 40960 * 1000 / 2000 = 20480, giving 20.0. Zero
        // elapsed time gives 0.
        long speed = currentTime - startTime > 0 ? ((sentBytes * 1000) / (currentTime - startTime)) : 0;
        return (float) speed / 1024.00f;
    }


    /**
     * Integer percentage rounded down: 40 of 50 bytes gives 80.
     */
    public synchronized int getProgress() {
        return totalBytes == 0 ? 0 : sentBytes * 100 / totalBytes;
    }


}
