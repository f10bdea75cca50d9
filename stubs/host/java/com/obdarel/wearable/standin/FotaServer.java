/*
 * Stand-in for the watch firmware update (FOTA) server, for runs and tests on loopback. It answers
 * what com/ralsadex/fota asks (service/FotaCheckService, downloadengine/TaskController,
 * utils/ReportUtil; reply shapes as utils/ResponseParser, misc/UpdatePackageInfo and
 * misc/DownloadInfo read them):
 *  - GET  /check.php?id&curef&fv&mode&type&cltp&cktp (https on the update hosts; http too):
 *    200 with {"fw_id","fv","tv","description","files":[{"name","size","checksum"}],"spop":[...]}
 *    when a package placed for that curef goes up from fv, 204 when there is none;
 *  - POST /download_request.php (form: id, curef, vk, fw_id, fv, tv, type, mode, cltp, cktp, salt):
 *    checks vk, then 200 with {"servers":[...],"files":[{"path"}]} in the package's file order;
 *  - GET/HEAD /fw/{fw_id}/{name} on the download servers (plain http): the file, with Range
 *    (206) for resumed downloads;
 *  - POST /notify.php (form: id, salt, curef, fv, tv, mode, cltp, type, vk, op, status[, stat_data]):
 *    the client's reports, among them the usage report (op 5000, stat_data) that
 *    l/UserInformation hands to FotaManager.uploadInformation; kept for read-back.
 * vk is the lower-case hex SHA-1 (leading zeros dropped) of the form-encoded parameters named in
 * FotaCheckService.generateVk / ReportUtil.generateVk, the last one carrying the client key
 * (FotaUtil's VK_TAIL). A wrong vk is answered 403.
 *
 * Nothing is served from files: packages are what a test places (placePackage), and every answer
 * is worked out from them and the request.
 *
 * Test API: placePackage, removePackages, setSpop, clearSpops, setDownloadServers, setClientKey,
 * failNext, cutNextDownload, checks, downloadRequests, fileRequests, notifications.
 */
package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FotaServer implements HttpHandler {

    /** The update server's hosts (FotaUtil's UPDATE_HOSTS): https 443 (and http 80). */
    public static final List<String> UPDATE_HOSTS = Collections.unmodifiableList(
            Arrays.asList("fota-host.example", "update-master.example"));
    /** The download servers this server names in its download answers: http 80. */
    public static final List<String> DOWNLOAD_HOSTS = Collections.unmodifiableList(
            Arrays.asList("fota-dl.example", "fota-dl2.example"));
    /** Every host name this server answers. */
    public static final List<String> HOSTS;

    static {
        List<String> hosts = new ArrayList<String>(UPDATE_HOSTS);
        hosts.addAll(DOWNLOAD_HOSTS);
        HOSTS = Collections.unmodifiableList(hosts);
    }

    /** The client key FotaUtil appends to the signed parameters. */
    public static final String DEFAULT_CLIENT_KEY = "fota-client-key";

    private static final String JSON = "application/json; charset=utf-8";

    /** A package placed by a test. */
    public static final class Package {
        public final String fwId;
        public final String curef;
        /** The version it updates from; null: any version other than toVersion. */
        public final String fromVersion;
        public final String toVersion;
        public final String description;
        /** File name to content, in the package's order. */
        public final Map<String, byte[]> files;

        Package(String fwId, String curef, String fromVersion, String toVersion, String description,
                Map<String, byte[]> files) {
            this.fwId = fwId;
            this.curef = curef;
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.description = description;
            this.files = files;
        }
    }

    /** One report the client posted to notify.php. */
    public static final class Notification {
        public final String host;
        public final String op;
        public final String status;
        /** null when the report had none. */
        public final String statData;
        public final boolean vkValid;
        public final Map<String, String> params;

        Notification(String host, Map<String, String> params, boolean vkValid) {
            this.host = host;
            this.params = params;
            this.op = params.get("op");
            this.status = params.get("status");
            this.statData = params.get("stat_data");
            this.vkValid = vkValid;
        }

        @Override
        public String toString() {
            return "Notification op=" + op + " status=" + status + " vk " + (vkValid ? "ok" : "wrong") + " " + params;
        }
    }

    private final List<Package> packages = new ArrayList<Package>();
    private final List<Object[]> spops = new ArrayList<Object[]>();
    private final List<Object[]> failures = new ArrayList<Object[]>();
    private final List<Map<String, String>> checks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> downloadRequests =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> fileRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Notification> notifications = Collections.synchronizedList(new ArrayList<Notification>());
    private volatile List<String> downloadServers = DOWNLOAD_HOSTS;
    private volatile String clientKey = DEFAULT_CLIENT_KEY;
    private long cutAfter = -1;

    // ---- test API ----

    /**
     * Offers an update of the watch with this commercial reference (curef) from fromVersion (null:
     * from any other version) to toVersion, made of these files in this order. Returns the package's
     * firmware id. FotaManager only takes a downloaded package of at least four files.
     */
    public String placePackage(String curef, String fromVersion, String toVersion, Map<String, byte[]> files) {
        return placePackage(curef, fromVersion, toVersion, "Update to " + toVersion, files);
    }

    public synchronized String placePackage(String curef, String fromVersion, String toVersion,
            String description, Map<String, byte[]> files) {
        String fwId = "FW" + sha1Hex((curef + "/" + fromVersion + "/" + toVersion + "/" + packages.size())
                .getBytes(StandardCharsets.UTF_8)).substring(0, 12).toUpperCase();
        packages.add(0, new Package(fwId, curef, fromVersion, toVersion, description,
                Collections.unmodifiableMap(new LinkedHashMap<String, byte[]>(files))));
        return fwId;
    }

    public synchronized void removePackages() {
        packages.clear();
    }

    public synchronized List<Package> packages() {
        return new ArrayList<Package>(packages);
    }

    /** Adds a setting to the check answers: type n with its JSON data, e.g. setSpop(2, "{\"check_period\":3}"). */
    public synchronized void setSpop(int type, String jsonData) {
        for (int i = 0; i < spops.size(); i++) {
            if ((Integer) spops.get(i)[0] == type) {
                spops.remove(i);
                break;
            }
        }
        spops.add(new Object[] {type, jsonData});
    }

    public synchronized void clearSpops() {
        spops.clear();
    }

    /** The download servers named in download answers ("host" or "host:port"), fastest last or first as given. */
    public void setDownloadServers(String... servers) {
        downloadServers = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(servers)));
    }

    /** The client key vk is checked with; null turns the check off. */
    public void setClientKey(String key) {
        clientKey = key;
    }

    /** The next request whose path contains pathPart ("check.php", "/fw/", ...) is answered with this status. */
    public synchronized void failNext(String pathPart, int code) {
        failures.add(new Object[] {pathPart, code});
    }

    /** The next file download stops after this many bytes of its body, as a dropped connection. */
    public synchronized void cutNextDownload(long afterBytes) {
        cutAfter = afterBytes;
    }

    /** The parameters of every check so far. */
    public List<Map<String, String>> checks() {
        synchronized (checks) {
            return new ArrayList<Map<String, String>>(checks);
        }
    }

    /** The parameters of every download request so far. */
    public List<Map<String, String>> downloadRequests() {
        synchronized (downloadRequests) {
            return new ArrayList<Map<String, String>>(downloadRequests);
        }
    }

    /** "METHOD host path [Range]" of every file request so far. */
    public List<String> fileRequests() {
        synchronized (fileRequests) {
            return new ArrayList<String>(fileRequests);
        }
    }

    /** Every report posted to notify.php so far. */
    public List<Notification> notifications() {
        synchronized (notifications) {
            return new ArrayList<Notification>(notifications);
        }
    }

    /** SHA-1 as the client writes it: lower-case hex without leading zeros. */
    public static String sha1Hex(byte[] bytes) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- serving ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StandInHttp.host(exchange);
        String path = exchange.getRequestURI().getPath();
        try {
            Integer failure = takeFailure(path);
            if (failure != null) {
                StandInHttp.send(exchange, failure, JSON, Json.write(Json.obj("error", failure)));
                return;
            }
            if (path.equals("/check.php")) {
                serveCheck(exchange, host);
            } else if (path.equals("/download_request.php")) {
                serveDownloadRequest(exchange, host);
            } else if (path.equals("/notify.php")) {
                serveNotify(exchange, host);
            } else if (path.startsWith("/fw/")) {
                serveFile(exchange, host, path);
            } else {
                StandInHttp.send(exchange, 404, JSON, Json.write(Json.obj("error", "not found")));
            }
        } catch (RuntimeException e) {
            StandInHttp.send(exchange, 500, JSON, Json.write(Json.obj("error", String.valueOf(e))));
        }
    }

    private synchronized Integer takeFailure(String path) {
        for (int i = 0; i < failures.size(); i++) {
            String part = (String) failures.get(i)[0];
            if (part == null || path.contains(part)) {
                return (Integer) failures.remove(i)[1];
            }
        }
        return null;
    }

    private synchronized Package findForCheck(String curef, String fv) {
        for (Package p : packages) {
            if (!p.curef.equals(curef) || p.toVersion.equals(fv)) {
                continue;
            }
            if (p.fromVersion == null || p.fromVersion.equals(fv)) {
                return p;
            }
        }
        return null;
    }

    private synchronized Package findById(String fwId) {
        for (Package p : packages) {
            if (p.fwId.equals(fwId)) {
                return p;
            }
        }
        return null;
    }

    private void serveCheck(HttpExchange exchange, String host) throws IOException {
        Map<String, String> params = StandInHttp.query(exchange);
        checks.add(params);
        String curef = params.get("curef");
        String fv = params.get("fv");
        if (isEmpty(params.get("id")) || isEmpty(curef) || isEmpty(fv)) {
            StandInHttp.send(exchange, 400, JSON, Json.write(Json.obj("error", "id, curef and fv are needed")));
            return;
        }
        Package p = findForCheck(curef, fv);
        if (p == null) {
            StandInHttp.sendBytes(exchange, 204, null, new byte[0]);
            return;
        }
        List<Object> files = new ArrayList<Object>();
        for (Map.Entry<String, byte[]> file : p.files.entrySet()) {
            files.add(Json.obj("name", file.getKey(), "size", (long) file.getValue().length,
                    "checksum", sha1Hex(file.getValue())));
        }
        List<Object> spopList = new ArrayList<Object>();
        synchronized (this) {
            for (Object[] spop : spops) {
                spopList.add(Json.obj("type", (long) (Integer) spop[0], "data", Json.parse((String) spop[1])));
            }
        }
        StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("fw_id", p.fwId, "fv", fv, "tv", p.toVersion,
                "description", p.description, "files", files, "spop", spopList)));
    }

    private void serveDownloadRequest(HttpExchange exchange, String host) throws IOException {
        String body = StandInHttp.bodyText(exchange);
        Map<String, String> params = StandInHttp.params(body);
        downloadRequests.add(params);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInHttp.send(exchange, 405, JSON, Json.write(Json.obj("error", "POST only")));
            return;
        }
        String vk = signature(body, new String[] {"id", "salt", "curef", "fv", "tv", "type", "fw_id", "mode",
                "cltp"});
        if (vk != null && !stripZeros(vk).equals(stripZeros(params.get("vk")))) {
            StandInHttp.send(exchange, 403, JSON, Json.write(Json.obj("error", "vk does not match")));
            return;
        }
        Package p = findById(params.get("fw_id"));
        if (p == null || !p.curef.equals(params.get("curef")) || !p.toVersion.equals(params.get("tv"))) {
            StandInHttp.sendBytes(exchange, 204, null, new byte[0]);
            return;
        }
        List<Object> files = new ArrayList<Object>();
        for (String name : p.files.keySet()) {
            files.add(Json.obj("path", "/fw/" + p.fwId + "/" + name));
        }
        StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("servers", new ArrayList<Object>(downloadServers),
                "files", files)));
    }

    private void serveNotify(HttpExchange exchange, String host) throws IOException {
        String body = StandInHttp.bodyText(exchange);
        Map<String, String> params = StandInHttp.params(body);
        String vk = signature(body, new String[] {"id", "salt", "curef", "fv", "tv", "mode", "cltp", "type", "op",
                "status"});
        boolean valid = vk == null || stripZeros(vk).equals(stripZeros(params.get("vk")));
        notifications.add(new Notification(host, params, valid));
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInHttp.send(exchange, 405, JSON, Json.write(Json.obj("error", "POST only")));
        } else if (!valid) {
            StandInHttp.send(exchange, 403, JSON, Json.write(Json.obj("error", "vk does not match")));
        } else {
            StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("result", "ok")));
        }
    }

    private void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        fileRequests.add(exchange.getRequestMethod() + " " + host + " " + path + (range == null ? "" : " " + range));
        String[] parts = path.split("/");
        Package p = parts.length == 4 ? findById(parts[2]) : null;
        byte[] content = p == null ? null : p.files.get(parts[3]);
        if (content == null) {
            StandInHttp.send(exchange, 404, JSON, Json.write(Json.obj("error", "no such file")));
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long start = 0;
        long end = content.length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, content.length - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = content.length - 1;
            }
            if (start >= content.length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                StandInHttp.sendBytes(exchange, 416, null, new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        }
        int length = (int) (end - start + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        long cut;
        synchronized (this) {
            cut = cutAfter;
            cutAfter = -1;
        }
        exchange.sendResponseHeaders(code, length);
        OutputStream out = exchange.getResponseBody();
        if (cut >= 0 && cut < length) {
            out.write(content, (int) start, (int) cut);
            out.flush();
            // Closing the exchange before the promised length ends the connection mid-body.
            exchange.close();
            return;
        }
        out.write(content, (int) start, length);
        out.close();
        exchange.close();
    }

    /**
     * The vk the client must have sent: the SHA-1 of the named parameters as they came (still
     * form-encoded, in this order), the last one with the client key appended. null when the
     * check is off.
     */
    private String signature(String body, String[] names) {
        String key = clientKey;
        if (key == null) {
            return null;
        }
        Map<String, String> raw = new LinkedHashMap<String, String>();
        for (String[] pair : StandInHttp.rawPairs(body)) {
            if (!raw.containsKey(pair[0])) {
                raw.put(pair[0], pair[1]);
            }
        }
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String value = raw.get(names[i]);
            if (value == null) {
                value = "";
            }
            if (i == names.length - 1) {
                value += formEncode(key);
            }
            if (i > 0) {
                signed.append('&');
            }
            signed.append(names[i]).append('=').append(value);
        }
        return sha1Hex(signed.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Form encoding of the client key (letters, digits and -_.!~*'() stay, space is '+'). */
    private static String formEncode(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static String stripZeros(String hex) {
        if (hex == null) {
            return "";
        }
        String s = hex.toLowerCase();
        while (s.startsWith("0") && s.length() > 1) {
            s = s.substring(1);
        }
        return s;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
