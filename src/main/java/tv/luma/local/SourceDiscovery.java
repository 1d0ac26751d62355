/*
 * Finds playable sources for a library item by querying a torrent search index, keeping hits whose
 * parsed title, season, episode and year match, and ranking them by release tags and size. find
 * then turns the ranked hashes into provider sources: TorBox entries only when its cache holds a
 * matching file, then Real-Debrid entries without a cache check, each storing the hash and item
 * details as a JSON reference. resolve later turns one such source back into a direct link by
 * adding the magnet, picking a file with chooseFile and requesting its download URL. Both long
 * methods call check between network steps so cancellation aborts them with an IOException.
 */
package tv.luma.local;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceDiscovery {
    static final String SEARCH = "https://api.knaben.org/v2/search";

    private final Vault vault;
    private final String realDebridBase;
    private final String torBoxBase;
    private final String index;

    SourceDiscovery(Vault vault, String realDebridBase, String torBoxBase, String index) {
        this.vault = vault;
        this.realDebridBase = realDebridBase;
        this.torBoxBase = torBoxBase;
        this.index = index;
    }

    /**
     * Throws instead of returning a flag so callers stop at the next network step; a false
     * supplier and an interrupted thread both count as cancellation, and the interrupt flag is
     * only read, not cleared.
     */
    private static void check(BooleanSupplier active) throws IOException {
        if (!active.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("Playback search cancelled.");
    }

    /**
     * For tv items the wanted title must carry an episode. A release with its own episode must
     * match season and episode exactly, while one without an episode is accepted only as a season
     * pack of the same season, e.g. 'Show S02' matches S02E05. Movies reject any release with an
     * episode. A year rules out a match only when both sides have one and they differ, and the
     * item's own year fills in when the parsed title has none.
     */
    static boolean matches(Library.Item wanted, String release) {
        Tmdb.Name expected = Tmdb.parse(wanted.title), actual = Tmdb.parse(release);
        if (!Tmdb.sameTitle(expected.title, actual.title)) return false;
        if (wanted.mediaType.equals("tv")) {
            if (expected.episode <= 0) return false;
            if (actual.episode > 0) return expected.season == actual.season && expected.episode == actual.episode;
            // The lookahead refuses a season number followed by another digit or an E, so 'S02'
            // counts as a pack while 'S020' or 'S02E' does not.
            var combined = Pattern.compile("(?i)\\bS(\\d{1,2})(?!\\d|E)").matcher(Library.displayName(release));
            return combined.find() && Integer.parseInt(combined.group(1)) == expected.season;
        }
        if (actual.episode > 0) return false;
        String target = expected.year.isEmpty() ? wanted.year : expected.year;
        return actual.year.isEmpty() || target.isEmpty() || actual.year.equals(target);
    }

    /**
     * Higher is better: resolution sets the base (1080p over 720p over 2160p over untagged), an
     * H.264 tag adds 25, a cam-style tag subtracts 200 and a size above the threshold subtracts
     * 100; e.g. a small '1080p x264' release scores 125, a plain 720p one 70.
     */
    static int rank(String title, long bytes) {
        String lower = title.toLowerCase(Locale.ROOT);
        int score = lower.contains("1080p") ? 100 : lower.contains("720p") ? 70 : lower.contains("2160p") ? 45 : 20;
        if (lower.contains("x264") || lower.contains("h264") || lower.contains("h.264")) score += 25;
        if (lower.matches(".*\\b(cam|hdcam|telesync|ts|scr)\\b.*")) score -= 200;
        if (bytes > 21474836480L) score -= 100;
        return score;
    }

    /**
     * A missing hits array yields an empty list. The result is a subList view of a local list,
     * which is why find copies it before appending.
     */
    static List<JSONObject> candidates(Library.Item wanted, JSONObject response) throws JSONException {
        var unique = new LinkedHashMap<String, JSONObject>();
        var hits = response.optJSONArray("hits");
        if (hits == null) return new ArrayList<>();
        for (int index = 0; index < hits.length(); index++) {
            var hit = hits.getJSONObject(index);
            String hash = hit.optString("hash", "").toLowerCase(Locale.ROOT), title = hit.optString("title", "");
            // Requires a 40-hex-digit hash, a matching title and no cam tag; the first hit per
            // lowercased hash wins. This filter is narrower than rank's penalty, so ts and scr
            // releases survive here with a low score.
            if (hash.matches("[a-f0-9]{40}") && matches(wanted, title) && !title.toLowerCase(Locale.ROOT).matches(".*\\b(cam|hdcam|telesync)\\b.*")) unique.putIfAbsent(hash, hit);
        }
        var ordered = new ArrayList<JSONObject>(unique.values());
        // List.sort is stable, so hits with equal scores keep the order the search returned, which
        // the query asks to be by seeders.
        ordered.sort((left, right) -> Integer.compare(rank(right.optString("title"), right.optLong("bytes")), rank(left.optString("title"), left.optLong("bytes"))));
        return ordered.subList(0, Math.min(60, ordered.size()));
    }

    /**
     * Requires at least one provider key and, for tv, a parsed episode. Returns a copy of the item
     * carrying the sources; with none, it rethrows the held TorBox error if there is one,
     * otherwise a message saying whether nothing matched or nothing was ready.
     */
    Library.Item find(Library.Item item, BooleanSupplier active)
            throws Exception {
        if (vault.get("tb").isEmpty() && vault.get("rd").isEmpty()) throw new IOException("Connect TorBox or Real-Debrid in Connections to play this title.");
        var wanted = Tmdb.parse(item.title);
        if (item.mediaType.equals("tv") && wanted.episode == 0) throw new IOException("Choose an episode first.");
        check(active);
        // For season 2 episode 5 this appends " S02E05"; movies search by title alone.
        String text = wanted.title + (wanted.episode > 0 ? String.format(Locale.US, " S%02dE%02d", wanted.season, wanted.episode) : "");
        var url = index + "?q=" + Network.encode(text) + "&o=seeders&s=150&dead";
        var response = new JSONObject(Network.get(url, ""));
        List<JSONObject> hits = new ArrayList<>(candidates(item, response));
        // With fewer than 8 episode hits, a season-level search adds pack releases that candidates
        // still filters by season.
        if (wanted.episode > 0 && hits.size() < 8) {
            check(active);
            var season = new JSONObject(Network.get(index + "?q=" + Network.encode(wanted.title + String.format(Locale.US, " S%02d", wanted.season)) + "&o=seeders&s=100&dead", ""));
            var seen = new HashSet<String>();
            // Seeding the set with existing hashes lets seen.add double as the duplicate check, so
            // season hits are appended only when new.
            for (var hit : hits) seen.add(hit.getString("hash").toLowerCase(Locale.ROOT));
            for (var hit : candidates(item, season)) if (seen.add(hit.getString("hash").toLowerCase(Locale.ROOT))) hits.add(hit);
        }
        check(active);
        var sources = new ArrayList<Library.Source>();
        Exception torBoxError = null;
        // A TorBox failure is held rather than thrown so Real-Debrid sources can still be built,
        // and it surfaces only if no source results.
        if (!vault.get("tb").isEmpty() && !hits.isEmpty()) try {
            var hashes = new ArrayList<String>();
            for (var hit : hits) hashes.add(hit.getString("hash").toLowerCase(Locale.ROOT));
            var cached = new JSONObject(Network.get(torBoxBase + "/torrents/checkcached?hash=" + Network.encode(String.join(",", hashes)) + "&format=object&list_files=true", vault.get("tb")));
            if (!cached.optBoolean("success")) throw new IOException("TorBox cache lookup failed.");
            var data = cached.optJSONObject("data");
            if (data != null) for (var hit : hits) {
                String hash = hit.getString("hash").toLowerCase(Locale.ROOT);
                var entry = data.optJSONObject(hash);
                // Entries are looked up by lowercase hash first, then by uppercase.
                if (entry == null) entry = data.optJSONObject(hash.toUpperCase(Locale.ROOT));
                if (entry != null && chooseFile(item, entry.optJSONArray("files")) != null) {
                    sources.add(new Library.Source("search:tb:" + hash, "tb", reference(item, hash).toString()));
                    // TorBox may fill up to 6 slots alone, or 4 when Real-Debrid is also
                    // connected, leaving room for its entries.
                    if (sources.size() >= (vault.get("rd").isEmpty() ? 6 : 4)) break;
                }
            }
        } catch (Exception error) { torBoxError = error; }
        // Real-Debrid entries follow in rank order until the list holds 6; a hash already added
        // for TorBox can appear again under rd.
        if (!vault.get("rd").isEmpty()) for (var hit : hits) {
            if (sources.size() >= 6) break;
            String hash = hit.getString("hash").toLowerCase(Locale.ROOT);
            sources.add(new Library.Source("search:rd:" + hash, "rd", reference(item, hash).toString()));
        }
        check(active);
        if (sources.isEmpty()) throw torBoxError != null ? torBoxError : new IOException(hits.isEmpty() ? "No matching sources were found for this title. Try again later." : "No ready-to-play source was found. Try again later.");
        return withSources(item, sources);
    }

    /**
     * The reference holds everything resolve needs to rebuild a matching item and hash.
     */
    private static JSONObject reference(Library.Item item, String hash) throws JSONException {
        return new JSONObject().put("hash", hash).put("title", item.title).put("year", item.year).put("type", item.mediaType);
    }

    static Library.Item withSources(Library.Item item, List<Library.Source> sources) {
        return new Library.Item(item.id, item.title, item.description, item.category, item.runtimeMs, item.live, sources, item.poster, item.backdrop, item.year, item.rating, item.tmdbId, item.mediaType);
    }

    /**
     * Returns the largest video file by size, falling back to bytes and then 0, whose parsed
     * season and episode match when the item is an episode; the name falls back to path. Returns
     * null for a null array or when nothing qualifies, and ties keep the earlier file because the
     * comparison is strict.
     */
    static JSONObject chooseFile(Library.Item item, JSONArray files) throws JSONException {
        if (files == null) return null;
        JSONObject chosen = null;
        long chosenSize = -1;
        var wanted = Tmdb.parse(item.title);
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            String name = file.optString("name", file.optString("path", ""));
            if (!Library.video(name)) continue;
            var parsed = Tmdb.parse(name);
            if (wanted.episode > 0 && (parsed.episode != wanted.episode || parsed.season != wanted.season)) continue;
            long size = file.optLong("size", file.optLong("bytes", 0));
            if (size > chosenSize) { chosen = file; chosenSize = size; }
        }
        return chosen;
    }

    /**
     * Validates the stored hash before any request. The TorBox path adds the magnet only if cached
     * and requires a finished torrent; the Real-Debrid path adds the magnet, selects the chosen
     * file, polls up to three times 350 ms apart and unrestricts the matching link.
     */
    String resolve(Library.Source source, BooleanSupplier active) throws Exception {
        var reference = new JSONObject(source.reference);
        String hash = reference.getString("hash");
        if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid source reference.");
        // A minimal item with only title, year and type, enough for chooseFile to parse the wanted
        // episode.
        var item = new Library.Item("search", reference.getString("title"), "", "", 0, false, Collections.emptyList(), "", "", reference.optString("year"), "", 0, reference.getString("type"));
        check(active);
        if (source.provider.equals("tb")) {
            var created = new JSONObject(Network.multipart(torBoxBase + "/torrents/createtorrent", vault.get("tb"),
                    Map.of("magnet", "magnet:?xt=urn:btih:" + hash, "add_only_if_cached", "true", "seed", "3", "allow_zip", "false")));
            if (!created.optBoolean("success")) throw new IOException("This TorBox source is no longer cached.");
            long torrentId = created.getJSONObject("data").getLong("torrent_id");
            check(active);
            var infoResponse = new JSONObject(Network.get(torBoxBase + "/torrents/mylist?id=" + torrentId, vault.get("tb")));
            var information = infoResponse.opt("data");
            // The data field may be an array or a single object; either yields one torrent,
            // anything else counts as not ready.
            var torrent = information instanceof JSONArray ? ((JSONArray) information).optJSONObject(0) : information instanceof JSONObject ? (JSONObject) information : null;
            if (torrent == null || !torrent.optBoolean("download_finished", false)) throw new IOException("This TorBox source is not ready.");
            var file = chooseFile(item, torrent.optJSONArray("files"));
            if (file == null) throw new IOException("The selected episode or movie is missing from this source.");
            check(active);
            var link = new JSONObject(Network.get(torBoxBase + "/torrents/requestdl?token=" + Network.encode(vault.get("tb")) + "&torrent_id=" + torrentId + "&file_id=" + file.getLong("id") + "&redirect=false", ""));
            if (!link.optBoolean("success")) throw new IOException("TorBox could not open this source.");
            return link.getString("data");
        }
        String torrentId = null;
        boolean ready = false;
        try {
            var created = new JSONObject(Network.request("POST", realDebridBase + "/torrents/addMagnet", vault.get("rd"), "magnet=" + Network.encode("magnet:?xt=urn:btih:" + hash)));
            torrentId = created.getString("id");
            check(active);
            var information = new JSONObject(Network.get(realDebridBase + "/torrents/info/" + Network.encode(torrentId), vault.get("rd")));
            var file = chooseFile(item, information.optJSONArray("files"));
            if (file == null) throw new IOException("The selected episode or movie is missing from this source.");
            check(active);
            Network.request("POST", realDebridBase + "/torrents/selectFiles/" + Network.encode(torrentId), vault.get("rd"), "files=" + file.getInt("id"));
            for (int attempt = 0; attempt < 3; attempt++) {
                check(active);
                var progress = new JSONObject(Network.get(realDebridBase + "/torrents/info/" + Network.encode(torrentId), vault.get("rd")));
                if (progress.optString("status").equals("downloaded")) {
                    var files = progress.getJSONArray("files");
                    var links = progress.getJSONArray("links");
                    // Links follow the order of the selected files.
                    for (int index = 0, linkIndex = 0; index < files.length(); index++) if (files.getJSONObject(index).optInt("selected") == 1 && linkIndex++ < links.length() && files.getJSONObject(index).getInt("id") == file.getInt("id")) {
                        check(active);
                        var unrestricted = new JSONObject(Network.request("POST", realDebridBase + "/unrestrict/link", vault.get("rd"), "link=" + Network.encode(links.getString(linkIndex - 1))));
                        // Set before returning so the finally block does not delete a torrent
                        // whose link was handed out.
                        ready = true;
                        return unrestricted.getString("download");
                    }
                }
                Thread.sleep(350L);
            }
            // Reached when three polls pass without a downloaded status or a link for the chosen
            // file.
            throw new IOException("This Real-Debrid source is not ready to stream.");
        } finally {
            // Any failure, cancellation or unready status after the torrent was added removes it
            // from the account; errors from the delete are swallowed so the original exception
            // propagates.
            if (torrentId != null && !ready) try {
                Network.request("DELETE", realDebridBase + "/torrents/delete/" + Network.encode(torrentId), vault.get("rd"), null);
            } catch (Exception ignored) {
            }
        }
    }
}
