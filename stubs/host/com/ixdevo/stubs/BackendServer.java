// Replacement for the app's backend, for runs and tests on this machine.
package com.ixdevo.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The app's backend on this machine: config, lists, proxied and direct search, suggestions, rating,
 * the "api", "record" and web extractors, media files and art, all worked out from /backend.json.
 */
public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Integer> POLLS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;
    private static JsonObject data;

    /**
     * Starts the server once on the port of the backend.url setting and returns its base url. A port
     * already bound (by a start under another class loader) counts as running.
     */
    public static synchronized String start() {
        if (base != null) return base;
        String url = System.getProperty("backend.url", "http://localhost:8777/");
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend.json")) {
            data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", url)).getAsJsonObject();
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
            } catch (BindException e) {
                return base = url;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return base = url;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        base = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            JsonObject config = data.getAsJsonObject("config");
            String version = config.getAsJsonObject("apiConstants").get("clientVersion").getAsString();
            if (path.startsWith("/media/")) {
                String name = path.substring(7);
                if (find(name.substring(0, Math.max(0, name.lastIndexOf('.')))) == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "audio/wav", wav());
                return;
            }
            if (path.startsWith("/art/")) {
                BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[32 * 32];
                Arrays.fill(pixels, path.hashCode() & 0xFFFFFF);
                img.setRGB(0, 0, 32, 32, pixels, 0, 32);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                send(ex, 200, "image/png", out.toByteArray());
                return;
            }
            switch (path) {
                case "/config": json(ex, config); break;
                case "/rating": json(ex, data.get("rating")); break;
                case "/privacy": send(ex, 200, "text/html", data.get("privacy").getAsString()); break;
                case "/ping": json(ex, obj("status", "ok", "service", "backend", "clientVersion", version, "time", System.currentTimeMillis())); break;
                case "/home": home(ex, version); break;
                case "/items": items(ex, q.get("id")); break;
                case "/suggest": suggest(ex, q.get("q")); break;
                case "/extract": extract(ex); break;
                case "/search": search(ex, q, config.getAsJsonObject("apiConstants").get("requestFlagHeader").getAsString()); break;
                case "/record/config":
                    json(ex, obj("downUrl", base + "record/down", "zamankontrol", String.valueOf(System.currentTimeMillis()),
                            "arabulpasskoy", "stub", "birpassbk1", "p1", "fbiprepass2", "p2"));
                    break;
                case "/record/down":
                    String site = base + "record/";
                    json(ex, obj("hash", "key=main", "hash_yedek", "key=backup", "site", site, "site_yedek", site,
                            "site_mp4", site, "site_mp4_yedek", site));
                    break;
                case "/record/fetch": fetch(ex, q); break;
                case "/web":
                    String js = find(q.get("v")) == null ? "extractor.onError('not found');"
                            : "extractor.onProgress(50);extractor.onFinished('" + base + "media/" + q.get("v") + ".mp3');";
                    send(ex, 200, "text/html", "<html><body><script>" + js + "</script></body></html>");
                    break;
                default: send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private static void home(HttpExchange ex, String version) throws IOException {
        Object initial = obj("responseContext", obj("serviceTrackingParams", List.of(obj("service", "CSI",
                "params", List.of(obj("key", "cver", "value", version))))));
        send(ex, 200, "text/html", "<html><head><script>window[\"ytInitialData\"] = " + GSON.toJson(initial)
                + ";</script><script>ytcfg.set({\"INNERTUBE_CONTEXT_CLIENT_VERSION\":\"" + version
                + "\"});</script></head><body></body></html>");
    }

    /** A list or category by id, else the items matching the text. */
    private static void items(HttpExchange ex, String id) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonObject it : catalogue())
            if (it.getAsJsonArray("lists").contains(GSON.toJsonTree(id))) out.add(item(it));
        if (out.isEmpty()) for (JsonObject it : matching(id)) out.add(item(it));
        json(ex, obj("success", !out.isEmpty(), "items", out));
    }

    private static void suggest(HttpExchange ex, String text) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject it : catalogue())
            for (String s : new String[]{str(it, "title"), str(it, "author")})
                if (out.size() < 8 && s.toLowerCase().contains(text.toLowerCase())) out.add(s);
        json(ex, out);
    }

    private static void extract(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String id = body.get("videoId").getAsString();
        if (find(id) == null) {
            json(ex, List.of(obj("success", false, "action", "error")));
            return;
        }
        json(ex, List.of(obj("success", true, "action", "prepare"), obj("success", true, "action", "convert"),
                obj("success", true, "action", "download", "url", base + "media/" + id + "." + body.get("type").getAsString())));
    }

    /** The direct search: pages of pageSize, a continuation after every page with results (an empty page ends), and a correction when nothing matches. */
    private static void search(HttpExchange ex, Map<String, String> q, String flagHeader) throws IOException {
        if (!"1".equals(ex.getRequestHeaders().getFirst(flagHeader))) {
            send(ex, 400, "text/plain", "missing " + flagHeader);
            return;
        }
        List<JsonObject> found = matching(q.get("query"));
        String word = found.isEmpty() ? closest(q.get("query").toLowerCase()) : null;
        if (word != null) found = matching(word);
        int page = q.containsKey("ctoken") ? Integer.parseInt(q.get("ctoken")) : 1;
        int size = data.get("pageSize").getAsInt();
        List<Object> contents = new ArrayList<>();
        if (page == 1 && word != null) contents.add(obj("didYouMeanRenderer", obj("text", word)));
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JsonObject it = found.get(i);
            contents.add(obj("videoRenderer", obj("videoId", str(it, "id"), "title", runs(str(it, "title")),
                    "ownerText", runs(str(it, "author")), "lengthText", obj("simpleText", str(it, "duration")),
                    "thumbnail", obj("thumbnails", List.of(obj("url", art(it)))))));
        }
        Map<String, Object> section = obj("contents", contents);
        if ((page - 1) * size < found.size())
            section.put("continuations", List.of(obj("nextContinuationData",
                    obj("continuation", String.valueOf(page + 1), "clickTrackingParams", "p" + (page + 1)))));
        Object response = page == 1
                ? obj("contents", obj("twoColumnSearchResultsRenderer", obj("primaryContents", obj("sectionListRenderer",
                        obj("contents", List.of(obj("itemSectionRenderer", section)))))))
                : obj("continuationContents", obj("itemSectionContinuation", section));
        json(ex, List.of(obj(), obj("response", response)));
    }

    /** The conversion service's poll: queued, converting, then done, counted per video and type. */
    private static void fetch(HttpExchange ex, Map<String, String> q) throws IOException {
        String v = q.get("v");
        String id = v.substring(v.lastIndexOf("v=") + 2);
        JsonObject it = find(id);
        if (it == null) {
            json(ex, obj("status", "error", "message", "video not found"));
        } else if ("main".equals(q.get("key")) && it.has("mainDisabled") && it.get("mainDisabled").getAsBoolean()) {
            json(ex, obj("status", "error", "message", "main key disabled"));
        } else {
            int n = POLLS.merge(id + "/" + q.getOrDefault("type", "mp3"), 1, Integer::sum);
            String host = base.substring(base.indexOf("//"));
            if (n == 1) json(ex, obj("status", "queued", "step_id", "in_queue", "step_progress", 0, "progress", 0, "timeout", 0));
            else if (n == 2) json(ex, obj("status", "ok", "step_id", "converting", "step_progress", 50, "progress", 50, "timeout", 0));
            else json(ex, obj("status", "ok", "step_id", "done", "ready", true, "progress", 100,
                    "url", host + "media/" + id + ".mp3", "video_url", host + "media/" + id + ".mp4"));
        }
    }

    private static List<JsonObject> catalogue() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("catalogue")) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(String id) {
        for (JsonObject it : catalogue()) if (str(it, "id").equals(id)) return it;
        return null;
    }

    private static List<JsonObject> matching(String text) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : catalogue())
            if ((str(it, "title") + "\n" + str(it, "author")).toLowerCase().contains(text.toLowerCase())) out.add(it);
        return out;
    }

    /** The catalogue word nearest to the text, if within edit distance 2. */
    private static String closest(String text) {
        String best = null;
        int bestDistance = 3;
        for (JsonObject it : catalogue())
            for (String word : (str(it, "title") + " " + str(it, "author")).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                int d = distance(text, word);
                if (d < bestDistance) {
                    best = word;
                    bestDistance = d;
                }
            }
        return best;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private static Object item(JsonObject it) {
        return obj("id", str(it, "id"), "title", str(it, "title"), "uploaderTitle", str(it, "author"),
                "duration", str(it, "duration"), "thumbnailUrl", art(it));
    }

    private static String art(JsonObject it) {
        return base + "art/" + str(it, "id") + ".png";
    }

    private static Object runs(String text) {
        return obj("runs", List.of(obj("text", text)));
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    /** A one-second 440 Hz tone, 8 kHz 16-bit mono WAV. */
    private static byte[] wav() {
        int rate = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate);
        for (int i = 0; i < rate; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
