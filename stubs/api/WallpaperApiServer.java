// Stand-in for the wallpaper API server that Config.MAN ("http://127.0.0.1:8089/api/?") points at.
// JDK only (com.sun.net.httpserver, javax.imageio). Serves, from the posts in stubs/api/posts.tsv:
//   GET  /api/?get_search&order=...&count=N&search=Q&page=P  -> {"status":"ok","count":..,"count_total":..,"pages":..,"posts":[..]}
//   POST /api/?update_view  (form body image_id=ID)          -> {"status":"ok"} / {"status":"failed"}; views kept in memory
//   GET  /images/ID.png (180x320) and /images/thumb/ID.png (90x160) -> PNG of the post's colour bands
// Run alone with: java stubs/api/WallpaperApiServer.java [port]   (default port 8089)
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class WallpaperApiServer {
    private static final int FULL_W = 180, FULL_H = 320, THUMB_W = 90, THUMB_H = 160;
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(thumb/)?(\\d+)\\.png");

    private static final class Post {
        int id;
        String name, upload, type, resolution, size, mime, downloads, featured, tags, categoryId, categoryName;
        final AtomicInteger views = new AtomicInteger();
        int[] colours;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final List<Post> posts;
    private final Map<Integer, Post> byId = new LinkedHashMap<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();

    private WallpaperApiServer(int port, List<Post> posts) throws IOException {
        this.posts = posts;
        for (Post p : posts) {
            byId.put(p.id, p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/api/", this::handleApi);
        server.createContext("/images/", this::handleImage);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "wallpaper-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Binds 127.0.0.1:port, starts serving and returns the server. Data file: stubs/api/posts.tsv. */
    public static WallpaperApiServer start(int port) throws IOException {
        WallpaperApiServer s = new WallpaperApiServer(port, load(Path.of("stubs/api/posts.tsv")));
        s.server.start();
        return s;
    }

    /** Stops serving at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WallpaperApiServer s = start(port);
        System.out.println("Wallpaper API stand-in on http://127.0.0.1:" + s.port + "/api/? (" + s.posts.size() + " posts)");
    }

    // ---- data ----

    private static List<Post> load(Path file) throws IOException {
        List<Post> list = new ArrayList<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) { // line 0 is the header
            String line = lines.get(i);
            if (line.isBlank()) {
                continue;
            }
            String[] c = line.split("\t", -1);
            Post p = new Post();
            p.id = Integer.parseInt(c[0].trim());
            p.name = c[1];
            p.upload = c[2];
            p.type = c[3];
            p.resolution = c[4];
            p.size = c[5];
            p.mime = c[6];
            p.downloads = c[7];
            p.featured = c[8];
            p.tags = c[9];
            p.categoryId = c[10];
            p.categoryName = c[11];
            p.views.set(Integer.parseInt(c[12].trim()));
            String[] hex = c[13].split(",");
            p.colours = new int[hex.length];
            for (int k = 0; k < hex.length; k++) {
                p.colours[k] = Integer.parseInt(hex[k].trim().replace("#", ""), 16);
            }
            list.add(p);
        }
        list.sort(Comparator.comparingInt(p -> p.id));
        return list;
    }

    // ---- /api/ ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(readBody(ex.getRequestBody())));
            String json;
            if (params.containsKey("get_search")) {
                json = search(params, hostOf(ex));
            } else if (params.containsKey("update_view")) {
                json = updateView(params.get("image_id"));
            } else {
                json = "{\"status\":\"failed\"}";
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", "{\"status\":\"failed\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String search(Map<String, String> params, String host) {
        String q = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        String order = params.getOrDefault("order", "").toUpperCase(Locale.ROOT);
        boolean ascending = order.contains("ASC") && !order.contains("DESC");
        int count = parseInt(params.get("count"), 42);
        int page = Math.max(1, parseInt(params.get("page"), 1));

        List<Post> matches = new ArrayList<>();
        for (Post p : posts) {
            if (q.isEmpty()
                    || p.name.toLowerCase(Locale.ROOT).contains(q)
                    || p.tags.toLowerCase(Locale.ROOT).contains(q)
                    || p.categoryName.toLowerCase(Locale.ROOT).contains(q)) {
                matches.add(p);
            }
        }
        matches.sort(ascending ? Comparator.comparingInt((Post p) -> p.id) : Comparator.comparingInt((Post p) -> -p.id));
        int total = matches.size();
        int pages = (total + count - 1) / count;
        long from = (long) (page - 1) * count;
        List<Post> slice = from >= total ? List.of() : matches.subList((int) from, (int) Math.min(total, from + count));

        StringBuilder sb = new StringBuilder();
        sb.append("{\"status\":\"ok\",\"count\":").append(slice.size())
                .append(",\"count_total\":").append(total)
                .append(",\"pages\":").append(pages)
                .append(",\"posts\":[");
        String base = "http://" + host + "/images/";
        for (int i = 0; i < slice.size(); i++) {
            Post p = slice.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('{');
            field(sb, "image_id", String.valueOf(p.id), true);
            field(sb, "image_name", p.name, false);
            field(sb, "image_upload", p.upload, false);
            field(sb, "image_url", base + p.id + ".png", false);
            field(sb, "thumb_url", base + "thumb/" + p.id + ".png", false);
            field(sb, "type", p.type, false);
            field(sb, "resolution", p.resolution, false);
            field(sb, "size", p.size, false);
            field(sb, "mime", p.mime, false);
            field(sb, "downloads", p.downloads, false);
            field(sb, "featured", p.featured, false);
            field(sb, "tags", p.tags, false);
            field(sb, "category_id", p.categoryId, false);
            field(sb, "category_name", p.categoryName, false);
            field(sb, "views", String.valueOf(p.views.get()), false);
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private String updateView(String imageId) {
        Post p = byId.get(parseInt(imageId == null ? null : imageId.trim(), -1));
        if (p == null) {
            return "{\"status\":\"failed\"}";
        }
        p.views.incrementAndGet();
        return "{\"status\":\"ok\"}";
    }

    // ---- /images/ ----

    private void handleImage(HttpExchange ex) throws IOException {
        Matcher m = IMAGE_PATH.matcher(ex.getRequestURI().getPath());
        Post p = m.matches() ? byId.get(parseInt(m.group(2), -1)) : null;
        if (p == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean thumb = m.group(1) != null;
        byte[] png = pngCache.computeIfAbsent(p.id + (thumb ? "t" : "f"),
                k -> bands(p.colours, thumb ? THUMB_W : FULL_W, thumb ? THUMB_H : FULL_H));
        send(ex, 200, "image/png", png);
    }

    /** Horizontal bands of equal height, one per colour, top to bottom. */
    private static byte[] bands(int[] colours, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            int rgb = colours[Math.min(colours.length - 1, y * colours.length / h)];
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    private String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "127.0.0.1:" + port : host.trim();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses a=b&c&d=e (keys without '=' map to ""); later keys win. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void field(StringBuilder sb, String key, String value, boolean first) {
        if (!first) {
            sb.append(',');
        }
        quote(sb, key);
        sb.append(':');
        quote(sb, value);
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
    }
}
