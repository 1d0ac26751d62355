/*
 * Robolectric tests that drive MainActivity through its own views against the StubServer, one user
 * flow per test. The server is created once and reused, and each test builds a fresh activity
 * after installing the in-memory keystore provider. Almost every test first calls pair, which
 * enters the server address, reads the code shown on screen, activates it over HTTP and waits for
 * home. The looper runs in PAUSED mode, so posted UI work runs only when until or an explicit
 * idleFor advances it. The helpers find views by their visible text, walking the view tree with
 * collect.
 */
package tv.luma.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import tv.luma.stubs.KeyStoreStub;
import tv.luma.stubs.Launch;
import tv.luma.stubs.StubServer;

/** Each test drives MainActivity as a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {
    /**
     * Static, so the first test starts it and later tests in the class reuse it.
     */
    private static StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        // This must come before buildActivity, because setup() runs the activity's create, start
        // and resume. A repeat addProvider of an installed name returns -1, so calling it before
        // each test is harmless.
        Security.addProvider(new KeyStoreStub());
        if (server == null) server = StubServer.start(0);
        Launch.endpoints(server.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Undoes setup in lifecycle order; the tests that background the activity resume it first so
     * this sequence still fits.
     */
    @After public void end() { controller.pause().stop().destroy(); }

    /**
     * Polls for up to 60 s of wall time. Each round advances the paused main looper by 30 ms and
     * runs what is due, then checks the condition. The 10 ms real sleep gives background threads
     * time to progress. On timeout the failure message lists every visible text.
     */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            if (condition.getAsBoolean()) return;
        }
        fail("Timed out; the screen shows:\n" + screen());
    }

    /**
     * Every TextView's text in tree order, one per line. EditText is a TextView, so typed text
     * appears here too.
     */
    private String screen() {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts.toString();
    }

    /** The first clickable view that is, or holds, a text containing this one. */
    private View find(String text) {
        // One-element array so the lambda can hand back its result.
        View[] found = new View[1];
        collect(activity.getWindow().getDecorView(), new StringBuilder(), view -> {
            if (found[0] != null || !(view instanceof TextView) || !((TextView) view).getText().toString().contains(text)) return;
            // Climbs from the matching text through its parents to the nearest view with a click
            // listener, so a title finds its card. The loop ends at the root, whose parent is not
            // a View.
            for (Object at = view; at instanceof View; at = ((View) at).getParent())
                if (((View) at).hasOnClickListeners()) { found[0] = (View) at; return; }
        });
        return found[0];
    }

    /**
     * Depth-first, parent before children; visit may be null when only the texts are wanted.
     */
    private void collect(View view, StringBuilder texts, java.util.function.Consumer<View> visit) {
        if (visit != null) visit.accept(view);
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, visit);
    }

    /** Clicks the button with this text, or the card that holds it. */
    private void click(String text) throws InterruptedException {
        until(() -> find(text) != null);
        find(text).performClick();
    }

    private void type(String text) throws InterruptedException {
        View[] field = new View[1];
        // Takes the first EditText in tree order, so screens with one field are assumed; with none
        // the cast fails on null.
        collect(activity.getWindow().getDecorView(), new StringBuilder(), view -> { if (field[0] == null && view instanceof EditText) field[0] = view; });
        ((EditText) field[0]).setText(text);
    }

    private void pair() throws Exception {
        type(server.url());
        click("Pair");
        until(() -> screen().contains("Code "));
        // (?s) lets the dots cross line breaks, so the token between "Code " and the next colon is
        // taken from the whole screen; "Code X7:" gives "X7".
        String code = screen().replaceAll("(?s).*Code (\\S+):.*", "$1");
        // Activates the code over HTTP with Network.get; the test then waits for "Trending", which
        // appears only after sign-in.
        Network.get(server.url() + "/activate?code=" + code, "");
        until(() -> screen().contains("Trending"));
    }

    private void play(String title) throws InterruptedException {
        click(title);
        click("Play");
        // Done once the engine accepts a source or stops for good; callers then check which.
        until(() -> activity.engine.isAccepted() || activity.engine.isTerminal());
    }

    @Test public void pairsWithTheDashboardAndRejectsAPublicHttpAddress() throws Exception {
        // A public plain-http address is refused on screen before the valid pairing.
        type("http://example.com");
        click("Pair");
        until(() -> screen().contains("Use an HTTPS dashboard address"));
        pair();
        assertTrue(activity.client.signedIn());
    }

    @Test public void connectionsReachTheAccountVault() throws Exception {
        pair();
        assertEquals(server.url() + "/xtream", activity.vault.get("xtream_server"));
        // After pairing, every AccountClient.KEYS entry holds a value from the server.
        for (String key : AccountClient.KEYS) assertFalse(key, activity.vault.get(key).isEmpty());
    }

    @Test public void homeShowsTheCatalogueAndFallsBackToTheCacheWhenTmdbRefuses() throws Exception {
        pair();
        assertTrue(screen().contains("Night Harbor") && screen().contains("The Quiet Coast"));
        // Spoils the tmdb key so that the next catalogue load is refused while the cached titles
        // stay shown.
        activity.vault.put("tmdb", "wrong");
        click("|UK| NEWS");
        until(() -> screen().contains("Movie and TV catalog: The provider refused the account details."));
        assertTrue(screen().contains("Night Harbor"));
    }

    @Test public void liveTvShowsTheGuideAndChangesCategory() throws Exception {
        pair();
        assertTrue(screen().contains("US: Harbor One") && screen().contains("Now: "));
        click("|UK| NEWS");
        until(() -> screen().contains("UK: Coast News"));
        assertFalse(screen().contains("US: Harbor One"));
        // The chosen live category id is stored in the vault.
        assertEquals("20", activity.vault.get("live_category"));
    }

    @Test public void browsesAndSearchesPageByPage() throws Exception {
        pair();
        click("Browse");
        click("Movies · Popular");
        click("More");
        until(() -> screen().contains("Page 2"));
        click("Home");
        click("Search");
        // Goes into the first text field, the search box.
        type("story");
        click("Movies");
        click("More");
        until(() -> screen().contains("Page 2"));
    }

    @Test public void aShowListsSeasonsAndAnEpisodePlays() throws Exception {
        pair();
        click("The Quiet Coast");
        click("Season 2");
        until(() -> screen().contains("Breakwater"));
        click("Season 1");
        click("S01E02");
        until(() -> activity.engine.isAccepted() || activity.engine.isTerminal());
        assertTrue(activity.engine.isAccepted());
    }

    @Test public void aCatalogueTitleSkipsTheShortClipPlaysAndLeadsContinueWatching() throws Exception {
        pair();
        play("Night Harbor");
        assertTrue(activity.engine.isAccepted());
        assertTrue(activity.engine.events.contains("Skipped a video that was too short"));
        click("Home");
        until(() -> screen().contains("Continue watching"));
        String home = screen();
        // The first occurrence of the title must lie between the "Continue watching" heading and
        // "Trending", so the title now shows first in that row.
        assertTrue(home.indexOf("Continue watching") < home.indexOf("Night Harbor") && home.indexOf("Night Harbor") < home.indexOf("Trending"));
    }

    @Test public void aLiveChannelPlays() throws Exception {
        pair();
        play("US: Harbor One");
        assertTrue(activity.engine.isAccepted());
    }

    @Test public void localTestTitlesRejectTheWarningClipAndFailOver() throws Exception {
        pair();
        play("Duration check");
        assertTrue(activity.engine.isAccepted() && activity.engine.events.contains("Skipped a video that was too short"));
        click("Home");
        play("Broken source");
        assertTrue(activity.engine.isAccepted() && activity.engine.events.contains("Source could not play"));
        click("Home");
        play("Direct playback");
        assertTrue(activity.engine.isAccepted());
        activity.engine.player.seekTo(179_000);
        until(() -> screen().contains("Finished"));
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After backgrounding and returning, a finished title must stay paused.
        assertFalse("a finished title restarted on return", activity.engine.player.getPlayWhenReady());
    }

    @Test public void profilesAreAddedAndSwitchedWithTheirOwnHistory() throws Exception {
        pair();
        play("Direct playback");
        click("Home");
        click("Profiles");
        click("Add");
        // Adding with an empty name shows the length rule first.
        until(() -> screen().contains("Use a profile name with 1–24 characters."));
        type("Kids");
        click("Add");
        click("Kids");
        until(() -> screen().contains("● Kids"));
        assertTrue(activity.profiles.preferences("history").getAll().isEmpty());
        click("Profile 1");
        until(() -> screen().contains("● Profile 1"));
        // Each profile has its own history preferences: Kids starts empty and Profile 1 still
        // holds the earlier play.
        assertTrue(activity.profiles.preferences("history").contains("demo-clean:seen"));
    }

    @Test public void librarySyncBringsAnotherDevicesProgressToAPausedTitle() throws Exception {
        pair();
        play("Direct playback");
        // Stopped, so the title is paused when the synced progress arrives.
        controller.pause().stop();
        // The seen time is a minute ahead of now, so it is later than the local play's.
        JSONObject history = new JSONObject().put("demo-clean:position", 60_000).put("demo-clean:duration", 180_000)
                .put("demo-clean:seen", System.currentTimeMillis() + 60_000).put("demo-clean:completed", false);
        AccountClient.library(server.url(), activity.client.token(), new JSONObject().put("profiles", new org.json.JSONArray()
                .put(new JSONObject().put("id", "default").put("name", "Profile 1").put("history", history).put("titles", new JSONObject()))));
        // Advances the main looper a minute so scheduled work can fetch the upload; the test
        // passes once the player sits within 1 s of 60_000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        until(() -> Math.abs(activity.engine.player.getCurrentPosition() - 60_000) < 1_000);
        // Returns the activity to resumed so end() can pause, stop and destroy it.
        controller.start().resume();
    }

    @Test public void settingsResetFailuresAndSignOut() throws Exception {
        pair();
        play("Duration check");
        click("Home");
        click("Settings");
        click("Reset failed sources");
        assertTrue(activity.profiles.preferences("source_failures").getAll().isEmpty());
        // The token is kept so that after sign-out the server can be shown to refuse it with 401.
        String token = activity.client.token();
        click("Sign out");
        until(() -> screen().contains("Pair this device"));
        assertFalse(activity.client.signedIn());
        assertEquals("", activity.vault.get("rd"));
        try { activity.client.config(server.url(), token); fail(); } catch (Network.Failure e) { assertEquals(401, e.status); }
    }

    @Test public void channelArtworkLoads() throws Exception {
        pair();
        click("US: Harbor One");
        until(() -> screen().contains("Play"));
        View[] art = new View[1];
        // No early stop, so the last Artwork in tree order is taken.
        collect(activity.getWindow().getDecorView(), new StringBuilder(), view -> { if (view instanceof Artwork) art[0] = view; });
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Draws the whole tree on a 1×1 bitmap each round and passes once the Artwork has a
        // drawable.
        until(() -> { activity.getWindow().getDecorView().draw(frame); return ((Artwork) art[0]).getDrawable() != null; });
    }
}
