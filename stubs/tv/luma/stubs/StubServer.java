// Stand-in for the dashboard, TMDB, the torrent index, TorBox, Real-Debrid and the Xtream TV provider, which these
// machines cannot reach, and for the media their links point at: one HTTP server on 127.0.0.1 that computes each
// answer from the request and the data files in stubs/data. Run it from the project root.
package tv.luma.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final Path DATA = Path.of("stubs", "data");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern MAGNET = Pattern.compile("btih:([0-9a-fA-F]{40})");
    private static final Comparator<JSONObject> POPULAR = Comparator.comparingDouble(row -> -row.optDouble("popularity"));
    private static final Comparator<JSONObject> RATED = Comparator.comparingDouble(row -> -row.optDouble("vote_average"));
    private static final Comparator<JSONObject> NEWEST = Comparator.comparing(StubServer::date, Comparator.reverseOrder());
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss '+0000'").withZone(ZoneOffset.UTC);

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final JSONObject account, live;
    private final List<JSONObject> movies = new ArrayList<>(), shows = new ArrayList<>();
    private final Map<String, JSONObject> torrents = new LinkedHashMap<>(), pairings = new HashMap<>(), profiles = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /** TorBox's torrents (id n is hash n - 1); Real-Debrid's (id to hash, and to the selected files); its links. */
    private final List<String> torBox = new ArrayList<>();
    private final Map<String, String> rdHashes = new HashMap<>(), rdLinks = new HashMap<>();
    private final Map<String, TreeSet<Integer>> rdSelected = new HashMap<>();
    private int rdCount;

    record Req(String method, String path, Map<String, String> query, Headers headers, String body) {
        String q(String name) { return query.getOrDefault(name, ""); }
        JSONObject json() throws JSONException { return new JSONObject(body.isBlank() ? "{}" : body); }
        String bearer() {
            String value = headers.getFirst("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
        }
    }

    record Reply(int status, String type, byte[] body, String range) { }

    private StubServer(int port) throws Exception {
        account = load("account.json");
        live = load("live.json");
        JSONObject tmdb = load("tmdb.json");
        for (JSONObject movie : list(tmdb.getJSONArray("movies"))) movies.add(movie.put("media_type", "movie"));
        // Filler films, "<name> <word>", so that the lists and a search for the word run past one page.
        JSONObject more = tmdb.getJSONObject("generated");
        for (int i = 0; i < more.getJSONArray("names").length(); i++) {
            String name = more.getJSONArray("names").getString(i), title = name + " " + more.getString("word");
            movies.add(obj("media_type", "movie", "id", more.getInt("first_id") + i, "title", title, "overview", "A story of " + name + ".",
                    "release_date", (more.getInt("first_year") + i) + "-0" + (1 + i % 9) + "-15", "vote_average", 5 + i * 7 % 40 / 10.0,
                    "popularity", 40 - i, "runtime", 85 + i * 3 % 40, "poster_path", "/" + slug(title) + ".jpg",
                    "backdrop_path", "/" + slug(title) + "-wide.jpg"));
        }
        for (JSONObject show : list(tmdb.getJSONArray("shows"))) shows.add(show.put("media_type", "tv"));
        for (JSONObject torrent : list(new JSONArray(Files.readString(DATA.resolve("torrents.json"))))) {
            long bytes = 0;
            for (JSONObject file : list(torrent.getJSONArray("files"))) bytes += file.getLong("size");
            torrents.put(torrent.getString("hash"), torrent.put("bytes", bytes));
            // The TorBox account already holds the releases cached there, as torrents 1, 2, ... in data order.
            if (cachedAt(torrent, "tb")) torBox.add(torrent.getString("hash"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 at the port, 0 for any free one. */
    public static StubServer start(int port) throws IOException {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The stand-in data could not be read: " + e.getMessage(), e);
        }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The port from args[0], 8080 by default; runs until killed. */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Req r = new Req(exchange.getRequestMethod(), path, params(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            reply = path.startsWith("/tmdb/3/") ? tmdb(r, path.substring(7))
                    : path.equals("/index/v2/search") ? index(r)
                    : path.startsWith("/torbox/v1/api/") ? torBox(r, path.substring(14))
                    : path.startsWith("/rd/rest/1.0/") ? realDebrid(r, path.substring(12))
                    : path.startsWith("/xtream/") ? xtream(r, path.substring(7))
                    : path.startsWith("/media/") ? media(r, path.substring(6)) : dashboard(r, path);
            if (reply == null) reply = text(404, "text/plain", "Not found.");
        } catch (Exception e) {
            reply = text(500, "text/plain", "Stand-in error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.type().startsWith("video/")) exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (reply.range() != null) exchange.getResponseHeaders().set("Content-Range", reply.range());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            out.write(reply.body());
        } catch (IOException ignored) {
            // The client went away early, as players do.
        }
    }

    // ---- helpers

    private static JSONObject load(String name) throws Exception { return new JSONObject(Files.readString(DATA.resolve(name))); }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        if (object != null) object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return out;
    }

    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static Reply text(int status, String type, String body) { return new Reply(status, type, body.getBytes(UTF_8), null); }
    private static Reply json(int status, Object value) { return text(status, "application/json; charset=utf-8", String.valueOf(value)); }
    private static Reply ok(Object value) { return json(200, value); }
    private static Reply error(int status, String message) throws JSONException { return json(status, obj("error", message)); }

    /** The whole bytes, or the one range of a "Range: bytes=a-b" request (206). */
    private static Reply ranged(Req r, byte[] data, String type) {
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(r.headers().getFirst("Range")).trim());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return new Reply(200, type, data, null);
        long size = data.length;
        long from = m.group(1).isEmpty() ? Math.max(0, size - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
        if (from >= size || from > to) return new Reply(416, type, new byte[0], "bytes */" + size);
        return new Reply(206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1), "bytes " + from + "-" + to + "/" + size);
    }

    /** Lower-case words without accents or punctuation: "Café.Étoile.2021" gives cafe, etoile, 2021. */
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        return Arrays.stream(plain.split("[^a-z0-9]+")).filter(word -> !word.isEmpty()).toList();
    }

    /** The groups of the regex when it matches the whole path, else null. */
    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i);
        return groups;
    }

    private static int number(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String slug(String title) { return String.join("-", words(title)); }
    private static String date(JSONObject row) { return row.optString("release_date", row.optString("first_air_date")); }

    // ---- dashboard: pairing, connections, library sync, sign-out

    private synchronized Reply dashboard(Req r, String path) throws Exception {
        String call = r.method() + " " + path;
        if (call.equals("POST /api/device/start")) {
            String name = r.json().optString("name").trim();
            if (name.isEmpty()) return error(400, "A device name is required.");
            JSONObject pairing = obj("id", UUID.randomUUID().toString(), "code", String.format("%06d", RANDOM.nextInt(1_000_000)),
                    "secret", UUID.randomUUID().toString(), "expires", System.currentTimeMillis() + 10 * 60_000);
            pairings.put(pairing.getString("id"), new JSONObject(pairing.toString()).put("name", name));
            return ok(pairing);
        }
        if (call.equals("POST /api/device/poll")) {
            JSONObject body = r.json(), pairing = pairings.get(body.optString("id"));
            if (pairing == null) return error(404, "Unknown pairing.");
            if (!pairing.getString("secret").equals(body.optString("secret"))) return error(403, "Wrong pairing secret.");
            if (System.currentTimeMillis() > pairing.getLong("expires")) return error(410, "This code has expired.");
            if (!pairing.has("token")) return ok(obj("status", "pending"));
            return ok(obj("status", "approved", "accountId", account.getString("accountId"), "email", account.getString("email"),
                    "token", pairing.getString("token")));
        }
        if (call.equals("GET /activate")) {
            // The page where the account's owner approves the code that a device shows.
            for (JSONObject pairing : pairings.values())
                if (pairing.getString("code").equals(r.q("code").trim()) && System.currentTimeMillis() <= pairing.getLong("expires")) {
                    if (!pairing.has("token")) {
                        pairing.put("token", UUID.randomUUID().toString());
                        tokens.add(pairing.getString("token"));
                    }
                    return text(200, "text/html; charset=utf-8", "<!doctype html><p>" + escape(pairing.getString("name"))
                            + " is signed in as " + escape(account.getString("email")) + ".</p>");
                }
            return text(404, "text/html; charset=utf-8", "<!doctype html><p>No device is waiting for this code.</p>");
        }
        if (!path.startsWith("/api/device/")) return null;
        if (!tokens.contains(r.bearer())) return error(401, "Sign in again.");
        switch (call) {
            case "GET /api/device/config":
                JSONObject config = obj("xtream_server", url() + "/xtream");
                for (String key : List.of("rd", "tb", "tmdb", "xtream_user", "xtream_pass")) config.put(key, account.optString(key));
                return ok(config);
            case "POST /api/device/library/sync": return sync(r.json().optJSONArray("profiles"));
            case "POST /api/device/logout":
                tokens.remove(r.bearer());
                return ok(obj("ok", true));
            default: return null;
        }
    }

    /**
     * Merges the sent profiles into the account's: history per title (the key up to its last ':'), the sent group
     * replacing the stored one when its ":seen" is newer; titles united, the sent value winning for the same key;
     * a stored profile keeps its name. Answers all of the account's profiles.
     */
    private Reply sync(JSONArray sent) throws Exception {
        if (sent == null) return error(400, "profiles is required.");
        for (JSONObject profile : list(sent)) {
            if (profile.optString("id").isEmpty()) continue;
            JSONObject stored = profiles.computeIfAbsent(profile.getString("id"), id -> new JSONObject());
            if (!stored.has("id")) stored.put("id", profile.getString("id")).put("name", profile.optString("name"))
                    .put("history", new JSONObject()).put("titles", new JSONObject());
            JSONObject history = stored.getJSONObject("history"), sentHistory = profile.optJSONObject("history");
            Map<String, List<String>> groups = new LinkedHashMap<>();
            for (String key : keys(sentHistory)) groups.computeIfAbsent(title(key), g -> new ArrayList<>()).add(key);
            for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                String title = group.getKey();
                List<String> old = keys(history).stream().filter(key -> title(key).equals(title)).toList();
                if (!old.isEmpty() && sentHistory.optLong(title + ":seen") <= history.optLong(title + ":seen")) continue;
                old.forEach(history::remove);
                for (String key : group.getValue()) history.put(key, sentHistory.get(key));
            }
            for (String key : keys(profile.optJSONObject("titles"))) stored.getJSONObject("titles").put(key, profile.getJSONObject("titles").get(key));
        }
        return ok(obj("profiles", new JSONArray(profiles.values())));
    }

    /** "tmdb:movie:101:seen" belongs to the title "tmdb:movie:101". */
    private static String title(String key) { return key.contains(":") ? key.substring(0, key.lastIndexOf(':')) : key; }

    // ---- TMDB: lists, search, details

    private Reply tmdb(Req r, String path) throws Exception {
        String key = account.getString("tmdb");
        // TMDB takes the v3 key only as the api_key parameter and needs its separate read access
        // token for a Bearer header. This stub accepts the same v3 key in either place.
        if (!key.equals(r.q("api_key")) && !key.equals(r.bearer()))
            return json(401, obj("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key."));
        List<JSONObject> all = new ArrayList<>(movies);
        all.addAll(shows);
        switch (path) {
            case "/trending/all/week": return page(r, all, POPULAR, true);
            case "/movie/popular": return page(r, movies, POPULAR, false);
            case "/tv/popular": return page(r, shows, POPULAR, false);
            case "/movie/top_rated": return page(r, movies, RATED, false);
            case "/tv/top_rated": return page(r, shows, RATED, false);
            case "/movie/now_playing": return page(r, movies, NEWEST, false);
            case "/tv/on_the_air": return page(r, shows, NEWEST, false);
            case "/search/multi": return page(r, search(all, r), POPULAR, true);
            case "/search/movie": return page(r, search(movies, r), POPULAR, false);
            case "/search/tv": return page(r, search(shows, r), POPULAR, false);
            default: break;
        }
        String[] m = match("/(movie|tv)/(\\d+)(?:/season/(\\d+)(?:/episode/(\\d+))?)?", path);
        JSONObject row = null;
        for (JSONObject candidate : m == null ? List.<JSONObject>of() : m[1].equals("tv") ? shows : movies)
            if (String.valueOf(candidate.getLong("id")).equals(m[2])) row = candidate;
        if (row == null || m[1].equals("movie") && m[3] != null) return missing();
        JSONObject detail = copy(row, false);
        if (m[1].equals("movie")) return ok(detail);
        JSONArray seasons = (JSONArray) detail.remove("seasons"), out = new JSONArray();
        if (m[3] == null) {
            for (int s = 1; s <= seasons.length(); s++)
                out.put(obj("season_number", s, "name", "Season " + s, "episode_count", seasons.getJSONArray(s - 1).length()));
            return ok(detail.put("seasons", out).put("episode_run_time", new JSONArray().put(detail.remove("runtime"))));
        }
        int season = Integer.parseInt(m[3]), episode = m[4] == null ? 0 : Integer.parseInt(m[4]);
        if (season < 1 || season > seasons.length() || episode > seasons.getJSONArray(season - 1).length()) return missing();
        List<JSONObject> episodes = list(seasons.getJSONArray(season - 1));
        for (int e = 1; e <= episodes.size(); e++) {
            JSONObject data = episodes.get(e - 1);
            // TMDB gives each episode an id of its own that is unrelated to the show's. This stub
            // derives the id instead, as show id times 1000 plus season times 100 plus episode
            // number. For example, show 200, season 2, episode 3 gets 200000 + 200 + 3 = 200203.
            out.put(obj("id", row.getInt("id") * 1000 + season * 100 + e, "season_number", season, "episode_number", e,
                    "name", data.getString("name"), "overview", data.optString("overview"), "runtime", data.optInt("runtime", row.getInt("runtime")),
                    "still_path", String.format(Locale.ROOT, "/%s-s%02de%02d.jpg", slug(row.getString("name")), season, e),
                    "vote_average", data.optDouble("vote_average", row.getDouble("vote_average"))));
        }
        return ok(episode > 0 ? out.getJSONObject(episode - 1) : obj("season_number", season, "name", "Season " + season, "episodes", out));
    }

    /** Rows whose title or original title holds every word of the query (as the start of a word). */
    private static List<JSONObject> search(List<JSONObject> rows, Req r) {
        List<String> wanted = words(r.q("query"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            boolean movie = row.has("title");
            String title = row.optString(movie ? "title" : "name"), original = row.optString(movie ? "original_title" : "original_name", title);
            if (!wanted.isEmpty() && (holds(title, wanted) || holds(original, wanted))
                    && date(row).startsWith(r.q(movie ? "primary_release_year" : "first_air_date_year"))) found.add(row);
        }
        return found;
    }

    private static boolean holds(String text, List<String> wanted) {
        List<String> have = words(text);
        return wanted.stream().allMatch(word -> have.stream().anyMatch(h -> h.startsWith(word)));
    }

    /** Twenty rows a page, as lists give them: no runtime or seasons, a media type only in mixed lists. */
    private static Reply page(Req r, List<JSONObject> rows, Comparator<JSONObject> order, boolean typed) throws JSONException {
        int page = Math.min(500, Math.max(1, number(r.q("page"), 1)));
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        JSONArray results = new JSONArray();
        for (JSONObject row : sorted.subList(Math.min(sorted.size(), (page - 1) * 20), Math.min(sorted.size(), page * 20))) {
            JSONObject copy = copy(row, typed);
            copy.remove("runtime");
            copy.remove("seasons");
            results.put(copy);
        }
        return ok(obj("page", page, "results", results, "total_pages", Math.max(1, (sorted.size() + 19) / 20), "total_results", sorted.size()));
    }

    private static JSONObject copy(JSONObject row, boolean typed) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        if (!typed) copy.remove("media_type");
        if (copy.has("title") && !copy.has("original_title")) copy.put("original_title", copy.get("title"));
        if (copy.has("name") && !copy.has("original_name")) copy.put("original_name", copy.get("name"));
        return copy;
    }

    private static Reply missing() throws JSONException {
        return json(404, obj("status_code", 34, "status_message", "The resource you requested could not be found."));
    }

    // ---- the torrent index, TorBox, Real-Debrid and the media (torrents.json: "cached" at tb/rd; "short" clips)

    private static boolean cachedAt(JSONObject torrent, String service) {
        return torrent != null && torrent.optJSONArray("cached").toString().contains("\"" + service + "\"");
    }

    /** The files with ids: {id, name, size} from 0 for TorBox, {id, path, bytes} from 1 for Real-Debrid. */
    private static JSONArray files(JSONObject torrent, boolean rd) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> files = torrent == null ? List.of() : list(torrent.getJSONArray("files"));
        for (int i = 0; i < files.size(); i++)
            out.put(rd ? obj("id", i + 1, "path", "/" + files.get(i).getString("name"), "bytes", files.get(i).getLong("size"))
                    : obj("id", i, "name", files.get(i).getString("name"), "size", files.get(i).getLong("size")));
        return out;
    }

    private String mediaUrl(String hash, int file) { return url() + "/media/" + hash + "/" + file; }

    /** Hits holding every word of q, most seeders first, at most s; those without seeders only with &dead. */
    private Reply index(Req r) throws Exception {
        List<String> wanted = words(r.q("q"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : torrents.values())
            if (!wanted.isEmpty() && words(t.getString("title")).containsAll(wanted) && (t.getInt("seeders") > 0 || r.query().containsKey("dead")))
                found.add(t);
        found.sort(Comparator.comparingInt(t -> -t.optInt("seeders")));
        JSONArray hits = new JSONArray();
        for (JSONObject t : found.subList(0, Math.max(0, Math.min(number(r.q("s"), 50), found.size()))))
            hits.put(obj("hash", t.getString("hash"), "title", t.getString("title"), "bytes", t.getLong("bytes"), "seeders", t.getInt("seeders")));
        return ok(obj("hits", hits));
    }

    private synchronized Reply torBox(Req r, String path) throws Exception {
        if (!account.optString("tb").equals(path.equals("/torrents/requestdl") ? r.q("token") : r.bearer())) return json(401, failed("BAD_TOKEN"));
        if (path.equals("/torrents/checkcached")) {
            JSONObject data = new JSONObject();
            for (String hash : r.q("hash").split(",")) {
                JSONObject t = torrents.get(hash.trim().toLowerCase(Locale.ROOT));
                if (cachedAt(t, "tb")) data.put(hash.trim(), obj("name", t.getString("title"), "size", t.getLong("bytes"),
                        "files", r.q("list_files").equals("true") ? files(t, false) : null));
            }
            return ok(obj("success", true, "data", data));
        }
        if (path.equals("/torrents/createtorrent")) {
            Map<String, String> fields = new HashMap<>();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.headers().getFirst("Content-Type")));
            for (String part : boundary.find() ? r.body().split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
                Matcher field = Pattern.compile("(?s)name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n").matcher(part);
                if (field.find()) fields.put(field.group(1), field.group(2));
            }
            Matcher magnet = MAGNET.matcher(fields.getOrDefault("magnet", ""));
            if (!magnet.find()) return json(400, failed("INVALID_MAGNET"));
            String hash = magnet.group(1).toLowerCase(Locale.ROOT);
            if (!cachedAt(torrents.get(hash), "tb") && "true".equals(fields.get("add_only_if_cached"))) return ok(failed("DOWNLOAD_NOT_CACHED"));
            if (!torBox.contains(hash)) torBox.add(hash);
            // TorBox assigns torrent ids of its own. Here an id is the hash's position in the list
            // plus one, so the third distinct hash held gets 3. Sending a hash the list already
            // holds returns its existing id.
            return ok(obj("success", true, "data", obj("torrent_id", torBox.indexOf(hash) + 1)));
        }
        int id = number(r.q(path.equals("/torrents/mylist") ? "id" : "torrent_id"), 0), file = number(r.q("file_id"), -1);
        if (id < 1 || id > torBox.size()) return json(404, failed("Unknown torrent."));
        String hash = torBox.get(id - 1);
        JSONObject t = torrents.get(hash);
        if (path.equals("/torrents/mylist")) return ok(obj("success", true, "data", obj("id", id, "hash", hash,
                "name", t == null ? hash : t.getString("title"), "download_finished", cachedAt(t, "tb"), "files", files(t, false))));
        if (!path.equals("/torrents/requestdl")) return null;
        // TorBox would go on to download an uncached torrent and later serve a link for it. Here a
        // torrent not marked as cached at "tb" stays unfinished on every call. In that case mylist
        // always shows download_finished false and requestdl keeps answering DOWNLOAD_NOT_READY.
        if (!cachedAt(t, "tb")) return ok(failed("DOWNLOAD_NOT_READY"));
        if (file < 0 || file >= t.getJSONArray("files").length()) return json(404, failed("Unknown file."));
        return ok(obj("success", true, "data", mediaUrl(hash, file)));
    }

    private static JSONObject failed(String error) throws JSONException { return obj("success", false, "error", error); }

    private synchronized Reply realDebrid(Req r, String path) throws Exception {
        // Real-Debrid's error bodies carry a numeric error_code as well as the text. Each error in
        // this method gives only the "error" text, so code that branches on error_code finds
        // nothing here.
        if (!account.optString("rd").equals(r.bearer())) return error(401, "bad_token");
        Map<String, String> form = params(r.body());
        if (r.method().equals("POST") && path.equals("/torrents/addMagnet")) {
            Matcher magnet = MAGNET.matcher(form.getOrDefault("magnet", ""));
            if (!magnet.find()) return error(400, "wrong_parameter");
            String id = "SRD" + ++rdCount;
            rdHashes.put(id, magnet.group(1).toLowerCase(Locale.ROOT));
            rdSelected.put(id, new TreeSet<>());
            return json(201, obj("id", id, "uri", url() + "/rd/rest/1.0/torrents/info/" + id));
        }
        if (r.method().equals("POST") && path.equals("/unrestrict/link")) {
            String download = rdLinks.get(form.getOrDefault("link", ""));
            // Real-Debrid's unrestrict answer also holds fields such as id, filename, filesize,
            // mimeType and host. This stub sends only "download" and "streamable", with streamable
            // fixed at 1.
            return download == null ? error(404, "unknown_ressource") : ok(obj("download", download, "streamable", 1));
        }
        String[] m = match("/torrents/(info|selectFiles|delete)/(\\w+)", path);
        String hash = m == null ? null : rdHashes.get(m[2]);
        if (hash == null) return m == null ? null : error(404, "unknown_ressource");
        JSONObject t = torrents.get(hash);
        TreeSet<Integer> selected = rdSelected.get(m[2]);
        JSONArray files = files(t, true), links = new JSONArray();
        switch (r.method() + " " + m[1]) {
            case "GET info":
                // Waiting until files are selected; then downloaded, with a link a selected file, when Real-Debrid has it.
                String status = t == null ? "magnet_conversion" : selected.isEmpty() ? "waiting_files_selection"
                        : cachedAt(t, "rd") ? "downloaded" : "downloading";
                for (JSONObject f : list(files)) f.put("selected", selected.contains(f.getInt("id")) ? 1 : 0);
                for (int f : status.equals("downloaded") ? selected : Set.<Integer>of()) {
                    links.put(url() + "/rd/d/" + m[2] + "F" + f);
                    rdLinks.put(links.getString(links.length() - 1), mediaUrl(hash, f - 1));
                }
                return ok(obj("id", m[2], "hash", hash, "status", status, "files", files, "links", links));
            case "POST selectFiles":
                TreeSet<Integer> chosen = new TreeSet<>();
                for (String f : form.getOrDefault("files", "").split(","))
                    for (int i = 1; i <= files.length(); i++) if (f.equals("all") || f.trim().equals(String.valueOf(i))) chosen.add(i);
                if (chosen.isEmpty()) return error(400, "wrong_parameter");
                selected.clear();
                selected.addAll(chosen);
                return new Reply(204, "text/plain", new byte[0], null);
            case "DELETE delete":
                rdHashes.remove(m[2]);
                return new Reply(204, "text/plain", new byte[0], null);
            default: return null;
        }
    }

    /** /media/<hash>/<file index>: the app's own feature.mp4, or its warning.mp4 for a release marked short. */
    private Reply media(Req r, String path) throws Exception {
        String[] m = match("/(\\w{40})/(\\d{1,4})", path);
        JSONObject t = m == null ? null : torrents.get(m[1]);
        if (t == null || Integer.parseInt(m[2]) >= t.getJSONArray("files").length()) return null;
        Path clip = Path.of("src", "main", "assets", t.optBoolean("short") ? "warning.mp4" : "feature.mp4");
        if (!Files.isReadable(clip)) return error(404, "Missing " + clip + "; run from the project root.");
        return ranged(r, Files.readAllBytes(clip), "video/mp4");
    }

    // ---- Xtream: player API, guide, XMLTV, live streams of live.ts, channel icons (live.json)

    private Reply xtream(Req r, String path) throws Exception {
        JSONArray channels = live.getJSONArray("channels"), rows = new JSONArray();
        String[] m = match("/(?:icon/(\\d+)\\.png|live/([^/]+)/([^/]+)/(\\d+)\\.(m3u8|ts))", path);
        String wanted = m == null ? r.q("stream_id") : m[1] != null ? m[1] : m[4];
        JSONObject channel = null;
        for (JSONObject c : list(channels)) if (c.optString("id").equals(wanted)) channel = c;
        if (m != null && m[1] != null) return channel == null || !channel.has("color") ? null : icon(channel.getString("color"));
        if (m != null) {
            if (!m[2].equals(account.optString("xtream_user")) || !m[3].equals(account.optString("xtream_pass"))) return text(403, "text/plain", "Forbidden.");
            if (channel == null) return null;
            if (m[5].equals("ts")) return ranged(r, Files.readAllBytes(DATA.resolve(live.getString("clip"))), "video/mp2t");
            // A live window of three segments numbered from the clock, each the clip again, so each starts a discontinuity.
            int seconds = live.getInt("segment_seconds");
            long first = System.currentTimeMillis() / 1000 / seconds;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + 3; n++)
                list.append(n > first ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:" + seconds + ".0,\n" + m[4] + ".ts?n=" + n + "\n");
            return text(200, "application/vnd.apple.mpegurl", list.toString());
        }
        boolean signedIn = r.q("username").equals(account.optString("xtream_user")) && r.q("password").equals(account.optString("xtream_pass"));
        long now = System.currentTimeMillis(), slot = live.getLong("slot_minutes") * 60_000;
        if (path.equals("/xmltv.php")) {
            if (!signedIn) return text(401, "text/plain", "Unauthorized.");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
            for (JSONObject c : list(channels)) {
                if (c.optString("epg").isEmpty()) continue;
                String id = escape(c.getString("epg"));
                xml.append("<channel id=\"" + id + "\"><display-name>" + escape(c.getString("name")) + "</display-name></channel>\n");
                // Eight programmes from the one before now.
                for (long n = now / slot - 1; n < now / slot + 7; n++)
                    xml.append("<programme start=\"" + XMLTV.format(Instant.ofEpochMilli(n * slot)) + "\" stop=\"" + XMLTV.format(Instant.ofEpochMilli((n + 1) * slot))
                            + "\" channel=\"" + id + "\"><title lang=\"en\">" + escape(programme(c, n)) + "</title></programme>\n");
            }
            return text(200, "application/xml; charset=utf-8", xml.append("</tv>\n").toString());
        }
        if (!path.equals("/player_api.php")) return null;
        if (!signedIn) return json(r.q("action").isEmpty() ? 200 : 401, obj("user_info", obj("auth", 0)));
        switch (r.q("action")) {
            case "":
                return ok(obj("user_info", obj("auth", 1, "status", "Active", "allowed_output_formats", account.optJSONArray("xtream_formats")),
                        "server_info", obj("url", "127.0.0.1", "timezone", "UTC", "timestamp_now", now / 1000)));
            case "get_live_categories":
                for (JSONObject c : list(live.getJSONArray("categories"))) rows.put(obj("category_id", c.getString("id"), "category_name", c.getString("name")));
                return ok(rows);
            case "get_live_streams":
                for (JSONObject c : list(channels))
                    if (r.q("category_id").isEmpty() || r.q("category_id").equals(c.getString("category")))
                        rows.put(obj("name", c.getString("name"), "stream_id", c.getInt("id"), "category_id", c.getString("category"),
                                "stream_icon", c.has("color") ? url() + "/xtream/icon/" + c.getInt("id") + ".png" : "", "epg_channel_id", c.optString("epg")));
                return ok(rows);
            case "get_short_epg":
                // Programmes of one slot each, aligned to the clock, from the current one on.
                int limit = Math.max(1, Math.min(50, number(r.q("limit"), 4)));
                for (long n = now / slot; channel != null && !channel.optString("epg").isEmpty() && n < now / slot + limit; n++)
                    rows.put(obj("epg_id", channel.getString("epg"), "title", Base64.getEncoder().encodeToString(programme(channel, n).getBytes(UTF_8)),
                            "start_timestamp", String.valueOf(n * slot / 1000), "stop_timestamp", String.valueOf((n + 1) * slot / 1000)));
                return ok(obj("epg_listings", rows));
            default: return null;
        }
    }

    /** The channel's shows take turns, one a slot, so everyone sees the same guide at a given time. */
    private static String programme(JSONObject channel, long slot) throws JSONException {
        return channel.getJSONArray("shows").getString(Math.floorMod(slot, channel.getJSONArray("shows").length()));
    }

    private static Reply icon(String colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, Integer.parseInt(colour.substring(1), 16));
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray(), null);
    }
}
