/*
 * Plays one title through an ExoPlayer by trying its sources in order until one passes a runtime
 * check, then keeps its progress. play() resets per-run state, may run source discovery on the
 * single worker thread, and then calls next(). next() picks the next usable source, resolves its
 * URL on the worker and prepares the player muted and paused on the main thread. The tick
 * runnable, posted every 150 ms on the main looper, enforces timeouts, asks PlaybackPolicy whether
 * the ready stream is acceptable, and only then unmutes and plays, while reject() sets a
 * per-source cooldown and moves on. A generation counter plus the terminal and closed flags make
 * stale worker results and listener callbacks do nothing.
 */
package tv.luma.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.luma.core.PlaybackPolicy;

final class PlaybackEngine {
    /**
     * failed is true only for reports that end the run: finishFailure and a failed discovery.
     * "Finished" is reported as playing with failed false.
     */
    interface Observer { void update(String message, boolean playing, boolean failed); }

    /**
     * Maps a source id to the wall-clock millisecond time until which next() skips that source.
     * reject() writes entries, and resetFailures() clears them all.
     */
    private final SharedPreferences failures;
    /**
     * Keys are the item id plus ":position", ":duration", ":seen" or ":completed", written by
     * saveProgress and read by play and resumeFromSyncedProgress.
     */
    private final SharedPreferences history;
    private final SharedPreferences diagnostics;
    private final Providers providers;
    private final Observer observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PlaybackPolicy policy = new PlaybackPolicy();
    final ExoPlayer player;
    /**
     * item may be replaced by the discovered item. current is null until next() picks a source,
     * and is cleared again by stop().
     */
    private Library.Item item;
    private Library.Source current;
    // Bumped on every new attempt so callbacks from older attempts are ignored.
    private volatile int generation = 0;
    /**
     * index is the next slot in item.sources to consider. attempts counts sources actually
     * prepared in this run and is capped by PlaybackPolicy.MAX_ATTEMPTS.
     */
    private int index = 0, attempts = 0;
    /**
     * These are elapsedRealtime stamps. A readyAt or bufferingAt of 0 means not ready yet, or not
     * currently buffering.
     */
    private long startedAt, attemptAt, readyAt, bufferingAt, lastProgressAt;
    /**
     * These hold the last values written to history so unchanged saves are skipped. MIN_VALUE can
     * never equal a saved position, because positions are clamped to 0 or more, so the first save
     * of a run always writes.
     */
    private long lastSavedPosition = Long.MIN_VALUE, lastSavedDuration; private boolean lastSavedCompleted;
    /**
     * accepted means the current source passed the policy and was unmuted. terminal starts true so
     * listener callbacks do nothing before the first play(). terminal and closed are volatile
     * because the cancellation suppliers read them on the worker thread.
     */
    private boolean accepted, discovering, foreground = true, resumeInForeground, completed, importingProgress; private volatile boolean terminal = true, closed;
    private long expectedRuntime, priorPosition, priorDuration;
    /**
     * Providers that answered 401, 403 or 429 while resolving are skipped for the rest of this
     * play() run, without a stored cooldown.
     */
    private final Set<String> blockedProviders = new HashSet<>();
    final List<String> events = new ArrayList<>();
    private String rejectedReason = "";

    PlaybackEngine(Context context, Providers providers, Observer observer) {
        this.providers = providers;
        this.observer = observer;
        failures = context.getSharedPreferences("source_failures", Context.MODE_PRIVATE);
        history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
        diagnostics = context.getSharedPreferences("playback_diagnostics", Context.MODE_PRIVATE);
        // Cross-protocol redirects let an http URL redirect to https and back. A connection gets 8
        // s to open and 10 s per read before failing.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true).setUserAgent("LumaTV/0.2")
                .setConnectTimeoutMs(8000).setReadTimeoutMs(10000);
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(context, http);
        player = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(data)).build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Once terminal, after stop() or finishFailure, late state changes from the player
                // must not touch this run's fields.
                if (terminal) return;
                // Only the first buffering entry after acceptance is stamped. The tick rejects the
                // source if buffering lasts over 15 s, and reaching READY clears the stamp.
                if (state == Player.STATE_BUFFERING && accepted && bufferingAt == 0) bufferingAt = SystemClock.elapsedRealtime();
                if (state == Player.STATE_READY) bufferingAt = 0;
                // This is the first READY of the attempt. The tick hands the policy the time
                // elapsed since this moment.
                if (state == Player.STATE_READY && readyAt == 0) readyAt = SystemClock.elapsedRealtime();
                // completed makes saveProgress store position 0 and completed=true, so a later
                // play() starts from the beginning.
                if (state == Player.STATE_ENDED && accepted) { completed = true; saveProgress(); report("Finished", true, false); }
            }

            // Every pause or stall tries a save. saveProgress itself returns early before
            // acceptance.
            @Override public void onIsPlayingChanged(boolean isPlaying) { if (!isPlaying) saveProgress(); }

            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Pressing play after the title finished restarts it from zero.
                if (playWhenReady && accepted && completed) { completed = false; player.seekTo(0); }
            }

            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                // A user seek after the end clears completed. Seeks made while importingProgress
                // is set are excluded, so an imported completed flag survives
                // resumeFromSyncedProgress.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && accepted && completed && !importingProgress) completed = false;
            }

            @Override public void onPlayerError(PlaybackException error) {
                String message = "Source could not play";
                // This walks the whole cause chain, overwriting on each HTTP response exception,
                // so the deepest response code found is the one reported.
                for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                        message = "Source returned HTTP " + code;
                    }
                }
                // Decoder failures take priority over any HTTP message found above.
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                        || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                    message = "This device could not decode the source";
                }
                // The failing source gets a two-minute cooldown, then reject() moves on to the
                // next source.
                if (!terminal) reject(message, 2 * 60_000);
            }
        });
    }

    void play(Library.Item selected) {
        // stop() saves the previous title's progress and invalidates its pending callbacks before
        // any field is reset for the new title.
        stop();
        item = selected;
        completed = false;
        lastSavedCompleted = false;
        lastSavedPosition = Long.MIN_VALUE;
        lastSavedDuration = 0;
        lastProgressAt = SystemClock.elapsedRealtime();
        expectedRuntime = selected.runtimeMs;
        index = 0;
        attempts = 0;
        events.clear();
        rejectedReason = "";
        // Prior progress is read once per run. reject() overwrites it if an accepted source fails
        // mid-play, so the next source resumes from there.
        priorPosition = history.getLong(item.id + ":position", 0);
        priorDuration = history.getLong(item.id + ":duration", 0);
        startedAt = SystemClock.elapsedRealtime();
        terminal = false;
        blockedProviders.clear();
        // Discovery runs only for an item with no sources and a positive tmdbId. Any other empty
        // item goes straight through next() to finishFailure.
        discovering = selected.sources.isEmpty() && selected.tmdbId > 0;
        // The tick starts before discovery, so the total timeout also covers the search. The
        // per-attempt prepare timeout is skipped while discovering.
        handler.post(tick);
        if (!discovering) { next(); return; }
        // The captured generation feeds the cancellation supplier, letting discover stop once
        // stop(), another play() or close() bumps the generation or sets a flag.
        int request = ++generation;
        report("Finding sources…", false, false);
        worker.execute(() -> {
            try {
                Library.Item found = providers.discover(selected, () -> !closed && !terminal && generation == request);
                // The result is applied on the main thread, and the state is checked again there
                // because it may have changed while the search ran.
                handler.post(() -> {
                    if (closed || terminal || generation != request) return;
                    discovering = false;
                    item = found;
                    expectedRuntime = found.runtimeMs;
                    next();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (closed || terminal || generation != request) return;
                    discovering = false;
                    terminal = true;
                    // The generation is bumped so any remaining callbacks of this run are ignored.
                    // An IOException shows its own message, and any other exception shows a
                    // generic one.
                    generation++;
                    String message = error instanceof IOException ? error.getMessage()
                            : "Source search failed. Please try again.";
                    report(message, false, true);
                });
            }
        });
    }

    private void next() {
        if (terminal || closed) return;
        // The deadline and attempt cap are checked before each new source, including the retries
        // triggered by reject() and provider blocking.
        if (SystemClock.elapsedRealtime() - startedAt >= PlaybackPolicy.TOTAL_TIMEOUT_MS || attempts >= PlaybackPolicy.MAX_ATTEMPTS) { finishFailure(); return; }
        current = null;
        // Scanning resumes from index, so a source that was skipped or tried is never revisited in
        // the same run.
        while (index < item.sources.size()) {
            Library.Source source = item.sources.get(index++);
            if (blockedProviders.contains(source.provider)) continue;
            if (!Providers.sourceAllowed(item, source)) { events.add("Skipped an unsupported source provider"); continue; }
            // The cooldown is compared against wall-clock time, so it persists across runs and
            // restarts until it expires.
            if (failures.getLong(source.id, 0) > System.currentTimeMillis()) {
                events.add("Skipped a recently failed source"); continue;
            }
            current = source; break;
        }
        if (current == null) { finishFailure(); return; }
        attempts++;
        // The new generation invalidates any resolve still running for the previous attempt.
        int request = ++generation;
        accepted = false;
        readyAt = 0;
        bufferingAt = 0;
        attemptAt = SystemClock.elapsedRealtime();
        // The player is reset and left paused and muted while the tick validates the new stream.
        // Acceptance unmutes it and starts playback.
        player.stop();
        player.clearMediaItems();
        player.setPlayWhenReady(false);
        player.setVolume(0f);
        String message = attempts == 1 ? "Finding your stream…" : "Trying another source…";
        events.add("Preparing source " + attempts);
        report(message, false, false);
        // These snapshots give the worker this attempt's source, item and runtime even if the
        // fields change before it runs.
        Library.Source source = current;
        Library.Item selectedItem = item;
        long selectedRuntime = expectedRuntime;
        worker.execute(() -> {
            long expected = selectedRuntime;
            try {
                // An unknown runtime for non-live content is looked up. If the lookup fails, the
                // runtime stays at 0 or below and is passed to the policy as is.
                if (expected <= 0 && !selectedItem.live) {
                    try { expected = providers.enrich(selectedItem).runtimeMs; } catch (Exception ignored) {}
                }
                long runtime = expected;
                String url = providers.resolve(source, () -> !closed && !terminal && generation == request);
                handler.post(() -> {
                    if (terminal || closed || request != generation) return;
                    expectedRuntime = runtime;
                    player.setMediaItem(MediaItem.fromUri(url));
                    player.prepare();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (terminal || closed || request != generation) return;
                    // Auth and rate-limit statuses block the whole provider and try the next
                    // source at once. Every other resolve error rejects only this source, with a
                    // two-minute cooldown.
                    if (error instanceof Network.Failure && ((Network.Failure) error).status == 401
                            || error instanceof Network.Failure && ((Network.Failure) error).status == 403
                            || error instanceof Network.Failure && ((Network.Failure) error).status == 429) {
                        blockedProviders.add(source.provider);
                        events.add(error.getMessage());
                        next();
                        return;
                    }
                    reject("Source is unavailable", 2 * 60_000);
                });
            }
        });
    }

    /**
     * Runs every 150 ms on the main thread from play() until terminal. stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (terminal || closed) return;
            long now = SystemClock.elapsedRealtime();
            // The overall deadline applies only before acceptance. After acceptance, only a stall
            // can end playback.
            if (!accepted && now - startedAt >= PlaybackPolicy.TOTAL_TIMEOUT_MS) { finishFailure(); return; }
            if (accepted && bufferingAt > 0 && now - bufferingAt > 15_000) {
                reject("Source stopped responding", 2 * 60_000);
            } else if (!accepted && !discovering && now - attemptAt > PlaybackPolicy.PREPARE_TIMEOUT_MS) {
                reject("Source took too long to start", 2 * 60_000);
            } else if (!accepted && player.getPlaybackState() == Player.STATE_READY) {
                long measured = player.getDuration();
                PlaybackPolicy.Decision decision = policy.evaluate(
                        expectedRuntime, measured, item.live, readyAt == 0 ? 0 : now - readyAt);
                // A stream judged too short gets a 30-minute cooldown instead of the usual two
                // minutes.
                if (decision == PlaybackPolicy.Decision.REJECT_TOO_SHORT) {
                    events.add("Measured " + measured + " ms; expected " + expectedRuntime + " ms");
                    reject("Skipped a video that was too short", 30 * 60_000);
                } else if (decision != PlaybackPolicy.Decision.WAIT_FOR_DURATION) {
                    accepted = true;
                    // Resuming needs the policy to match the durations and at least 10 s left.
                    // With measured 3,600,000 ms and a prior position of 3,595,000 ms, 3,595,000
                    // is not below 3,590,000, so playback starts from 0.
                    if (policy.mayResume(priorDuration, measured) && priorPosition > 0
                            && priorPosition < measured - 10_000 && !item.live) player.seekTo(priorPosition);
                    player.setVolume(1f);
                    // In the background, playback waits for setForeground(true).
                    if (foreground) player.play(); else resumeInForeground = true;
                    boolean verified = decision == PlaybackPolicy.Decision.ACCEPT;
                    events.add(verified ? "Playing validated source" : "Playing; runtime comparison unavailable");
                    report(verified ? "Playing" : "Playing · runtime comparison unavailable", true, false);
                }
            }
            // While accepted, progress is saved at most about every 10 s.
            if (accepted && now - lastProgressAt >= 10_000) {
                saveProgress();
                lastProgressAt = now;
            }
            if (!terminal) handler.postDelayed(this, 150);
        }
    };

    private void reject(String reason, long cooldownMillis) {
        // This does nothing when no source is being tried, for example during discovery or after
        // stop().
        if (terminal || current == null) return;
        // When an accepted stream fails mid-play, its position becomes the resume point for the
        // next source. startedAt is reset so that source gets a full total timeout.
        if (accepted) {
            saveProgress();
            priorPosition = player.getCurrentPosition();
            priorDuration = player.getDuration();
            startedAt = SystemClock.elapsedRealtime();
        }
        rejectedReason = reason;
        events.add(reason);
        // The cooldown is keyed by source id, so sources sharing an id share it.
        failures.edit().putLong(current.id, System.currentTimeMillis() + cooldownMillis).apply();
        next();
    }

    /**
     * Ends the run. The generation bump drops any in-flight worker result.
     */
    private void finishFailure() {
        terminal = true;
        generation++;
        player.stop();
        events.add("No playable sources");
        // The message uses the last reject reason. If nothing was rejected, for example when every
        // source was skipped, it points to cooldowns instead.
        report("No playable source was found. "
                + (rejectedReason.isEmpty() ? "Recent failures are cooling down." : rejectedReason + ".")
                + " Try again or check Connections.", false, true);
    }

    /**
     * Mirrors each status into the diagnostics preferences before telling the observer, along with
     * the attempt count, measured and expected durations and provider.
     */
    private void report(String message, boolean playing, boolean provenTerminal) {
        diagnostics.edit().putString("message", message).putBoolean("playing", playing)
                .putBoolean("terminal", provenTerminal).putInt("attempts", attempts)
                .putLong("measured_duration_ms", player.getDuration())
                .putLong("expected_duration_ms", expectedRuntime)
                .putString("provider", current == null ? "" : current.provider).apply();
        observer.update(message, playing, provenTerminal);
    }

    /**
     * Writes only for an accepted, non-live item with a positive duration, and skips the write
     * when position, duration and completed are all unchanged, so ":seen" is not refreshed
     * needlessly.
     */
    void saveProgress() {
        if (item == null || !accepted || item.live) return;
        long duration = player.getDuration();
        if (duration <= 0) return;
        boolean complete = completed || player.getPlaybackState() == Player.STATE_ENDED;
        long position = complete ? 0 : Math.max(0, player.getCurrentPosition());
        if (position == lastSavedPosition && duration == lastSavedDuration && complete == lastSavedCompleted) return;
        history.edit().putLong(item.id + ":position", position)
                .putLong(item.id + ":duration", duration)
                .putLong(item.id + ":seen", System.currentTimeMillis())
                .putBoolean(item.id + ":completed", complete)
                .apply();
        lastSavedPosition = position;
        lastSavedDuration = duration;
        lastSavedCompleted = complete;
    }

    /**
     * Runs only in the background after acceptance. It applies history values that differ from
     * this engine's own last save, which means something else wrote them.
     */
    void resumeFromSyncedProgress() {
        if (item == null || item.live || !accepted || foreground || player.getDuration() <= 0) return;
        long position = history.getLong(item.id + ":position", 0);
        long duration = history.getLong(item.id + ":duration", 0);
        boolean synced = history.getBoolean(item.id + ":completed", false);
        if (position == lastSavedPosition && duration == lastSavedDuration
                && synced == lastSavedCompleted) return;
        // Progress is imported only when the policy finds the stored duration compatible with the
        // current stream.
        if (!policy.mayResume(duration, player.getDuration())) return;
        // The last-saved fields take the imported values so the next saveProgress does not write
        // the same data back.
        completed = synced;
        lastSavedCompleted = synced;
        lastSavedPosition = synced ? 0 : position;
        lastSavedDuration = player.getDuration();
        // This flag is set during the seeks so a seek discontinuity does not clear the imported
        // completed flag.
        importingProgress = true;
        try {
            // A synced completion pauses at 0 and cancels the pending resume. Otherwise the player
            // seeks only to a position at least 1 s before the end.
            if (synced) { resumeInForeground = false; player.pause(); player.seekTo(0); }
            else if (position >= 0 && position < player.getDuration() - 1_000) player.seekTo(position);
        } finally {
            importingProgress = false;
        }
    }

    /**
     * Going to the background pauses and saves. Returning plays only an accepted, unfinished run
     * that was playing when it left.
     */
    void setForeground(boolean value) {
        if (foreground == value) return;
        foreground = value;
        if (!value) {
            // Before acceptance the player is still validating, so remember to play whenever the
            // run is still going. A finished title keeps play-when-ready but is not resumed.
            resumeInForeground = accepted ? player.getPlayWhenReady() && !completed : !terminal;
            player.pause();
            saveProgress();
        } else if (accepted && resumeInForeground && !terminal) {
            player.play();
            resumeInForeground = false;
        }
    }

    /**
     * The order matters: saveProgress must run before accepted is cleared, because it returns
     * early when nothing is accepted.
     */
    void stop() {
        resumeInForeground = false;
        saveProgress();
        discovering = false;
        terminal = true;
        generation++;
        handler.removeCallbacks(tick);
        player.stop();
        current = null;
        accepted = false;
    }
    /**
     * Clears every source cooldown at once, not just those of the current item.
     */
    void resetFailures() { failures.edit().clear().apply(); }
    boolean isAccepted() { return accepted; }
    boolean isTerminal() { return terminal; }
    int attempts() { return attempts; }
    /**
     * closed is set after stop(), and the worker is interrupted and the player released, so the
     * engine cannot be used again.
     */
    void close() { stop(); closed = true; worker.shutdownNow(); player.release(); }
}
