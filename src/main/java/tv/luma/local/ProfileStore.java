/*
 * Keeps a registry of named profiles and the active profile id in the "profiles" preferences,
 * creating a default profile on first use. context() wraps the base context so every
 * getSharedPreferences call goes to LibrarySync.tracked for the profile active when the wrapper
 * was made. Anything built on that wrapper, such as a PlaybackEngine, therefore reads and writes
 * that profile's files. remember() and titles() store single movie entries in the profile's
 * "titles" file and list them newest-seen first using the history ":seen" stamps.
 */
package tv.luma.local;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;

final class ProfileStore {
    private final Context base;
    private final SharedPreferences registry;
    private final LibrarySync sync;
    ProfileStore(Context base) {
        this.base = base;
        this.registry = base.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        // commit() is synchronous, so id() and name() see the default profile immediately.
        if (!registry.contains("active")) registry.edit().putString("active", "default").putString("name:default", "Profile 1").commit();
        this.sync = new LibrarySync(base, registry);
    }
    LibrarySync librarySync() { return sync; }
    String id() { return registry.getString("active", "default"); }
    String name() { return registry.getString("name:" + id(), "Profile 1"); }
    /**
     * Returns profile id to name, sorted by id. The five-character "name:" prefix is stripped from
     * each key.
     */
    Map<String,String> profiles() {
        Map<String,String> result = new TreeMap<>();
        for (Map.Entry<String,?> entry : registry.getAll().entrySet()) if (entry.getKey().startsWith("name:")) result.put(entry.getKey().substring(5), String.valueOf(entry.getValue()));
        return result;
    }
    String add(String name) {
        String cleaned = name.trim();
        // The length limit applies after trimming and counts UTF-16 characters.
        if (cleaned.isEmpty() || cleaned.length() > 24) throw new IllegalArgumentException("Use a profile name with 1–24 characters.");
        String profileId = UUID.randomUUID().toString();
        sync.profile(profileId, cleaned);
        registry.edit().putString("name:" + profileId, cleaned).commit();
        return profileId;
    }
    void select(String profileId) {
        if (!registry.contains("name:" + profileId)) throw new IllegalArgumentException("Unknown profile.");
        registry.edit().putString("active", profileId).commit();
    }
    Context context() {
        final String profileId = id();
        // The profile id is captured when the wrapper is made, so a wrapper keeps its profile even
        // after select() changes the active one.
        return new ContextWrapper(base) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) { return sync.tracked(profileId, name); }
        };
    }
    SharedPreferences preferences(String name) { return context().getSharedPreferences(name, Context.MODE_PRIVATE); }
    void remember(Library.Item item) {
        // Only non-live items whose ids start with "tmdb:" are kept. Each is stored as a one-movie
        // encoded result with an empty source list under its own id, so remembering it again
        // overwrites the entry. JSON errors are dropped.
        if (item.live || !item.id.startsWith("tmdb:")) return;
        try {
            Providers.Result result = new Providers.Result();
            result.movies.add(SourceDiscovery.withSources(item, Collections.emptyList()));
            preferences("titles").edit().putString(item.id, CatalogCache.encode(result)).apply();
        } catch (JSONException ignored) { }
    }
    List<Library.Item> titles() {
        List<Library.Item> items = new ArrayList<>();
        for (Object value : preferences("titles").getAll().values()) if (value instanceof String)
            try { items.addAll(CatalogCache.decode((String) value).movies); } catch (JSONException ignored) { }
        // Titles never seen read 0 and sort last. Undecodable entries were skipped above.
        items.sort(Comparator.comparingLong((Library.Item item) -> preferences("history").getLong(item.id + ":seen", 0)).reversed());
        return items;
    }
}
