/*
 * Unit checks for the app's pure logic: the playback acceptance policy, dashboard address rules,
 * catalog JSON parsing, runtime and file-name helpers, title parsing and matching, source
 * discovery ranking and file choice, source permissions and the catalog cache round trip. Each
 * test builds small inputs through the item, src, catalog, row and hit helpers and compares exact
 * results. Many cases sit on adjacent values, so a change to a limit in the code under test shows
 * up as a failure here. The tests share no state.
 */
package tv.luma.local;

import static org.junit.Assert.*;
import static tv.luma.core.PlaybackPolicy.Decision.*;

import java.util.*;
import org.json.*;
import org.junit.Test;
import tv.luma.core.PlaybackPolicy;

public class LogicRulesTest {
    /**
     * Only id, title, live flag, sources, year and media type are set; the runtime and the tmdb id
     * (the two zero arguments) stay 0, and every other text field is empty.
     */
    static Library.Item item(String id, String title, String type, String year, boolean live, Library.Source... s) {
        return new Library.Item(id, title, "", "", 0, live, List.of(s), "", "", year, "", 0, type);
    }
    static Library.Source src(String provider, String ref) { return new Library.Source(provider + ref, provider, ref); }

    /**
     * The third argument true gives ACCEPT whatever the rest. With 0 in the second argument, the
     * fourth decides: 3_999 still waits and 4_000 accepts unverified. With 100_000 in the first,
     * the cut falls between 64_999, which is rejected, and 65_000, which is accepted.
     */
    @Test public void playbackPolicy() {
        PlaybackPolicy p = new PlaybackPolicy();
        assertEquals(ACCEPT, p.evaluate(100_000, 1_000, true, 0));
        assertEquals(ACCEPT_UNVERIFIED, p.evaluate(0, 5_000, false, 0));
        assertEquals(WAIT_FOR_DURATION, p.evaluate(0, 0, false, 3_999));
        assertEquals(ACCEPT_UNVERIFIED, p.evaluate(0, 0, false, 4_000));
        assertEquals(WAIT_FOR_DURATION, p.evaluate(100_000, 0, false, 3_999));
        assertEquals(ACCEPT_UNVERIFIED, p.evaluate(100_000, 0, false, 4_000));
        assertEquals(REJECT_TOO_SHORT, p.evaluate(100_000, 64_999, false, 10_000));
        assertEquals(ACCEPT, p.evaluate(100_000, 65_000, false, 0));
        // A resume is allowed within 3_000 either side of 60_000, and 63_001 is refused; a zero
        // position never resumes.
        assertTrue(p.mayResume(60_000, 63_000));
        assertTrue(p.mayResume(60_000, 57_000));
        assertFalse(p.mayResume(60_000, 63_001));
        assertFalse(p.mayResume(0, 0));
    }

    @Test public void accountAddress() {
        assertEquals("https://d.example", AccountClient.address(" https://d.example/ "));
        for (String ok : new String[] {"http://localhost:8080", "http://127.0.0.1", "http://10.1.2.3", "http://192.168.0.9", "http://172.16.0.1", "http://172.31.9.9"})
            assertEquals(ok, AccountClient.address(ok));
        for (String bad : new String[] {"http://d.example", "http://172.32.0.1", "http://10.0.0.1.evil.example", "ftp://d.example", "d.example",
                "https://u:p@d.example", "https://d.example/api", "https://d.example?a=1", "https://d.example#f"})
            assertThrows(bad, IllegalArgumentException.class, () -> AccountClient.address(bad));
    }

    /**
     * The keys are unquoted and the strings single-quoted, which org.json's lenient parser
     * accepts.
     */
    static String catalog(String... rows) { return "{items:[" + String.join(",", rows) + "]}"; }
    /**
     * extra is pasted inside the object, so it must begin with a comma.
     */
    static String row(String id, String extra) { return "{id:'" + id + "',title:'T',sources:[{url:'https://h/v.mp4'}]" + extra + "}"; }

    /**
     * Item a has 22 sources: a tb one, an rd one with an upper-case scheme, then 20 direct URLs.
     * Only the first 20 are kept, in order. The tb reference becomes "12:0" (torrent:file), each
     * source id is the item id plus its index, a source with no provider becomes "direct", and
     * 86_400 runtime seconds become 86_400_000 ms.
     */
    @Test public void libraryParseCatalog() throws Exception {
        StringBuilder refs = new StringBuilder("{provider:'tb',torrentId:12,fileId:0},{provider:'rd',url:'HTTP://h/r'}");
        for (int i = 0; i < 20; i++) refs.append(",{url:'https://h/").append(i).append("'}");
        List<Library.Item> items = Library.parseCatalog(catalog("{id:'a',title:'A',runtimeSeconds:86400,sources:[" + refs + "]}", row("b", "")));
        Library.Item a = items.get(0);
        assertEquals(List.of("catalog:a", 86_400_000L, 20, "12:0", "catalog:a:1", "direct", 0L), List.of(a.id, a.runtimeMs,
                a.sources.size(), a.sources.get(0).reference, a.sources.get(1).id, a.sources.get(2).provider, items.get(1).runtimeMs));
        // 500 rows parse; all 501 are in the bad list.
        String[] rows = new String[501];
        for (int i = 0; i < rows.length; i++) rows[i] = row("r" + i, "");
        assertEquals(500, Library.parseCatalog(catalog(Arrays.copyOf(rows, 500))).size());
        // A row over the limit, a duplicate id, a runtime below 0 or above 86_400 seconds, or an
        // empty source list makes the whole catalog throw; the bad row is not merely dropped.
        List<String> bad = new ArrayList<>(List.of(catalog(rows), catalog(row("a", ""), row("a", "")),
                catalog(row("a", ",runtimeSeconds:-1")), catalog(row("a", ",runtimeSeconds:86401")), catalog("{id:'a',title:'T',sources:[]}")));
        // Negative torrent or file ids, an ftp URL, an rd URL with no scheme and an xtream
        // provider each make the catalog fail.
        for (String ref : new String[] {"{provider:'tb',torrentId:-1,fileId:0}", "{provider:'tb',torrentId:0,fileId:-1}",
                "{url:'ftp://h/v'}", "{provider:'rd',url:'h/v'}", "{provider:'xtream',url:'https://h/v'}"})
            bad.add(catalog("{id:'a',title:'T',sources:[" + ref + "]}"));
        for (String json : bad) assertThrows(json, JSONException.class, () -> Library.parseCatalog(json));
    }

    @Test public void libraryRuntimeVideoAndDisplayName() throws Exception {
        // duration_secs up to 86_400 wins over duration. At 86_401 it is passed over and "1:02:03"
        // gives 3_600 + 120 + 3 = 3_723 s. Two-part or non-numeric durations give 0.
        assertEquals(86_400_000, Library.runtime(new JSONObject("{duration_secs:86400,duration:'0:00:01'}")));
        assertEquals(3_723_000, Library.runtime(new JSONObject("{duration_secs:86401,duration:'1:02:03'}")));
        assertEquals(0, Library.runtime(new JSONObject("{duration:'02:03'}")));
        assertEquals(0, Library.runtime(new JSONObject("{duration:'a:02:03'}")));
        // Extensions match case-insensitively and must end the name. A separate ".sample" part
        // rejects the file, but "samples" as a word does not.
        assertTrue(Library.video("Film.MKV"));
        assertTrue(Library.video("samples.mkv"));
        assertFalse(Library.video("film.sample.mkv"));
        assertFalse(Library.video("film.mkv.txt"));
        // The last segment after either kind of slash is taken, its extension is dropped, and dots
        // and underscores become spaces.
        assertEquals("My Film 1", Library.displayName("dir\\sub/My.Film_1.mkv"));
        assertEquals("live", Library.displayName("live.m3u8"));
    }

    static void name(String in, String title, String year, int season, int episode) {
        Tmdb.Name n = Tmdb.parse(in);
        // Title, year, season and episode are compared as one list, with the input as the failure
        // message.
        assertEquals(in, List.of(title, year, season, episode), List.of(n.title, n.year, n.season, n.episode));
    }

    @Test public void tmdbParseAndTitles() {
        // Both S01E02 and 1x02 give season 1, episode 2; a season alone leaves episode 0.
        name("Show.Name.S01E02.1080p.WEB-DL.mkv", "Show Name", "", 1, 2);
        name("Show Name 1x02 720p", "Show Name", "", 1, 2);
        name("Show.Name.S03.1080p", "Show Name", "", 3, 0);
        // 2012 becomes the year, 1999 stays in the title and 2099 is not taken. A year that is the
        // whole name stays the title, and a three-digit season such as S023 is not parsed.
        name("Movie.1999.2012.2099.mkv", "Movie 1999", "2012", 0, 0);
        name("2012.BluRay.mkv", "2012", "", 0, 0);
        name("Show.S023", "Show S023", "", 0, 0);
        // The site prefix and the "EN" tag are dropped, underscores and brackets go, and the
        // release tags after the title are cut.
        name("www.site.org - EN - The_Film [Extended].BRRip.x264.mkv", "The Film Extended", "", 0, 0);
        assertTrue(Tmdb.sameTitle("Amélie!", "amelie"));
        // Only a "tv" item whose title has no episode marker counts as a series.
        assertTrue(Tmdb.series(item("t", "Show", "tv", "", false)));
        assertFalse(Tmdb.series(item("t", "Show S01E02", "tv", "", false)));
        assertFalse(Tmdb.series(item("m", "Show", "movie", "", false)));
    }

    @Test public void discoveryMatchesAndRank() {
        Library.Item ep = item("e", "Show S02E03", "tv", "", false), film = item("f", "Film", "movie", "2019", false);
        // An episode matches its own SxxExx or a pack of its season; a film matches its year or no
        // year, never a different year or an episode tag.
        for (String c : new String[] {"+Show.S02E03.720p", "-Show.S02E04.720p", "+Show.S02.1080p", "-Show.S03.1080p", "-Other.S02E03",
                "+Film.2019.1080p", "+Film.1080p", "-Film.2018.1080p", "-Film.S01E01"})
            assertEquals(c, c.charAt(0) == '+', SourceDiscovery.matches(c.contains("Film") ? film : ep, c.substring(1)));
        assertFalse(SourceDiscovery.matches(item("s", "Show", "tv", "", false), "Show.S02E03"));
        // The last two sizes straddle 20 GiB (21_474_836_480 = 20 × 1024³ bytes).
        assertEquals(125, SourceDiscovery.rank("Film 1080p x264", 0));
        assertEquals(95, SourceDiscovery.rank("Film 720p H.264", 21474836480L));
        assertEquals(-55, SourceDiscovery.rank("Film 2160p", 21474836481L));
        assertEquals(-155, SourceDiscovery.rank("Film TS h264", 0));
    }

    static JSONObject hit(String hash, String title) throws JSONException { return new JSONObject().put("hash", hash).put("title", title); }

    @Test public void discoveryCandidates() throws Exception {
        Library.Item film = item("f", "Film", "movie", "2019", false);
        String a = "A".repeat(40), b = "b".repeat(40), c = "1".repeat(40), d = "d".repeat(40);
        // Expected result: the 39-character hash, the HDCAM hit and the other title are left out,
        // and hash b keeps only its first hit. The 1080p hit leads, the two 720p hits keep their
        // input order and TS comes last. The TS hit with hash d is still kept, although d first
        // appeared on the refused HDCAM hit.
        JSONArray hits = new JSONArray().put(hit(a, "Film.2019.720p")).put(hit(b, "Film.2019.1080p")).put(hit(b, "Film.2019.2160p.x264.1080p"))
                .put(hit("e".repeat(39), "Film.2019.1080p")).put(hit(d, "Film.2019.HDCAM")).put(hit("f".repeat(40), "Other.2019.1080p"))
                .put(hit(d, "Film.2019.TS")).put(hit(c, "Film.2019.720p"));
        List<String> order = new ArrayList<>();
        // Each hit is recorded as title plus first hash character, so hits with the same title can
        // be told apart.
        for (JSONObject h : SourceDiscovery.candidates(film, new JSONObject().put("hits", hits))) order.add(h.getString("title") + h.getString("hash").charAt(0));
        assertEquals(List.of("Film.2019.1080pb", "Film.2019.720pA", "Film.2019.720p1", "Film.2019.TSd"), order);
        JSONArray many = new JSONArray();
        // 61 distinct 40-hex-digit hashes are cut to 60.
        for (int i = 0; i < 61; i++) many.put(hit(String.format("%040x", i), "Film 2019"));
        assertEquals(60, SourceDiscovery.candidates(film, new JSONObject().put("hits", many)).size());
    }

    @Test public void discoveryChooseFile() throws Exception {
        // The sample and the text file are skipped, and size is read from either size or bytes, so
        // Film.Extra.mp4 (700) beats Film.mkv (500).
        JSONArray files = new JSONArray("[{name:'Film.sample.mkv',size:900},{name:'notes.txt',size:800},{name:'Film.mkv',size:500},{name:'Film.Extra.mp4',bytes:700}]");
        assertEquals("Film.Extra.mp4", SourceDiscovery.chooseFile(item("f", "Film", "movie", "", false), files).getString("name"));
        // The S01E02 file wins despite being the smallest, because the larger files are other
        // episodes.
        JSONArray season = new JSONArray("[{path:'S/Show.S01E01.mkv',size:900},{path:'S/Show.S01E02.mkv',size:100},{path:'S/Show.S02E02.mkv',size:800}]");
        assertEquals("S/Show.S01E02.mkv", SourceDiscovery.chooseFile(item("e", "Show S01E02", "tv", "", false), season).getString("path"));
    }

    @Test public void sourceAllowed() {
        // Each case is expect|Live or Film|provider|reference. A live item takes only xtream. A
        // film refuses xtream, https or a non-loopback host on a direct http source, a space in
        // the URL, and an unknown provider.
        for (String c : new String[] {"+|L|xtream|1.ts", "-|L|direct|asset:///f.mp4", "-|F|xtream|1.ts", "+|F|tb|1:2", "+|F|rd|https://h/x",
                "+|F|direct|asset:///f.mp4", "+|F|direct|http://127.0.0.1:9/v", "-|F|direct|https://127.0.0.1/v", "-|F|direct|http://10.0.0.2/v",
                "-|F|direct|http://127.0.0.1/a b", "-|F|ftp|http://127.0.0.1/v"}) {
            // split takes a regex, so the pipe is escaped.
            String[] f = c.split("\\|");
            assertEquals(c, f[0].equals("+"), Providers.sourceAllowed(item("i", "", "movie", "", f[1].equals("L")), src(f[2], f[3])));
        }
    }

    @Test public void catalogCache() throws Exception {
        Providers.Result r = new Providers.Result();
        // Every field is filled so the round trip of runtime, tmdb id, media type and rating can
        // be checked.
        for (int i = 0; i < 141; i++) r.movies.add(new Library.Item("m" + i, "M", "d", "c", 5, false, List.of(src("rd", "https://h/" + i)), "p", "b", "2019", "7.1", 9, "tv"));
        // This direct https item at index 1 does not come back, and the movie list ends at m138.
        r.movies.add(1, item("bad", "B", "movie", "", false, src("direct", "https://h/v")));
        // 151 channels come back as 150, and 21 trending items as 20.
        for (int i = 0; i < 151; i++) r.channels.add(item("c" + i, "C", "movie", "", true, src("xtream", i + ".ts")));
        for (int i = 0; i < 21; i++) r.trending.add(item("t" + i, "T", "movie", "", false));
        r.liveCategories.put("3", "US");
        r.liveCategory = "3";
        // B (20–30) is given before A (10–20) and still comes first after decoding, so the guide
        // keeps its given order.
        r.guide.put("c0", List.of(new Library.Programme("c0", "B", 20, 30), new Library.Programme("c0", "A", 10, 20)));
        String json = CatalogCache.encode(r);
        Providers.Result back = CatalogCache.decode(json);
        assertEquals(List.of(139, 150, 20), List.of(back.movies.size(), back.channels.size(), back.trending.size()));
        Library.Item m = back.movies.get(1);
        assertEquals(List.of("m1", "https://h/1", 5L, 9L, "tv", "7.1"), List.of(m.id, m.sources.get(0).reference, m.runtimeMs, m.tmdbId, m.mediaType, m.rating));
        assertEquals(List.of("m138", "c149", "3", "US", "B"), List.of(back.movies.get(138).id, back.channels.get(149).id,
                back.liveCategory, back.liveCategories.get("3"), back.guide.get("c0").get(0).title));
        // A cache marked with another version decodes to an empty result instead of throwing.
        assertTrue(CatalogCache.decode(json.replace("\"version\":3", "\"version\":2")).movies.isEmpty());
        // A movie with its title removed makes decoding throw.
        assertThrows(JSONException.class, () -> CatalogCache.decode(json.replaceFirst("\"title\":\"M\",", "")));
    }
}
