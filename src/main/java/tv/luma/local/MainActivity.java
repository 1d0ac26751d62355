/*
 * Starts on the pairing screen or, when already signed in, opens the account. Opening scopes the
 * vault and profile store to the account and loads connection settings and the catalog; each
 * screen then redraws the single content view. All blocking work goes through background(), which
 * runs it on one worker thread in submission order. It posts the result or the error back to the
 * main thread, where show() writes errors to the current screen's notice line. The playback engine
 * is rebuilt whenever the active profile changes, and a repeating sync runnable exchanges the
 * library until sign-out or destruction removes it.
 */
package tv.luma.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start: pairs the device, opens the signed-in account and builds each screen from plain
 * framework views. Network work runs on one worker thread and its results come back to the main
 * thread.
 */
public final class MainActivity extends Activity {
    /**
     * Blocking step run on the worker; if it throws, the error is shown and Done is not called.
     */
    interface Work<T> { T run() throws Exception; }
    /**
     * Main-thread continuation; an exception thrown here is also shown on the notice line.
     */
    interface Done<T> { void accept(T value) throws Exception; }
    /**
     * Fetches one page, numbered from 1, for pages().
     */
    interface Pages { List<Library.Item> page(int page) throws Exception; }

    /**
     * One thread, so background tasks never overlap and finish in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    AccountClient client;
    Vault vault;
    ProfileStore profiles;
    Providers providers;
    PlaybackEngine engine;
    /**
     * The last loaded catalog; Home redraws from it without reloading, and guide() reads its
     * programme data.
     */
    private Providers.Result result = new Providers.Result();
    private TextView notice, playerStatus, playerEvents;

    /** Every 60 s while signed in: exchange the library, then apply synced progress. */
    private final Runnable sync = new Runnable() {
        @Override public void run() {
            // Rescheduling first keeps the cycle going whatever this round does; only
            // removeCallbacks(sync) or onDestroy ends it.
            main.postDelayed(this, 60_000);
            // Server and token are read on the main thread before the hand-off, so the worker uses
            // the values current at this moment.
            String server = client.server(), token = client.token();
            background(() -> { profiles.librarySync().sync(server, token); return true; },
                    done -> engine.resumeFromSyncedProgress());
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        client = new AccountClient(getApplicationContext());
        // open() is the only place the engine is created, so the lifecycle methods below allow it
        // to be null while pairing.
        if (client.signedIn()) open(); else pairing();
    }

    @Override protected void onStart() {
        super.onStart();
        if (engine != null) engine.setForeground(true);
    }

    @Override protected void onStop() {
        if (engine != null) engine.setForeground(false);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Drops the pending sync and pairing polls before the engine is closed.
        main.removeCallbacksAndMessages(null);
        if (engine != null) engine.close();
        // shutdownNow interrupts a running task; anything it still posts is dropped by the
        // isDestroyed check in background().
        worker.shutdownNow();
        super.onDestroy();
    }

    private <T> void background(Work<T> work, Done<T> done) {
        worker.execute(() -> {
            try {
                T value = work.run();
                // Result and error are delivered only while the activity is alive, since the views
                // they touch belong to it.
                main.post(() -> { if (!isDestroyed()) try { done.accept(value); } catch (Exception e) { show(e); } });
            } catch (Exception e) {
                main.post(() -> { if (!isDestroyed()) show(e); });
            }
        });
    }

    private static String message(Exception e) {
        // IllegalArgumentException carries a message meant for the user, such as a rejected
        // profile name; anything else is mapped by Providers.safeError, so a
        // SocketTimeoutException becomes "Connection timed out.".
        return e instanceof IllegalArgumentException ? e.getMessage() : Providers.safeError(e);
    }

    /**
     * Writes to the notice made by the latest screen(), so an error arriving late lands on the
     * screen now shown.
     */
    private void show(Exception e) { notice.setText(message(e)); }

    /**
     * Each call replaces the whole content view and resets notice, so callers add their views to
     * the returned page.
     */
    private LinearLayout screen(String title, boolean back) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(48, 32, 48, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        text(page, title).setTextSize(24);
        // Home stops playback and redraws from the cached result instead of loading again.
        if (back) button(page, "Home", v -> { engine.stop(); home(result); });
        notice = text(page, "");
        return page;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(action);
        parent.addView(view);
        return view;
    }

    private EditText edit(LinearLayout parent, String value) {
        EditText view = new EditText(this);
        view.setText(value);
        view.setSingleLine();
        parent.addView(view);
        return view;
    }

    /**
     * Returns the inner row, not the scroll view, so views added to it scroll sideways.
     */
    private LinearLayout horizontal(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        parent.addView(scroll);
        return row;
    }

    private void pairing() {
        LinearLayout page = screen("Pair this device", false);
        text(page, "Dashboard address");
        EditText address = edit(page, client.server());
        TextView code = text(page, "");
        // The device model is sent with the typed address; the returned pairing carries the code
        // to show and its expiry.
        button(page, "Pair", v -> background(() -> client.begin(address.getText().toString(), Build.MODEL), pair -> {
            code.setText("Code " + pair.code + ": approve it on your dashboard at " + pair.server);
            poll(pair);
        }));
    }

    private void poll(AccountClient.Pairing pair) {
        main.postDelayed(() -> {
            // Checked before every poll, so polling stops once the wall clock passes the code's
            // expiry.
            if (System.currentTimeMillis() > pair.expires) { notice.setText("The code expired. Pair again."); return; }
            background(() -> {
                JSONObject answer = client.poll(pair);
                // No accountId means not approved yet; false makes the continuation schedule the
                // next poll 3 s later.
                if (!answer.has("accountId")) return false;
                client.accept(pair, answer);
                return true;
            }, approved -> { if (approved) open(); else poll(pair); });
        }, 3_000);
    }

    private void open() {
        // Vault and profiles live in the account-scoped context, while the endpoint overrides
        // below come from the activity's own preferences and are shared by all accounts.
        Context account = AccountClient.scope(getApplicationContext(), client.id());
        vault = new Vault(account);
        profiles = new ProfileStore(account);
        SharedPreferences endpoints = getSharedPreferences("endpoints", MODE_PRIVATE);
        // Each endpoint falls back to its built-in default when no override is stored.
        providers = new Providers(vault, endpoints.getString("rd", Providers.RD), endpoints.getString("tb", Providers.TB),
                endpoints.getString("tmdb", Tmdb.API), endpoints.getString("search", SourceDiscovery.SEARCH));
        engine();
        screen("Loading your library…", false);
        String server = client.server(), token = client.token();
        background(() -> {
            Providers.Result loaded = new Providers.Result();
            // Each step has its own try, so a failed config or sync only adds a message and the
            // catalog still loads.
            try {
                JSONObject config = client.config(server, token);
                Map<String, String> values = new HashMap<>();
                // Every known key is written, absent ones as empty strings, so no stale value is
                // left for a key the answer omits.
                for (String key : AccountClient.KEYS) values.put(key, config.optString(key, ""));
                vault.putAll(values);
            } catch (Exception e) { loaded.messages.add("Connections: " + message(e)); }
            try { profiles.librarySync().sync(server, token); } catch (Exception e) { loaded.messages.add("Library sync: " + message(e)); }
            Providers.Result load = providers.load();
            // Connection and sync messages go ahead of the catalog's own messages.
            load.messages.addAll(0, loaded.messages);
            return load;
        }, this::home);
        // The first periodic sync follows a minute after this initial one.
        main.postDelayed(sync, 60_000);
    }

    private void engine() {
        if (engine != null) engine.close();
        // The engine is bound to the active profile's context, which is why a profile switch
        // rebuilds it.
        engine = new PlaybackEngine(profiles.context(), providers, (message, playing, failed) -> {
            // Updates are dropped unless the play screen is showing; home() clears both fields.
            if (playerStatus == null) return;
            playerStatus.setText(message);
            playerEvents.setText(String.join("\n", engine.events));
        });
    }

    private void home(Providers.Result loaded) {
        result = loaded;
        playerStatus = playerEvents = null;
        LinearLayout page = screen("Luma · " + profiles.name(), false);
        LinearLayout menu = horizontal(page);
        button(menu, "Search", v -> search());
        button(menu, "Browse", v -> browse());
        button(menu, "Profiles", v -> profilesScreen());
        button(menu, "Settings", v -> settings());
        for (String line : loaded.messages) text(page, line);
        row(page, "Continue watching", profiles.titles());
        row(page, "Trending", loaded.trending);
        row(page, "Movies & TV", loaded.movies);
        row(page, "Live TV", loaded.channels);
        LinearLayout categories = horizontal(page);
        for (Map.Entry<String, String> category : loaded.liveCategories.entrySet())
            button(categories, (category.getKey().equals(loaded.liveCategory) ? "● " : "") + category.getValue(), v -> {
                screen("Loading your library…", false);
                background(() -> { vault.put("live_category", category.getKey()); return providers.load(); }, this::home);
            });
        row(page, "Local test", Library.demo());
    }

    private void row(LinearLayout page, String title, List<Library.Item> items) {
        // An empty list adds neither a heading nor a row.
        if (items.isEmpty()) return;
        text(page, title).setTextSize(18);
        LinearLayout row = horizontal(page);
        for (Library.Item item : items) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(8, 8, 8, 8);
            card.setFocusable(true);
            card.setOnClickListener(v -> detail(item));
            Artwork art = new Artwork(this);
            art.load(item.poster, false);
            card.addView(art, new LinearLayout.LayoutParams(200, 300));
            text(card, item.title).setMaxWidth(200);
            if (item.live) text(card, guide(item)).setMaxWidth(200);
            row.addView(card);
        }
    }

    /** The channel's current and next programme. */
    private String guide(Library.Item channel) {
        List<Library.Programme> programmes = result.guide.getOrDefault(channel.id, List.of());
        long now = System.currentTimeMillis();
        // The first programme whose end is still ahead is Now and the following entry is Next, so
        // the list must be in time order. With ends at now−1 h, now+30 min and now+2 h, the second
        // is Now and the third Next. An empty or finished list gives "".
        for (int i = 0; i < programmes.size(); i++) if (programmes.get(i).end > now)
            return "Now: " + programmes.get(i).title + (i + 1 < programmes.size() ? " · Next: " + programmes.get(i + 1).title : "");
        return "";
    }

    private void detail(Library.Item item) {
        LinearLayout page = screen(item.title, true);
        Artwork hero = new Artwork(this);
        hero.loadPosterHero(item.poster);
        page.addView(hero, new LinearLayout.LayoutParams(390, 585));
        text(page, item.year + (item.rating.isEmpty() ? "" : " · ★ " + item.rating));
        text(page, item.description);
        // Anything Tmdb.series rejects gets a single Play button; series instead get season
        // buttons loaded on the worker.
        if (!Tmdb.series(item)) { button(page, "Play", v -> play(item)); return; }
        LinearLayout seasons = horizontal(page);
        LinearLayout episodes = new LinearLayout(this);
        episodes.setOrientation(LinearLayout.VERTICAL);
        page.addView(episodes);
        background(() -> providers.seasons(item), numbers -> {
            // Each season button replaces the episode list with that season's episodes.
            for (int season : numbers) button(seasons, "Season " + season, v -> background(() -> providers.episodes(item, season), list -> {
                episodes.removeAllViews();
                for (Library.Item episode : list) {
                    LinearLayout line = new LinearLayout(this);
                    line.setFocusable(true);
                    line.setOnClickListener(e -> play(episode));
                    Artwork still = new Artwork(this);
                    still.loadStill(episode.backdrop);
                    line.addView(still, new LinearLayout.LayoutParams(320, 180));
                    text(line, episode.title);
                    episodes.addView(line);
                }
            }));
        });
    }

    private void play(Library.Item item) {
        LinearLayout page = screen(item.title, true);
        SurfaceView surface = new SurfaceView(this);
        page.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 540));
        engine.player.setVideoSurfaceView(surface);
        // Status views are assigned before engine.play, so its first callbacks are already shown.
        playerStatus = text(page, "");
        playerEvents = text(page, "");
        // Recording the item feeds the Continue watching row.
        profiles.remember(item);
        engine.play(item);
    }

    private void search() {
        LinearLayout page = screen("Search", true);
        EditText query = edit(page, "");
        LinearLayout kinds = horizontal(page);
        LinearLayout results = results(page);
        String[][] media = {{"All", "multi"}, {"Movies", "movie"}, {"TV", "tv"}};
        for (String[] kind : media)
            button(kinds, kind[0], v -> pages(results, number -> providers.search(query.getText().toString(), number, kind[1]), 1));
    }

    private void browse() {
        LinearLayout page = screen("Browse", true);
        LinearLayout orderings = horizontal(page);
        LinearLayout results = results(page);
        String[][] media = {{"Movies", "movie"}, {"TV", "tv"}}, orders = {{"Popular", "popular"}, {"Top rated", "top_rated"}, {"New", "new"}};
        // Two media kinds times three orders give six buttons.
        for (String[] kind : media) for (String[] order : orders)
            button(orderings, kind[0] + " · " + order[0], v -> pages(results, number -> providers.browse(kind[1], order[1], number), 1));
    }

    private LinearLayout results(LinearLayout page) {
        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        page.addView(results);
        return results;
    }

    /** Shows one page as a row; More appends the next page. */
    private void pages(LinearLayout results, Pages source, int number) {
        background(() -> source.page(number), items -> {
            // Page 1 starts a fresh list; later pages first remove the last child, which is the
            // More button just clicked.
            if (number == 1) results.removeAllViews();
            else results.removeViewAt(results.getChildCount() - 1);
            row(results, "Page " + number, items);
            // An empty page ends paging, since no More button is added.
            if (!items.isEmpty()) button(results, "More", v -> pages(results, source, number + 1));
        });
    }

    private void profilesScreen() {
        LinearLayout page = screen("Profiles", true);
        for (Map.Entry<String, String> profile : profiles.profiles().entrySet())
            button(page, (profile.getKey().equals(profiles.id()) ? "● " : "") + profile.getValue(), v -> {
                // Switching rebuilds the engine for the new profile and redraws this screen with
                // the marker moved.
                profiles.select(profile.getKey());
                engine();
                profilesScreen();
            });
        EditText name = edit(page, "");
        button(page, "Add", v -> {
            try {
                // An invalid name throws IllegalArgumentException, whose message is shown
                // unchanged.
                profiles.add(name.getText().toString());
                profilesScreen();
            } catch (IllegalArgumentException e) { show(e); }
        });
    }

    private void settings() {
        LinearLayout page = screen("Settings", true);
        text(page, "Signed in as " + client.email());
        button(page, "Reset failed sources", v -> {
            engine.resetFailures();
            notice.setText("Failed sources can be tried again.");
        });
        button(page, "Sign out", v -> {
            String server = client.server(), token = client.token();
            // Removed before revoking, so no periodic sync runs with the token being revoked.
            main.removeCallbacks(sync);
            background(() -> {
                // A failed revoke is ignored, so sign-out still clears local data when offline.
                try { AccountClient.revoke(server, token); } catch (Exception ignored) { }
                vault.deactivateAndClear();
                client.clear();
                return true;
            }, done -> {
                engine.close();
                engine = null;
                pairing();
            });
        });
    }
}
