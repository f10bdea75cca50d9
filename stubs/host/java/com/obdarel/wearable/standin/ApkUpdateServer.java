/*
 * Stand-in for the app-update server that ota/ApkOtaManager asks (https, port 443; the APK URLs it
 * hands out are plain http, port 80), for runs and tests on loopback. Its host names are the ones
 * ApkOtaManager names: HOSTS reads them from that class as compiled (or from its source), so they
 * stay exactly as written there.
 *  - POST /m2/apps and /tas/api/v1.1/apps, body {"update":"<package>@<versionCode>","pm_name":...}:
 *    {"app_list":[{"apk":"<full url>","version_name","name",...}]}, listing the offered APK when
 *    its version is above the one asked about, else an empty list;
 *  - POST /m/app_ver_check/, body [{"package_name","version_name"}, ...]:
 *    {"host":"http://<host>","updated_apps":[{"apk":"<path>","version_name","name",...}]};
 *  - GET/HEAD /apk/<file>: the offered APK's bytes.
 * Version names compare as ApkOtaManager compares them: "major.build.ver" as
 * major << 16 | build << 8 | ver. Nothing is read from files: the APKs are what a test offers.
 *
 * Test API: offer, withdrawAll, failNext, checks, downloads.
 */
package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApkUpdateServer implements HttpHandler {

    private static final String CLIENT_CLASS = "com/obdarel/wearable/smartband2/ota/ApkOtaManager";

    /** The host names this server answers: those in ApkOtaManager's server addresses. */
    public static final List<String> HOSTS = Collections.unmodifiableList(clientHosts());

    private static final String JSON = "application/json; charset=utf-8";
    private static final String APK = "application/vnd.android.package-archive";

    /** One APK on offer. */
    public static final class Offer {
        /** null: offered to any package that asks. */
        public final String packageName;
        public final String name;
        public final String versionName;
        public final byte[] apk;

        Offer(String packageName, String name, String versionName, byte[] apk) {
            this.packageName = packageName;
            this.name = name;
            this.versionName = versionName;
            this.apk = apk;
        }

        String fileName() {
            return name + "-" + versionName + ".apk";
        }
    }

    private final List<Offer> offers = new ArrayList<Offer>();
    private final List<Integer> failures = new ArrayList<Integer>();
    private final List<String> checks = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());

    /** The hosts in ApkOtaManager's string constants, from its class file or else its source. */
    private static List<String> clientHosts() {
        String text = null;
        InputStream in = ApkUpdateServer.class.getClassLoader() == null ? null
                : ApkUpdateServer.class.getClassLoader().getResourceAsStream(CLIENT_CLASS + ".class");
        try {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            } else {
                File source = new File(System.getProperty("standin.source.root",
                        System.getProperty("user.dir") + "/src/main/java"), CLIENT_CLASS + ".java");
                if (source.isFile()) {
                    text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            text = null;
        }
        Set<String> hosts = new LinkedHashSet<String>();
        if (text != null) {
            Matcher m = Pattern.compile("https?://([A-Za-z0-9.-]+)/").matcher(text);
            while (m.find()) {
                hosts.add(m.group(1).toLowerCase());
            }
        }
        return new ArrayList<String>(hosts);
    }

    // ---- test API ----

    /** Offers this APK, as version versionName ("major.build.ver"), to any package that asks. */
    public void offer(String versionName, byte[] apk) {
        offer(null, "app_update", versionName, apk);
    }

    /** Offers this APK to packageName (null: any) under this name; replaces an earlier offer to it. */
    public synchronized void offer(String packageName, String name, String versionName, byte[] apk) {
        for (int i = offers.size() - 1; i >= 0; i--) {
            Offer o = offers.get(i);
            if (packageName == null ? o.packageName == null : packageName.equals(o.packageName)) {
                offers.remove(i);
            }
        }
        offers.add(new Offer(packageName, name, versionName, apk.clone()));
    }

    public synchronized void withdrawAll() {
        offers.clear();
    }

    /** The next request is answered with this HTTP status. */
    public synchronized void failNext(int code) {
        failures.add(code);
    }

    /** "host path body" of every update check so far. */
    public List<String> checks() {
        synchronized (checks) {
            return new ArrayList<String>(checks);
        }
    }

    /** "METHOD host path" of every APK request so far. */
    public List<String> downloads() {
        synchronized (downloads) {
            return new ArrayList<String>(downloads);
        }
    }

    /** ApkOtaManager's number for a version name; -1 when it is not "major.build.ver". */
    public static int versionCode(String versionName) {
        if (versionName == null) {
            return -1;
        }
        String[] parts = versionName.split("\\.");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return (Integer.parseInt(parts[0]) << 16) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- serving ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StandInHttp.host(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            Integer failure;
            synchronized (this) {
                failure = failures.isEmpty() ? null : failures.remove(0);
            }
            if (path.startsWith("/apk/")) {
                downloads.add(exchange.getRequestMethod() + " " + host + " " + path);
                if (failure != null) {
                    StandInHttp.send(exchange, failure, JSON, Json.write(Json.obj("error", failure)));
                } else {
                    serveApk(exchange, path.substring("/apk/".length()));
                }
                return;
            }
            boolean list = path.equals("/m2/apps") || path.equals("/tas/api/v1.1/apps");
            boolean verCheck = path.equals("/m/app_ver_check/") || path.equals("/m/app_ver_check");
            if (!list && !verCheck) {
                StandInHttp.send(exchange, 404, JSON, Json.write(Json.obj("error", "not found")));
                return;
            }
            String body = StandInHttp.bodyText(exchange);
            checks.add(host + " " + path + " " + body);
            if (failure != null) {
                StandInHttp.send(exchange, failure, JSON, Json.write(Json.obj("error", failure)));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                StandInHttp.send(exchange, 405, JSON, Json.write(Json.obj("error", "POST only")));
            } else if (list) {
                serveAppList(exchange, host, body);
            } else {
                serveVersionCheck(exchange, host, body);
            }
        } catch (IllegalArgumentException e) {
            StandInHttp.send(exchange, 400, JSON, Json.write(Json.obj("error", String.valueOf(e.getMessage()))));
        }
    }

    private synchronized Offer newerOffer(String packageName, int versionCode) {
        Offer any = null;
        for (Offer o : offers) {
            int code = versionCode(o.versionName);
            if (code >= 0 && code <= versionCode) {
                continue;
            }
            if (packageName != null && packageName.equals(o.packageName)) {
                return o;
            }
            if (o.packageName == null) {
                any = o;
            }
        }
        return any;
    }

    private synchronized Offer offerByFile(String fileName) {
        for (Offer o : offers) {
            if (o.fileName().equals(fileName)) {
                return o;
            }
        }
        return null;
    }

    private void serveAppList(HttpExchange exchange, String host, String body) throws IOException {
        Object parsed = Json.parse(body);
        if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("update") instanceof String)) {
            throw new IllegalArgumentException("expected {\"update\":\"package@versionCode\"}");
        }
        String update = (String) ((Map<?, ?>) parsed).get("update");
        int at = update.lastIndexOf('@');
        if (at <= 0) {
            throw new IllegalArgumentException("expected package@versionCode");
        }
        String packageName = update.substring(0, at);
        int versionCode;
        try {
            versionCode = Integer.parseInt(update.substring(at + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad version code " + update.substring(at + 1));
        }
        List<Object> apps = new ArrayList<Object>();
        Offer o = newerOffer(packageName, versionCode);
        if (o != null) {
            apps.add(Json.obj("package_name", packageName, "name", o.name, "version_name", o.versionName,
                    "version_code", (long) versionCode(o.versionName), "size", (long) o.apk.length,
                    "apk", "http://" + host + "/apk/" + o.fileName()));
        }
        StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("app_list", apps)));
    }

    private void serveVersionCheck(HttpExchange exchange, String host, String body) throws IOException {
        Object parsed = Json.parse(body);
        if (!(parsed instanceof List)) {
            throw new IllegalArgumentException("expected [{\"package_name\",\"version_name\"}]");
        }
        List<Object> apps = new ArrayList<Object>();
        for (Object item : (List<?>) parsed) {
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException("expected objects in the list");
            }
            Object packageName = ((Map<?, ?>) item).get("package_name");
            Object versionName = ((Map<?, ?>) item).get("version_name");
            Offer o = newerOffer(packageName instanceof String ? (String) packageName : null,
                    versionCode(versionName instanceof String ? (String) versionName : null));
            if (o != null) {
                apps.add(Json.obj("package_name", packageName, "name", o.name, "version_name", o.versionName,
                        "size", (long) o.apk.length, "apk", "/apk/" + o.fileName()));
            }
        }
        StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("host", "http://" + host, "updated_apps", apps)));
    }

    private void serveApk(HttpExchange exchange, String fileName) throws IOException {
        Offer o = offerByFile(fileName);
        if (o == null) {
            StandInHttp.send(exchange, 404, JSON, Json.write(Json.obj("error", "no such apk")));
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        StandInHttp.sendBytes(exchange, 200, APK, o.apk);
    }
}
