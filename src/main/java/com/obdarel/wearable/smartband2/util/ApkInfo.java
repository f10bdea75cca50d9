package com.obdarel.wearable.smartband2.util;

/**
 * One app package offered by the app-update server: the APK's path, the host it is served from,
 * its name and its version name. ApkOtaManager fills it from the server's answer and downloads
 * host + apk.
 */
public class ApkInfo {
    private String apk;
    private String host;
    private String name;
    private String versionName;

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
