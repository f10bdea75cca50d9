package com.obdarel.wearable.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Self-check of the stand-in cloud server alone (no app code): sign-up, activation, login,
 * a data upload and download, friends and the push queue, over plain HttpURLConnection on free
 * high ports.
 */
public class CloudServerTest {
    private CloudServer server;
    private String base;
    private String token;

    @Before
    public void setUp() throws IOException {
        server = new CloudServer(0, 0);
        server.start();
        base = "http://127.0.0.1:" + server.getHttpPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String form(String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private byte[] call(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }

    private Map<String, Object> post(String path, String... formPairs) throws IOException {
        return Json.parseObject(new String(call("POST", path, "application/x-www-form-urlencoded", form(formPairs)),
                StandardCharsets.UTF_8));
    }

    private Map<String, Object> postJson(String path, String json) throws IOException {
        return Json.parseObject(new String(call("POST", path, "application/json", json), StandardCharsets.UTF_8));
    }

    private Map<String, Object> get(String path) throws IOException {
        return Json.parseObject(new String(call("GET", path, null, null), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static long num(Object value) {
        return ((Number) value).longValue();
    }

    @Test
    public void signUpActivateAndLogIn() throws IOException {
        String email = "ann@mail.example";
        assertEquals(0L, num(post("/account/auth", "name", email).get("status")));

        assertEquals(1L, num(post("/account/register", "username", email, "password", "secret1",
                "type", "2", "nickname", "Ann", "isSend", "1", "client_id", "89499310").get("status")));
        assertEquals(2L, num(post("/account/register", "username", email, "password", "secret1",
                "type", "2", "nickname", "Ann").get("status")));
        assertEquals(1L, num(post("/account/auth", "name", email).get("status")));

        // logged in before activation: user.status 1
        Map<String, Object> early = post("/account/login", "username", email, "password", "secret1");
        assertEquals(1L, num(map(early.get("user")).get("status")));

        // resend the code behind a captcha; the picture is a PNG
        String key = (String) get("/account/captcha").get("key");
        byte[] png = call("GET", "/account/captcha/pic?key=" + key, null, null);
        assertEquals('P', png[1]);
        String oldCode = server.activationCode(email);
        assertEquals(-5L, num(post("/account/sendActCode", "username", email, "captchakey", key,
                "captchadata", "x").get("status")));
        key = (String) get("/account/captcha").get("key");
        assertEquals(1L, num(post("/account/sendActCode", "username", email, "captchakey", key,
                "captchadata", server.captchaCode(key)).get("status")));
        assertNotNull(server.activationCode(email));

        assertEquals(-5L, num(post("/account/activate", "username", email, "validcode", "000000x").get("status")));
        Map<String, Object> activated = post("/account/activate", "username", email,
                "validcode", server.activationCode(email), "isReturnToken", "1");
        assertEquals(1L, num(activated.get("status")));
        assertEquals(email, map(map(activated.get("data")).get("user")).get("username"));
        assertTrue(server.isActivated(email));
        assertTrue(oldCode != null);

        assertEquals(-1L, num(post("/account/login", "username", email, "password", "wrong1").get("status")));
        Map<String, Object> login = post("/account/login", "username", email, "password", "secret1",
                "channel", "smartband", "version", "1.0");
        assertEquals(1L, num(login.get("status")));
        assertEquals(0L, num(map(login.get("user")).get("status")));
        token = (String) login.get("token");
        int userId = (int) num(map(login.get("user")).get("id"));
        assertEquals(server.userId(email), userId);

        // refresh, then a refused refresh after the sessions end
        Map<String, Object> refreshed = post("/account/refreshToken", "username", email,
                "refreshtoken", (String) login.get("refreshtoken"));
        assertEquals(1L, num(refreshed.get("status")));
        assertTrue(server.isTokenValid((String) refreshed.get("token")));

        // profile up and down
        assertEquals("success", postJson("/api/profile", "{\"nick_name\":\"Annie\",\"height\":170,\"weight\":61.5}").get("status"));
        Map<String, Object> profile = map(get("/api/profile?123").get("profile"));
        assertEquals("Annie", profile.get("nick_name"));
        assertEquals(170L, num(profile.get("height")));

        // dashboard batch under a request id; the same id again is an invalid_request
        String requestId = (String) get("/api/request_id").get("request_id");
        String batch = "{\"dashboard_data\":[{\"start_time\":1700000000,\"end_time\":1700000600,\"timezone\":1.0,"
                + "\"daylight_saving_time\":false,\"total_calories\":20,\"total_distance\":300.5,\"total_duration\":600,"
                + "\"total_steps\":420,\"action_type\":\"walking\",\"xinfo_1\":0,\"xinfo_2\":0,\"xinfo_3\":\"\",\"xinfo_4\":\"\"}],"
                + "\"mac_address\":\"02:00:00:00:00:00\",\"request_id\":\"" + requestId + "\"}";
        assertEquals("success", postJson("/api/dashboard_data", batch).get("status"));
        assertEquals("invalid_request", postJson("/api/dashboard_data", batch).get("status"));
        assertEquals(1, server.records(userId, CloudServer.DASHBOARD).size());
        Map<String, Object> page = get("/api/dashboard_data?page=1&page_size=100&start_time=1699990000&end_time=1700100000");
        assertEquals(1L, num(page.get("total")));
        assertEquals(420L, num(map(((List<?>) page.get("dashboard_data")).get(0)).get("total_steps")));

        // personal config: uploaded under map, pulled flat under data
        assertEquals("200", postJson("/api/v1/personal/config/upload", "{\"map\":{\"nfc\":1,\"sedentaryEndTIme\":1080}}").get("code"));
        assertEquals(1080L, num(map(get("/api/v1/personal/config/pull").get("data")).get("sedentaryEndTIme")));

        // log out ends the session
        token = null;
        assertEquals(1L, num(post("/account/logout", "username", email, "token", (String) login.get("token")).get("status")));
        assertFalse(server.isTokenValid((String) login.get("token")));
        assertEquals(401, responseCode("/api/profile", (String) login.get("token")));
    }

    private int responseCode(String path, String bearer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + bearer);
        return c.getResponseCode();
    }

    @Test
    public void wrongPasswordsAskForCaptchaThenLock() throws IOException {
        String email = "bob@mail.example";
        server.createAccount(email, "secret2");
        for (int i = 0; i < CloudServer.CAPTCHA_AFTER_FAILURES; i++) {
            assertEquals(-1L, num(post("/account/login", "username", email, "password", "nope").get("status")));
        }
        assertEquals(-4L, num(post("/account/login", "username", email, "password", "secret2").get("status")));
        String key = (String) get("/account/captcha").get("key");
        assertEquals(-5L, num(post("/account/login", "username", email, "password", "secret2",
                "captchakey", key, "captchadata", "zz").get("status")));
        key = (String) get("/account/captcha").get("key");
        assertEquals(1L, num(post("/account/login", "username", email, "password", "secret2",
                "captchakey", key, "captchadata", server.captchaCode(key)).get("status")));
        server.lockAccount(email);
        assertEquals(4L, num(post("/account/login", "username", email, "password", "secret2").get("status")));
    }

    @Test
    public void friendRequestReachesThePushQueue() throws IOException {
        int ann = server.createAccount("ann@mail.example", "secret1", "Ann");
        int bob = server.createAccount("bob@mail.example", "secret2", "Bob");
        token = server.login("bob@mail.example")[0];
        assertEquals("200", get("/api/v1/relation/bindUserPushMapping?userId=" + bob + "&regId=bobphone").get("code"));
        token = server.login("ann@mail.example")[0];
        assertEquals("200", get("/api/v1/relation/closeFriends/add?userId=" + ann + "&friendId=" + bob).get("code"));
        Map<String, Object> queued = map(((List<?>) get("/push/messages?token=bobphone").get("messages")).get(0));
        assertEquals(ann + ":add", queued.get("collapse_key"));
        assertEquals("Ann add you as a friend", queued.get("data"));

        token = server.login("bob@mail.example")[0];
        Map<String, Object> status = map(get("/api/v1/relation/closeFriends/getCurrentStatus?userId=" + bob).get("data"));
        assertEquals(Boolean.FALSE, status.get("binded"));
        assertEquals("invite", map(((List<?>) status.get("oppsiteUsersInfo")).get(0)).get("currentStatus"));
        assertEquals("200", get("/api/v1/relation/closeFriends/accept?userId=" + bob + "&friendId=" + ann).get("code"));
        assertEquals(ann, server.friendOf(bob));
        assertEquals("200", postJson("/api/v1/relation/closeFriends/sendEmotion",
                "{\"userId\":" + bob + ",\"friendId\":" + ann + ",\"emotion\":\"12345\"}").get("code"));
        assertEquals(1, server.emotionsReceived(ann).size());
        assertEquals("1601", get("/api/v1/relation/closeFriends/add?userId=" + bob + "&friendId=99").get("code"));
    }

    @Test
    public void thirdPartySignInEndsOnTheCallbackPage() throws IOException {
        String page = new String(call("GET", "/account/thirdParty/login?type=6", null, null), StandardCharsets.UTF_8);
        assertTrue(page.contains("action=\"/account/thirdParty/signin\""));
        HttpURLConnection c = (HttpURLConnection) new URL(base
                + "/account/thirdParty/signin?type=6&email=carl%40mail.example&name=Carl").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String callback = new String(call("GET", c.getHeaderField("Location"), null, null), StandardCharsets.UTF_8);
        Map<String, Object> result = Json.parseObject(callback.substring(callback.indexOf('{'), callback.lastIndexOf('}') + 1));
        assertEquals(1L, num(result.get("status")));
        assertNotNull(result.get("thirdToken"));
        assertEquals("carl@mail.example", map(result.get("user")).get("email"));
        assertTrue(server.hasAccount("carl@mail.example"));
    }

    @Test
    public void httpsUsesTheStandInKey() throws Exception {
        CloudServer secure = new CloudServer(0, -1);
        secure.start();
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(CloudServer.keystoreFile());
            store.load(in, CloudServer.KEYSTORE_PASSWORD.toCharArray());
            in.close();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + secure.getHttpsPort()
                    + "/account/captcha").openConnection();
            c.setSSLSocketFactory(context.getSocketFactory());
            assertEquals(200, c.getResponseCode());
        } finally {
            secure.stop();
        }
    }
}
