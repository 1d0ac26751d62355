/*
 * ImageView that fetches one remote image lazily from onDraw, and only while it is attached and
 * visible on screen. load resets state, and selectSize rewrites TMDB image URLs to a rendition
 * width fitted to the view. onDraw then uses the loader's cache or issues a single request whose
 * callback is dropped if the generation has moved on. Scroll changes that hide the view, and
 * detaching, cancel the outstanding request. Retryable failures back off 700 ms, 2 s, 10 s, then
 * 60 s; non-retryable ones block the endpoint until load, a size bucket change or reattach clears
 * it.
 */
package tv.luma.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.net.URI;

/**
 * Lifecycle-managed artwork view. Exactly one request can be cancelled as a
 * unit; failed requests can be retried after the view is attached again.
 */
final class Artwork extends ImageView {
    private final ArtworkLoader loader;
    private final Rect visibleBounds = new Rect();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::updateVisibility;
    private Runnable onLoaded;
    /**
     * Trimmed URL as passed to load; endpoint is the same URL after the rendition width is
     * rewritten.
     */
    private String address = "";
    private String endpoint = "";
    /**
     * Endpoint whose bitmap is currently shown; onDraw stops requesting once it equals endpoint.
     */
    private String displayed = "";
    private String failed = "";
    /**
     * Requested mode: 342, 780 or 1280; resolution holds the width actually chosen from it.
     */
    private int mode = 342;
    private int resolution = 342;
    private int failures;
    /**
     * Bumped by every cancel; callbacks compare it with the ticket they captured.
     */
    private int generation;
    private long retryAfter;
    private boolean attached;
    private ArtworkLoader.Subscription subscription;
    private ViewTreeObserver observedTree;

    Artwork(Context context) {
        super(context);
        loader = ArtworkLoader.get(context);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(0xFF171B1D);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Runs immediately if an image is already set, and again on every later display.
     */
    void whenLoaded(Runnable action) {
        onLoaded = action;
        if (getDrawable() != null) action.run();
    }

    private void display(Bitmap image) {
        setImageBitmap(image);
        displayed = endpoint;
        if (onLoaded != null) onLoaded.run();
    }

    void load(String url, boolean wide) { load(url, wide ? 1280 : 342); }

    void loadPosterHero(String url) { load(url, 780); }

    void loadStill(String url) { load(url, 780); }

    /**
     * Rebinding the same URL and mode is a no-op while an endpoint exists, so an image already
     * shown or loading is kept.
     */
    private void load(String url, int requestedMode) {
        String value = url == null ? "" : url.trim();
        if (address.equals(value) && mode == requestedMode && !endpoint.isEmpty()) return;
        cancel();
        address = value;
        mode = requestedMode;
        endpoint = displayed = failed = "";
        retryAfter = 0;
        failures = 0;
        setImageDrawable(null);
        selectSize();
        invalidate();
    }

    private void selectSize() {
        // Width is 0 before layout, so the first pass picks 185 for small modes; onSizeChanged
        // recomputes once the view is measured.
        int side = Math.max(1, getWidth());
        // Picks a TMDB rendition width from the requested mode and the current view width.
        int selectedMode = mode == 1280 ? (side > 780 ? 1280 : 780)
                : mode == 780 ? 780 : side > 185 ? (side > 342 ? (side > 500 ? 780 : 500) : 342) : 185;
        String selected = address;
        try {
            URI source = URI.create(address);
            if ("image.tmdb.org".equalsIgnoreCase(source.getHost()) && source.getPath().startsWith("/t/p/"))
                selected = address.replaceFirst("/t/p/[^/]+/", "/t/p/w" + selectedMode + "/");
        } catch (IllegalArgumentException ignored) {}
        // State resets only when the URL or width bucket changes, so a resize within the same
        // bucket keeps the in-flight request.
        if (!endpoint.equals(selected) || resolution != selectedMode) {
            cancel();
            endpoint = selected;
            resolution = selectedMode;
            failed = "";
            failures = 0;
            retryAfter = 0;
        }
    }

    private boolean visible() {
        return attached && isShown() && getGlobalVisibleRect(visibleBounds) && !visibleBounds.isEmpty();
    }

    private void updateVisibility() {
        // Hiding cancels but keeps endpoint, so the image is requested again when visible; a
        // visible view that lacks its image is redrawn to start loading.
        if (!visible()) cancel();
        else if (!displayed.equals(endpoint)) invalidate();
    }

    private void cancel() {
        // Late callbacks from a cancelled request are discarded by the ticket check.
        generation++;
        if (subscription != null) { subscription.cancel(); subscription = null; }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        selectSize();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Reattaching clears earlier failures so the artwork is requested again.
        failed = "";
        failures = 0;
        observedTree = getViewTreeObserver();
        observedTree.addOnScrollChangedListener(scrollListener);
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        cancel();
        // Removing a listener from a dead ViewTreeObserver throws, so only a live one is touched.
        if (observedTree != null && observedTree.isAlive()) observedTree.removeOnScrollChangedListener(scrollListener);
        observedTree = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to do without an endpoint, when it is already shown or failed, while a request
        // is pending, or while off screen.
        if (endpoint.isEmpty() || displayed.equals(endpoint) || failed.equals(endpoint)
                || subscription != null || !visible()) return;
        long wait = retryAfter - SystemClock.elapsedRealtime();
        // During backoff, a redraw is scheduled for when the wait ends.
        if (wait > 0) { postInvalidateDelayed(wait); return; }

        Bitmap cached = loader.cached(endpoint, resolution);
        if (cached != null) { display(cached); return; }

        int ticket = generation;
        String url = endpoint;
        subscription = loader.request(url, resolution, (bitmap, retryable) -> {
            // A reply for an older generation or a different endpoint is ignored.
            if (ticket != generation || !endpoint.equals(url)) return;
            subscription = null;
            if (bitmap != null) { failures = 0; display(bitmap); }
            else if (retryable) {
                failures++;
                // The first failure waits 700 ms, the second 2 s, the third 10 s, and each later
                // one 60 s.
                long delay = failures == 1 ? 700 : failures == 2 ? 2_000 : failures == 3 ? 10_000 : 60_000;
                retryAfter = SystemClock.elapsedRealtime() + delay;
                postInvalidateDelayed(delay);
            } else {
                // Non-retryable failure: this address is not requested again until reset.
                failed = url;
            }
        });
    }
}
