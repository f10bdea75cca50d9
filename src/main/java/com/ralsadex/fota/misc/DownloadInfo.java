package com.ralsadex.fota.misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The update server's answer to a download request: the download servers (host names, a port may
 * follow after ':') and, for each file of the package in the package's order, its path on those
 * servers. A file's address is "http://" + server + path. A download task keeps it as the JSON of
 * toJson.
 */
public class DownloadInfo {

    public List<String> mServers = new ArrayList<String>();
    public List<String> mPaths = new ArrayList<String>();

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray servers = new JSONArray();
            for (String server : mServers) {
                servers.put(server);
            }
            json.put("servers", servers);
            JSONArray files = new JSONArray();
            for (String path : mPaths) {
                JSONObject item = new JSONObject();
                item.put("path", path);
                files.put(item);
            }
            json.put("files", files);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static DownloadInfo fromJson(JSONObject json) throws JSONException {
        DownloadInfo info = new DownloadInfo();
        JSONArray servers = json.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            info.mServers.add(servers.getString(i));
        }
        JSONArray files = json.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            info.mPaths.add(files.getJSONObject(i).getString("path"));
        }
        return info;
    }

    public static DownloadInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The address of file index on one server.
     */
    public String getUrl(String server, int index) {
        return "http://" + server + mPaths.get(index);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
