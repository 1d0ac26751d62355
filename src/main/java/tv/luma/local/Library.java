/*
 * Defines immutable value types for catalogue entries, their playback sources and guide
 * programmes, plus stateless static helpers that build or describe them. parseCatalog turns a JSON
 * object with an items array into Item objects. Each Item holds Source objects whose reference is
 * either an http or https URL or a torrentId:fileId pair. runtime, video and displayName each work
 * on a single video record or file name. demo returns a fixed three-item list pointing at asset
 * URLs.
 */
package tv.luma.local;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Catalogue and EPG data models plus the helpers that build them. */
public final class Library {
    /**
     * Pairs a source ID with its provider code and a provider-specific reference; parseCatalog
     * builds the IDs as catalog:<itemId>:<index>.
     */
    public static final class Source {
        public final String id, provider, reference;
        public Source(String id, String provider, String reference) { this.id = id; this.provider = provider; this.reference = reference; }
    }

    /**
     * runtimeMs is in milliseconds, and sources is an unmodifiable copy made by List.copyOf, which
     * throws on a null list or a null element.
     */
    public static final class Item {
        public final String id, title, description, category;
        public final long runtimeMs;
        public final boolean live;
        public final java.util.List<Source> sources;
        public final String poster, backdrop, year, rating;
        public final long tmdbId;
        public final String mediaType;

        /**
         * Through the chained constructors, poster, backdrop, year and rating default to empty
         * strings, tmdbId to 0 and mediaType to movie.
         */
        public Item(String id, String title, String description, String category, long runtimeMs, boolean live, java.util.List<Source> sources) {
            this(id, title, description, category, runtimeMs, live, sources, "", "", "", "");
        }

        public Item(String id, String title, String description, String category, long runtimeMs, boolean live, java.util.List<Source> sources, String poster, String backdrop, String year, String rating) {
            this(id, title, description, category, runtimeMs, live, sources, poster, backdrop, year, rating, 0L, "movie");
        }

        public Item(String id, String title, String description, String category, long runtimeMs, boolean live, java.util.List<Source> sources, String poster, String backdrop, String year, String rating, long tmdbId, String mediaType) {
            this.id = id; this.title = title; this.description = description; this.category = category;
            this.runtimeMs = runtimeMs; this.live = live; this.sources = java.util.List.copyOf(sources);
            this.poster = poster; this.backdrop = backdrop; this.year = year; this.rating = rating;
            this.tmdbId = tmdbId; this.mediaType = mediaType;
        }
    }

    /**
     * One guide slot for a channel, running from start to end.
     */
    public static final class Programme {
        public final String channelId, title;
        public final long start, end;
        public Programme(String channelId, String title, long start, long end) {
            this.channelId = channelId; this.title = title; this.start = start; this.end = end;
        }
    }

    /** Parses and validates a bounded catalogue response; any invalid entry rejects the whole catalogue. */
    public static java.util.List<Item> parseCatalog(String json) throws JSONException {
        // getJSONArray throws if items is missing or is not an array, so such a response fails
        // instead of yielding an empty list.
        JSONArray rows = new JSONObject(json).getJSONArray("items");
        // The limit is checked before any row is read, so 501 rows fail even if every row is
        // valid.
        if (rows.length() > 500) throw new JSONException("Catalog is limited to 500 items.");
        java.util.List<Item> items = new java.util.ArrayList<>();
        // Holds the raw IDs seen so far; Set.add returns false on a repeat, so two rows with the
        // same id abort the whole parse.
        var ids = new java.util.HashSet<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String id = row.getString("id");
            if (!ids.add(id)) throw new JSONException("Duplicate item ID.");
            JSONArray refs = row.getJSONArray("sources"); java.util.List<Source> sources = new java.util.ArrayList<>();
            // Only the first 20 source entries are read; any beyond that are ignored rather than
            // rejected.
            for (int j = 0; j < Math.min(refs.length(), 20); j++) {
                // A missing provider counts as direct.
                JSONObject ref = refs.getJSONObject(j); String provider = ref.optString("provider", "direct"), reference;
                // Both numeric IDs are required; torrentId 12 and fileId 3 become the reference
                // 12:3.
                if (provider.equals("tb")) { long torrentId = ref.getLong("torrentId"), fileId = ref.getLong("fileId");
                    if (torrentId < 0 || fileId < 0) throw new JSONException("Invalid TorBox file reference.");
                    reference = torrentId + ":" + fileId; }
                else if (provider.equals("direct") || provider.equals("rd")) {
                    // URI.create throws IllegalArgumentException on a malformed URL, which reaches
                    // the caller as is rather than as a JSONException.
                    reference = ref.getString("url"); String scheme = URI.create(reference).getScheme();
                    // A URL with no scheme, such as a relative path, has a null scheme, fails both
                    // checks and is rejected.
                    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) throw new JSONException("Catalog media must use HTTP or HTTPS.");
                } else throw new JSONException("Unknown source provider.");
                // Source IDs use the row index j, so the second source of item x gets the ID
                // catalog:x:1.
                sources.add(new Source("catalog:" + id + ":" + j, provider, reference));
            }
            // Checked after the loop, so an empty sources array rejects the item and with it the
            // whole catalogue.
            if (sources.isEmpty()) throw new JSONException("An item needs at least one source.");
            // runtimeSeconds must lie between 0 and 86,400 (one day); a missing field gives 0.
            long runtime = row.optLong("runtimeSeconds", 0); if (runtime < 0 || runtime > 86_400) throw new JSONException("Invalid runtime.");
            // Item IDs gain the catalog: prefix, and runtime is stored in milliseconds, so 5,400
            // seconds becomes 5,400,000.
            items.add(new Item("catalog:" + id, row.getString("title"), row.optString("description", "Your connected catalog."),
                    row.optString("category", "YOUR LIBRARY"), runtime * 1_000, row.optBoolean("live", false), sources));
        }
        return items;
    }

    /**
     * Prefers duration_secs when it lies in 1..86,400, else parses an H:MM:SS duration string;
     * anything else, including a two-part value such as 45:10, returns 0.
     */
    public static long runtime(JSONObject video) {
        long seconds = video.optLong("duration_secs", 0); if (seconds > 0 && seconds <= 86_400) return seconds * 1_000;
        String[] clock = video.optString("duration", "").split(":");
        // For example, 1:02:03 gives (3,600 + 120 + 3) * 1,000 = 3,723,000; this path has no
        // one-day cap.
        if (clock.length == 3) try { return ((Long.parseLong(clock[0]) * 3_600 + Long.parseLong(clock[1]) * 60 + Long.parseLong(clock[2])) * 1_000L); }
        catch (NumberFormatException ignored) { }
        return 0;
    }
    /**
     * Returns true for names ending in a listed video extension, in any case, unless sample
     * appears as a separate token.
     */
    public static boolean video(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // sample must start the name or follow a space, dot, underscore, slash or dash, and must
        // be followed by one of those, so movie.sample.mkv is rejected but samples.mkv passes.
        return lower.matches(".*\\.(mkv|mp4|m4v|avi|webm|mov|ts|m3u8)$") && !lower.matches(".*(^|[ ._/-])sample[ ._/-].*");
    }
    /**
     * Keeps the text after the last slash of either kind, strips one trailing video extension and
     * turns dots and underscores into spaces, so dir/My.Film_2020.MKV becomes My Film 2020.
     */
    public static String displayName(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = path.substring(slash + 1).replaceAll("(?i)\\.(mkv|mp4|m4v|avi|webm|mov|ts|m3u8)$", "");
        return name.replace('.', ' ').replace('_', ' ').trim();
    }
    /**
     * Each of the three entries lasts 180,000 ms; the first two place a different asset ahead of
     * feature.mp4, and the last has feature.mp4 as its only source.
     */
    public static java.util.List<Item> demo() {
        return java.util.List.of(
            new Item("demo-recovery", "Duration check", "Reject a short replacement clip and automatically start the next source.", "LOCAL TEST", 180_000, false,
                    java.util.List.of(new Source("demo-warning", "direct", "asset:///warning.mp4"), new Source("demo-feature", "direct", "asset:///feature.mp4"))),
            new Item("demo-failure", "Broken source", "Recover from an unavailable link and start the next source.", "LOCAL TEST", 180_000, false,
                    java.util.List.of(new Source("demo-missing", "direct", "asset:///missing.mp4"), new Source("demo-feature-2", "direct", "asset:///feature.mp4"))),
            new Item("demo-clean", "Direct playback", "Play the bundled three-minute test video.", "LOCAL TEST", 180_000, false,
                    java.util.List.of(new Source("demo-clean", "direct", "asset:///feature.mp4"))));
    }
}
