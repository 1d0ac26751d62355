/*
 * Turns a catalogue state into a version-3 JSON string and back. encode keeps only the first 140
 * movies, 150 channels and 20 trending items and flattens the guide into one programme array;
 * decode rebuilds the lists and regroups programmes by channel. decode returns an empty state for
 * an empty string or any other version, and throws JSONException when a version-3 document lacks a
 * required field. On decode, an item is dropped unless every one of its sources passes
 * Providers.sourceAllowed.
 */
package tv.luma.local;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Versioned catalogue snapshot. */
final class CatalogCache {
    static String encode(Providers.Result state) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 3);
        root.put("movies", items(state.movies, 140));
        root.put("channels", items(state.channels, 150));
        root.put("trending", items(state.trending, 20));
        root.put("liveCategories", new JSONObject(state.liveCategories));
        root.put("liveCategory", state.liveCategory);
        // Channel grouping is flattened here; each programme keeps its channel id so decode can
        // regroup it.
        JSONArray guide = new JSONArray();
        for (List<Library.Programme> programmes : state.guide.values()) for (Library.Programme p : programmes) {
            guide.put(new JSONObject().put("channel", p.channelId).put("title", p.title)
                .put("start", p.start).put("end", p.end));
        }
        root.put("guide", guide);
        return root.toString();
    }

    private static JSONArray items(List<Library.Item> source, int limit) throws JSONException {
        JSONArray array = new JSONArray();
        // Taking min of size and limit keeps the first entries and copes with short lists; e.g.
        // 200 movies yields 140, while 30 yields all 30.
        for (Library.Item item : source.subList(0, Math.min(source.size(), limit))) {
            JSONArray sources = new JSONArray();
            for (Library.Source ref : item.sources) sources.put(new JSONObject()
                .put("id", ref.id).put("provider", ref.provider).put("ref", ref.reference));
            array.put(new JSONObject().put("id", item.id).put("title", item.title)
                .put("description", item.description).put("category", item.category)
                .put("runtime", item.runtimeMs).put("live", item.live).put("sources", sources)
                .put("poster", item.poster).put("backdrop", item.backdrop).put("year", item.year)
                .put("rating", item.rating).put("tmdb", item.tmdbId).put("type", item.mediaType));
        }
        return array;
    }

    static Providers.Result decode(String encoded) throws JSONException {
        Providers.Result result = new Providers.Result();
        // An empty string yields an empty result instead of a parse error.
        if (encoded.isEmpty()) return result;
        JSONObject root = new JSONObject(encoded);
        // A missing version reads as 0, so unversioned or older snapshots also come back empty.
        if (root.optInt("version") != 3) return result;
        readItems(root.getJSONArray("movies"), result.movies);
        readItems(root.getJSONArray("channels"), result.channels);
        readItems(root.getJSONArray("trending"), result.trending);
        readMap(root.getJSONObject("liveCategories"), result.liveCategories);
        // optString gives an empty string when the key is absent, which is how a null category
        // ends up, since put with a null value removes the key.
        result.liveCategory = root.optString("liveCategory");
        JSONArray guide = root.getJSONArray("guide");
        for (int i = 0; i < guide.length(); i++) {
            JSONObject p = guide.getJSONObject(i);
            String channel = p.getString("channel");
            // Programmes are appended in array order, so each channel's list keeps the order
            // encode wrote.
            result.guide.computeIfAbsent(channel, ignored -> new ArrayList<>())
                .add(new Library.Programme(channel, p.getString("title"), p.getLong("start"), p.getLong("end")));
        }
        return result;
    }

    private static void readMap(JSONObject source, Map<String, String> target)
        throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next();
            target.put(key, source.getString(key));
        }
    }

    private static void readItems(JSONArray array, List<Library.Item> target)
        throws JSONException {
        // Any missing field throws JSONException and aborts the whole decode rather than skipping
        // one item.
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            JSONArray refs = o.getJSONArray("sources");
            List<Library.Source> sources = new ArrayList<>();
            for (int j = 0; j < refs.length(); j++) {
                JSONObject r = refs.getJSONObject(j);
                sources.add(new Library.Source(r.getString("id"), r.getString("provider"), r.getString("ref")));
            }
            Library.Item item = new Library.Item(o.getString("id"), o.getString("title"),
                o.getString("description"), o.getString("category"), o.getLong("runtime"),
                o.getBoolean("live"), sources, o.getString("poster"), o.getString("backdrop"),
                o.getString("year"), o.getString("rating"), o.getLong("tmdb"),
                o.getString("type"));
            // Cached items are only kept if every source still passes the provider filter.
            if (sources.stream().allMatch(source -> Providers.sourceAllowed(item, source)))
                target.add(item);
        }
    }
}
