package com.ralsadex.fota.misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the update server's check answer describes: the firmware id, the version the watch has
 * (fv), the version on offer (tv) and the files of the package, each with its name, size and
 * SHA-1 checksum. A download task keeps it as the JSON of toJson.
 */
public class UpdatePackageInfo {

    public String mFirmwareId;
    public String mFv;
    public String mTv;
    public String mDescription;
    public int mFileCount;
    public List<UpdateFile> mFiles = new ArrayList<UpdateFile>();

    /**
     * One file of the package.
     */
    public static class UpdateFile {
        public String mFileName;
        public long mFileSize;
        public String mCheckSum;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("fw_id", mFirmwareId);
            json.put("fv", mFv);
            json.put("tv", mTv);
            json.put("description", mDescription);
            JSONArray files = new JSONArray();
            for (UpdateFile file : mFiles) {
                JSONObject item = new JSONObject();
                item.put("name", file.mFileName);
                item.put("size", file.mFileSize);
                item.put("checksum", file.mCheckSum);
                files.put(item);
            }
            json.put("files", files);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the JSON of toJson, which is also the shape of the check answer's package part.
     */
    public static UpdatePackageInfo fromJson(JSONObject json) throws JSONException {
        UpdatePackageInfo info = new UpdatePackageInfo();
        info.mFirmwareId = json.optString("fw_id", null);
        info.mFv = json.optString("fv", null);
        info.mTv = json.optString("tv", null);
        info.mDescription = json.optString("description", null);
        JSONArray files = json.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                UpdateFile file = new UpdateFile();
                file.mFileName = item.getString("name");
                file.mFileSize = item.getLong("size");
                file.mCheckSum = item.optString("checksum", "");
                info.mFiles.add(file);
            }
        }
        info.mFileCount = info.mFiles.size();
        return info;
    }

    public static UpdatePackageInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
