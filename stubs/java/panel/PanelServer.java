/*
 * Stand-in for the add-on's web panel and for the playlist provider the host app is logged into (an
 * Xtream-style player_api.php), served from one JDK HTTP server bound to 127.0.0.1. Answers are computed
 * from the data files in stubs/data (or the folder named by the system property panel.data) and from the
 * server's own state (phone sessions, added playlists, beats, update reports). Provider account: demo/demo.
 *
 * Panel:    vpns.php, api/device/update.php, update/SHA.apk, api/device/phone.php?act=open|poll|save, phone.php,
 *           add.php, [api/]discover.php (action home, row, search, details, season, person), [api/]subtitles.php
 *           + subs/TAG/FILE, [api/]heartbeat.php, img/KIND/NAME.png.
 * Provider: player_api.php (no action, get_live|vod|series_categories, get_live|vod_streams, get_series,
 *           get_series_info, get_short_epg, get_simple_data_table), xmltv.php,
 *           live/U/P/ID.ts|.m3u8, movie/U/P/ID.mp4|.mkv, series/U/P/ID.mp4 (small byte streams).
 * Host:     app_info.php (the app info its login stores), sports.php (its sports guide's events).
 * Knobs (`knobs`, read on every request):
 *   panel_down=1        every request answers 503
 *   fail=a,b            these answer 500: provider actions (get_vod_streams, get_short_epg ...), panel scripts
 *                       (vpns, update, phone, add, discover, subtitles, heartbeat, xmltv) or discover actions
 *                       (home, row, search, details, season, person)
 *   delay_ms=N          every answer waits N ms first
 *   hold=1              answers wait while this is set (up to 5 s; then delay_ms)
 *   live_count=N        number of live channels (data: live.json count)
 *   page_size=N         Discover row page size (data: catalog.json page_size)
 *   phone_off=1         api/device/phone.php answers {ok:false,error:"off"} (also data: panel.json phone.enabled=false)
 *   phone_expire=1      the next phone request first drops every phone session (their tokens then read "expired")
 *   update_apk=PATH     the APK update.php offers (id = its SHA-256); with none set, no update is offered
 *   update_notes=TEXT, update_force=1   notes and force of that offer (data: panel.json update)
 *   update_mismatch=1   update/SHA.apk serves that APK with its last byte changed, so it no longer matches its id
 *   hb.KEY=VALUE        heartbeat.php answers KEY=VALUE (true/false and integers typed), e.g. hb.more_sources=false,
 *                       hb.discover_nav_title=Explore, hb.message=Hello, hb.message_title=News, hb.expiry_url=http://...
 *   app.KEY=VALUE       app_info.php (the host's app info) answers KEY=VALUE, e.g. app.phone_control=0 (data: panel.json app_info)
 *   ua_block_id=ID, ua_block_agent=TEXT   stream ID answers 403 to a User-Agent containing TEXT (data: live.json ua_block)
 */
package panel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class PanelServer {
    /** Switches that tests and the start set; see the list at the top of this file. */
    public final Map<String, String> knobs = new ConcurrentHashMap<>();
    /** Update reports received, each "mac id state why". */
    public final List<String> updateStates = Collections.synchronizedList(new ArrayList<>());
    /** Heartbeats received, each as its query parameters. */
    public final List<Map<String, String>> beats = Collections.synchronizedList(new ArrayList<>());

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Object>> phones = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> playlists = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final File dir;
    private final Map<String, Object> panel, catalog, live;
    private final HttpServer http;
    private final ExecutorService pool;

    private PanelServer(int port) throws IOException {
        dir = new File(System.getProperty("panel.data", "stubs/data"));
        panel = map(GSON.fromJson(readText("panel.json"), Map.class));
        catalog = map(GSON.fromJson(readText("catalog.json"), Map.class));
        live = map(GSON.fromJson(readText("live.json"), Map.class));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on port (0 = a free port). */
    public static PanelServer start(int port) {
        try { return new PanelServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Every request received so far: "GET /path?query" or "POST /path?query body". */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    public static void main(String[] a) throws InterruptedException {
        PanelServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- plumbing

    private record R(int code, String type, byte[] data) {}

    private void handle(HttpExchange ex) throws IOException {
        R r;
        try {
            String path = ex.getRequestURI().getRawPath().substring(1), query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
            Map<String, String> q = parse(query);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parse(body).forEach(q::putIfAbsent);
            for (int w = 0; w < 500 && knobs.containsKey("hold"); w++) Thread.sleep(10);
            long delay = num(knobs.get("delay_ms"));
            if (delay > 0) Thread.sleep(delay);
            r = "1".equals(knobs.get("panel_down")) ? text(503, "Service Unavailable") : route(ex, path, q, body);
        } catch (Throwable t) {
            r = text(500, String.valueOf(t));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.data.length == 0 ? -1 : r.data.length);
            if (r.data.length > 0) ex.getResponseBody().write(r.data);
        } finally {
            ex.close();
        }
    }

    private R route(HttpExchange ex, String path, Map<String, String> q, String body) throws Exception {
        if (path.startsWith("api/") && !path.startsWith("api/device/")) path = path.substring(4);
        String script = path.replaceAll("^.*/|\\.php$", "");
        if (failing(script) || failing(q.getOrDefault("action", ""))) return text(500, "failed (knob fail)");
        switch (path) {
            case "vpns.php": return json(vpns());
            case "api/device/update.php": return json(update(q));
            case "api/device/phone.php": return json(phone(q, body));
            case "phone.php": return phonePage(q.get("phone"));
            case "add.php": return add(ex.getRequestMethod(), q);
            case "discover.php": return json(discover(q));
            case "subtitles.php": return json(subtitles(q));
            case "heartbeat.php": return json(heartbeat(q));
            case "player_api.php": return provider(q);
            case "xmltv.php": return xmltv(q);
            case "app_info.php": return json(appInfo());
            case "sports.php": return json(sports());
            default: break;
        }
        String[] p = path.split("/");
        if (p.length == 4 && p[0].matches("live|movie|series")) return stream(ex, p);
        if (p.length == 3 && p[0].equals("img") && p[2].endsWith(".png")) return png(p[1], p[2]);
        if (p.length == 3 && p[0].equals("subs")) {
            File f = new File(dir, "subs/" + p[2]);
            if (f.isFile()) return new R(200, p[2].endsWith(".vtt") ? "text/vtt; charset=utf-8"
                    : "application/x-subrip; charset=utf-8", Files.readAllBytes(f.toPath()));
        }
        if (p.length == 2 && p[0].equals("update")) {
            File f = apkFile();
            if (f != null && p[1].equals(sha(f) + ".apk")) {
                byte[] b = Files.readAllBytes(f.toPath());
                if ("1".equals(knobs.get("update_mismatch"))) b[b.length - 1] ^= 1;
                return new R(200, "application/vnd.android.package-archive", b);
            }
        }
        return text(404, "Not found");
    }

    private boolean failing(String name) {
        if (name.isEmpty()) return false;
        for (String f : knobs.getOrDefault("fail", "").split(",")) if (f.trim().equals(name)) return true;
        return false;
    }

    private static R text(int code, String s) { return new R(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    private static R html(int code, String s) { return new R(code, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    private static R json(Object o) { return new R(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }

    private String readText(String rel) throws IOException {
        return new String(Files.readAllBytes(new File(dir, rel).toPath()), StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A map from alternating keys and values, in order. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return o == null ? 0 : Long.parseLong(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha(File f) throws Exception {
        MessageDigest h = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) h.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : h.digest()) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String fmt(long sec, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(sec * 1000L));
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private String img(String kind, String name) { return baseUrl() + "img/" + kind + "/" + name + ".png"; }

    // ---- panel

    private Object vpns() throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object o : list(panel.get("vpns"))) {
            List<Object> v = list(o);
            out.add(m("name", v.get(0), "ovpn", readText("vpn/" + v.get(1)), "username", v.get(2), "password", v.get(3)));
        }
        return m("vpns", out);
    }

    private File apkFile() {
        String p = knobs.get("update_apk");
        return p != null && new File(p).isFile() ? new File(p) : null;
    }

    private Object update(Map<String, String> q) throws Exception {
        if (q.containsKey("state")) {
            updateStates.add(q.getOrDefault("mac", "") + " " + q.getOrDefault("id", "") + " " + q.get("state") + " " + q.getOrDefault("why", ""));
            return m("ok", true);
        }
        File apk = apkFile();
        if (apk == null) return m("ok", true);
        Map<String, Object> cfg = map(panel.get("update"));
        String id = sha(apk);
        return m("ok", true, "upd", m("id", id, "url", baseUrl() + "update/" + id + ".apk",
                "notes", knobs.getOrDefault("update_notes", str(cfg.get("notes"))),
                "force", num(knobs.getOrDefault("update_force", str(cfg.get("force"))))));
    }

    private Object phone(Map<String, String> q, String body) {
        if (knobs.remove("phone_expire") != null) phones.clear();
        if ("1".equals(knobs.get("phone_off")) || Boolean.FALSE.equals(map(panel.get("phone")).get("enabled")))
            return m("ok", false, "error", "off");
        String act = q.getOrDefault("act", "");
        Map<String, Object> in = body.trim().startsWith("{") ? map(GSON.fromJson(body, Map.class)) : m();
        if (act.equals("open")) {
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            Map<String, Object> st = map(in.get("state"));
            phones.put(token, m("mac", str(in.get("mac")), "cats", list(in.get("cats")), "state",
                    m("order", list(st.get("order")), "hidden", list(st.get("hidden")), "locked", list(st.get("locked"))), "pin", "", "v", 0L));
            return m("ok", true, "token", token, "url", baseUrl() + "phone.php?phone=" + token);
        }
        Map<String, Object> s = phones.get(act.equals("save") ? str(in.get("token")) : q.getOrDefault("token", ""));
        if (s == null || act.equals("poll") && !str(s.get("mac")).equals(q.getOrDefault("mac", "")))
            return m("ok", false, "error", "expired");
        synchronized (s) {
            if (act.equals("poll")) return m("ok", true, "v", s.get("v"), "state", s.get("state"), "pin", s.get("pin"));
            if (act.equals("save")) {
                Map<String, Object> st = map(in.get("state")), cur = map(s.get("state"));
                for (String k : new String[]{"order", "hidden", "locked"}) if (st.get(k) instanceof List) cur.put(k, st.get(k));
                s.put("pin", str(in.get("pin")).trim());
                s.put("v", num(s.get("v")) + 1);
                return m("ok", true, "v", s.get("v"));
            }
        }
        return m("ok", false, "error", "unknown act");
    }

    private R phonePage(String token) throws IOException {
        Map<String, Object> s = token == null ? null : phones.get(token);
        if (s == null) return html(404, "<!DOCTYPE html><html><body><h2>This link has expired.</h2>"
                + "<p>Open \"Manage from phone\" on the TV again.</p></body></html>");
        String data;
        synchronized (s) {
            data = GSON.toJson(m("token", token, "cats", s.get("cats"), "state", s.get("state"),
                    "save", baseUrl() + "api/device/phone.php?act=save"));
        }
        return html(200, readText("phone.html").replace("{{DATA}}", data.replace("</", "<\\/")));
    }

    private R add(String method, Map<String, String> q) throws IOException {
        String mac = q.getOrDefault("mac", "").trim(), msg = "";
        List<Map<String, Object>> l = playlists.computeIfAbsent(mac, k -> Collections.synchronizedList(new ArrayList<>()));
        if ("POST".equals(method)) {
            if (mac.isEmpty() || q.getOrDefault("url", "").trim().isEmpty()) msg = "Enter the server URL.";
            else {
                l.add(m("name", q.getOrDefault("name", ""), "url", q.get("url").trim(),
                        "username", q.getOrDefault("username", ""), "password", q.getOrDefault("password", "")));
                msg = "Playlist added. It shows on the TV in a few seconds.";
            }
        }
        List<Map<String, Object>> copy;
        synchronized (l) { copy = new ArrayList<>(l); }
        StringBuilder li = new StringBuilder();
        for (Map<String, Object> p : copy) li.append("<li>").append(esc(str(p.get("name")))).append(" (").append(esc(str(p.get("url")))).append(")</li>");
        return html(200, readText("add.html").replace("{{MAC}}", esc(mac)).replace("{{MSG}}", esc(msg)).replace("{{LIST}}", li));
    }

    private Object heartbeat(Map<String, String> q) {
        beats.add(q);
        Map<String, Object> r = new LinkedHashMap<>(map(panel.get("heartbeat")));
        for (Map.Entry<String, String> k : knobs.entrySet()) {
            if (!k.getKey().startsWith("hb.")) continue;
            String v = k.getValue();
            r.put(k.getKey().substring(3), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v);
        }
        r.put("server_time", now());
        return r;
    }

    /** The host's app info (its own backend's answer after a login), with the app.KEY knobs. */
    private Object appInfo() {
        Map<String, Object> r = new LinkedHashMap<>(map(panel.get("app_info")));
        knobs.forEach((k, v) -> { if (k.startsWith("app.")) r.put(k.substring(4), v); });
        return r;
    }

    /** The host's sports guide events: kick-off (startEpoch) kickoff_min minutes from now, to the minute. */
    private Object sports() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(panel.get("sports"))) {
            Map<String, Object> e = new LinkedHashMap<>(map(o));
            e.put("startEpoch", (now() + num(e.remove("kickoff_min")) * 60) / 60 * 60);
            out.add(e);
        }
        return out;
    }

    private Object subtitles(Map<String, String> q) {
        String imdb = q.getOrDefault("imdb", "");
        List<Object> out = new ArrayList<>();
        boolean known = false;
        for (String t : new String[]{"movie", "tv"}) for (Map<String, Object> x : titles(t)) known |= imdb.equals(x.get("imdb"));
        String tag = imdb + ("series".equals(q.get("type")) ? "-s" + num(q.get("season")) + "e" + num(q.get("episode")) : "");
        if (known) for (Object o : list(panel.get("subtitles"))) {
            List<Object> s = list(o);
            out.add(m("lang", s.get(0), "name", s.get(1), "url", baseUrl() + "subs/" + tag + "/" + s.get(2)));
        }
        return m("subtitles", out);
    }

    // ---- discover

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> titles(String type) {
        return (List<Map<String, Object>>) (List<?>) list(catalog.get("tv".equals(type) ? "shows" : "movies"));
    }

    private static Map<String, Object> byId(List<Map<String, Object>> l, long id) {
        for (Map<String, Object> x : l) if (num(x.get("id")) == id) return x;
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> people() { return (List<Map<String, Object>>) (List<?>) list(catalog.get("people")); }

    private static List<String> genres(Map<String, Object> t) {
        List<String> g = new ArrayList<>();
        for (Object o : list(t.get("genres"))) g.add(str(o));
        return g;
    }

    private Map<String, Object> card(Map<String, Object> t, String type) {
        String key = type + num(t.get("id"));
        return m("id", num(t.get("id")), "type", type, "title", t.get("title"), "year", num(t.get("year")),
                "rating", t.get("rating"), "runtime", num(t.get("runtime")), "genres", String.join(", ", genres(t)),
                "overview", t.get("overview"), "poster", img("poster", key), "backdrop", img("backdrop", key), "imdb", t.get("imdb"));
    }

    private String photo(Map<String, Object> p) { return Boolean.TRUE.equals(p.get("photo")) ? img("person", "p" + num(p.get("id"))) : ""; }

    private boolean plays(Map<String, Object> t, long person) {
        for (Object c : list(t.get("cast"))) if (num(list(c).get(0)) == person) return true;
        return false;
    }

    private Object discover(Map<String, String> q) {
        long id = num(q.get("id"));
        switch (q.getOrDefault("action", "home")) {
            case "home": return m("tab", q.getOrDefault("tab", "home"), "rows", tabRows(q.getOrDefault("tab", "home")));
            case "row": return row(q.getOrDefault("key", ""), Math.max(1, num(q.get("page"))));
            case "search": return search(q.getOrDefault("q", ""));
            case "details": {
                Map<String, Object> d = details("tv".equals(q.get("type")) ? "tv" : "movie", id);
                return d == null ? m("error", "Not found") : m("item", d);
            }
            case "season": return season(id, num(q.get("season")));
            case "person": {
                Map<String, Object> p = person(id);
                return p == null ? m("error", "Not found") : m("person", p);
            }
            default: return m("error", "Unknown action");
        }
    }

    private List<Object> tabRows(String tab) {
        List<String> keys = new ArrayList<>();
        if (tab.equals("movies") || tab.equals("tv")) {
            String t = tab.equals("tv") ? "tv" : "movie";
            keys.add("popular_" + t);
            keys.add("top_" + t);
            TreeSet<String> g = new TreeSet<>();
            for (Map<String, Object> x : titles(t)) g.addAll(genres(x));
            for (String s : g) keys.add("genre_" + t + "_" + s);
        } else {
            keys.addAll(Arrays.asList("trending", "popular_movie", "popular_tv"));
        }
        List<Object> rows = new ArrayList<>();
        for (String k : keys) {
            Map<String, Object> r = row(k, 1);
            if (num(r.get("total")) > 0) rows.add(r);
        }
        return rows;
    }

    /** Row keys: trending, popular_movie|tv (newest first), top_movie|tv and genre_movie|tv_NAME (best rated first). */
    private Map<String, Object> row(String key, long page) {
        String[] k = key.split("_", 3);
        List<Map<String, Object>> all = new ArrayList<>();
        boolean trending = k[0].equals("trending");
        if (trending || k.length > 1) for (String type : new String[]{"movie", "tv"}) {
            if (!trending && !k[1].equals(type)) continue;
            for (Map<String, Object> t : titles(type)) if (k.length < 3 || genres(t).contains(k[2])) all.add(card(t, type));
        }
        String by = k[0].equals("popular") ? "year" : "rating";
        all.sort(Comparator.comparingDouble(c -> -((Number) c.get(by)).doubleValue()));
        String title = trending ? "Trending Now" : k.length == 3 ? k[2]
                : (k[0].equals("top") ? "Top Rated " : "Popular ") + (k.length > 1 && k[1].equals("tv") ? "TV Shows" : "Movies");
        long size = Math.max(1, knobs.containsKey("page_size") ? num(knobs.get("page_size")) : num(catalog.get("page_size")));
        int n = all.size(), pages = (int) Math.max(1, (n + size - 1) / size);
        int from = (int) Math.min(n, (page - 1) * size), to = (int) Math.min(n, page * size);
        return m("key", key, "title", title, "page", page, "pages", pages, "total", n, "items", new ArrayList<>(all.subList(from, to)));
    }

    private Object search(String query) {
        String s = query.trim().toLowerCase();
        List<Object> rows = new ArrayList<>(), items = new ArrayList<>();
        for (String type : new String[]{"movie", "tv"}) {
            List<Object> hits = new ArrayList<>();
            for (Map<String, Object> t : titles(type)) {
                boolean hit = !s.isEmpty() && (str(t.get("title")).toLowerCase().contains(s) || str(t.get("overview")).toLowerCase().contains(s));
                for (Map<String, Object> p : people()) hit |= !s.isEmpty() && plays(t, num(p.get("id"))) && str(p.get("name")).toLowerCase().contains(s);
                if (hit) hits.add(card(t, type));
            }
            if (!hits.isEmpty()) rows.add(m("key", "search_" + type, "title", type.equals("tv") ? "TV Shows" : "Movies", "page", 1, "pages", 1, "items", hits));
            items.addAll(hits);
        }
        return m("query", query, "total", items.size(), "rows", rows, "items", items);
    }

    private Map<String, Object> details(String type, long id) {
        Map<String, Object> t = byId(titles(type), id);
        if (t == null) return null;
        Map<String, Object> d = card(t, type);
        d.put("tagline", str(t.get("tagline")));
        d.put("trailer", str(t.get("trailer")));
        List<Object> castlist = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Object c : list(t.get("cast"))) {
            Map<String, Object> p = byId(people(), num(list(c).get(0)));
            if (p == null) continue;
            names.add(str(p.get("name")));
            castlist.add(m("id", num(p.get("id")), "name", p.get("name"), "role", list(c).get(1), "photo", photo(p)));
        }
        d.put("cast", String.join(", ", names));
        d.put("castlist", castlist);
        if (type.equals("tv")) {
            List<Object> seasons = new ArrayList<>();
            List<Object> counts = list(t.get("seasons"));
            for (int i = 0; i < counts.size(); i++) seasons.add(m("number", i + 1, "name", "Season " + (i + 1), "episodes", num(counts.get(i))));
            d.put("seasons", seasons);
        }
        List<Object> similar = new ArrayList<>();
        for (Map<String, Object> x : titles(type))
            if (x != t && !Collections.disjoint(genres(x), genres(t))) similar.add(card(x, type));
        d.put("rows", Collections.singletonList(m("key", "similar", "title", "More Like This", "items", similar)));
        return d;
    }

    private Object season(long id, long s) {
        Map<String, Object> t = byId(titles("tv"), id);
        List<Object> counts = t == null ? new ArrayList<>() : list(t.get("seasons"));
        if (s < 1 || s > counts.size()) return m("error", "Season not found", "episodes", new ArrayList<>());
        List<Object> eps = new ArrayList<>();
        for (int e = 1; e <= num(counts.get((int) s - 1)); e++)
            eps.add(m("number", e, "episode", e, "season", s, "name", "Episode " + e,
                    "overview", t.get("title") + ", season " + s + ", episode " + e + ".",
                    "still", img("still", "tv" + id + "s" + s + "e" + e), "runtime", 45,
                    "air_date", String.format("%d-%02d-%02d", num(t.get("year")) + s - 1, 1 + (e - 1) / 4, 1 + (e - 1) % 4 * 7)));
        return m("id", id, "season", s, "name", "Season " + s, "episodes", eps);
    }

    private Map<String, Object> person(long id) {
        Map<String, Object> p = byId(people(), id);
        if (p == null) return null;
        List<Object> movies = new ArrayList<>(), tv = new ArrayList<>();
        for (Map<String, Object> t : titles("movie")) if (plays(t, id)) movies.add(card(t, "movie"));
        for (Map<String, Object> t : titles("tv")) if (plays(t, id)) tv.add(card(t, "tv"));
        return m("id", id, "name", p.get("name"), "dept", p.get("dept"), "born", p.get("born"), "died", p.get("died"),
                "place", p.get("place"), "bio", p.get("bio"), "photo", photo(p), "movies", movies, "tv", tv);
    }

    // ---- provider

    private boolean account(String user, String pass) {
        Map<String, Object> a = map(panel.get("account"));
        return str(a.get("username")).equals(user) && str(a.get("password")).equals(pass);
    }

    private R provider(Map<String, String> q) {
        if (!account(q.get("username"), q.get("password"))) return json(m("user_info", m("auth", 0)));
        String cat = q.get("category_id");
        switch (q.getOrDefault("action", "")) {
            case "": {
                Map<String, Object> a = map(panel.get("account"));
                return json(m("user_info", m("username", a.get("username"), "password", a.get("password"), "message", "", "auth", 1,
                        "status", "Active", "exp_date", str(a.get("exp_date")), "is_trial", "0", "active_cons", "0",
                        "created_at", "1700000000", "max_connections", str(a.get("max_connections")),
                        "allowed_output_formats", Arrays.asList("m3u8", "ts")),
                        "server_info", m("url", "127.0.0.1", "port", str(http.getAddress().getPort()),
                        "server_protocol", "http", "timezone", "UTC", "timestamp_now", now(),
                        "time_now", fmt(now(), "yyyy-MM-dd HH:mm:ss"))));
            }
            case "get_live_categories": {
                List<Object> out = new ArrayList<>();
                for (Object o : list(live.get("categories"))) out.add(m("category_id", list(o).get(0), "category_name", list(o).get(1), "parent_id", 0));
                return json(out);
            }
            case "get_vod_categories": return json(genreCats("movie"));
            case "get_series_categories": return json(genreCats("tv"));
            case "get_live_streams": return json(only(channels(), cat));
            case "get_vod_streams": return json(only(vod(), cat));
            case "get_series": return json(only(series(), cat));
            case "get_series_info": return json(seriesInfo(num(q.get("series_id"))));
            case "get_short_epg": case "get_simple_data_table": {
                boolean full = q.get("action").equals("get_simple_data_table");
                List<Object> out = new ArrayList<>();
                long now = now(), sid = num(q.get("stream_id")), limit = q.containsKey("limit") ? num(q.get("limit")) : 4;
                List<Map<String, Object>> chs = channels();
                if (sid >= 1 && sid <= chs.size()) for (Object[] p : programmes(chs.get((int) sid - 1), full ? now - 86400 : now, now + 86400)) {
                    long start = (Long) p[0], stop = (Long) p[1];
                    if (!full && out.size() >= limit) break;
                    Map<String, Object> e = m("id", String.valueOf(sid * 1000000 + start / 60 % 1000000), "epg_id", "1", "title", b64((String) p[2]),
                            "lang", "en", "start", fmt(start, "yyyy-MM-dd HH:mm:ss"), "end", fmt(stop, "yyyy-MM-dd HH:mm:ss"),
                            "description", b64((String) p[3]), "channel_id", chs.get((int) sid - 1).get("epg_channel_id"),
                            "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop));
                    if (full) { e.put("now_playing", start <= now && now < stop ? 1 : 0); e.put("has_archive", 0); }
                    out.add(e);
                }
                return json(m("epg_listings", out));
            }
            default: return json(new ArrayList<>());
        }
    }

    private static List<Map<String, Object>> only(List<Map<String, Object>> l, String cat) {
        if (cat == null || cat.isEmpty()) return l;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : l) if (cat.equals(str(x.get("category_id")))) out.add(x);
        return out;
    }

    /** Provider categories of movies or shows: one per first genre, ids from 10 (movies) or 30 (shows); movies add "4K Movies" (99). */
    private List<Object> genreCats(String type) {
        List<Object> out = new ArrayList<>();
        List<String> g = firstGenres(type);
        for (int i = 0; i < g.size(); i++) out.add(m("category_id", String.valueOf((type.equals("tv") ? 30 : 10) + i), "category_name", g.get(i), "parent_id", 0));
        if (type.equals("movie")) out.add(m("category_id", "99", "category_name", "4K Movies", "parent_id", 0));
        return out;
    }

    private List<String> firstGenres(String type) {
        TreeSet<String> g = new TreeSet<>();
        for (Map<String, Object> t : titles(type)) g.add(genres(t).get(0));
        return new ArrayList<>(g);
    }

    /** Live channels 1..live_count: the named ones first, then filler names cycling through the categories. */
    private List<Map<String, Object>> channels() {
        long n = knobs.containsKey("live_count") ? num(knobs.get("live_count")) : num(live.get("count"));
        List<Object> named = list(live.get("named")), cats = list(live.get("categories"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String name, cat;
            if (i <= named.size()) {
                name = str(list(named.get(i - 1)).get(0));
                cat = str(list(named.get(i - 1)).get(1));
            } else {
                List<Object> c = list(cats.get(i % cats.size()));
                cat = str(c.get(0));
                name = str(live.get("filler")).replace("{prefix}", str(c.get(1)).replaceAll("\\s*\\|.*", "")).replace("{n}", String.valueOf(i));
            }
            out.add(m("num", i, "name", name, "stream_type", "live", "stream_id", i, "stream_icon", img("logo", "ch" + i),
                    "epg_channel_id", name.toLowerCase().replaceAll("[^a-z0-9]", "") + ".tv", "added", "1700000000", "is_adult", "0",
                    "category_id", cat, "category_ids", Collections.singletonList(num(cat)), "custom_sid", "", "tv_archive", 0,
                    "direct_source", "", "tv_archive_duration", 0));
        }
        return out;
    }

    /** Movies as VOD: id 1001+i in the category of their first genre, and a 4K copy 1501+i in "4K Movies". */
    private List<Map<String, Object>> vod() {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> ms = titles("movie");
        List<String> g = firstGenres("movie");
        for (int k = 0; k < 2; k++) for (int i = 0; i < ms.size(); i++) {
            Map<String, Object> t = ms.get(i);
            double rating = ((Number) t.get("rating")).doubleValue();
            out.add(m("num", out.size() + 1, "name", (k == 1 ? "4K | " : "") + t.get("title") + " (" + num(t.get("year")) + ")",
                    "stream_type", "movie", "stream_id", 1001 + 500 * k + i, "stream_icon", img("poster", "movie" + num(t.get("id"))),
                    "rating", str(rating), "rating_5based", rating / 2, "tmdb", num(t.get("id")), "added", String.valueOf(1700000000 + i * 86400),
                    "is_adult", "0", "category_id", k == 1 ? "99" : String.valueOf(10 + g.indexOf(genres(t).get(0))),
                    "container_extension", k == 1 ? "mkv" : "mp4", "custom_sid", "", "direct_source", "", "youtube_trailer", str(t.get("trailer"))));
        }
        return out;
    }

    /** Shows as series: id 2001+i; episode stream ids 30000 + i*1000 + season*100 + episode. */
    private List<Map<String, Object>> series() {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> ss = titles("tv");
        List<String> g = firstGenres("tv");
        for (int i = 0; i < ss.size(); i++) {
            Map<String, Object> t = ss.get(i), d = details("tv", num(t.get("id")));
            double rating = ((Number) t.get("rating")).doubleValue();
            out.add(m("num", i + 1, "name", t.get("title") + " (" + num(t.get("year")) + ")", "series_id", 2001 + i,
                    "cover", d.get("poster"), "plot", t.get("overview"), "cast", d.get("cast"), "director", "",
                    "genre", d.get("genres"), "releaseDate", num(t.get("year")) + "-01-01", "last_modified", "1700000000",
                    "rating", str(rating), "rating_5based", rating / 2, "backdrop_path", Collections.singletonList(d.get("backdrop")),
                    "youtube_trailer", d.get("trailer"), "tmdb", num(t.get("id")), "episode_run_time", "45",
                    "category_id", String.valueOf(30 + g.indexOf(genres(t).get(0)))));
        }
        return out;
    }

    private Object seriesInfo(long sid) {
        List<Map<String, Object>> all = series();
        int i = (int) (sid - 2001);
        if (i < 0 || i >= all.size()) return m("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>());
        Map<String, Object> info = all.get(i), t = titles("tv").get(i);
        List<Object> seasons = new ArrayList<>(), counts = list(t.get("seasons"));
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (int s = 1; s <= counts.size(); s++) {
            long n = num(counts.get(s - 1));
            seasons.add(m("season_number", s, "name", "Season " + s, "episode_count", n, "cover", info.get("cover")));
            List<Object> eps = new ArrayList<>();
            for (int e = 1; e <= n; e++)
                eps.add(m("id", String.valueOf(30000 + i * 1000 + s * 100 + e), "episode_num", e, "season", s,
                        "title", String.format("%s - S%02dE%02d - Episode %d", t.get("title"), s, e, e), "container_extension", "mp4",
                        "info", m("duration_secs", 2700, "duration", "00:45:00", "plot", t.get("title") + ", season " + s + ", episode " + e + ".",
                        "movie_image", img("still", "tv" + num(t.get("id")) + "s" + s + "e" + e))));
            episodes.put(String.valueOf(s), eps);
        }
        return m("seasons", seasons, "info", info, "episodes", episodes);
    }

    /**
     * Programmes {start, stop, title, description} of a channel overlapping [from, to): slots of the category's length
     * aligned to it, titles cycling through the category's shows; on the sports channels the slot holding now is the match.
     */
    private List<Object[]> programmes(Map<String, Object> ch, long from, long to) {
        String cat = str(ch.get("category_id")), name = str(ch.get("name"));
        long len = 60 * Math.max(1, map(live.get("slot")).containsKey(cat) ? num(map(live.get("slot")).get(cat)) : 60);
        List<Object> shows = list(map(live.get("shows")).get(cat));
        if (shows.isEmpty()) shows = Collections.singletonList(name);
        Map<String, Object> sports = map(live.get("sports"));
        boolean match = list(sports.get("channels")).contains(name);
        long now = now(), id = num(ch.get("stream_id"));
        List<Object[]> out = new ArrayList<>();
        // The match channels' slots are aligned so that the one holding now started an hour or so ago.
        long off = match ? (now - len / 2) / 600 * 600 % len : 0;
        for (long t = (from - off) / len * len + off; t < to; t += len) {
            boolean on = match && t <= now && now < t + len;
            String title = on ? str(sports.get("title")) : str(shows.get((int) ((t / len + id) % shows.size())));
            out.add(new Object[]{t, t + len, title, on ? str(sports.get("desc")) : title + "."});
        }
        return out;
    }

    private R xmltv(Map<String, String> q) {
        if (!account(q.get("username"), q.get("password"))) return text(401, "Unauthorized");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"panel stand-in\">\n");
        List<Map<String, Object>> chs = channels();
        for (Map<String, Object> c : chs)
            x.append("<channel id=\"").append(esc(str(c.get("epg_channel_id")))).append("\"><display-name>").append(esc(str(c.get("name"))))
                    .append("</display-name><icon src=\"").append(c.get("stream_icon")).append("\"/></channel>\n");
        long now = now();
        for (Map<String, Object> c : chs) for (Object[] p : programmes(c, now - 7200, now + 43200))
            x.append("<programme start=\"").append(fmt((Long) p[0], "yyyyMMddHHmmss")).append(" +0000\" stop=\"")
                    .append(fmt((Long) p[1], "yyyyMMddHHmmss")).append(" +0000\" channel=\"").append(esc(str(c.get("epg_channel_id"))))
                    .append("\"><title lang=\"en\">").append(esc((String) p[2])).append("</title><desc lang=\"en\">")
                    .append(esc((String) p[3])).append("</desc></programme>\n");
        return new R(200, "application/xml; charset=utf-8", x.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- streams and images

    private R stream(HttpExchange ex, String[] p) throws IOException {
        if (!account(p[1], p[2])) return text(401, "Unauthorized");
        int dot = p[3].lastIndexOf('.');
        String id = dot < 0 ? p[3] : p[3].substring(0, dot), ext = dot < 0 ? "ts" : p[3].substring(dot + 1);
        Map<String, Object> ub = map(live.get("ua_block"));
        String agent = knobs.getOrDefault("ua_block_agent", str(ub.get("agent"))), ua = ex.getRequestHeaders().getFirst("User-Agent");
        if (id.equals(knobs.getOrDefault("ua_block_id", str(ub.get("id")))) && ua != null && !agent.isEmpty() && ua.contains(agent))
            return text(403, "Forbidden");
        long n = num(id);
        boolean known;
        if (p[0].equals("live")) known = n >= 1 && n <= channels().size();
        else if (p[0].equals("movie")) known = vod().stream().anyMatch(v -> num(v.get("stream_id")) == n);
        else {
            int i = (int) (n - 30000) / 1000, s = (int) (n % 1000) / 100, e = (int) (n % 100);
            List<Object> counts = i >= 0 && i < titles("tv").size() && n >= 30000 ? list(titles("tv").get(i).get("seasons")) : new ArrayList<>();
            known = s >= 1 && s <= counts.size() && e >= 1 && e <= num(counts.get(s - 1));
        }
        if (!known) return text(404, "No such stream");
        // Players reload a live HLS playlist (one without #EXT-X-ENDLIST) and expect new segments
        // to appear. This one always lists the single segment ID.ts at media sequence 0, so
        // reloads never bring a new segment. Movie and episode playlists end after that one
        // ten-second segment.
        if (ext.equals("m3u8"))
            return new R(200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n"
                    + id + ".ts\n" + (p[0].equals("live") ? "" : "#EXT-X-ENDLIST\n")).getBytes(StandardCharsets.UTF_8));
        // The player stand-in reads the plain-text lines of stream.txt (tracks, cues, duration: none for live) from the bytes.
        File txt = new File(dir, "stream.txt");
        String info = "\n" + (txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8) : "") + "\n";
        if (p[0].equals("live")) info = info.replaceAll("(?m)^duration=.*\n", "");
        byte[] head = info.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (ext.equals("ts")) {
            // MPEG-TS packets on the null PID 0x1FFF with a running continuity counter; the first ones carry the text.
            for (int k = 0; k < 348; k++) {
                byte[] pk = new byte[188];
                Arrays.fill(pk, (byte) 0xFF);
                pk[0] = 0x47; pk[1] = 0x1F; pk[2] = (byte) 0xFF; pk[3] = (byte) (0x10 | (k & 0x0F));
                if (k * 184 < head.length) System.arraycopy(head, k * 184, pk, 4, Math.min(184, head.length - k * 184));
                o.writeBytes(pk);
            }
            return new R(200, "video/mp2t", o.toByteArray());
        }
        // An ISO-BMFF file: ftyp box, a free box holding the text, then an mdat box of filler bytes.
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        o.writeBytes(ftyp);
        box(o, "free", head.length);
        o.writeBytes(head);
        box(o, "mdat", 32768);
        for (int k = 0; k < 32768; k++) o.write((int) (k * 31 + n) & 0x7F | 0x40);
        // An mkv request gets the same ISO-BMFF bytes with only a Matroska content type. A real
        // Matroska file starts with an EBML header instead, so only the embedded text, not the
        // container, matches the extension.
        return new R(200, ext.equals("mkv") ? "video/x-matroska" : "video/mp4", o.toByteArray());
    }

    private static void box(ByteArrayOutputStream o, String type, int payload) {
        int size = payload + 8;
        o.writeBytes(new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size});
        o.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
    }

    /** A solid placeholder picture whose colour comes from its name, darker in the lower third. */
    private R png(String kind, String file) {
        byte[] b = images.computeIfAbsent(kind + "/" + file, key -> {
            int w = 64, h = 64;
            switch (kind) {
                case "poster": w = 120; h = 180; break;
                case "backdrop": w = 320; h = 180; break;
                case "still": w = 160; h = 90; break;
                default: break;
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            float hue = (key.hashCode() & 0xFFFF) / 65536f;
            int top = Color.HSBtoRGB(hue, 0.55f, 0.75f), low = Color.HSBtoRGB(hue, 0.6f, 0.4f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, y < h * 2 / 3 ? top : low);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
            return o.toByteArray();
        });
        return new R(200, "image/png", b);
    }
}
