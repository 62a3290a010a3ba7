/*
 * One local stand-in for the three servers the app talks to, all on one base URL
 * http://127.0.0.1:<port>: the transit data server (TransitApi), the ad service (AdApi) and
 * Google's Geocoding and Directions web services (MapsApi). Every answer is computed from
 * cities.json (loaded by CityData) and the request. This file holds the entry points, the
 * dispatch by path and the small helpers the three share.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StubServer() {}

    /** Starts the server on 127.0.0.1:port (0 picks a free port) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CityData data = CityData.load();
        TransitApi transit = new TransitApi(data);
        AdApi ads = new AdApi(data);
        MapsApi maps = new MapsApi(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                boolean done = path.startsWith("/maps/api/") ? maps.handle(ex, path)
                        : path.startsWith("/city/") || path.startsWith("/ads/") ? ads.handle(ex, path)
                        : transit.handle(ex, path);
                if (!done) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    // ---- helpers shared by the three services ----

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a JSON body, gzipped when the request's Accept-Encoding allows it. */
    static void json(HttpExchange ex, Object value) throws IOException {
        byte[] body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, 200, "application/json; charset=UTF-8", body);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A cookie's value from the Cookie headers, plain or RFC 2965 style ($Version, quotes). */
    static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq < 0 || !part.substring(0, eq).trim().equals(name)) continue;
                return part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    /** An ordered JSON object from key, value pairs; null values are left out by Gson. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> latLng(double lat, double lng) {
        return obj("lat", round6(lat), "lng", round6(lng));
    }

    static double round6(double v) { return Math.round(v * 1e6) / 1e6; }

    /** Never 0: the app treats a hash of 0 as "nothing received yet". */
    static int hash(Object data) {
        int h = GSON.toJson(data).hashCode();
        return h == 0 ? 1 : h;
    }

    static Color color(String rgb) {
        String[] c = rgb.split(",");
        return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
    }

    /** A placeholder PNG: one solid shape (0 circle, 1 diamond, 2 full rectangle) on transparency. */
    static byte[] png(int w, int h, Color color, int shape) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (shape == 0) g.fillOval(1, 1, w - 2, h - 2);
        else if (shape == 1) g.fillPolygon(new int[] {w / 2, w - 1, w / 2, 0}, new int[] {0, h / 2, h - 1, h / 2}, 4);
        else g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void sendPng(HttpExchange ex, byte[] png) throws IOException {
        send(ex, 200, "image/png", png);
    }
}
