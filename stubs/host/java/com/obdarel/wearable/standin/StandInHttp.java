package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Shared plumbing of the stand-in servers (WeatherServer, FotaServer, ApkUpdateServer,
 * GoProCamera): reading query strings and form bodies, and sending text or bytes. JDK only.
 */
final class StandInHttp {

    private StandInHttp() {
    }

    /** The request's host name from the Host header, without a port; "" when absent. */
    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = exchange.getRequestURI().getHost();
        }
        if (host == null) {
            return "";
        }
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(0, end + 1) : host;
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    /** The request line's path and query as sent, for the request logs. */
    static String requestLine(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query);
    }

    /** The raw name=value tokens of a form-encoded text, in order, still encoded. */
    static List<String[]> rawPairs(String form) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (form == null || form.isEmpty()) {
            return pairs;
        }
        for (String token : form.split("&")) {
            if (token.isEmpty()) {
                continue;
            }
            int eq = token.indexOf('=');
            if (eq < 0) {
                pairs.add(new String[] {token, ""});
            } else {
                pairs.add(new String[] {token.substring(0, eq), token.substring(eq + 1)});
            }
        }
        return pairs;
    }

    /** The decoded parameters of a form-encoded text; a repeated name keeps its first value. */
    static Map<String, String> params(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String[] pair : rawPairs(form)) {
            String name = decode(pair[0]);
            if (!params.containsKey(name)) {
                params.put(name, decode(pair[1]));
            }
        }
        return params;
    }

    /** The decoded query parameters of the request. */
    static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /** Form decoding: '+' is a space, %xx a byte; bytes are read as UTF-8. */
    static String decode(String text) {
        return new String(decodeBytes(text), StandardCharsets.UTF_8);
    }

    /** Form decoding to bytes, for values that are bytes rather than text (the camera's p=%01). */
    static byte[] decodeBytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1))
                    && isHex(text.charAt(i + 2))) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** The whole request body (plain or chunked, as the server hands it over). */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static String bodyText(HttpExchange exchange) throws IOException {
        return new String(body(exchange), StandardCharsets.UTF_8);
    }

    /** Sends text; gzip-compressed when asked for and the client accepts it. */
    static void send(HttpExchange exchange, int code, String contentType, String text, boolean gzip)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (gzip && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(packed);
            zip.write(bytes);
            zip.close();
            bytes = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        sendBytes(exchange, code, contentType, bytes);
    }

    static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        send(exchange, code, contentType, text, false);
    }

    /** Sends bytes with their length; a HEAD request or a 204/304 gets the headers alone. */
    static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || code == 204 || code == 304;
        if (noBody) {
            if (bytes != null && bytes.length > 0 && code != 204 && code != 304) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        exchange.close();
    }

    /** Minimal XML text escaping. */
    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
