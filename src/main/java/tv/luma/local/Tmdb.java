/*
 * Looks up film and TV metadata from the TMDB web API, both to fill in library items and to build
 * browsable catalog, search, season and episode lists. Release names are first reduced by parse
 * into a title, year, season and episode. enrich uses these to search for a matching entry, then
 * fetches its details and, for episodes, the episode record. Every request goes through request,
 * which reads the credential from the Vault on each call and appends an English language
 * parameter. Catalog rows become items whose ids begin with "tmdb:" and which carry no playable
 * sources.
 */
package tv.luma.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tmdb {
  /**
   * Pieces recovered from a file or stream name. Season and episode are 0 when absent, and year is
   * empty when none was found.
   */
  static final class Name {
    final String title;
    final String year;
    final int season;
    final int episode;

    Name(String title, String year, int season, int episode) {
      this.title = title;
      this.year = year;
      this.season = season;
      this.episode = episode;
    }
  }

  /**
   * Default base URL. The two-argument constructor accepts any other base, which request puts in
   * front of each path.
   */
  static final String API = "https://api.themoviedb.org/3";

  private final Vault vault;
  private final String base;

  Tmdb(Vault vault) {
    this(vault, API);
  }

  Tmdb(Vault vault, String base) {
    this.vault = vault;
    this.base = base;
  }

  /**
   * True only when the vault returns a non-empty tmdb entry. Vault.get returns empty when the
   * entry is missing, cannot be decrypted or the vault is deactivated, so all three read as
   * unconfigured.
   */
  boolean configured() {
    return !vault.get("tmdb").isEmpty();
  }

  private JSONObject request(String path) throws Exception {
    String bearer = vault.get("tmdb");
    // Picks the separator so the language parameter joins any existing query. For example
    // "/search/tv?query=x" gets "&language=en-US", while "/tv/5" gets "?language=en-US".
    String sep = path.contains("?") ? "&" : "?";
    String url = base + path + sep + "language=en-US";
    // A 32-digit hex token goes into the query string as api_key.
    if (bearer.matches("[a-fA-F0-9]{32}")) {
      url += "&api_key=" + Network.encode(bearer);
      // Cleared so the key is not also handed to Network.get as the bearer value.
      bearer = "";
    }
    return new JSONObject(Network.get(url, bearer));
  }

  /**
   * Strips a leading site prefix and reduces the name with Library.displayName. It then peels
   * markers off the end in order: SxxEyy, then NxNN, then a bare season pack Sxx, then the last
   * plausible year, and finally quality tags. Each match cuts the key at its start, so later steps
   * only search the text before it. For example, "Show S02E05 1080p" gives season 2, episode 5 and
   * key "Show ", which trims to "Show".
   */
  static Name parse(String name) {
    String clean = name.replaceAll("(?i)^www\\.[a-z0-9.-]+\\s*[-–:]\\s*", "");
    String key = Library.displayName(clean);
    String year = "";
    int season = 0;
    int episode = 0;

    java.util.regex.Matcher se =
        java.util.regex.Pattern.compile("(?i)\\bS(\\d{1,2})[ ._-]*E(\\d{1,3})\\b").matcher(key);
    if (se.find()) {
      season = Integer.parseInt(se.group(1));
      episode = Integer.parseInt(se.group(2));
      key = key.substring(0, se.start());
    }

    // The 2x05 form is tried only when SxxEyy found no episode. It needs two or three episode
    // digits.
    if (episode == 0) {
      java.util.regex.Matcher seEpisode =
          java.util.regex.Pattern.compile("(?i)\\b(\\d{1,2})x(\\d{2,3})\\b").matcher(key);
      if (seEpisode.find()) {
        season = Integer.parseInt(seEpisode.group(1));
        episode = Integer.parseInt(seEpisode.group(2));
        key = key.substring(0, seEpisode.start());
      }
    }

    if (episode == 0) {
      java.util.regex.Matcher pack =
          java.util.regex.Pattern.compile("(?i)\\bS(\\d{1,2})(?!\\d|E)").matcher(key);
      if (pack.find()) {
        season = Integer.parseInt(pack.group(1));
        key = key.substring(0, pack.start());
      }
    }

    java.util.regex.Matcher m =
        java.util.regex.Pattern.compile("\\b((?:19|20)\\d{2})\\b").matcher(key);
    int yearAt = -1;
    // Keeps the last qualifying match. In "2001 A Space Odyssey 1968", 2001 is skipped because it
    // starts at position 0, and 1968 wins. Years more than two past the current year are ignored.
    while (m.find()) {
      int parsed = Integer.parseInt(m.group(1));
      if (m.start() > 0 && parsed <= java.time.Year.now().getValue() + 2) {
        year = m.group(1);
        yearAt = m.start();
      }
    }
    // Cutting at the chosen year drops everything after it as well.
    if (yearAt >= 0) {
      key = key.substring(0, yearAt);
    }

    // Removes an EN, US or UK prefix and everything from the first quality or codec tag onward. It
    // then turns runs of brackets, middle dots, underscores and hyphens into spaces and collapses
    // whitespace.
    key =
        key.replaceAll("(?i)^(EN|US|UK)\\s*-\\s*", "")
            .replaceAll(
                "(?i)\\b(2160p|1080p|720p|480p|360p|640x360|BRRip|WEB.?DL|WEBRip|BluRay|BRRip|"
                    + "HDRip|x264|x265|HEVC)\\b.*",
                "")
            .replaceAll("[()\\[\\]·_-]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
    return new Name(key, year, season, episode);
  }

  /**
   * Decomposes accented letters, drops the combining marks, lowercases, and keeps only ASCII
   * letters and digits, so "Amélie!" and "amelie" both become "amelie".
   */
  static String normalized(String value) {
    return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]", "");
  }

  static boolean sameTitle(String a, String b) {
    return normalized(a).equals(normalized(b));
  }

  /**
   * Returns fallback when the field is missing, empty or the literal "null". Otherwise it builds a
   * full image URL, using w1280 for backdrops and w342 for posters.
   */
  private String image(JSONObject meta, String key, boolean backdrop, String fallback) {
    String path = meta.optString(key, "");
    if (path.isEmpty() || path.equals("null")) {
      return fallback;
    }
    return "https://image.tmdb.org/t/p/" + (backdrop ? "w1280" : "w342") + path;
  }

  /**
   * Returns the item unchanged when TMDB is unconfigured, when the item is live or has a demo id,
   * or when no match is found. Otherwise it returns a new item with the fetched title, text,
   * artwork, year, rating, TMDB id and media type, keeping the item's id, category, live flag and
   * sources. A parsed episode number forces a TV lookup, and a year parsed from the name wins over
   * item.year.
   */
  Library.Item enrich(Library.Item item) throws Exception {
    if (!configured() || item.live || item.id.startsWith("demo")) {
      return item;
    }
    Name name = parse(item.title);
    boolean episode = name.episode > 0;
    boolean show = episode || item.mediaType.equals("tv");
    String wanted = name.year.isEmpty() ? item.year : name.year;
    String type = show ? "tv" : item.mediaType;
    // A stored positive tmdbId skips the search step entirely.
    long metadataId = item.tmdbId;
    if (metadataId <= 0) {
      String query = "/search/" + type + "?include_adult=false&query=" + Network.encode(name.title);
      // The year filter is sent only for non-episode lookups, because an episode's year need not
      // match the show's first air date. TV search filters on the first air date's year.
      if (!episode && !wanted.isEmpty()) {
        query += (show ? "&first_air_date_year=" : "&primary_release_year=") + wanted;
      }
      JSONArray results = request(query).getJSONArray("results");
      for (int i = 0; i < results.length(); i++) {
        JSONObject candidate = results.getJSONObject(i);
        String title = candidate.optString(show ? "name" : "title", "");
        String original = candidate.optString(show ? "original_name" : "original_title", "");
        String date =
            candidate.optString(show ? "first_air_date" : "release_date", "");
        // A candidate matches on its localized or original title after normalization. The date
        // check is skipped for episodes and when no year is known, and the first match in result
        // order wins.
        if ((sameTitle(name.title, title) || sameTitle(name.title, original))
            && (episode || wanted.isEmpty() || date.startsWith(wanted))) {
          metadataId = candidate.getLong("id");
          break;
        }
      }
    }
    if (metadataId <= 0) {
      return item;
    }

    JSONObject meta = request("/" + type + "/" + metadataId);
    String displayTitle = meta.optString(show ? "name" : "title", item.title);
    String description = meta.optString("overview", item.description);
    String poster = image(meta, "poster_path", false, item.poster);
    String backdrop = image(meta, "backdrop_path", true, item.backdrop);
    // Runtime arrives in minutes and is kept in milliseconds, so 95 becomes 5,700,000.
    long runtime = meta.optLong("runtime", 0) * 60_000L;
    String year = meta.optString(show ? "first_air_date" : "release_date", item.year);
    double rating = meta.optDouble("vote_average", 0);
    // Episode data overrides the description, runtime, backdrop (taken from the still) and rating.
    // The title becomes, for example, "Show · S01E03 · Name".
    if (name.episode > 0) {
      JSONObject episodeMeta = request(
          "/tv/" + metadataId + "/season/" + name.season + "/episode/" + name.episode);
      displayTitle += " · " + String.format(Locale.US, "S%02dE%02d", name.season, name.episode);
      if (!episodeMeta.optString("name", "").isEmpty()) {
        displayTitle += " · " + episodeMeta.getString("name");
      }
      description = episodeMeta.optString("overview", description);
      runtime = episodeMeta.optLong("runtime", 0) * 60_000L;
      backdrop = image(episodeMeta, "still_path", true, backdrop);
      rating = episodeMeta.optDouble("vote_average", rating);
    }
    // A zero or missing runtime from the API falls back to the item's existing runtime.
    if (runtime <= 0) {
      runtime = item.runtimeMs;
    }
    // Dates are trimmed to the year, so "2019-05-01" becomes "2019". Rating is formatted with one
    // decimal in the US locale, so 7.25 becomes "7.3".
    return new Library.Item(
        item.id,
        displayTitle,
        description,
        item.category,
        runtime,
        item.live,
        item.sources,
        poster,
        backdrop,
        year.length() >= 4 ? year.substring(0, 4) : year,
        String.format(Locale.US, "%.1f", rating),
        metadataId,
        type);
  }

  /**
   * A tv item whose title holds no episode number is treated as a whole series.
   */
  static boolean series(Library.Item item) {
    return item.mediaType.equals("tv") && parse(item.title).episode == 0;
  }

  /**
   * Returns null for rows that are neither movie nor tv, are flagged adult, or lack a positive id;
   * catalog skips these nulls. Rows without media_type use fallbackType.
   */
  private Library.Item catalogItem(JSONObject row, String fallbackType) {
    String type = row.optString("media_type", fallbackType);
    if (!type.equals("movie") && !type.equals("tv")) {
      return null;
    }
    if (row.optBoolean("adult", false)) {
      return null;
    }
    long id = row.optLong("id");
    if (id <= 0) {
      return null;
    }
    String title = row.optString(type.equals("tv") ? "name" : "title");
    String date = row.optString(type.equals("tv") ? "first_air_date" : "release_date", "");
    return new Library.Item(
        "tmdb:" + type + ":" + id,
        title,
        row.optString("overview"),
        type.equals("tv") ? "TV SHOWS" : "MOVIES",
        0,
        false,
        Collections.emptyList(),
        image(row, "poster_path", false, ""),
        image(row, "backdrop_path", true, ""),
        date.length() >= 4 ? date.substring(0, 4) : date,
        String.format(Locale.US, "%.1f", row.optDouble("vote_average", 0)),
        id,
        type);
  }

  List<Library.Item> catalog(String path) throws Exception {
    List<Library.Item> items = new ArrayList<>();
    // Paths under /tv/ and TV searches treat rows as tv; every other path defaults to movie.
    String fallback = path.startsWith("/tv/") || path.startsWith("/search/tv?") ? "tv" : "movie";
    JSONArray results = request(path).getJSONArray("results");
    for (int i = 0; i < results.length(); i++) {
      Library.Item item = catalogItem(results.getJSONObject(i), fallback);
      if (item != null) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * Pages below 1 are raised to 1.
   */
  List<Library.Item> search(String query, int page) throws Exception {
    return catalog(
        "/search/multi?include_adult=false&page="
            + Math.max(1, page)
            + "&query="
            + Network.encode(query));
  }

  List<Library.Item> search(String query, int page, String mediaType) throws Exception {
    // Any mediaType other than movie or tv searches across both.
    String kind = mediaType.equals("movie") ? "movie" : mediaType.equals("tv") ? "tv" : "multi";
    return catalog(
        "/search/" + kind + "?include_adult=false&page=" + Math.max(1, page)
            + "&query=" + Network.encode(query));
  }

  List<Integer> seasons(Library.Item show) throws Exception {
    List<Integer> output = new ArrayList<>();
    JSONArray rows = request("/tv/" + show.tmdbId).optJSONArray("seasons");
    if (rows != null) {
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        int number = row.optInt("season_number");
        // Lists seasons numbered 0 or above that have at least one episode, so season 0 is
        // included.
        if (number >= 0 && row.optInt("episode_count") > 0) {
          output.add(number);
        }
      }
    }
    return output;
  }

  /**
   * Builds one item per episode, with an id of the form "tmdb:tv:<show>:<season>:<episode>". Each
   * item reuses the show's poster, year and, when the episode has no still, its backdrop. getInt
   * throws if a row lacks an episode number.
   */
  List<Library.Item> episodes(Library.Item show, int season) throws Exception {
    List<Library.Item> output = new ArrayList<>();
    JSONArray rows =
        request("/tv/" + show.tmdbId + "/season/" + season).getJSONArray("episodes");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      int number = row.getInt("episode_number");
      output.add(
          new Library.Item(
              "tmdb:tv:" + show.tmdbId + ":" + season + ":" + number,
              show.title
                  + " · "
                  + String.format(Locale.US, "S%02dE%02d", season, number)
                  + " · "
                  + row.optString("name"),
              row.optString("overview", show.description),
              "TV SHOWS",
              row.optLong("runtime", 0) * 60_000L,
              false,
              Collections.emptyList(),
              show.poster,
              image(row, "still_path", true, show.backdrop),
              show.year,
              String.format(Locale.US, "%.1f", row.optDouble("vote_average", 0)),
              show.tmdbId,
              "tv"));
    }
    return output;
  }
}
