package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN (test-side, not part of the app): the front of the stand-in servers for runs and tests.
 * It listens where the app's URLs lead once their host names resolve to this machine — https on
 * 127.0.0.1:443, http on 127.0.0.1:80 and on 127.0.0.2:80 (the pressure service; both addresses
 * can be moved with -Dstandin.ip and -Dstandin.pressure.ip, so that builds side by side don't
 * collide) — and hands each
 * request to the server that answers its Host: CloudServer, WeatherServer, FotaServer,
 * ApkUpdateServer, GoProCamera. start() writes the JVM hosts file named by -Djdk.net.hosts.file
 * (the build sets it) so those names resolve to loopback; plain-http requests to the GoPro camera's
 * fixed address reach the front through the JVM's http proxy setting (-Dhttp.proxyHost=127.0.0.1),
 * so the address itself is never contacted. The ports below 1024 need root, as the build runs here.
 */
public final class StandInServers {

    public final CloudServer cloud = new CloudServer(-1, -1);
    public final WeatherServer weather = new WeatherServer();
    public final FotaServer fota = new FotaServer();
    public final ApkUpdateServer apkUpdate = new ApkUpdateServer();
    public final GoProCamera goPro = new GoProCamera();

    private final Map<String, HttpHandler> byHost = new LinkedHashMap<String, HttpHandler>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private ExecutorService executor;
    private static StandInServers shared;

    /** The servers of this JVM, started on first use and kept for the tests that follow. */
    public static synchronized StandInServers shared() throws IOException {
        if (shared == null) {
            shared = new StandInServers().start();
        }
        return shared;
    }

    static String address() {
        return System.getProperty("standin.ip", "127.0.0.1");
    }

    static String pressureAddress() {
        return System.getProperty("standin.pressure.ip", "127.0.0.2");
    }

    public StandInServers() {
        HttpHandler cloudHandler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cloud.handle(exchange);
            }
        };
        for (String host : CloudServer.HOST_NAMES) {
            byHost.put(host, cloudHandler);
        }
        for (String host : WeatherServer.HOSTS) {
            byHost.put(host, weather);
        }
        for (String host : FotaServer.HOSTS) {
            byHost.put(host, fota);
        }
        for (String host : ApkUpdateServer.HOSTS) {
            byHost.put(host, apkUpdate);
        }
        for (String host : GoProCamera.HOSTS) {
            byHost.put(host, goPro);
        }
    }

    /** Writes the hosts file and starts listening. */
    public synchronized StandInServers start() throws IOException {
        writeHostsFile();
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-front");
            thread.setDaemon(true);
            return thread;
        });
        HttpHandler front = this::dispatch;
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(CloudServer.sslContext()));
        bind(https, address(), 443);
        servers.add(https);
        servers.add(bind(HttpServer.create(), address(), 80));
        servers.add(bind(HttpServer.create(), pressureAddress(), 80));
        for (HttpServer server : servers) {
            server.createContext("/", front);
            server.setExecutor(executor);
            server.start();
        }
        return this;
    }

    /** The build's previous test JVM may still hold the ports for a moment while it exits. */
    private static HttpServer bind(HttpServer server, String address, int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName(address), port), 50);
                return server;
            } catch (java.net.BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        HttpHandler handler = byHost.get(StandInHttp.host(exchange));
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        handler.handle(exchange);
    }

    private void writeHostsFile() throws IOException {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) {
            throw new IOException("run with -Djdk.net.hosts.file=<file>: the stand-ins answer only names that resolve here");
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer out = new FileWriter(file)) {
            for (String host : byHost.keySet()) {
                if (!Character.isDigit(host.charAt(0))) {
                    boolean pressure = "127.0.0.2".equals(WeatherServer.HOST_ADDRESSES.get(host));
                    out.write((pressure ? pressureAddress() : address()) + " " + host + "\n");
                }
            }
            out.write("127.0.0.1 localhost\n");
        }
    }
}
