package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.obdarel.wearable.standin.Json.obj;

/**
 * STAND-IN CLOUD SERVER (test-side code, not part of the app). It stands in for the app's cloud
 * services, which can't be reached here: the account center (login.cloudaccount.example), the
 * data cloud (cloud.example), the friends service (cloud.service.example), the third-party
 * sign-in host (login.vendor.example) and the push service's message queue. One object serves all
 * of these host names on loopback: https on one port (443 for the app; the key comes from the
 * keystore named by the system property standin.keystore, default target/standin.jks, password
 * "standin", alias "standin"; when the file is missing it is made at start with keytool, as JKS,
 * for HOST_NAMES and the names of the JVM hosts file) and plain http
 * on another (80) if wanted. The host names reach it through a JVM hosts file
 * (-Djdk.net.hosts.file) and the JVM trusts the key through -Djavax.net.ssl.trustStore.
 *
 * It does the work: it keeps accounts, activation and safe codes, tokens, captcha keys, request
 * ids, each user's uploaded data (answering downloads from it), friend relations, emotions and a
 * push queue per push token; every reply is built from what it stores, in the shapes the app's
 * request classes read. Tests start it, seed state through the public methods below and read back
 * what the app uploaded. Third-party sign-in is a plain stand-in page: /account/thirdParty/login
 * shows a form, /account/thirdParty/signin takes the address and redirects to
 * /account/thirdParty/callback, whose body carries the login JSON. The push service's stand-in
 * fetches queued messages with GET /push/messages?token=TOKEN (or takePushMessages(token)).
 */
public class CloudServer {

    public static final String[] HOST_NAMES = {
        "cloud.example", "cloud.service.example", "login.cloudaccount.example", "login.vendor.example"
    };
    public static final String KEYSTORE_PASSWORD = "standin";
    public static final String KEY_ALIAS = "standin";

    /** Record kinds kept per user, for seed and read-back. */
    public static final String DASHBOARD = "dashboard_data";
    public static final String TIMELINE = "timeline_data";
    public static final String HEALTH = "health_indexes";
    public static final String HEART_SUMMARY = "heartsummary";
    public static final String WORKOUT = "workout";
    public static final String BADGE = "badge";
    public static final String ALARM = "alarm";

    /** Login failures after which a captcha is asked for, and after which the account locks. */
    public static final int CAPTCHA_AFTER_FAILURES = 3;
    public static final int LOCK_AFTER_FAILURES = 10;

    private static final String AVATAR_BASE = "https://cloud.example/api/avatar/";

    private final int httpsPort;
    private final int httpPort;
    private HttpsServer httpsServer;
    private HttpServer httpServer;
    private ExecutorService executor;

    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10001;
    private long nextRowId = 1;
    private long nextEmotionNo = 1;

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Session> sessionsByToken = new HashMap<String, Session>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<String, Session>();
    private final Map<String, String> captchas = new LinkedHashMap<String, String>();
    private String lastCaptchaKey;
    private final Set<String> issuedRequestIds = new HashSet<String>();
    private final Set<String> usedRequestIds = new HashSet<String>();
    private final Map<String, Map<String, String>> thirdPartyCodes = new HashMap<String, Map<String, String>>();
    private final Map<String, String[]> googleTokens = new HashMap<String, String[]>();
    private final Set<String> revokedGoogleAccounts = new HashSet<String>();
    private final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
    private final List<Map<String, Object>> emotions = new ArrayList<Map<String, Object>>();
    private final Map<String, List<Map<String, Object>>> pushQueues = new HashMap<String, List<Map<String, Object>>>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    /** One user: the account, its sessions' owner, and everything it uploaded. */
    static final class Account {
        int id;
        String username;
        String password;
        int type;
        String nickname = "";
        String email;
        boolean activated;
        String activationCode;
        String safeCode;
        int failures;
        boolean locked;
        String thirdPartyKey;
        final Map<String, Object> profile = new LinkedHashMap<String, Object>();
        long profileTime;
        byte[] avatar;
        long avatarTime;
        Map<String, Object> target;
        final Map<String, Object> config = new LinkedHashMap<String, Object>();
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
        final Map<String, List<Map<String, Object>>> records = new HashMap<String, List<Map<String, Object>>>();
        final Map<String, Long> lastUpload = new HashMap<String, Long>();
        Map<String, Object> googleFit;
        String pushToken;
        Integer friendId;
        long friendSince;

        List<Map<String, Object>> rows(String kind) {
            List<Map<String, Object>> list = records.get(kind);
            if (list == null) {
                list = new ArrayList<Map<String, Object>>();
                records.put(kind, list);
            }
            return list;
        }
    }

    static final class Session {
        Account account;
        final Set<String> tokens = new HashSet<String>();
        String refreshToken;
    }

    static final class FriendRequest {
        int from;
        int to;
        String status = "invite";
        long time;
        boolean visibleToSender = true;
        boolean visibleToReceiver = true;
    }

    /** A reply: status code, content type, body, optional redirect. */
    static final class Reply {
        int code = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body;
        String location;
    }

    /** The parts of a request the handlers read. */
    static final class Request {
        String method;
        String host;
        String path;
        Map<String, String> query;
        Map<String, String> form;
        byte[] body;
        String contentType;
        String authorization;

        String q(String name) {
            return query.get(name);
        }

        String f(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        Map<String, Object> json() {
            return Json.parseObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** https on httpsPort (0: a free port, -1: none) and plain http on httpPort (0: free, -1: none). */
    public CloudServer(int httpsPort, int httpPort) {
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
    }

    /** The app's ports: https 443 and http 80. */
    public CloudServer() {
        this(443, 80);
    }

    public static void main(String[] args) throws Exception {
        int https = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int http = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        CloudServer server = new CloudServer(https, http);
        server.start();
        System.out.println("stand-in cloud server: https " + server.getHttpsPort() + ", http " + server.getHttpPort());
    }

    // ------------------------------------------------------------------ life cycle

    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "standin-cloud");
                thread.setDaemon(true);
                return thread;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (httpsPort >= 0) {
            httpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            httpsServer.createContext("/", handler);
            httpsServer.setExecutor(executor);
            httpsServer.start();
        }
        if (httpPort >= 0) {
            httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
            httpServer.createContext("/", handler);
            httpServer.setExecutor(executor);
            httpServer.start();
        }
    }

    public synchronized void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Serves one request: for a front that listens for several stand-ins (StandInServers). */
    public void handle(HttpExchange exchange) throws IOException {
        serve(exchange);
    }

    public int getHttpsPort() {
        return httpsServer != null ? httpsServer.getAddress().getPort() : -1;
    }

    public int getHttpPort() {
        return httpServer != null ? httpServer.getAddress().getPort() : -1;
    }

    /** The keystore file: system property standin.keystore, default target/standin.jks. */
    public static File keystoreFile() {
        return new File(System.getProperty("standin.keystore", "target/standin.jks"));
    }

    /**
     * Loads the key from the keystore; when the file is missing it is made first with the JDK's
     * keytool (a self-signed key whose names cover HOST_NAMES, localhost and 127.0.0.1).
     */
    static SSLContext sslContext() throws IOException {
        File file = keystoreFile();
        if (!file.exists()) {
            makeKeystore(file);
        }
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(file);
            try {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + file, e);
        }
    }

    public static synchronized void makeKeystore(File file) throws IOException {
        if (file.exists()) {
            return;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // the names: HOST_NAMES and every name of the JVM hosts file (the other stand-ins' hosts)
        Set<String> names = new java.util.LinkedHashSet<String>(java.util.Arrays.asList(HOST_NAMES));
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null && new File(hostsFile).exists()) {
            for (String line : new String(java.nio.file.Files.readAllBytes(new File(hostsFile).toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                String[] words = line.trim().split("\\s+");
                for (int i = 1; i < words.length && !words[0].startsWith("#"); i++) {
                    if (!words[i].isEmpty() && !Character.isDigit(words[i].charAt(0)) && !words[i].equals("localhost")) {
                        names.add(words[i]);
                    }
                }
            }
        }
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : names) {
            san.append("dns:").append(host).append(',');
        }
        san.append("dns:localhost,ip:127.0.0.1");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        ProcessBuilder builder = new ProcessBuilder(keytool, "-genkeypair", "-alias", KEY_ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=cloud.example",
                "-ext", san.toString(), "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD,
                "-keypass", KEYSTORE_PASSWORD, "-storetype", "JKS", "-noprompt");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] output = readAll(process.getInputStream());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            request.host = host != null ? host.toLowerCase(Locale.ROOT) : "";
            request.path = exchange.getRequestURI().getRawPath();
            request.query = parseForm(exchange.getRequestURI().getRawQuery());
            request.body = readAll(exchange.getRequestBody());
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            request.form = request.contentType != null && request.contentType.contains("x-www-form-urlencoded")
                    ? parseForm(new String(request.body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
            requestLog.add(request.method + " " + request.host + exchange.getRequestURI());
            synchronized (this) {
                reply = route(request);
            }
        } catch (RuntimeException e) {
            reply = json(500, obj("status", "fail", "code", "500", "message", String.valueOf(e)));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        byte[] body = reply.body != null ? reply.body : new byte[0];
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static Reply json(int code, Object value) {
        Reply reply = new Reply();
        reply.code = code;
        reply.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply json(Object value) {
        return json(200, value);
    }

    private static Reply status(int status, String message) {
        return json(obj("status", status, "message", message));
    }

    private static Reply code(String code, String message) {
        return json(obj("code", code, "message", message));
    }

    private static Reply ok(Object data) {
        return json(obj("code", "200", "message", "ok", "data", data));
    }

    private static Reply html(int code, String html) {
        Reply reply = new Reply();
        reply.code = code;
        reply.contentType = "text/html; charset=UTF-8";
        reply.body = html.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply bytes(byte[] data, String type) {
        Reply reply = new Reply();
        reply.contentType = type;
        reply.body = data;
        return reply;
    }

    private static Reply notFound(String path) {
        return json(404, obj("status", "fail", "code", "404", "message", "no such path: " + path));
    }

    // ------------------------------------------------------------------ routing

    private Reply route(Request r) {
        String p = r.path;
        if (p.startsWith("/account/")) {
            return account(r);
        }
        if (p.equals("/push/messages")) {
            return json(obj("messages", takePushMessagesLocked(r.q("token"))));
        }
        if (p.equals("/api/request_id")) {
            String id = newSecret(16);
            issuedRequestIds.add(id);
            return json(obj("status", "success", "request_id", id));
        }
        if (p.startsWith("/api/avatar/") && r.method.equals("GET")) {
            return avatarFile(p);
        }
        Account user = userOf(r);
        if (user == null) {
            return json(401, obj("status", "invalid_token", "code", "401", "message", "bad or missing token"));
        }
        if (p.startsWith("/api/v1/relation/")) {
            return relation(r, user);
        }
        if (p.startsWith("/api/v1/googlefit/")) {
            return googleFit(r, user);
        }
        return data(r, user);
    }

    private Account userOf(Request r) {
        String auth = r.authorization;
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        Session session = sessionsByToken.get(auth.substring(7).trim());
        return session != null ? session.account : null;
    }

    // ------------------------------------------------------------------ account center

    private Reply account(Request r) {
        String p = r.path;
        if (p.equals("/account/auth")) {
            // 3: no such account, as the forgotten-password screen reads it
            return byName(r.f("name")) != null ? status(1, "registered") : status(3, "not registered");
        }
        if (p.equals("/account/register")) {
            return register(r);
        }
        if (p.equals("/account/sendActCode")) {
            if (!checkCaptcha(r.f("captchakey"), r.f("captchadata"))) {
                return status(-5, "wrong captcha");
            }
            Account a = byName(r.f("username"));
            if (a == null) {
                return status(0, "no such account");
            }
            a.activationCode = newDigits(6);
            return status(1, "code sent");
        }
        if (p.equals("/account/activate")) {
            Account a = byName(r.f("username"));
            if (a == null || a.activationCode == null || !a.activationCode.equals(r.f("validcode"))) {
                return status(-5, "wrong code");
            }
            a.activated = true;
            a.activationCode = null;
            Map<String, Object> reply = obj("status", 1, "message", "activated");
            if ("1".equals(r.f("isReturnToken"))) {
                reply.put("data", loginData(a));
            }
            return json(reply);
        }
        if (p.equals("/account/login")) {
            return login(r);
        }
        if (p.equals("/account/refreshToken")) {
            Session session = sessionsByRefresh.get(r.f("refreshtoken"));
            if (session == null || !session.account.username.equals(r.f("username"))) {
                return status(-1, "refresh refused");
            }
            String token = newSecret(20);
            session.tokens.add(token);
            sessionsByToken.put(token, session);
            return json(obj("status", 1, "token", token));
        }
        if (p.equals("/account/logout")) {
            Session session = sessionsByToken.get(r.f("token"));
            if (session == null || !session.account.username.equals(r.f("username"))) {
                return status(-1, "not logged in");
            }
            endSession(session);
            return status(1, "logged out");
        }
        if (p.equals("/account/captcha")) {
            String key = newSecret(12);
            captchas.put(key, newDigits(4));
            lastCaptchaKey = key;
            return json(obj("status", 1, "key", key));
        }
        if (p.equals("/account/captcha/pic")) {
            String code = captchas.get(r.q("key"));
            return code != null ? bytes(CaptchaImage.png(code), "image/png") : notFound(p);
        }
        if (p.equals("/account/findPwdBack")) {
            if (!checkCaptcha(r.f("captchakey"), r.f("captchadata"))) {
                return status(-5, "wrong captcha");
            }
            Account a = byName(r.f("username"));
            if (a == null) {
                return status(0, "no such account");
            }
            a.safeCode = newDigits(6);
            return status(1, "safe code sent");
        }
        if (p.equals("/account/updatePwdBySafeCode")) {
            Account a = byName(r.f("username"));
            if (a == null || a.safeCode == null || !a.safeCode.equals(r.f("safecode"))) {
                return status(-5, "wrong safe code");
            }
            if (!goodPassword(r.f("newPassword"))) {
                return status(4, "password too short");
            }
            a.password = r.f("newPassword");
            a.safeCode = null;
            a.failures = 0;
            a.locked = false;
            return status(1, "password reset");
        }
        if (p.equals("/account/updatePwd")) {
            Session session = sessionsByToken.get(r.f("token"));
            if (session == null || !session.account.username.equals(r.f("username"))) {
                return status(-1, "not logged in");
            }
            Account a = session.account;
            if (!a.password.equals(r.f("password"))) {
                return status(12, "wrong current password");
            }
            if (!goodPassword(r.f("newPassword"))) {
                return status(4, "password too short");
            }
            a.password = r.f("newPassword");
            for (Session other : new ArrayList<Session>(sessionsByRefresh.values())) {
                if (other.account == a) {
                    endSession(other);
                }
            }
            Map<String, Object> data = loginData(a);
            data.remove("user");
            return json(obj("status", 1, "message", "password changed", "data", data));
        }
        if (p.equals("/account/thirdParty/login")) {
            return signInPage(r, null);
        }
        if (p.equals("/account/thirdParty/signin")) {
            return signIn(r);
        }
        if (p.equals("/account/thirdParty/callback")) {
            return thirdPartyCallback(r);
        }
        return notFound(p);
    }

    private Reply register(Request r) {
        String username = r.f("username");
        int type = parseInt(r.f("type"), 2);
        if (username == null || !(type == 3 ? username.matches("\\d{11}") : username.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}"))) {
            return status(5, "bad address");
        }
        if (byName(username) != null) {
            return status(2, "address already used");
        }
        if (!goodPassword(r.f("password"))) {
            return status(4, "password too short");
        }
        Account a = newAccount(username, r.f("password"), r.f("nickname"));
        a.type = type;
        a.activated = false;
        a.activationCode = newDigits(6);
        return json(obj("status", 1, "message", "registered", "data", obj("id", a.id)));
    }

    private Reply login(Request r) {
        Account a = byName(r.f("username"));
        if (a != null && a.locked) {
            return status(4, "account locked");
        }
        if (a != null && a.failures >= CAPTCHA_AFTER_FAILURES) {
            if (r.f("captchakey") == null || r.f("captchadata") == null) {
                return status(-4, "captcha needed");
            }
            if (!checkCaptcha(r.f("captchakey"), r.f("captchadata"))) {
                return status(-5, "wrong captcha");
            }
        }
        if (a == null || !a.password.equals(r.f("password"))) {
            if (a != null) {
                a.failures++;
                if (a.failures >= LOCK_AFTER_FAILURES) {
                    a.locked = true;
                }
            }
            return status(-1, "wrong user name or password");
        }
        a.failures = 0;
        Map<String, Object> reply = loginData(a);
        reply.put("status", 1);
        return json(reply);
    }

    /** token, refreshtoken and user of a new session. */
    private Map<String, Object> loginData(Account a) {
        Session session = new Session();
        session.account = a;
        String token = newSecret(20);
        session.tokens.add(token);
        session.refreshToken = newSecret(20);
        sessionsByToken.put(token, session);
        sessionsByRefresh.put(session.refreshToken, session);
        return obj("token", token, "refreshtoken", session.refreshToken, "user", userJson(a));
    }

    private static Map<String, Object> userJson(Account a) {
        // user.status 1 means the account still waits for activation
        return obj("id", a.id, "username", a.username, "nickname", a.nickname, "email", a.email,
                "type", a.type, "status", a.activated ? 0 : 1);
    }

    private void endSession(Session session) {
        for (String token : session.tokens) {
            sessionsByToken.remove(token);
        }
        sessionsByRefresh.remove(session.refreshToken);
    }

    private boolean checkCaptcha(String key, String data) {
        if (key == null || data == null) {
            return false;
        }
        String code = captchas.remove(key);
        return code != null && code.equalsIgnoreCase(data.trim());
    }

    private static boolean goodPassword(String password) {
        return password != null && password.length() >= 6;
    }

    private Account byName(String name) {
        if (name == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    private Account newAccount(String username, String password, String nickname) {
        Account a = new Account();
        a.id = nextUserId++;
        a.username = username;
        a.password = password;
        a.nickname = nickname != null ? nickname : "";
        a.email = username.contains("@") ? username : "";
        a.type = username.contains("@") ? 2 : 3;
        accounts.put(a.id, a);
        return a;
    }

    // ------------------------------------------------------------------ third-party sign-in

    private static String providerName(String type) {
        switch (parseInt(type, 0)) {
            case 1: return "QQ";
            case 2: return "Weibo";
            case 3: return "WeChat";
            case 4: return "Facebook";
            case 5: return "Twitter";
            case 6: return "Google";
            default: return "provider " + type;
        }
    }

    private Reply signInPage(Request r, String error) {
        String type = r.f("type") != null ? r.f("type") : "";
        String scope = r.f("scopeType") != null ? r.f("scopeType") : "";
        StringBuilder page = new StringBuilder();
        page.append("<html><head><title>Sign in</title></head><body>");
        page.append("<h3>Stand-in sign-in service: ").append(escapeHtml(providerName(type))).append("</h3>");
        if (error != null) {
            page.append("<p id=\"error\">").append(escapeHtml(error)).append("</p>");
        }
        page.append("<form id=\"signin\" method=\"get\" action=\"/account/thirdParty/signin\">");
        page.append("<input type=\"hidden\" name=\"type\" value=\"").append(escapeHtml(type)).append("\"/>");
        page.append("<input type=\"hidden\" name=\"scopeType\" value=\"").append(escapeHtml(scope)).append("\"/>");
        page.append("<input type=\"text\" name=\"email\" placeholder=\"e-mail\"/>");
        page.append("<input type=\"text\" name=\"name\" placeholder=\"name\"/>");
        page.append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
        return html(error == null ? 200 : 400, page.toString());
    }

    private Reply signIn(Request r) {
        String email = r.f("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            return signInPage(r, "Enter an e-mail address.");
        }
        Map<String, String> identity = new HashMap<String, String>();
        identity.put("type", r.f("type") != null ? r.f("type") : "");
        identity.put("email", email);
        identity.put("name", r.f("name") != null && !r.f("name").isEmpty() ? r.f("name") : email.substring(0, email.indexOf('@')));
        String code = newSecret(12);
        thirdPartyCodes.put(code, identity);
        Reply reply = html(302, "<html><body>Signed in</body></html>");
        reply.location = "/account/thirdParty/callback?code=" + code;
        return reply;
    }

    private Reply thirdPartyCallback(Request r) {
        Map<String, String> identity = thirdPartyCodes.remove(r.q("code"));
        Map<String, Object> result;
        if (identity == null) {
            result = obj("status", 0, "message", "sign-in not finished");
        } else {
            String type = identity.get("type");
            String email = identity.get("email");
            String[] google = null;
            if ("6".equals(type)) {
                google = new String[] {"ya29." + newSecret(16), "1//" + newSecret(16)};
                googleTokens.put(email, google);
                revokedGoogleAccounts.remove(email);
            }
            if (r.host.equals("login.vendor.example")) {
                // the vendor host only signs the person in with the provider
                result = obj("status", 1, "user", obj("email", email, "name", identity.get("name")));
            } else {
                String key = type + ":" + email;
                Account a = null;
                for (Account each : accounts.values()) {
                    if (key.equals(each.thirdPartyKey)) {
                        a = each;
                    }
                }
                if (a == null) {
                    String username = byName(email) == null ? email : email + "#" + type;
                    a = newAccount(username, newSecret(12), identity.get("name"));
                    a.email = email;
                    a.activated = true;
                    a.thirdPartyKey = key;
                }
                result = loginData(a);
                result.put("status", 1);
                asMap(result.get("user")).put("email", email);
            }
            if (google != null) {
                result.put("thirdToken", google[0]);
                result.put("thirdRefreshToken", google[1]);
            }
        }
        return html(200, "<html><head><title>callback</title></head><body>" + Json.write(result) + "</body></html>");
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ data cloud

    private Reply data(Request r, Account user) {
        String p = r.path;
        String m = r.method;
        if (p.equals("/api/latest_upload_timestamp")) {
            return json(obj("status", "success",
                    "dashboard_data_latest_upload_timestamp", lastUpload(user, DASHBOARD),
                    "timeline_data_latest_upload_timestamp", lastUpload(user, TIMELINE),
                    "health_latest_upload_timestamp", lastUpload(user, HEALTH)));
        }
        if (p.equals("/api/profile")) {
            if (m.equals("POST")) {
                user.profile.putAll(r.json());
                user.profileTime = Math.max(nowSeconds(), user.profileTime + 1);
            }
            return json(obj("status", "success", "profile", profileJson(user)));
        }
        if (p.startsWith("/api/profile/device/")) {
            user.devices.put(p.substring("/api/profile/device/".length()), r.json());
            return json(obj("status", "success"));
        }
        if (p.startsWith("/api/profile/")) {
            Account other = accounts.get(parseInt(p.substring("/api/profile/".length()), -1));
            return other != null ? json(obj("status", "success", "profile", profileJson(other)))
                    : json(obj("status", "fail", "message", "no such user"));
        }
        if (p.equals("/api/avatar")) {
            byte[] image = multipartPart(r, "image");
            if (image == null || image.length == 0) {
                return json(obj("status", "fail", "message", "no image part"));
            }
            user.avatar = image;
            user.avatarTime = Math.max(nowSeconds(), user.avatarTime + 1);
            return json(obj("status", "success", "updated_timestamp", user.avatarTime, "avatar_url", avatarUrl(user)));
        }
        if (p.equals("/api/target")) {
            if (m.equals("POST")) {
                user.target = r.json();
            }
            return json(obj("status", "success", "target", user.target));
        }
        if (p.equals("/api/alarm")) {
            return json(obj("status", "success", "alarms", user.rows(ALARM)));
        }
        if (p.equals("/api/v1/badge/progress/pull")) {
            return ok(user.rows(BADGE));
        }
        if (p.equals("/api/v1/badge/progress/update")) {
            store(user, BADGE, r.json(), "badgeId");
            return ok(null);
        }
        if (p.equals("/api/dashboard_data") || p.equals("/api/timeline_data")) {
            String kind = p.equals("/api/dashboard_data") ? DASHBOARD : TIMELINE;
            if (m.equals("POST")) {
                return batchUpload(user, r.json(), kind, "start_time", "action_type");
            }
            return pageReply(user, kind, "start_time", parseLong(r.q("start_time"), 0),
                    parseLong(r.q("end_time"), Long.MAX_VALUE), r);
        }
        if (p.equals("/api/health_index")) {
            return batchUpload(user, r.json(), HEALTH, "check_time", "type");
        }
        if (p.startsWith("/api/health_index/history/")) {
            String[] range = p.substring("/api/health_index/history/".length()).split("_");
            return pageReply(user, HEALTH, "check_time", parseLong(range[0], 0),
                    range.length > 1 ? parseLong(range[1], Long.MAX_VALUE) : Long.MAX_VALUE, r);
        }
        if (p.equals("/api/v1/heartsummary/update")) {
            for (Map<String, Object> row : list(r.json().get("dataList"))) {
                row.put("credentialId", user.id);
                store(user, HEART_SUMMARY, row, "type", "checkTime");
            }
            return ok(null);
        }
        if (p.equals("/api/v1/heartsummary/pull")) {
            return heartSummaryPage(user, r);
        }
        if (p.equals("/api/v1/heartsummary/singleDelete")) {
            int n = remove(user, HEART_SUMMARY, "checkTime", parseLong(r.q("checkTime"), -1),
                    parseLong(r.q("checkTime"), -1), r.q("type"));
            return n > 0 ? ok(obj("deleted", n)) : code("404", "no such heart summary");
        }
        if (p.equals("/api/v1/heartRate/deleteSingleHeartbeat")) {
            long t = parseLong(r.q("checkTime"), -1);
            int n = remove(user, HEALTH, "check_time", t, t, null);
            return n > 0 ? ok(obj("deleted", n)) : code("404", "no such heart rate");
        }
        if (p.equals("/api/v1/heartRate/deleteSectionHeartContinuity")) {
            // the continuous readings of the span only; spot readings taken in it stay
            int n = remove(user, HEALTH, "check_time", parseLong(r.q("startSaveTime"), -1),
                    parseLong(r.q("endSaveTime"), -1), "heart_continuity");
            return n > 0 ? ok(obj("deleted", n)) : code("404", "no heart rates in that section");
        }
        if (p.equals("/api/v1/workout/data/upload")) {
            List<Map<String, Object>> items = list(r.json().get("itemList"));
            if (items.isEmpty()) {
                return code("1002", "no items");
            }
            for (Map<String, Object> row : items) {
                store(user, WORKOUT, row, "saveTime", "lapNum", "dataType");
            }
            user.lastUpload.put(WORKOUT, nowSeconds());
            return ok(null);
        }
        if (p.equals("/api/v1/workout/data/pull")) {
            return workoutPage(user, r);
        }
        if (p.equals("/api/v1/personal/config/upload")) {
            Map<String, Object> body = r.json();
            Object map = body.get("map");
            user.config.putAll(map instanceof Map ? asMap(map) : body);
            return ok(null);
        }
        if (p.equals("/api/v1/personal/config/pull")) {
            // the upload nests the settings under "map"; the pull reads them flat under "data"
            return ok(new LinkedHashMap<String, Object>(user.config));
        }
        return notFound(p);
    }

    private long lastUpload(Account user, String kind) {
        Long time = user.lastUpload.get(kind);
        return time != null ? time : 0L;
    }

    private Map<String, Object> profileJson(Account a) {
        Map<String, Object> profile = new LinkedHashMap<String, Object>(a.profile);
        if (!profile.containsKey("nick_name")) {
            profile.put("nick_name", a.nickname);
        }
        profile.put("credential_id", a.id);
        profile.put("email", a.email);
        profile.put("updated_timestamp", a.profileTime);
        profile.put("avatar_url", a.avatar != null ? avatarUrl(a) : null);
        profile.put("avatar_timestamp", a.avatarTime);
        return profile;
    }

    private static String avatarUrl(Account a) {
        return a.avatar != null ? AVATAR_BASE + a.id + "/" + a.avatarTime + ".png" : null;
    }

    private Reply avatarFile(String path) {
        String rest = path.substring("/api/avatar/".length());
        int slash = rest.indexOf('/');
        Account a = accounts.get(parseInt(slash >= 0 ? rest.substring(0, slash) : rest, -1));
        if (a == null || a.avatar == null) {
            return notFound(path);
        }
        boolean png = a.avatar.length > 3 && a.avatar[1] == 'P' && a.avatar[2] == 'N' && a.avatar[3] == 'G';
        boolean jpeg = a.avatar.length > 1 && (a.avatar[0] & 0xff) == 0xff && (a.avatar[1] & 0xff) == 0xd8;
        return bytes(a.avatar, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream");
    }

    /** The bytes of one part of a multipart/form-data body, or null. */
    private static byte[] multipartPart(Request r, String name) {
        if (r.contentType == null || !r.contentType.contains("boundary=")) {
            return null;
        }
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
        if (boundary.indexOf(';') >= 0) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        boundary = boundary.replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            if (headers.contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /**
     * A batch of dashboard, timeline or health rows under one request id: a used id gets
     * "invalid_request" (the batch already arrived), an id this server never gave gets "fail".
     */
    private Reply batchUpload(Account user, Map<String, Object> body, String kind, String... keyFields) {
        String requestId = body.get("request_id") != null ? String.valueOf(body.get("request_id")) : "";
        if (usedRequestIds.contains(requestId)) {
            return json(obj("status", "invalid_request", "message", "request_id already used"));
        }
        if (!issuedRequestIds.contains(requestId)) {
            return json(obj("status", "fail", "message", "unknown request_id"));
        }
        List<Map<String, Object>> rows = list(body.get(kind));
        if (rows.isEmpty()) {
            return json(obj("status", "fail", "message", "no " + kind));
        }
        for (Map<String, Object> row : rows) {
            row.put("mac_address", body.get("mac_address"));
            store(user, kind, row, keyFields);
        }
        issuedRequestIds.remove(requestId);
        usedRequestIds.add(requestId);
        user.lastUpload.put(kind, nowSeconds());
        return json(obj("status", "success", "count", rows.size()));
    }

    /** Stores a row, replacing the stored row with the same key fields (it keeps its id). */
    private void store(Account user, String kind, Map<String, Object> row, String... keyFields) {
        List<Map<String, Object>> rows = user.rows(kind);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> old = rows.get(i);
            boolean same = true;
            for (String key : keyFields) {
                same &= String.valueOf(old.get(key)).equals(String.valueOf(row.get(key)));
            }
            if (same) {
                row.put("id", old.get("id"));
                rows.set(i, row);
                return;
            }
        }
        row.put("id", nextRowId++);
        rows.add(row);
    }

    /** Removes rows whose time field (seconds) lies in [from, to], of the type when given. */
    private int remove(Account user, String kind, String timeField, long from, long to, String type) {
        int removed = 0;
        for (Iterator<Map<String, Object>> it = user.rows(kind).iterator(); it.hasNext();) {
            Map<String, Object> row = it.next();
            long t = seconds(toLong(row.get(timeField)));
            if (t >= from && t <= to && (type == null || type.equals(String.valueOf(row.get("type"))))) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    private List<Map<String, Object>> inRange(Account user, String kind, final String timeField,
            long from, long to, boolean millis) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : user.rows(kind)) {
            long t = toLong(row.get(timeField));
            t = millis ? millis(t) : seconds(t);
            if (t >= from && t <= to) {
                result.add(row);
            }
        }
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(toLong(a.get(timeField)), toLong(b.get(timeField)));
            }
        });
        return result;
    }

    /** page (from 1) and page_size of the rows whose time lies in the range (seconds). */
    private Reply pageReply(Account user, String kind, String timeField, long from, long to, Request r) {
        List<Map<String, Object>> rows = inRange(user, kind, timeField, from, to, false);
        int page = Math.max(1, parseInt(r.q("page"), 1));
        int size = Math.max(1, parseInt(r.q("page_size"), 100));
        int start = Math.min(rows.size(), (page - 1) * size);
        int end = Math.min(rows.size(), start + size);
        return json(obj("status", "success", "total", rows.size(), "page", page,
                kind, new ArrayList<Map<String, Object>>(rows.subList(start, end))));
    }

    private Reply heartSummaryPage(Account user, Request r) {
        List<Map<String, Object>> rows = inRange(user, HEART_SUMMARY, "checkTime",
                parseLong(r.q("startCheckTime"), 0), parseLong(r.q("endCheckTime"), Long.MAX_VALUE), false);
        String type = r.q("type");
        long after = parseLong(r.q("lastCheckTime"), Long.MIN_VALUE);
        List<Map<String, Object>> left = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            if ((type == null || type.equals(String.valueOf(row.get("type")))) && seconds(toLong(row.get("checkTime"))) > after) {
                left.add(row);
            }
        }
        int size = Math.max(1, parseInt(r.q("pageSize"), 100));
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>(left.subList(0, Math.min(size, left.size())));
        long last = page.isEmpty() ? Math.max(after, 0) : seconds(toLong(page.get(page.size() - 1).get("checkTime")));
        return ok(obj("list", page, "moreData", left.size() > page.size() ? "Y" : "N", "lastCheckTIme", last));
    }

    private Reply workoutPage(Account user, Request r) {
        List<Map<String, Object>> rows = inRange(user, WORKOUT, "saveTime",
                parseLong(r.q("startTimestamp"), 0), parseLong(r.q("endTimestamp"), Long.MAX_VALUE), true);
        long after = parseLong(r.q("minSaveTime"), Long.MIN_VALUE);
        List<Map<String, Object>> left = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            if (toLong(row.get("saveTime")) > after) {
                left.add(row);
            }
        }
        int size = Math.max(1, parseInt(r.q("pageSize"), 100));
        int end = Math.min(size, left.size());
        // a page never splits the laps of one save time
        while (end > 0 && end < left.size()
                && toLong(left.get(end).get("saveTime")) == toLong(left.get(end - 1).get("saveTime"))) {
            end++;
        }
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>(left.subList(0, end));
        long last = page.isEmpty() ? Math.max(after, 0) : toLong(page.get(page.size() - 1).get("saveTime"));
        return ok(obj("workoutList", page, "moreData", left.size() > end ? "Y" : "N", "minSaveTime", last));
    }

    // ------------------------------------------------------------------ Google Fit

    private Reply googleFit(Request r, Account user) {
        String p = r.path;
        if (p.equals("/api/v1/googlefit/bind/user")) {
            Map<String, Object> body = r.json();
            String name = body.get("accountName") != null ? String.valueOf(body.get("accountName")) : null;
            if (name == null || name.isEmpty() || "null".equals(name)) {
                return code("1803", "no account name");
            }
            for (Account other : accounts.values()) {
                if (other != user && other.googleFit != null && name.equalsIgnoreCase(String.valueOf(other.googleFit.get("accountName")))) {
                    return code("1801", "the Google account is bound to another user");
                }
            }
            user.googleFit = obj("accountName", name, "accessToken", body.get("accessToken"),
                    "refreshToken", body.get("refreshToken"), "syncStatus", "Y");
            return ok(null);
        }
        if (p.equals("/api/v1/googlefit/shutdown/sync")) {
            if (user.googleFit == null) {
                return code("1802", "no Google account bound");
            }
            user.googleFit = null;
            return ok(null);
        }
        if (p.equals("/api/v1/googlefit/token/detail")) {
            if (user.googleFit == null) {
                return code("1802", "no Google account bound");
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>(user.googleFit);
            String name = String.valueOf(user.googleFit.get("accountName"));
            data.put("authStatus", revokedGoogleAccounts.contains(name) ? "N" : "Y");
            return ok(data);
        }
        return notFound(p);
    }

    // ------------------------------------------------------------------ friends, emotions, push

    private Reply relation(Request r, Account user) {
        String p = r.path;
        String action = p.substring(p.lastIndexOf('/') + 1);
        if (action.equals("bindUserPushMapping")) {
            String regId = r.q("regId");
            if (regId == null || regId.isEmpty()) {
                return code("1501", "no regId");
            }
            if (user.pushToken != null && !user.pushToken.equals(regId)) {
                // the push id of the user's other phone is told it is unbound
                queuePush(user.pushToken, user.id + ":unbind", displayName(user) + " signed in on another phone");
            }
            for (Account other : accounts.values()) {
                if (other != user && regId.equals(other.pushToken)) {
                    other.pushToken = null;
                }
            }
            user.pushToken = regId;
            return ok(null);
        }
        if (action.equals("unBindUserPushMapping")) {
            if (user.pushToken == null || !user.pushToken.equals(r.q("regId"))) {
                return code("1502", "regId not bound to this user");
            }
            user.pushToken = null;
            return ok(null);
        }
        if (action.equals("getCurrentStatus")) {
            return ok(currentStatus(user));
        }
        if (action.equals("confirmCurrentStatus")) {
            int friendId = parseInt(r.q("friendId"), -1);
            for (Iterator<FriendRequest> it = friendRequests.iterator(); it.hasNext();) {
                FriendRequest fr = it.next();
                if (fr.status.equals("invite")) {
                    continue;
                }
                if (fr.from == user.id && fr.to == friendId) {
                    fr.visibleToSender = false;
                } else if (fr.to == user.id && fr.from == friendId) {
                    fr.visibleToReceiver = false;
                }
                if (!fr.visibleToSender && !fr.visibleToReceiver) {
                    it.remove();
                }
            }
            return ok(currentStatus(user));
        }
        if (action.equals("recommend")) {
            List<Account> found = new ArrayList<Account>();
            for (Account a : accounts.values()) {
                if (a != user && a.activated) {
                    found.add(a);
                }
            }
            return friendsPage(found, parseInt(r.q("pageNo"), 1), parseInt(r.q("pageSize"), 10));
        }
        if (action.equals("search")) {
            Map<String, Object> body = r.json();
            String key = body.get("keyWord") != null ? String.valueOf(body.get("keyWord")).toLowerCase(Locale.ROOT) : "";
            List<Account> found = new ArrayList<Account>();
            for (Account a : accounts.values()) {
                if (a != user && a.activated && !key.isEmpty()
                        && (a.username.toLowerCase(Locale.ROOT).contains(key)
                        || displayName(a).toLowerCase(Locale.ROOT).contains(key))) {
                    found.add(a);
                }
            }
            return friendsPage(found, (int) toLong(body.get("pageNo")), (int) toLong(body.get("pageSize")));
        }
        if (action.equals("sendEmotion")) {
            Map<String, Object> body = r.json();
            int friendId = (int) toLong(body.get("friendId"));
            String emotion = body.get("emotion") != null ? String.valueOf(body.get("emotion")) : "";
            if (user.friendId == null || user.friendId != friendId) {
                return code("1701", "not your friend");
            }
            if (!emotion.matches("\\d{5}")) {
                return code("1702", "bad emotion");
            }
            Map<String, Object> row = obj("emotionNo", String.valueOf(nextEmotionNo++), "userId", user.id,
                    "friendId", friendId, "emotion", emotion, "timestamp", nowSeconds());
            emotions.add(row);
            Account friend = accounts.get(friendId);
            queuePush(friend.pushToken, user.id + ":sendEmotion", displayName(user) + " Share " + emotion);
            return ok(obj("emotionNo", row.get("emotionNo")));
        }
        if (action.equals("queryEmotionList")) {
            return emotionPage(user, r);
        }
        Account friend = accounts.get(parseInt(r.q("friendId"), -1));
        if (friend == null || friend == user) {
            return code("1601", "no such user");
        }
        FriendRequest pending = null;
        for (FriendRequest fr : friendRequests) {
            if (fr.status.equals("invite") && ((fr.from == user.id && fr.to == friend.id)
                    || (fr.from == friend.id && fr.to == user.id))) {
                pending = fr;
            }
        }
        String name = displayName(user);
        if (action.equals("add")) {
            if (user.friendId != null || friend.friendId != null) {
                return code("1602", "already has a friend");
            }
            if (pending != null) {
                return code("1603", "request already pending");
            }
            FriendRequest fr = new FriendRequest();
            fr.from = user.id;
            fr.to = friend.id;
            fr.time = nowSeconds();
            friendRequests.add(fr);
            queuePush(friend.pushToken, user.id + ":add", name + " add you as a friend");
            return ok(null);
        }
        if (action.equals("cancel")) {
            if (pending == null || pending.from != user.id) {
                return code("1604", "no such request");
            }
            pending.status = "cancel";
            pending.visibleToSender = false;
            queuePush(friend.pushToken, user.id + ":cancel", name + " Cancelled the friend request");
            return ok(null);
        }
        if (action.equals("accept") || action.equals("reject")) {
            if (pending == null || pending.to != user.id) {
                return code("1604", "no such request");
            }
            if (action.equals("accept")) {
                if (user.friendId != null || friend.friendId != null) {
                    return code("1602", "already has a friend");
                }
                friendRequests.remove(pending);
                user.friendId = friend.id;
                friend.friendId = user.id;
                user.friendSince = nowSeconds();
                friend.friendSince = user.friendSince;
                queuePush(friend.pushToken, user.id + ":accept", name + " accepted your friend request");
            } else {
                pending.status = "reject";
                pending.visibleToReceiver = false;
                queuePush(friend.pushToken, user.id + ":reject", name + " rejected your friend request");
            }
            return ok(null);
        }
        if (action.equals("delete")) {
            if (user.friendId == null || user.friendId != friend.id) {
                return code("1605", "not your friend");
            }
            user.friendId = null;
            friend.friendId = null;
            queuePush(friend.pushToken, user.id + ":delete", name + " deleted you as a friend");
            return ok(null);
        }
        return notFound(p);
    }

    private Map<String, Object> currentStatus(Account user) {
        List<Map<String, Object>> others = new ArrayList<Map<String, Object>>();
        if (user.friendId != null) {
            others.add(friendInfo(accounts.get(user.friendId), user.friendSince, "friend", "accept"));
            return obj("binded", true, "oppsiteUsersInfo", others);
        }
        for (FriendRequest fr : friendRequests) {
            if (fr.from == user.id && fr.visibleToSender) {
                others.add(friendInfo(accounts.get(fr.to), fr.time, "sender", fr.status));
            } else if (fr.to == user.id && fr.visibleToReceiver) {
                others.add(friendInfo(accounts.get(fr.from), fr.time, "receiver", fr.status));
            }
        }
        return obj("binded", false, "oppsiteUsersInfo", others);
    }

    private Map<String, Object> friendInfo(Account a, long time, String role, String status) {
        return obj("id", a.id, "name", displayName(a), "email", a.email, "iconUrl", avatarUrl(a),
                "timestamp", time, "role", role, "currentStatus", status);
    }

    private Reply friendsPage(List<Account> found, int pageNo, int pageSize) {
        pageNo = Math.max(1, pageNo);
        pageSize = Math.max(1, pageSize);
        List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
        for (int i = (pageNo - 1) * pageSize; i < found.size() && i < pageNo * pageSize; i++) {
            Account a = found.get(i);
            friends.add(obj("id", a.id, "name", displayName(a), "email", a.email, "iconUrl", avatarUrl(a),
                    "binded", a.friendId != null));
        }
        int pages = (found.size() + pageSize - 1) / pageSize;
        return ok(obj("friends", friends, "wholePages", pages, "pageNo", pageNo, "total", found.size()));
    }

    private Reply emotionPage(Account user, Request r) {
        long from = parseLong(r.q("startTimestamp"), 0);
        long to = parseLong(r.q("endTimestamp"), Long.MAX_VALUE);
        long after = parseLong(r.q("lastEmotionNo"), 0);
        List<Map<String, Object>> left = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> e : emotions) {
            long t = toLong(e.get("timestamp"));
            if (toLong(e.get("friendId")) == user.id && t >= from && t <= to
                    && toLong(e.get("emotionNo")) > after) {
                left.add(obj("userId", e.get("userId"), "emotionNo", e.get("emotionNo"),
                        "emotion", e.get("emotion"), "timestamp", t));
            }
        }
        int size = Math.max(1, parseInt(r.q("pageSize"), 100));
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>(left.subList(0, Math.min(size, left.size())));
        String last = page.isEmpty() ? String.valueOf(after) : String.valueOf(page.get(page.size() - 1).get("emotionNo"));
        return ok(obj("emotionList", page, "moreData", left.size() > page.size() ? "Y" : "N", "lastEmotionNo", last));
    }

    private void queuePush(String token, String collapseKey, String data) {
        if (token == null) {
            return; // no phone registered for pushes: the message is dropped, as a push service would
        }
        List<Map<String, Object>> queue = pushQueues.get(token);
        if (queue == null) {
            queue = new ArrayList<Map<String, Object>>();
            pushQueues.put(token, queue);
        }
        queue.add(obj("from", "cloud.example", "collapse_key", collapseKey, "data", data));
    }

    private List<Map<String, Object>> takePushMessagesLocked(String token) {
        List<Map<String, Object>> queue = token != null ? pushQueues.remove(token) : null;
        return queue != null ? queue : new ArrayList<Map<String, Object>>();
    }

    private String displayName(Account a) {
        Object nick = a.profile.get("nick_name");
        if (nick != null && !String.valueOf(nick).isEmpty()) {
            return String.valueOf(nick);
        }
        return a.nickname != null && !a.nickname.isEmpty() ? a.nickname : a.username;
    }

    // ------------------------------------------------------------------ small helpers

    private String newSecret(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String newDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** A time in seconds, whether it was given in seconds or milliseconds. */
    private static long seconds(long t) {
        return t > 100000000000L ? t / 1000 : t;
    }

    /** A time in milliseconds, whether it was given in seconds or milliseconds. */
    private static long millis(long t) {
        return t > 0 && t < 100000000000L ? t * 1000 : t;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null ? parseLong(String.valueOf(value), 0) : 0;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s != null ? (long) Double.parseDouble(s.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int parseInt(String s, int fallback) {
        return (int) parseLong(s, fallback);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** A JSON array of objects (or one object) as a list of maps. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (value instanceof Map) {
            rows.add((Map<String, Object>) value);
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    rows.add((Map<String, Object>) item);
                }
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            result.add(new LinkedHashMap<String, Object>(row));
        }
        return result;
    }

    private Account require(int userId) {
        Account a = accounts.get(userId);
        if (a == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        return a;
    }

    // ------------------------------------------------------------------ test API: seeding

    /** An activated account; returns its user id. */
    public synchronized int createAccount(String email, String password) {
        return createAccount(email, password, "");
    }

    public synchronized int createAccount(String email, String password, String nickname) {
        if (byName(email) != null) {
            throw new IllegalArgumentException("account exists: " + email);
        }
        Account a = newAccount(email, password, nickname);
        a.activated = true;
        return a.id;
    }

    /** A registered account that still waits for activation (its code: activationCode(email)). */
    public synchronized int createUnactivatedAccount(String email, String password, String nickname) {
        int id = createAccount(email, password, nickname);
        Account a = accounts.get(id);
        a.activated = false;
        a.activationCode = newDigits(6);
        return id;
    }

    /** Logs the account in as the app would; returns {token, refreshtoken}. */
    public synchronized String[] login(String email) {
        Account a = byName(email);
        if (a == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        Map<String, Object> data = loginData(a);
        return new String[] {(String) data.get("token"), (String) data.get("refreshtoken")};
    }

    public synchronized void lockAccount(String email) {
        byName(email).locked = true;
    }

    /** Makes every refresh token of the account invalid, so the app's next refresh is refused. */
    public synchronized void expireSessions(String email) {
        Account a = byName(email);
        for (Session session : new ArrayList<Session>(sessionsByRefresh.values())) {
            if (session.account == a) {
                endSession(session);
            }
        }
    }

    /** Adds a stored row of a kind (DASHBOARD, TIMELINE, HEALTH, HEART_SUMMARY, WORKOUT, BADGE, ALARM). */
    public synchronized void addRecord(int userId, String kind, Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(row);
        copy.put("id", nextRowId++);
        require(userId).rows(kind).add(copy);
    }

    /** A cloud alarm as /api/alarm answers it. */
    public synchronized void addAlarm(int userId, int hour, int minutes, int daysOfWeek, boolean enabled,
            boolean vibrate, String label, boolean deleteAfterUse) {
        addRecord(userId, ALARM, obj("hour", hour, "minutes", minutes, "days_of_week", daysOfWeek,
                "enabled", enabled, "vibrate", vibrate, "label", label, "delete_after_use", deleteAfterUse));
    }

    public synchronized void setProfile(int userId, Map<String, Object> fields) {
        Account a = require(userId);
        a.profile.putAll(fields);
        a.profileTime = Math.max(nowSeconds(), a.profileTime + 1);
    }

    public synchronized void setAvatar(int userId, byte[] image) {
        Account a = require(userId);
        a.avatar = image;
        a.avatarTime = Math.max(nowSeconds(), a.avatarTime + 1);
    }

    public synchronized void setTarget(int userId, Map<String, Object> target) {
        require(userId).target = new LinkedHashMap<String, Object>(target);
    }

    public synchronized void setPersonalConfig(int userId, Map<String, Object> config) {
        require(userId).config.putAll(config);
    }

    /** Makes two users close friends (as an accepted request would). */
    public synchronized void makeFriends(int userId, int friendId) {
        Account a = require(userId);
        Account b = require(friendId);
        a.friendId = b.id;
        b.friendId = a.id;
        a.friendSince = nowSeconds();
        b.friendSince = a.friendSince;
    }

    /** A pending friend request, as /closeFriends/add would leave it (also queues its push). */
    public synchronized void sendFriendRequest(int fromId, int toId) {
        Account from = require(fromId);
        Account to = require(toId);
        FriendRequest fr = new FriendRequest();
        fr.from = from.id;
        fr.to = to.id;
        fr.time = nowSeconds();
        friendRequests.add(fr);
        queuePush(to.pushToken, from.id + ":add", displayName(from) + " add you as a friend");
    }

    /** An emotion sent by fromId to its friend toId (stored and pushed like /sendEmotion). */
    public synchronized void sendEmotion(int fromId, int toId, String emotion) {
        Account from = require(fromId);
        Map<String, Object> row = obj("emotionNo", String.valueOf(nextEmotionNo++), "userId", fromId,
                "friendId", toId, "emotion", emotion, "timestamp", nowSeconds());
        emotions.add(row);
        queuePush(require(toId).pushToken, fromId + ":sendEmotion", displayName(from) + " Share " + emotion);
    }

    /** Binds a push token to a user, as bindUserPushMapping does. */
    public synchronized void setPushToken(int userId, String token) {
        require(userId).pushToken = token;
    }

    /** Queues a raw push message for a token. */
    public synchronized void queuePushMessage(String token, String collapseKey, String data) {
        queuePush(token, collapseKey, data);
    }

    /**
     * Signs a person in on the stand-in sign-in page, as the form of /account/thirdParty/login
     * does, and returns the callback URL the page then leads to on the given host
     * (login.cloudaccount.example for the app's login, login.vendor.example for Google Fit).
     */
    public synchronized String thirdPartySignIn(String host, int type, String email, String name) {
        Request r = new Request();
        r.method = "GET";
        r.host = host;
        r.path = "/account/thirdParty/signin";
        r.query = new HashMap<String, String>();
        r.query.put("type", String.valueOf(type));
        r.query.put("email", email);
        r.query.put("name", name);
        r.form = new HashMap<String, String>();
        Reply reply = signIn(r);
        if (reply.location == null) {
            throw new IllegalArgumentException("sign-in refused for " + email);
        }
        return "https://" + host + reply.location;
    }

    /** The page a GET of a callback URL answers (the login JSON in its body); the code is used up. */
    public synchronized String callbackPage(String callbackUrl) {
        java.net.URI uri = java.net.URI.create(callbackUrl);
        Request r = new Request();
        r.method = "GET";
        r.host = uri.getHost();
        r.path = uri.getRawPath();
        r.query = parseForm(uri.getRawQuery());
        r.form = new HashMap<String, String>();
        return new String(thirdPartyCallback(r).body, StandardCharsets.UTF_8);
    }

    /** Marks the Google account's sign-in as revoked (token/detail then answers authStatus "N"). */
    public synchronized void revokeGoogleAccess(String accountName) {
        revokedGoogleAccounts.add(accountName);
    }

    /** Binds a Google account to a user, as /api/v1/googlefit/bind/user does. */
    public synchronized void bindGoogleAccount(int userId, String accountName) {
        require(userId).googleFit = obj("accountName", accountName, "accessToken", "ya29." + newSecret(8),
                "refreshToken", "1//" + newSecret(8), "syncStatus", "Y");
    }

    // ------------------------------------------------------------------ test API: reading back

    public synchronized int userId(String email) {
        Account a = byName(email);
        return a != null ? a.id : -1;
    }

    public synchronized boolean hasAccount(String email) {
        return byName(email) != null;
    }

    public synchronized boolean isActivated(String email) {
        return byName(email).activated;
    }

    public synchronized boolean isLocked(String email) {
        return byName(email).locked;
    }

    public synchronized boolean checkPassword(String email, String password) {
        Account a = byName(email);
        return a != null && a.password.equals(password);
    }

    public synchronized String nickname(String email) {
        return byName(email).nickname;
    }

    /** The activation code "mailed" to the address (null when none is waiting). */
    public synchronized String activationCode(String email) {
        return byName(email).activationCode;
    }

    /** The safe code "mailed" for a password reset (null when none is waiting). */
    public synchronized String safeCode(String email) {
        return byName(email).safeCode;
    }

    public synchronized String lastCaptchaKey() {
        return lastCaptchaKey;
    }

    /** The code drawn in the captcha picture of a key (null once used). */
    public synchronized String captchaCode(String key) {
        return captchas.get(key);
    }

    public synchronized String lastCaptchaCode() {
        return lastCaptchaKey != null ? captchas.get(lastCaptchaKey) : null;
    }

    public synchronized boolean isTokenValid(String token) {
        return sessionsByToken.containsKey(token);
    }

    public synchronized int sessionCount(String email) {
        Account a = byName(email);
        int n = 0;
        for (Session session : sessionsByRefresh.values()) {
            if (session.account == a) {
                n++;
            }
        }
        return n;
    }

    /** Copies of the stored rows of a kind (uploaded or seeded), in storage order. */
    public synchronized List<Map<String, Object>> records(int userId, String kind) {
        return copy(require(userId).rows(kind));
    }

    /** The profile as GET /api/profile answers it. */
    public synchronized Map<String, Object> profile(int userId) {
        return profileJson(require(userId));
    }

    public synchronized byte[] avatar(int userId) {
        return require(userId).avatar;
    }

    public synchronized Map<String, Object> target(int userId) {
        Map<String, Object> target = require(userId).target;
        return target != null ? new LinkedHashMap<String, Object>(target) : null;
    }

    /** The personal settings as uploaded (the contents of the upload's "map"). */
    public synchronized Map<String, Object> personalConfig(int userId) {
        return new LinkedHashMap<String, Object>(require(userId).config);
    }

    /** Device infos posted to /api/profile/device/{mac}, by mac. */
    public synchronized Map<String, Map<String, Object>> devices(int userId) {
        return new LinkedHashMap<String, Map<String, Object>>(require(userId).devices);
    }

    /** The Google Fit binding (accountName, accessToken, refreshToken, syncStatus) or null. */
    public synchronized Map<String, Object> googleFit(int userId) {
        Map<String, Object> binding = require(userId).googleFit;
        return binding != null ? new LinkedHashMap<String, Object>(binding) : null;
    }

    /** The user's close friend's id, or -1. */
    public synchronized int friendOf(int userId) {
        Integer friend = require(userId).friendId;
        return friend != null ? friend : -1;
    }

    /** The friend requests involving a user: {from, to, status} each. */
    public synchronized List<Map<String, Object>> friendRequests(int userId) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (FriendRequest fr : friendRequests) {
            if (fr.from == userId || fr.to == userId) {
                result.add(obj("from", fr.from, "to", fr.to, "status", fr.status));
            }
        }
        return result;
    }

    /** The emotions sent to a user: {emotionNo, userId (sender), friendId, emotion, timestamp}. */
    public synchronized List<Map<String, Object>> emotionsReceived(int userId) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> e : emotions) {
            if (toLong(e.get("friendId")) == userId) {
                result.add(new LinkedHashMap<String, Object>(e));
            }
        }
        return result;
    }

    /** The push token the user's phone registered, or null. */
    public synchronized String pushToken(int userId) {
        return require(userId).pushToken;
    }

    /** The queued push messages of a token ({from, collapse_key, data} each), removed from the queue. */
    public synchronized List<Map<String, Object>> takePushMessages(String token) {
        return takePushMessagesLocked(token);
    }

    /** The queued push messages of a token, left in the queue. */
    public synchronized List<Map<String, Object>> peekPushMessages(String token) {
        List<Map<String, Object>> queue = pushQueues.get(token);
        return queue != null ? copy(queue) : new ArrayList<Map<String, Object>>();
    }

    /** Every request seen, as "METHOD host/path?query", oldest first. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    public void clearRequestLog() {
        requestLog.clear();
    }
}
