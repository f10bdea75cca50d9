package com.ralsadex.fota.utils;

import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.listener.OnGotSpopsListener;
import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.misc.Spop;
import com.ralsadex.fota.misc.UpdatePackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the update server's answers, all JSON in UTF-8.
 * <p>
 * check.php (200): {"fw_id", "fv", "tv", "description", "files": [{"name", "size", "checksum"}],
 * "spop": [{"type": n, "data": {...}}]}. The spop entries are the server's settings for this
 * client; each type's data is read by one of the parse* methods below.
 * <p>
 * download_request.php (200): {"servers": ["host", ...], "files": [{"path"}]}.
 */
public class ResponseParser {
    private static final String TAG = "ResponseParser";

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Returns the package on offer. The description is kept in FotaPref, where FotaManager reads
     * it; the spop entries go to the listener before this returns.
     */
    public static UpdatePackageInfo parseCheckResponse(InputStream in, OnGotSpopsListener listener)
            throws IOException, JSONException {
        JSONObject json = new JSONObject(readAll(in));
        UpdatePackageInfo info = UpdatePackageInfo.fromJson(json);
        FotaPref.getInstance(FotaApp.getApp()).setPackageDesc(
                info.mDescription == null ? "" : info.mDescription);

        JSONArray array = json.optJSONArray("spop");
        if (array != null && listener != null) {
            List<Spop> spops = new ArrayList<Spop>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Spop spop = new Spop();
                spop.type = item.getInt("type");
                Object data = item.opt("data");
                spop.data = data == null ? null : data.toString();
                spops.add(spop);
            }
            listener.onGotSpops(spops);
        }
        FotaLog.v(TAG, "parseCheckResponse " + info);
        return info;
    }

    public static DownloadInfo parsePreDownloadResponse(InputStream in)
            throws IOException, JSONException {
        DownloadInfo info = DownloadInfo.fromJson(new JSONObject(readAll(in)));
        FotaLog.v(TAG, "parsePreDownloadResponse " + info);
        return info;
    }

    /**
     * Type 2: {"check_period": days}. An unreadable entry gives the default period.
     */
    public static int parseCheckPeriod(String data) {
        try {
            return new JSONObject(data).getInt("check_period");
        } catch (JSONException e) {
            FotaLog.w(TAG, "parseCheckPeriod " + e);
            return FotaUtil.getDefaultAutoCheckVal();
        }
    }

    /**
     * Type 8: {"remind_period": days}. An unreadable entry gives 0, no reminder.
     */
    public static int parseRemindPeriod(String data) {
        try {
            return new JSONObject(data).getInt("remind_period");
        } catch (JSONException e) {
            FotaLog.w(TAG, "parseRemindPeriod " + e);
            return 0;
        }
    }

    /** Type 6: {"check_wifi_only": bool, ...}. */
    public static boolean parseCheckWifiOnly(String data) throws JSONException {
        return new JSONObject(data).getBoolean("check_wifi_only");
    }

    /** Type 6: {..., "download_wifi_only": bool}. */
    public static boolean parseDownloadWifiOnly(String data) throws JSONException {
        return new JSONObject(data).getBoolean("download_wifi_only");
    }

    /** Type 7: {"priority": n, ...}; 1 marks an optional package. */
    public static int parsePriority(String data) throws JSONException {
        return new JSONObject(data).getInt("priority");
    }

    /** Type 7: {..., "auto_download": bool, ...}. */
    public static boolean parseAutoDownload(String data) throws JSONException {
        return new JSONObject(data).getBoolean("auto_download");
    }

    /** Type 7: {..., "auto_install": bool}. */
    public static boolean parseAutoInstall(String data) throws JSONException {
        return new JSONObject(data).getBoolean("auto_install");
    }

    /** Type 9: {"root_update": bool}. */
    public static boolean parseRootUpdate(String data) throws JSONException {
        return new JSONObject(data).getBoolean("root_update");
    }

    /** Type 10: {"check_time_begin": hour, ...}. */
    public static int parseCheckTimeBegin(String data) throws JSONException {
        return new JSONObject(data).getInt("check_time_begin");
    }

    /** Type 10: {..., "check_time_end": hour}. */
    public static int parseCheckTimeEnd(String data) throws JSONException {
        return new JSONObject(data).getInt("check_time_end");
    }

    /** Type 11: {"clear_status": n}. */
    public static int parseClearStatus(String data) throws JSONException {
        return new JSONObject(data).getInt("clear_status");
    }

    /** Type 12: {"max_wifi_download_size": bytes}; 0 is no limit. */
    public static long parseMaxWifiDownloadSize(String data) throws JSONException {
        return new JSONObject(data).getLong("max_wifi_download_size");
    }

    /** Type 13: {"remind_count": n}. */
    public static int parseRemindCount(String data) throws JSONException {
        return new JSONObject(data).getInt("remind_count");
    }

    /** Type 14: {"log_upload": n}. */
    public static int parseLogUpload(String data) throws JSONException {
        return new JSONObject(data).getInt("log_upload");
    }
}
