/*
 * Gathers the app's catalog, live channels, programme guides and playback links from a movie
 * database client, a TV panel reached through player_api.php, and debrid services. load fills a
 * Result from trending and popular lists plus live channels. It stores that Result encoded in the
 * vault and falls back to the stored copy when the catalog fails. Browse, search, season and
 * episode calls pass straight to Tmdb, and discover enriches an item before handing it to
 * SourceDiscovery. resolve turns a chosen source into a playable URL. Server addresses and
 * credentials are read from the vault on every call, while enriched metadata is memoized per item
 * id.
 */
package tv.luma.local;

import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class Providers {
  static final String RD = "https://api.real-debrid.com/rest/1.0";
  static final String TB = "https://api.torbox.app/v1/api";

  private final Vault vault;
  private final String rdBase, tbBase;
  private final Tmdb tmdb;
  private final SourceDiscovery discovery;
  /**
   * Enriched items keyed by item id; a concurrent map so lookups and inserts from enrich can
   * overlap safely.
   */
  private final Map<String, Library.Item> metadata = new ConcurrentHashMap<>();

  Providers(Vault vault) {
    this(vault, RD, TB);
  }

  Providers(Vault vault, String rdBase, String tbBase) {
    this(vault, rdBase, tbBase, Tmdb.API, SourceDiscovery.SEARCH);
  }

  Providers(
      Vault vault,
      String rdBase,
      String tbBase,
      String tmdbBase,
      String knabenBase) {
    this.vault = vault;
    this.rdBase = rdBase;
    this.tbBase = tbBase;
    tmdb = new Tmdb(vault, tmdbBase);
    discovery = new SourceDiscovery(vault, rdBase, tbBase, knabenBase);
  }

  Result load() {
    Result r = new Result();
    if (tmdb.configured()) {
      try {
        r.trending.addAll(tmdb.catalog("/trending/all/week"));
        // Popular movies then TV shows go in by id, so a TV entry with the same id replaces the
        // movie's value but keeps its first position; trending items are only appended when their
        // id is new.
        Map<String, Library.Item> catalog = new LinkedHashMap<>();
        for (Library.Item item : tmdb.catalog("/movie/popular")) catalog.put(item.id, item);
        for (Library.Item item : tmdb.catalog("/tv/popular")) catalog.put(item.id, item);
        for (Library.Item item : r.trending) catalog.putIfAbsent(item.id, item);
        r.movies.addAll(catalog.values());
      } catch (Exception e) {
        // The trending list may already hold items from the first request, so it is cleared before
        // the cached copy is used instead.
        Result cache = cached();
        r.movies.addAll(cache.movies);
        r.trending.clear();
        r.trending.addAll(cache.trending);
        r.messages.add("Movie and TV catalog: " + safeError(e));
      }
    }
    // Live TV is only tried when a server is set, and its failure leaves the catalog results
    // intact.
    if (!vault.get("xtream_server").isEmpty())
      try {
        loadXtream(r);
      } catch (Exception e) {
        r.messages.add("Live TV: " + safeError(e));
      }
    // The cache is only rewritten when something loaded, so an empty run keeps the previous copy;
    // encoding errors are dropped.
    if (!r.movies.isEmpty() || !r.channels.isEmpty())
      try {
        vault.put("catalog_cache", CatalogCache.encode(r));
      } catch (Exception ignored) {
      }
    return r;
  }

  Result cached() {
    try {
      // Any decoding failure yields an empty Result rather than an exception.
      return CatalogCache.decode(vault.get("catalog_cache"));
    } catch (Exception e) {
      return new Result();
    }
  }

  /* Live items only play from the TV provider; others from debrid services, bundled assets or local http links. */
  static boolean sourceAllowed(Library.Item item, Library.Source source) {
    if (item.live) return source.provider.equals("xtream");
    if (source.provider.equals("tb") || source.provider.equals("rd")) return true;
    if (!source.provider.equals("direct")) return false;
    if (source.reference.startsWith("asset:///")) return true;
    try {
      URI uri = URI.create(source.reference);
      return "127.0.0.1".equals(uri.getHost()) && "http".equals(uri.getScheme());
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  static String safeError(Exception e) {
    // Only Network.Failure messages reach the user verbatim; a timeout gets fixed text and every
    // other exception a generic hint.
    if (e instanceof Network.Failure) return e.getMessage();
    if (e instanceof SocketTimeoutException) return "Connection timed out.";
    return "Could not read this provider. Check its address and account details.";
  }

  List<Library.Item> browse(String media, int page) throws Exception {
    // Any media value other than "tv" means movies, and a page below 1 becomes 1, e.g. browse("x",
    // 0) asks for "/movie/popular?page=1".
    String kind = media.equals("tv") ? "tv" : "movie";
    return tmdb.catalog("/" + kind + "/popular?page=" + Math.max(1, page));
  }

  List<Library.Item> browse(String media, String ordering, int page)
      throws Exception {
    boolean television = media.equals("tv");
    String path;
    // For example, browse("tv", "new", 3) requests "/tv/on_the_air?page=3", while an unknown
    // ordering falls back to popular.
    if (ordering.equals("top_rated")) {
      path = "top_rated";
    } else if (ordering.equals("new")) {
      path = television ? "on_the_air" : "now_playing";
    } else {
      path = "popular";
    }
    return tmdb.catalog(
        "/"
            + (television ? "tv" : "movie")
            + "/"
            + path
            + "?page="
            + Math.max(1, page));
  }

  List<Library.Item> search(String query, int page) throws Exception {
    return tmdb.search(query, page);
  }

  List<Library.Item> search(String query, int page, String media)
      throws Exception {
    return tmdb.search(query, page, media);
  }

  List<Integer> seasons(Library.Item show) throws Exception {
    return tmdb.seasons(show);
  }

  List<Library.Item> episodes(Library.Item show, int season) throws Exception {
    return tmdb.episodes(show, season);
  }

  Library.Item discover(Library.Item movie, BooleanSupplier active)
      throws Exception {
    // Enriching first lets discovery work from cached or fuller metadata.
    return discovery.find(enrich(movie), active);
  }

  String resolve(Library.Source source) throws Exception {
    return resolve(source, () -> true);
  }

  String resolve(
      Library.Source source, BooleanSupplier active) throws Exception {
    // References starting with "{" are structured data that discovery resolves. Other rd
    // references are links posted to the unrestrict endpoint with the rd token, and the response's
    // download field is returned.
    if ((source.provider.equals("tb") || source.provider.equals("rd"))
        && source.reference.startsWith("{"))
      return discovery.resolve(source, active);
    if (source.provider.equals("rd")) {
      JSONObject json =
          new JSONObject(
              Network.request(
                  "POST",
                  rdBase + "/unrestrict/link",
                  vault.get("rd"),
                  "link=" + Network.encode(source.reference)));
      return json.getString("download");
    }
    if (source.provider.equals("tb")) {
      // The reference is split on ":" into torrent and file ids, e.g. "12:3" sends torrent_id=12
      // and file_id=3.
      String[] ids = source.reference.split(":");
      JSONObject json =
          new JSONObject(
              Network.get(
                  tbBase
                      + "/torrents/requestdl?token="
                      + Network.encode(vault.get("tb"))
                      + "&torrent_id="
                      + Network.encode(ids[0])
                      + "&file_id="
                      + Network.encode(ids[1])
                      + "&redirect=false",
                  ""));
      // A false or missing success flag becomes an error; otherwise the data field holds the URL.
      if (!json.optBoolean("success")) throw new IOException("Provider refused playback.");
      return json.getString("data");
    }
    // Builds server/live/user/pass/reference, where the reference already carries the extension,
    // e.g. "42.m3u8"; base() strips trailing slashes from the server first.
    if (source.provider.equals("xtream"))
      return base()
          + "/live/"
          + Network.encode(vault.get("xtream_user"))
          + "/"
          + Network.encode(vault.get("xtream_pass"))
          + "/"
          + source.reference;
    if (source.provider.equals("direct")) return source.reference;
    throw new IOException("Unsupported media provider.");
  }

  Library.Item enrich(Library.Item item) throws Exception {
    Library.Item cached = metadata.get(item.id);
    // A cache hit reuses the stored metadata but keeps the caller's sources, so sources from an
    // earlier call never leak into this one.
    if (cached != null)
      return new Library.Item(
          item.id,
          cached.title,
          cached.description,
          cached.category,
          cached.runtimeMs,
          cached.live,
          item.sources,
          cached.poster,
          cached.backdrop,
          cached.year,
          cached.rating,
          cached.tmdbId,
          cached.mediaType);
    Library.Item enriched = item;
    if (tmdb.configured())
      try {
        enriched = tmdb.enrich(enriched);
      } catch (Exception ignored) {
        // A failed lookup is not cached, so the next call tries again.
        return enriched;
      }
    // When Tmdb is not configured the unchanged item is cached as is.
    metadata.put(item.id, enriched);
    return enriched;
  }

  private static String pickCategory(
      Map<String, String> categories, String remembered, String... preferred) {
    // The remembered key wins. Otherwise markers are tried in order, each against every category,
    // matching names case-insensitively. Example: with {"5":"uk news","9":"|US| General"}, "|US|
    // GENERAL" picks "9". Failing all markers, the first key is used, and an empty map gives "".
    if (categories.containsKey(remembered)) return remembered;
    for (String marker : preferred)
      for (Map.Entry<String, String> entry : categories.entrySet())
        if (entry.getValue().toUpperCase(Locale.ROOT).contains(marker))
          return entry.getKey();
    return categories.isEmpty() ? "" : categories.keySet().iterator().next();
  }

  private String base() {
    return vault.get("xtream_server").replaceAll("/+$", "");
  }

  private String query() {
    return "username=" + Network.encode(vault.get("xtream_user")) + "&password=" + Network.encode(vault.get("xtream_pass"));
  }

  private String api(String action) {
    // An empty action yields the bare login request that loadXtream uses to check the account.
    return base() + "/player_api.php?" + query() + (action.isEmpty() ? "" : "&action=" + action);
  }

  private void loadXtream(Result r) throws Exception {
    JSONObject auth = new JSONObject(Network.get(api(""), ""));
    // Any auth value other than 1 is reported as a 401 failure.
    if (auth.getJSONObject("user_info").optInt("auth") != 1) throw new Network.Failure(401);
    Map<String, String> cats = r.liveCategories;
    // Categories are best effort; if they fail the map stays empty, pickCategory returns "" and
    // streams are fetched unfiltered.
    try {
      JSONArray categories = new JSONArray(Network.get(api("get_live_categories"), ""));
      for (int i = 0; i < categories.length(); i++) cats.put(categories.getJSONObject(i).getString("category_id"), categories.getJSONObject(i).getString("category_name"));
    } catch (Exception ignored) {
    }
    r.liveCategory =
        pickCategory(
            cats,
            vault.get("live_category"),
            "|US| GENERAL",
            "USA GENERAL",
            "|US| ENTERTAINMENT",
            "|US|",
            "USA",
            "|UK|");
    JSONArray streams = new JSONArray(Network.get(api("get_live_streams") + (r.liveCategory.isEmpty() ? "" : "&category_id=" + Network.encode(r.liveCategory)), ""));
    Map<String, List<String>> epgIds = new HashMap<>();
    List<Library.Item> schedule = new ArrayList<>(), others = new ArrayList<>();
    var formats = auth.getJSONObject("user_info").optJSONArray("allowed_output_formats");
    // HLS is preferred when the allowed formats mention m3u8; otherwise ts is used.
    String format = formats != null && formats.toString().contains("m3u8") ? "m3u8" : "ts";
    for (int i = 0; i < streams.length(); i++) {
      JSONObject stream = streams.getJSONObject(i);
      String id = stream.getString("stream_id");
      // Streams whose names contain "###" or "***" are skipped.
      if (stream.optString("name").contains("###") || stream.optString("name").contains("***")) continue;
      java.util.List<Library.Source> live = new ArrayList<>();
      live.add(new Library.Source("xc:" + id + ":" + format, "xtream", id + "." + format));
      // When HLS is chosen and ts is also allowed, a ts source is added second as an alternative.
      if (format.equals("m3u8") && formats != null && formats.toString().contains("\"ts\"")) live.add(new Library.Source("xc:" + id + ":ts", "xtream", id + ".ts"));
      Library.Item item = new Library.Item("xc:" + id, stream.getString("name"), "Live from your connected TV provider.", cats.getOrDefault(stream.optString("category_id"), "LIVE TV"), 0, true, live, stream.optString("stream_icon", ""), "", "", "");
      String epg = stream.optString("epg_channel_id", "");
      // Channels with an EPG id are listed first; epgIds maps each EPG id to every item id that
      // shares it.
      if (!epg.isEmpty()) {
        epgIds.computeIfAbsent(epg, k -> new ArrayList<>()).add(item.id);
        schedule.add(item);
      } else others.add(item);
    }
    schedule.addAll(others);
    // Only the first 150 channels are kept, so channels with guide ids take precedence.
    r.channels.addAll(schedule.subList(0, Math.min(schedule.size(), 150)));
    // Short EPG lookups run for at most the first 8 channels, and each channel's failure is
    // ignored on its own.
    for (int i = 0; i < Math.min(8, r.channels.size()); i++) {
      Library.Item item = r.channels.get(i);
      try {
        List<Library.Programme> guide = guideFor(item);
        if (!guide.isEmpty()) r.guide.put(item.id, guide);
      } catch (Exception ignored) {
      }
    }
    // The full XMLTV guide is fetched only when no short EPG returned listings. Because epgIds
    // covers all streams, it may also hold entries for channels beyond the 150 kept.
    if (r.guide.isEmpty()) {
      try {
        String xml = Network.get(base() + "/xmltv.php?" + query(), "");
        r.guide.putAll(parseGuide(xml, epgIds));
      } catch (Exception e) {
        r.messages.add("Channels loaded; provider guide is unavailable.");
      }
    }
  }

  /** Short EPG of a live channel; titles are Base64-decoded when they decode as valid UTF-8. */
  List<Library.Programme> guideFor(Library.Item item) throws Exception {
    // Ids without the "xc:" prefix get an empty list; otherwise the stream id is the text after
    // that prefix.
    if (!item.id.startsWith("xc:")) return java.util.Collections.emptyList();
    JSONObject data = new JSONObject(Network.get(api("get_short_epg") + "&stream_id=" + Network.encode(item.id.substring(3)) + "&limit=5", ""));
    var listings = data.optJSONArray("epg_listings");
    List<Library.Programme> programmes = new ArrayList<>();
    if (listings == null) return programmes;
    for (int j = 0; j < listings.length(); j++) {
      JSONObject listing = listings.getJSONObject(j);
      // The feed gives seconds, so multiply to get epoch milliseconds. A missing start stays 0,
      // and the check below drops that listing.
      long start = listing.optLong("start_timestamp", 0) * 1000L;
      // A missing stop falls back to end_timestamp, and both are converted from seconds.
      long stop = listing.optLong("stop_timestamp", listing.optLong("end_timestamp", 0)) * 1000L;
      String title = listing.optString("title", "");
      // REPORT makes invalid UTF-8 throw instead of being replaced, so such titles and non-Base64
      // titles stay as received.
      try { title = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Base64.decode(title, Base64.DEFAULT))).toString(); } catch (Exception ignored) {}
      if (start > 0 && stop > start) programmes.add(new Library.Programme(item.id, title, start, stop));
    }
    // Listings are returned in start-time order.
    programmes.sort(java.util.Comparator.comparingLong(p -> p.start));
    return programmes;
  }

  /* Parses XMLTV, keeping programmes of known channels that ended within the last hour or later. */
  static Map<String, List<Library.Programme>> parseGuide(String xml, Map<String, List<String>> epgIds) throws Exception {
    XmlPullParser p = Xml.newPullParser();
    // Document type declarations are not processed.
    p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
    p.setInput(new java.io.StringReader(xml));
    Map<String, List<Library.Programme>> guide = new HashMap<>();
    String channel = null, title = "";
    // Programmes are kept if they stop after one hour before now (3,600,000 ms).
    long start = 0, stop = 0, recent = System.currentTimeMillis() - 3_600_000L;
    for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next())
      if (e == XmlPullParser.START_TAG && "programme".equals(p.getName())) {
        channel = p.getAttributeValue(null, "channel");
        start = parseDate(p.getAttributeValue(null, "start")); stop = parseDate(p.getAttributeValue(null, "stop")); title = "";
      } else if (e == XmlPullParser.START_TAG && "title".equals(p.getName()) && channel != null) title = p.nextText();
      else if (e == XmlPullParser.END_TAG && "programme".equals(p.getName())) {
        // Unparseable dates become 0 and fail the stop > start or recency checks; each item id
        // sharing the channel gets its own Programme.
        if (stop > recent && stop > start && epgIds.containsKey(channel)) for (String id : epgIds.get(channel)) guide.computeIfAbsent(id, k -> new ArrayList<>()).add(new Library.Programme(id, title, start, stop));
        channel = null;
      }
    for (List<Library.Programme> programmes : guide.values()) programmes.sort(java.util.Comparator.comparingLong(item -> item.start));
    return guide;
  }

  private static long parseDate(String value) {
    // Values longer than 14 characters are read with a trailing zone offset, and shorter ones as
    // UTC. Strict parsing turns any mismatch into 0.
    if (value == null) return 0;
    try { SimpleDateFormat format = new SimpleDateFormat(value.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US); format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.parse(value.trim()).getTime(); } catch (Exception e) { return 0; }
  }

  /**
   * Holds one load's catalog, channels, guides keyed by item id, user-facing messages, live
   * categories by id, and the chosen category.
   */
  static final class Result {
    final List<Library.Item> movies = new ArrayList<>(), channels = new ArrayList<>(), trending = new ArrayList<>();
    final Map<String, List<Library.Programme>> guide = new HashMap<>();
    final java.util.List<String> messages = new ArrayList<>();
    final Map<String, String> liveCategories = new LinkedHashMap<>();
    /**
     * Empty when no category could be chosen.
     */
    String liveCategory = "";
  }
}
