/*
 * Robolectric tests that run the app classes against a local HttpServer started for each test.
 * Routes map a URI fragment to a canned "status body" answer, and every request is logged, so
 * tests check results as well as how many calls were made. The main looper is paused; until()
 * advances it in steps while polling a condition. URIs containing "hold" keep bytes back until
 * gate opens, which lets tests watch downloads still in flight.
 */
package tv.luma.local;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.luma.local.LogicRulesTest.*;

import android.content.*;
import android.graphics.Bitmap;
import android.media.*;
import android.os.Looper;
import android.util.Base64;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;
import tv.luma.stubs.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AndroidRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The first key contained in the URI wins in insertion order, so specific routes must be added
     * before broader ones.
     */
    final Map<String, String> routes = new LinkedHashMap<>();
    /**
     * hits holds "METHOD URI body" per request and done holds artwork callback results; both are
     * filled from other threads.
     */
    final List<String> hits = new CopyOnWriteArrayList<>(), done = new CopyOnWriteArrayList<>();
    /**
     * Also opened in stop(), so a held response never blocks the server past its test.
     */
    CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    String url, last;
    /**
     * Milliseconds the main looper advances per until() round.
     */
    int step = 40;
    Vault vault;

    @Before public void start() throws Exception {
        Security.addProvider(new KeyStoreStub());
        vault = new Vault(ctx);
        // Port 0 picks a free port; the real one is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String u = x.getRequestURI().toString();
            hits.add(x.getRequestMethod() + " " + u + " " + new String(x.getRequestBody().readAllBytes(), ISO_8859_1));
            // Unmatched URIs answer "404 {}"; a route value is a three-digit status, a space, then
            // the body.
            String r = routes.entrySet().stream().filter(e -> u.contains(e.getKey())).map(Map.Entry::getValue).findFirst().orElse("404 {}");
            // ISO-8859-1 maps each char to one byte, so binary bodies such as PNG or MP4 pass
            // through unchanged.
            byte[] b = r.substring(4).getBytes(ISO_8859_1);
            x.sendResponseHeaders(Integer.parseInt(r.substring(0, 3)), b.length);
            // For a 20-byte body, 19 bytes are sent at first; for a body over 9000 bytes, only the
            // first 9000.
            int head = u.contains("hold") ? Math.min(9000, b.length - 1) : b.length;
            OutputStream out = x.getResponseBody();
            out.write(b, 0, head);
            out.flush();
            // Waits only when bytes were held back; the rest follows once gate opens.
            try { if (head < b.length) gate.await(); } catch (InterruptedException ignored) { }
            out.write(b, head, b.length - head);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() {
        gate.countDown();
        server.stop(0);
        // Drops decoder lookups cached while a fake codec was registered, so later tests do not
        // see it.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    long count(String part) { return hits.stream().filter(h -> h.contains(part)).count(); }
    static String msg(ThrowingRunnable r) { return assertThrows(Exception.class, r).getMessage(); }
    static List<String> titles(List<?> list) {
        List<String> t = new ArrayList<>();
        for (Object o : list) t.add(o instanceof Library.Item ? ((Library.Item) o).title : ((Library.Programme) o).title);
        return t;
    }
    void until(BooleanSupplier condition) throws Exception {
        // Fails after 30 s; each round advances the main looper by step ms so posted callbacks
        // run.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }
    Providers providers() { return new Providers(vault, url, url, url, url + "/search"); }
    /**
     * The space in the user name exercises URL encoding in stream paths.
     */
    void xtream() throws Exception { vault.putAll(Map.of("xtream_server", url + "/", "xtream_user", "a b", "xtream_pass", "p")); }

    @Test public void accountScopeAcceptAndClear() throws Exception {
        AccountClient.scope(ctx, "a-1").getSharedPreferences("x", 0).edit().putString("k", "v").commit();
        // scope prefixes preference names with "account_<id>_".
        assertEquals("v", ctx.getSharedPreferences("account_a-1_x", 0).getString("k", ""));
        // Ids with a path separator, and empty ids, are refused.
        for (String bad : new String[] {"a/1", ""}) assertThrows(IllegalArgumentException.class, () -> AccountClient.scope(ctx, bad));
        AccountClient client = new AccountClient(ctx);
        AccountClient.Pairing pair = new AccountClient.Pairing(url, new JSONObject("{id:'p',code:'c',secret:'s',expires:1}"));
        // An account id with path characters is refused and leaves the client signed out.
        assertThrows(IllegalArgumentException.class, () -> client.accept(pair, new JSONObject("{accountId:'../a',email:'e',token:'t'}")));
        assertFalse(client.signedIn());
        client.accept(pair, new JSONObject("{accountId:'a_1',email:'e',token:'t'}"));
        assertTrue(client.signedIn());
        client.clear();
        assertFalse(client.signedIn());
        // Clearing keeps the server address but drops the email.
        assertEquals(List.of(url, ""), List.of(client.server(), client.email()));
    }

    @Test public void vaultRules() throws Exception {
        vault.putAll(Map.of("a", "1", "b", "2"));
        assertEquals("1", vault.get("a"));
        // An empty value removes the key from the "vault" preferences.
        vault.put("a", "");
        assertFalse(ctx.getSharedPreferences("vault", 0).contains("a"));
        vault.deactivateAndClear();
        new Vault(ctx).put("b", "3");
        // After deactivateAndClear, the old instance no longer sees writes by a new one and
        // refuses its own writes.
        assertEquals("", vault.get("b"));
        assertThrows(IllegalStateException.class, () -> vault.put("c", "4"));
    }

    @Test public void loadFallsBackToCacheAndSafeError() throws Exception {
        Providers.Result cache = new Providers.Result();
        cache.movies.add(item("tmdb:movie:1", "Old", "movie", "", false));
        cache.trending.add(item("tmdb:movie:2", "Hot", "movie", "", false));
        vault.putAll(Map.of("tmdb", "t", "catalog_cache", CatalogCache.encode(cache)));
        routes.put("/trending/all/week", "200 {results:[{id:7,media_type:'movie',title:'New'}]}");
        // The movie catalog fails while trending answers; the expected result is still wholly from
        // the cache, with only the failure reported.
        routes.put("/movie/popular", "503 {}");
        Providers.Result r = providers().load();
        assertEquals(List.of("Old"), titles(r.movies));
        assertEquals(List.of("Hot"), titles(r.trending));
        assertEquals(List.of("Movie and TV catalog: The server answered with HTTP 503."), r.messages);
        assertEquals("Connection timed out.", Providers.safeError(new SocketTimeoutException("x")));
        assertEquals("Could not read this provider. Check its address and account details.", Providers.safeError(new IOException("x")));
    }

    @Test public void liveCategoryByMarkerAndRemembered() throws Exception {
        xtream();
        // Names carry country markers; with nothing saved, the test expects the "|us|" category to
        // be picked.
        routes.put("get_live_categories", "200 [{category_id:'1',category_name:'|UK| News'},{category_id:'2',category_name:'Sport'},{category_id:'3',category_name:'|us| general'}]");
        routes.put("get_live_streams", "200 []");
        routes.put("player_api", "200 {user_info:{auth:1}}");
        assertEquals("3", providers().load().liveCategory);
        // Streams are fetched for the chosen category only, and once.
        assertEquals(1, count("category_id=3"));
        vault.put("live_category", "2");
        assertEquals("2", providers().load().liveCategory);
        vault.put("live_category", "9");
        // A saved id that no longer exists falls back to the default pick.
        assertEquals("3", providers().load().liveCategory);
    }

    static String programme(String channel, long start, long stop, String title) {
        // XMLTV-style timestamps with a numeric zone offset.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme channel='" + channel + "' start='" + f.format(start) + "' stop='" + f.format(stop) + "'><title>" + title + "</title></programme>";
    }

    @Test public void parseGuide() throws Exception {
        long now = System.currentTimeMillis(), hour = 3_600_000;
        // Next runs from now; Just ended 30 min ago; Old ended 61 min ago; channel z has no
        // mapping.
        String xml = "<tv>" + programme("e", now, now + hour, "Next") + programme("e", now - 2 * hour, now - hour / 2, "Just")
                + programme("e", now - 3 * hour, now - hour - 60_000, "Old") + programme("z", now, now + hour, "Other") + "</tv>";
        Map<String, List<Library.Programme>> guide = Providers.parseGuide(xml, Map.of("e", List.of("xc:1", "xc:2")));
        assertEquals(Set.of("xc:1", "xc:2"), guide.keySet());
        // Old and z are dropped, and channel e's list goes to both mapped ids, ordered by start.
        assertEquals(List.of("Just", "Next"), titles(guide.get("xc:2")));
    }

    @Test public void guideForDecodesBase64Titles() throws Exception {
        xtream();
        long s = 1_700_000_000L;
        routes.put("get_short_epg", "200 {epg_listings:[{title:'" + Base64.encodeToString("Nachrichten ü".getBytes("UTF-8"), Base64.NO_WRAP)
                + "',start_timestamp:" + (s + 60) + ",stop_timestamp:" + (s + 120) + "},{title:'News',start_timestamp:" + s + ",end_timestamp:" + (s + 60)
                + "},{title:'Gone',stop_timestamp:" + s + "}]}");
        List<Library.Programme> guide = providers().guideFor(item("xc:5", "C", "movie", "", true));
        assertEquals(List.of("News", "Nachrichten ü"), titles(guide));
        // end_timestamp is accepted like stop_timestamp, and seconds become milliseconds: (s + 60)
        // × 1000.
        assertEquals((s + 60) * 1000, guide.get(0).end);
    }

    @Test public void resolveRdTbAndXtream() throws Exception {
        xtream();
        vault.putAll(Map.of("rd", "r", "tb", "k"));
        routes.put("/unrestrict/link", "200 {download:'http://cdn/rd.mp4'}");
        // The tb reference "12:3" is expected to arrive as torrent_id=12 and file_id=3;
        // success:false must become a refusal.
        routes.put("torrent_id=12&file_id=3", "200 {success:true,data:'http://cdn/tb.mp4'}");
        routes.put("torrent_id=13", "200 {success:false}");
        Providers p = providers();
        assertEquals("http://cdn/rd.mp4", p.resolve(src("rd", "https://h/f?x=1")));
        assertEquals("http://cdn/tb.mp4", p.resolve(src("tb", "12:3")));
        assertEquals("Provider refused playback.", msg(() -> p.resolve(src("tb", "13:1"))));
        // The user name appears form-encoded in the built stream URL.
        assertEquals(url + "/live/a+b/p/7.m3u8", p.resolve(src("xtream", "7.m3u8")));
    }

    @Test public void tmdbEnrichEpisodeAndNoMatch() throws Exception {
        vault.put("tmdb", "t");
        routes.put("/search/tv", "200 {results:[{id:4,name:'Other'},{id:5,name:'Sh\\u00f4w'}]}");
        routes.put("/tv/5/season/1/episode/2", "200 {name:'Pilot',runtime:42}");
        // The show's own runtime of 60 is also served; the expected 2,520,000 ms is the episode's
        // 42 minutes.
        routes.put("/tv/5?", "200 {name:'Show',runtime:60}");
        // The only movie hit is from 2018, so "Film 2019" must not match and enrich returns the
        // same object.
        routes.put("/search/movie", "200 {results:[{id:8,title:'Film',release_date:'2018-01-01'}]}");
        Tmdb tmdb = new Tmdb(vault, url);
        Library.Item e = tmdb.enrich(item("x", "Show.S01E02.mkv", "movie", "", false));
        // The file name yields season 1, episode 2, and id 5 is chosen over "Other".
        assertEquals(List.of(2_520_000L, "Show · S01E02 · Pilot", 5L, "tv"), List.of(e.runtimeMs, e.title, e.tmdbId, e.mediaType));
        Library.Item film = item("y", "Film 2019", "movie", "", false);
        assertSame(film, tmdb.enrich(film));
    }

    @Test public void discoveryFindMessagesAndRealDebridCleanup() throws Exception {
        SourceDiscovery d = new SourceDiscovery(vault, url, url, url + "/search");
        Library.Item film = item("f", "Film", "movie", "2019", false);
        vault.put("tb", "k");
        routes.put("/search?", "200 {hits:[]}");
        routes.put("/torrents/checkcached", "200 {success:true,data:{}}");
        assertEquals("No matching sources were found for this title. Try again later.", msg(() -> d.find(film, () -> true)));
        String hash = "a".repeat(40);
        routes.put("/search?", "200 {hits:[{hash:'" + hash + "',title:'Film.2019.1080p'}]}");
        assertEquals("No ready-to-play source was found. Try again later.", msg(() -> d.find(film, () -> true)));
        vault.put("rd", "r");
        routes.put("/torrents/addMagnet", "200 {id:'T1'}");
        routes.put("/torrents/info/T1", "200 {status:'downloading',files:[{id:1,path:'/Film.2019.mkv',bytes:5}],links:[]}");
        // Broad catch-all added after "/torrents/info/T1" so the specific route still wins.
        routes.put("/torrents/", "200 {}");
        Library.Source rd = new Library.Source("s", "rd", "{hash:'" + hash + "',title:'Film',year:'2019',type:'movie'}");
        assertEquals("This Real-Debrid source is not ready to stream.", msg(() -> d.resolve(rd, () -> true)));
        // A torrent still downloading is deleted again after the refusal.
        assertEquals(1, count("DELETE /torrents/delete/T1"));
    }

    @Test public void profileRules() throws Exception {
        ProfileStore p = new ProfileStore(ctx);
        // Blank names and names longer than 24 characters are refused.
        for (String bad : new String[] {"   ", "x".repeat(25)}) assertThrows(IllegalArgumentException.class, () -> p.add(bad));
        // Surrounding spaces are trimmed before the length check, so this 24-character name is
        // accepted.
        String id = p.add(" " + "k".repeat(24) + " ");
        assertEquals("k".repeat(24), p.profiles().get(id));
        assertThrows(IllegalArgumentException.class, () -> p.select("nobody"));
        p.select(id);
        for (String t : new String[] {"tmdb:movie:1", "tmdb:movie:2", "catalog:3"}) p.remember(item(t, t, "movie", "", false));
        p.remember(item("tmdb:tv:4", "live", "tv", "", true));
        p.preferences("history").edit().putLong("tmdb:movie:1:seen", 5).putLong("tmdb:movie:2:seen", 9).commit();
        // Only the two items with a :seen time are listed, the later one (9) first.
        assertEquals(List.of("tmdb:movie:2", "tmdb:movie:1"), titles(p.titles()));
    }

    @Test public void librarySyncRoundTrip() throws Exception {
        ProfileStore p = new ProfileStore(ctx);
        // Local a is older than the server's (100 vs 200); local b is newer (300 vs 200).
        p.preferences("history").edit().putLong("a:seen", 100).putLong("a:position", 5).putLong("b:seen", 300).putLong("b:position", 7).commit();
        p.preferences("titles").edit().putString("t1", "mine").commit();
        routes.put("/api/device/library/sync", "200 {profiles:[{id:'default',name:'Profile 1',history:{'a:seen':200,'a:position':50,'a:duration':90,"
                + "'a:completed':true,'b:seen':200,'b:position':70},titles:{t1:'theirs',t2:'new'}},{id:'p2',name:'Kid',history:{},titles:{}}]}");
        p.librarySync().sync(url, "tok");
        SharedPreferences h = p.preferences("history");
        assertEquals(List.of(50L, 90L, true, 7L, 300L), List.of(h.getLong("a:position", 0), h.getLong("a:duration", 0),
                h.getBoolean("a:completed", false), h.getLong("b:position", 0), h.getLong("b:seen", 0)));
        assertEquals(Map.of("t1", "mine", "t2", "new"), p.preferences("titles").getAll());
        assertEquals("Kid", p.profiles().get("p2"));
        // The first request carries local position 5, so the upload happens before the answer is
        // merged.
        assertTrue(hits.get(0).contains("\"a:position\":5"));
    }

    /**
     * Records the name, whether a bitmap arrived, and whether a failure was marked retryable.
     */
    ArtworkLoader.Callback done(String name) { return (bitmap, retryable) -> done.add(name + (bitmap != null) + retryable); }

    @Test public void artworkSharedJobCancelRetryAndDiskCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // "/hold" matches both hold1 and hold2, whose answers wait on gate.
        for (String s : new String[] {"/hold", "/img"}) routes.put(s, "200 " + png.toString(ISO_8859_1));
        ArtworkLoader loader = ArtworkLoader.get(ctx);
        String one = url + "/hold1", two = url + "/hold2";
        ArtworkLoader.Subscription a = loader.request(one, 100, done("a"));
        // Same URL and size as a, so b is expected to share a's job; cancelling a must not stop
        // it.
        loader.request(one, 100, done("b"));
        a.cancel();
        ArtworkLoader.Subscription c = loader.request(two, 100, done("c")), d = loader.request(two, 100, done("d"));
        // Waits until the shared download for two has reached the server.
        until(() -> count("/hold2") == 1);
        c.cancel();
        d.cancel();
        // With c and d both cancelled, e is expected to start a second request.
        loader.request(two, 100, done("e"));
        until(() -> count("/hold2") == 2);
        gate.countDown();
        // putIfAbsent keeps the PNG route for img; the others answer with their status and a
        // non-image body.
        for (String s : new String[] {"404", "500", "429", "img"}) { routes.putIfAbsent("/" + s, s + " x"); loader.request(url + "/" + s, 100, done(s)); }
        until(() -> done.size() == 6);
        // With memory cleared, the next img request must come from disk.
        loader.clearMemoryForTest();
        loader.request(url + "/img", 100, done("disk"));
        until(() -> done.size() == 7);
        // a, c and d never report; 404 is final while 500 and 429 are retryable.
        assertEquals(Set.of("btruefalse", "etruefalse", "404falsefalse", "500falsetrue", "429falsetrue", "imgtruefalse", "disktruefalse"), new HashSet<>(done));
        // One hit for hold1 shows a and b shared a download; one for img shows the disk cache
        // served the last request.
        assertEquals(List.of(1L, 1L), List.of(count("/hold1"), count("/img")));
    }

    static Library.Item title(Library.Source... sources) { return new Library.Item("x", "X", "", "", 180_000, false, List.of(sources)); }
    /**
     * Keeps the latest status message in last.
     */
    PlaybackEngine engine() { return new PlaybackEngine(ctx, providers(), (message, playing, failed) -> last = message); }

    @Test public void playbackSkipsCoolingSource() throws Exception {
        // source_failures stores a cooldown end per source id: cool's ends a minute from now,
        // old's has passed.
        ctx.getSharedPreferences("source_failures", 0).edit().putLong("cool", System.currentTimeMillis() + 60_000)
                .putLong("old", System.currentTimeMillis() - 1).commit();
        PlaybackEngine e = engine();
        Library.Source cool = new Library.Source("cool", "direct", "asset:///feature.mp4");
        e.play(title(cool, new Library.Source("old", "direct", cool.reference)));
        // The cooling source is skipped and the one whose cooldown has passed is tried.
        assertEquals(List.of("Skipped a recently failed source", "Preparing source 1"), e.events);
        e.play(title(cool));
        // With only a cooling source, play ends at once with the cooling-down message.
        assertTrue(e.isTerminal());
        assertEquals("No playable source was found. Recent failures are cooling down. Try again or check Connections.", last);
        e.close();
    }

    @Test public void playbackBlocksRefusingProviderForThisPlay() throws Exception {
        PlaybackEngine e = engine();
        Library.Item t = title(src("rd", "1"), src("rd", "2"), new Library.Source("d", "direct", "asset:///missing.mp4"));
        String refused = "The provider refused the account details.";
        String[][] cases = {{"401", refused}, {"403", refused}, {"429", "Too many requests. Try again later."}};
        for (int i = 0; i < cases.length; i++) {
            routes.put("/unrestrict/link", cases[i][0] + " {}");
            // Each play reaches the provider once, so after 401, 403 or 429 the second rd source
            // is not tried.
            e.play(t);
            until(e::isTerminal);
            assertEquals(i + 1, count("/unrestrict"));
            assertEquals(List.of("Preparing source 1", cases[i][1]), e.events.subList(0, 2));
        }
        // Such a refusal is not stored as a source failure.
        assertFalse(ctx.getSharedPreferences("source_failures", 0).contains("rd1"));
        e.close();
    }

    @Test public void playbackEndsAtAttemptLimit() throws Exception {
        routes.put("/unrestrict/link", "500 {}");
        PlaybackEngine e = engine();
        Library.Source[] sources = new Library.Source[7];
        for (int i = 0; i < 7; i++) sources[i] = src("rd", "" + i);
        e.play(title(sources));
        until(e::isTerminal);
        // Seven sources are offered but only six are tried.
        assertEquals(List.of(6, 6L), List.of(e.attempts(), count("/unrestrict")));
        assertEquals("No playable source was found. Source is unavailable. Try again or check Connections.", last);
        e.close();
    }

    @Test public void playbackRejectsStalledAcceptedSource() throws Exception {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 160, 90);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[] {0x7f420888}).build()).build());
        ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // Served through a hold URL, so the stream stalls after its first 9000 bytes.
        routes.put("/hold.mp4", "200 " + new String(ctx.getAssets().open("feature.mp4").readAllBytes(), ISO_8859_1));
        PlaybackEngine e = engine();
        e.play(title(new Library.Source("h", "direct", url + "/hold.mp4")));
        until(e::isAccepted);
        // Larger looper steps let the stall timeout elapse within until()'s limit.
        step = 200;
        until(e::isTerminal);
        // Playback is first accepted, then rejected once the held stream stops responding.
        assertEquals(List.of("Preparing source 1", "Playing validated source", "Source stopped responding", "No playable sources"), e.events);
        e.close();
    }
}
