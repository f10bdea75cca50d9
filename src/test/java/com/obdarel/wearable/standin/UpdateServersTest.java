package com.obdarel.wearable.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Self-check of the stand-in FOTA, app-update and camera servers on a plain HttpServer on a free
 * loopback port (no app code, no Robolectric). Requests are built the way the app's clients build
 * them (the signed parameters with httpclient's URLEncodedUtils).
 */
public class UpdateServersTest {

    private static final String KEY = FotaServer.DEFAULT_CLIENT_KEY;

    private HttpServer http;
    private FotaServer fota;
    private ApkUpdateServer apk;
    private GoProCamera camera;
    private int port;

    @Before
    public void setUp() throws IOException {
        fota = new FotaServer();
        apk = new ApkUpdateServer();
        camera = new GoProCamera("secret");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/check.php", fota);
        http.createContext("/download_request.php", fota);
        http.createContext("/notify.php", fota);
        http.createContext("/fw/", fota);
        http.createContext("/m2/apps", apk);
        http.createContext("/m/app_ver_check/", apk);
        http.createContext("/apk/", apk);
        http.createContext("/camera/", camera);
        http.createContext("/bacpac/", camera);
        http.start();
        port = http.getAddress().getPort();
        fota.setDownloadServers("127.0.0.1:" + port);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private static final class Reply {
        int code;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private Reply call(HttpURLConnection connection, String method, String body, String range) throws IOException {
        connection.setRequestMethod(method);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Reply reply = new Reply();
        reply.code = connection.getResponseCode();
        InputStream in = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        reply.body = out.toByteArray();
        return reply;
    }

    private Reply call(String method, String pathAndQuery, String body, String range) throws IOException {
        return call((HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection(),
                method, body, range);
    }

    private static String form(String... namesAndValues) {
        List<NameValuePair> nvp = new LinkedList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            nvp.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return URLEncodedUtils.format(nvp, "UTF-8");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    @Test
    public void fotaChecksDownloadsAndTakesReports() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (int i = 0; i < 4; i++) {
            byte[] content = new byte[1000 + i * 300];
            for (int j = 0; j < content.length; j++) {
                content[j] = (byte) (j * (i + 3));
            }
            files.put("part" + i + ".bin", content);
        }
        String fwId = fota.placePackage("REF-1", "1.0", "2.0", files);

        String check = form("id", "C0FFEE000001", "curef", "REF-1", "fv", "1.0", "mode", "1", "type", "Firmware",
                "cltp", "10", "cktp", "2");
        Reply checked = call("GET", "/check.php?" + check, null, null);
        assertEquals(200, checked.code);
        Map<String, Object> info = map(Json.parse(checked.text()));
        assertEquals(fwId, info.get("fw_id"));
        assertEquals("2.0", info.get("tv"));
        List<Object> described = list(info.get("files"));
        assertEquals(4, described.size());
        assertEquals(FotaServer.sha1Hex(files.get("part2.bin")), map(described.get(2)).get("checksum"));
        assertEquals(1600L, map(described.get(2)).get("size"));
        // Nothing for a watch that is already up to date, or for another reference.
        assertEquals(204, call("GET", "/check.php?" + check.replace("fv=1.0", "fv=2.0"), null, null).code);
        assertEquals(204, call("GET", "/check.php?" + check.replace("REF-1", "REF-2"), null, null).code);

        String salt = "1700000000000123456";
        String vk = FotaServer.sha1Hex(form("id", "C0FFEE000001", "salt", salt, "curef", "REF-1", "fv", "1.0",
                "tv", "2.0", "type", "Firmware", "fw_id", fwId, "mode", "1", "cltp", "10" + KEY)
                .getBytes(StandardCharsets.UTF_8));
        String request = form("id", "C0FFEE000001", "curef", "REF-1", "vk", vk, "fw_id", fwId, "fv", "1.0",
                "tv", "2.0", "type", "Firmware", "mode", "1", "cltp", "10", "cktp", "2", "salt", salt);
        Reply answer = call("POST", "/download_request.php", request, null);
        assertEquals(200, answer.code);
        Map<String, Object> download = map(Json.parse(answer.text()));
        assertEquals("127.0.0.1:" + port, list(download.get("servers")).get(0));
        String path = (String) map(list(download.get("files")).get(1)).get("path");
        // A wrong vk is refused.
        assertEquals(403, call("POST", "/download_request.php", request.replace(vk, "1234"), null).code);

        byte[] whole = files.get("part1.bin");
        Reply full = call("GET", path, null, null);
        assertEquals(200, full.code);
        assertArrayEquals(whole, full.body);
        Reply rest = call("GET", path, null, "bytes=1000-");
        assertEquals(206, rest.code);
        assertEquals(whole.length - 1000, rest.body.length);
        assertEquals(whole[1000], rest.body[0]);
        assertEquals(200, call("HEAD", path, null, null).code);

        String statData = "<user><entry-times>3</entry-times></user>";
        String status = "999";
        String nvk = FotaServer.sha1Hex(form("id", "C0FFEE000001", "salt", salt, "curef", "REF-1", "fv", "1.0",
                "tv", "2.0", "mode", "1", "cltp", "10", "type", "Firmware", "op", "5000", "status", status + KEY)
                .getBytes(StandardCharsets.UTF_8));
        String report = form("id", "C0FFEE000001", "salt", salt, "curef", "REF-1", "fv", "1.0", "tv", "2.0",
                "mode", "1", "cltp", "10", "type", "Firmware", "vk", nvk, "op", "5000", "status", status,
                "stat_data", statData);
        assertEquals(200, call("POST", "/notify.php", report, null).code);
        assertEquals(1, fota.notifications().size());
        FotaServer.Notification n = fota.notifications().get(0);
        assertTrue(n.vkValid);
        assertEquals("5000", n.op);
        assertEquals(statData, n.statData);
    }

    @Test
    public void fotaCutDownloadEndsEarly() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("a.bin", new byte[5000]);
        String fwId = fota.placePackage("REF-1", null, "3.0", files);
        fota.cutNextDownload(100);
        boolean broken;
        try {
            Reply cut = call("GET", "/fw/" + fwId + "/a.bin", null, null);
            broken = cut.body.length < 5000;
        } catch (IOException e) {
            broken = true;
        }
        assertTrue(broken);
        assertEquals(5000, call("GET", "/fw/" + fwId + "/a.bin", null, null).body.length);
    }

    @Test
    public void apkOfferedOnlyWhenNewer() throws IOException {
        byte[] bytes = "PK-not-really-an-apk".getBytes(StandardCharsets.UTF_8);
        apk.offer("com.example.app", "example", "2.1.0", bytes);
        int installed = ApkUpdateServer.versionCode("2.0.5");
        Reply reply = call("POST", "/m2/apps", "{\"update\":\"com.example.app@" + installed
                + "\",\"pm_name\":\"robolectric\"}", null);
        assertEquals(200, reply.code);
        List<Object> apps = list(map(Json.parse(reply.text())).get("app_list"));
        assertEquals(1, apps.size());
        String url = (String) map(apps.get(0)).get("apk");
        assertEquals("2.1.0", map(apps.get(0)).get("version_name"));
        Reply download = call((HttpURLConnection) new URL(url.replaceFirst("http://[^/]+",
                "http://127.0.0.1:" + port)).openConnection(), "GET", null, null);
        assertArrayEquals(bytes, download.body);
        assertEquals(1, apk.downloads().size());

        Reply none = call("POST", "/m2/apps", "{\"update\":\"com.example.app@"
                + ApkUpdateServer.versionCode("2.1.0") + "\",\"pm_name\":\"x\"}", null);
        assertTrue(list(map(Json.parse(none.text())).get("app_list")).isEmpty());

        Reply check = call("POST", "/m/app_ver_check/",
                "[{\"package_name\": \"com.example.app\", \"version_name\": \"1.9.9\"}]", null);
        Map<String, Object> updated = map(Json.parse(check.text()));
        assertTrue(((String) updated.get("host")).startsWith("http://"));
        assertEquals("/apk/example-2.1.0.apk", map(list(updated.get("updated_apps")).get(0)).get("apk"));
        assertEquals(400, call("POST", "/m2/apps", "not json", null).code);
        // The host names come from the app's own client.
        assertEquals(2, ApkUpdateServer.HOSTS.size());
    }

    @Test
    public void cameraFollowsItsCommands() throws IOException {
        // Reached as the app addresses it, through a proxy at the stand-in: nothing goes to the camera's own address.
        Proxy front = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        String camera = "http://" + GoProCamera.CAMERA_ADDRESS;
        Reply status = call((HttpURLConnection) new URL(camera + ":80/camera/se?t=secret").openConnection(front),
                "GET", null, null);
        assertEquals(200, status.code);
        assertEquals(GoProCamera.MODE_VIDEO, status.body[1]);
        assertEquals(0, status.body[30]);

        assertEquals(200, call((HttpURLConnection) new URL(camera + "/bacpac/SH?t=secret&p=%01")
                .openConnection(front), "GET", null, null).code);
        assertTrue(this.camera.isRecording());
        assertEquals(1, call((HttpURLConnection) new URL(camera + ":80/camera/se?t=secret").openConnection(front),
                "GET", null, null).body[30]);
        call((HttpURLConnection) new URL(camera + "/bacpac/SH?t=secret&p=%00").openConnection(front), "GET", null, null);
        assertFalse(this.camera.isRecording());
        assertEquals(1, this.camera.videosTaken());

        call((HttpURLConnection) new URL(camera + "/camera/CM?t=secret&p=%01").openConnection(front), "GET", null, null);
        assertEquals(GoProCamera.MODE_PHOTO, this.camera.mode());
        call((HttpURLConnection) new URL(camera + "/bacpac/SH?t=secret&p=%01").openConnection(front), "GET", null, null);
        assertEquals(1, this.camera.photosTaken());
        assertEquals(GoProCamera.MODE_PHOTO, call((HttpURLConnection) new URL(camera + ":80/camera/se?t=secret")
                .openConnection(front), "GET", null, null).body[1]);

        assertEquals(403, call((HttpURLConnection) new URL(camera + "/camera/CM?t=wrong&p=%00").openConnection(front),
                "GET", null, null).code);
        assertEquals(GoProCamera.MODE_PHOTO, this.camera.mode());
        this.camera.powerOff();
        assertEquals(410, call((HttpURLConnection) new URL(camera + ":80/camera/se?t=secret").openConnection(front),
                "GET", null, null).code);
    }
}
