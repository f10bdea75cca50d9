/*
 * Stand-in for the action camera that gopro/GoProService drives over its Wi-Fi (plain http,
 * port 80, at the camera's fixed address 10.5.5.9), for runs and tests on loopback. No run or
 * test may reach that address itself: the front that holds this handler must be reached instead
 * (see the lead's setting for the camera's address).
 *
 * The camera is a small state machine, not a list of canned replies:
 *  - GET /camera/se?t=<password>: the status bytes (32 of them): byte 1 the mode (0 video,
 *    1 photo, 2 burst, 3 time lapse), 13 the last preview (PV) setting, 14 the last time-lapse
 *    interval (TI) setting, 30 busy (1 while it records a video or time lapse, and while it takes a
 *    photo or a burst: PHOTO_MILLIS, BURST_PHOTO_MILLIS a photo of the burst), 15-16 photos taken and
 *    17-18 videos taken (big-endian);
 *  - GET /bacpac/PW?t=..&p=%00|%01: power off / on;
 *  - GET /camera/CM?t=..&p=%00..%03: the mode;
 *  - GET /bacpac/SH?t=..&p=%01: the shutter: one photo, a burst, or the start of a video or time
 *    lapse; p=%00 stops a video or time lapse;
 *  - GET /camera/{PV,UP,PT,WB,TI,VV,CV,SE}?t=..&p=..: settings, kept by their two letters;
 *  - GET /bacpac/se?t=..: the Wi-Fi module's status (byte 1: power).
 * A wrong password is answered 403 (GoProService then opens the Wi-Fi picker); camera commands
 * while it is off are answered 410; a p outside the command's range is answered 400.
 *
 * Test API: setPassword, powerOn/powerOff, setMode, setBurstSize, failNext, mode, isPowered,
 * isRecording, photosTaken, videosTaken, setting, requests.
 */
package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoProCamera implements HttpHandler {

    /** The camera's fixed address as the app names it; the Host header the front sees. */
    public static final String CAMERA_ADDRESS = "10.5.5.9";

    /** The host names this server answers. */
    public static final List<String> HOSTS = Collections.unmodifiableList(Arrays.asList(CAMERA_ADDRESS));

    public static final int MODE_VIDEO = 0;
    public static final int MODE_PHOTO = 1;
    public static final int MODE_BURST = 2;
    public static final int MODE_TIME_LAPSE = 3;

    /** How long a capture keeps the camera busy: one photo, and each photo of a burst. */
    private static final long PHOTO_MILLIS = 500;
    private static final long BURST_PHOTO_MILLIS = 250;

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final List<String> SETTINGS = Arrays.asList("PV", "UP", "PT", "WB", "TI", "VV", "CV", "SE");

    private String password;
    private boolean powered = true;
    private int mode = MODE_VIDEO;
    private boolean recording;
    private long captureEnds;
    private int burstSize = 3;
    private int photos;
    private int videos;
    private final Map<String, Integer> settings = new HashMap<String, Integer>();
    private final List<Integer> failures = new ArrayList<Integer>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** A camera with the password GoProService uses when none is stored ("WIFIPASS"). */
    public GoProCamera() {
        this("WIFIPASS");
    }

    public GoProCamera(String password) {
        this.password = password;
    }

    // ---- test API ----

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized void powerOn() {
        powered = true;
    }

    /** Turns the camera off; a running recording ends and counts. */
    public synchronized void powerOff() {
        stopRecording();
        powered = false;
    }

    /** Sets the mode as the camera's own buttons would; a running recording ends first. */
    public synchronized void setMode(int mode) {
        stopRecording();
        this.mode = mode;
    }

    public synchronized void setBurstSize(int photos) {
        burstSize = photos;
    }

    /** The next request is answered with this HTTP status. */
    public synchronized void failNext(int code) {
        failures.add(code);
    }

    public synchronized int mode() {
        return mode;
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized int photosTaken() {
        return photos;
    }

    public synchronized int videosTaken() {
        return videos;
    }

    /** The last value set for a two-letter setting (e.g. "PV"), or -1. */
    public synchronized int setting(String name) {
        Integer value = settings.get(name);
        return value == null ? -1 : value;
    }

    /** "GET /path?query" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The status bytes /camera/se answers now. */
    public synchronized byte[] status() {
        byte[] status = new byte[32];
        status[0] = 0;
        status[1] = (byte) mode;
        status[13] = (byte) Math.max(0, setting("PV"));
        status[14] = (byte) Math.max(0, setting("TI"));
        status[15] = (byte) (photos >> 8);
        status[16] = (byte) photos;
        status[17] = (byte) (videos >> 8);
        status[18] = (byte) videos;
        status[30] = (byte) (recording || System.currentTimeMillis() < captureEnds ? 1 : 0);
        return status;
    }

    private void stopRecording() {
        if (recording) {
            recording = false;
            if (mode == MODE_VIDEO) {
                videos++;
            }
        }
    }

    // ---- serving ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.add(StandInHttp.requestLine(exchange));
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String t = null;
        byte[] p = null;
        for (String[] pair : StandInHttp.rawPairs(rawQuery)) {
            if (pair[0].equals("t") && t == null) {
                t = StandInHttp.decode(pair[1]);
            } else if (pair[0].equals("p") && p == null) {
                p = StandInHttp.decodeBytes(pair[1]);
            }
        }
        int code;
        byte[] reply;
        synchronized (this) {
            Integer failure = failures.isEmpty() ? null : failures.remove(0);
            if (failure != null) {
                code = failure;
                reply = new byte[0];
            } else if (password != null && !password.equals(t)) {
                code = 403;
                reply = new byte[0];
            } else {
                code = command(path, p);
                reply = code == 200 && path.equals("/camera/se") ? status()
                        : code == 200 && path.equals("/bacpac/se") ? new byte[] {0, (byte) (powered ? 1 : 0)}
                        : new byte[0];
            }
        }
        StandInHttp.sendBytes(exchange, code, reply.length > 0 ? "application/octet-stream" : TEXT, reply);
    }

    /** Applies one request to the camera's state; gives the HTTP status. */
    private int command(String path, byte[] p) {
        int value = p == null || p.length != 1 ? -1 : p[0] & 0xff;
        if (path.equals("/bacpac/se")) {
            return 200;
        }
        if (path.equals("/bacpac/PW")) {
            if (value == 0) {
                powerOff();
            } else if (value == 1) {
                powerOn();
            } else {
                return 400;
            }
            return 200;
        }
        if (!powered) {
            return 410;
        }
        if (path.equals("/camera/se")) {
            return 200;
        }
        if (path.equals("/camera/CM")) {
            if (value < 0 || value > 3) {
                return 400;
            }
            setMode(value);
            return 200;
        }
        if (path.equals("/bacpac/SH")) {
            if (value == 1) {
                switch (mode) {
                    case MODE_PHOTO:
                        photos++;
                        captureEnds = System.currentTimeMillis() + PHOTO_MILLIS;
                        break;
                    case MODE_BURST:
                        photos += burstSize;
                        captureEnds = System.currentTimeMillis() + burstSize * BURST_PHOTO_MILLIS;
                        break;
                    default:
                        if (!recording) {
                            recording = true;
                            if (mode == MODE_TIME_LAPSE) {
                                // the first frame of a time lapse is taken at once
                                photos++;
                            }
                        }
                        break;
                }
            } else if (value == 0) {
                stopRecording();
            } else {
                return 400;
            }
            return 200;
        }
        if (path.startsWith("/camera/") && SETTINGS.contains(path.substring("/camera/".length()))) {
            if (value < 0) {
                return 400;
            }
            settings.put(path.substring("/camera/".length()), value);
            return 200;
        }
        return 404;
    }
}
