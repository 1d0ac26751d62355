/*
 * Uploads every known profile's whole history and titles preferences to the account server and
 * merges the answer back into the same per-profile files. The set of known profiles starts as the
 * registry's "name:" entries. It grows through profile(), and again when an answer lists an id not
 * seen before; that id is also written to the registry. sync() and profile() share the object
 * lock, so the map cannot change while an upload is built or an answer applied.
 */
package tv.luma.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each profile's preferences files apart and exchanges every profile's history and titles
 * with the dashboard; a title's history is taken from the answer only when its ":seen" is newer.
 */
final class LibrarySync {
    /**
     * Suffixes of the per-profile preferences files that are uploaded; merge() reads the same two
     * back by name.
     */
    private static final List<String> SYNCED = List.of("history", "titles");

    private final Context base;
    private final SharedPreferences registry;
    /**
     * Profile id to display name; being a TreeMap, profiles are uploaded in id order.
     */
    private final Map<String, String> profiles = new TreeMap<>();

    LibrarySync(Context base, SharedPreferences registry) {
        this.base = base;
        this.registry = registry;
        // Only registry keys of the form "name:<id>" count as profiles; the id is the key with its
        // five-character prefix cut off.
        for (Map.Entry<String, ?> entry : registry.getAll().entrySet())
            if (entry.getKey().startsWith("name:")) profiles.put(entry.getKey().substring(5), String.valueOf(entry.getValue()));
    }

    synchronized void profile(String id, String name) { profiles.put(id, name); }

    SharedPreferences tracked(String profileId, String name) {
        return base.getSharedPreferences("profile_" + profileId + "_" + name, Context.MODE_PRIVATE);
    }

    /**
     * Sends the full local state, not a delta, then applies the answer row by row; a missing
     * "profiles" array or a row without "id" throws, leaving rows already merged in place.
     */
    synchronized void sync(String server, String token) throws Exception {
        JSONArray sent = new JSONArray();
        for (Map.Entry<String, String> profile : profiles.entrySet()) {
            JSONObject row = new JSONObject().put("id", profile.getKey()).put("name", profile.getValue());
            for (String name : SYNCED) row.put(name, new JSONObject(tracked(profile.getKey(), name).getAll()));
            sent.put(row);
        }
        JSONArray answer = AccountClient.library(server, token, new JSONObject().put("profiles", sent)).getJSONArray("profiles");
        for (int i = 0; i < answer.length(); i++) {
            JSONObject row = answer.getJSONObject(i);
            String id = row.getString("id");
            if (!profiles.containsKey(id)) {
                profiles.put(id, row.getString("name"));
                // commit() writes synchronously, so the new profile is stored even if a later row
                // fails.
                registry.edit().putString("name:" + id, row.getString("name")).commit();
            }
            merge(id, row);
        }
    }

    private void merge(String id, JSONObject row) {
        // optJSONObject yields null when a side is absent, which skips that half of the merge.
        JSONObject history = row.optJSONObject("history"), titles = row.optJSONObject("titles");
        SharedPreferences local = tracked(id, "history"), localTitles = tracked(id, "titles");
        SharedPreferences.Editor editor = local.edit();
        if (history != null) for (Iterator<String> keys = history.keys(); keys.hasNext();) {
            String key = keys.next();
            // Each item is driven by its ":seen" stamp; its other keys are read only through it.
            if (!key.endsWith(":seen")) continue;
            String item = key.substring(0, key.length() - 5);
            // Remote wins only when strictly newer, and a missing local stamp counts as 0. With
            // local a:seen 100 and remote 200, a is replaced; with local b:seen 300 and remote
            // 200, b is left alone.
            if (history.optLong(key) <= local.getLong(key, 0)) continue;
            // The four fields are copied together so they stay consistent; a field absent remotely
            // is written as 0 or false.
            editor.putLong(item + ":position", history.optLong(item + ":position"))
                    .putLong(item + ":duration", history.optLong(item + ":duration"))
                    .putLong(key, history.optLong(key))
                    .putBoolean(item + ":completed", history.optBoolean(item + ":completed"));
        }
        editor.commit();
        SharedPreferences.Editor added = localTitles.edit();
        if (titles != null) for (Iterator<String> keys = titles.keys(); keys.hasNext();) {
            String key = keys.next();
            // Titles are only added: an id already stored keeps its local value, so local "mine"
            // stays over remote "theirs" while a new id is copied.
            if (!localTitles.contains(key)) added.putString(key, titles.optString(key));
        }
        added.commit();
    }
}
