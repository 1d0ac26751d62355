/*
 * Loads remote images as downsampled bitmaps through three tiers: an in-memory LRU keyed by width
 * and URL, a disk cache of raw bytes named by the URL's SHA-256, and an HTTP download. Callers use
 * request, which merges concurrent requests for the same key into one Job run on a small
 * low-priority pool, and each caller gets a Subscription it may cancel. When a job ends, finish
 * unmaps it and posts one callback per still-active subscriber on the main thread. The loader's
 * monitor guards the jobs map and subscriber lists, while a separate diskLock serialises file
 * access.
 */
package tv.luma.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ArtworkLoader {
    interface Callback {
        /**
         * Runs on the main thread with the bitmap, or null on failure; retryable is true for I/O
         * errors, a full work queue and HTTP 408, 429 or 5xx, and false for bad URLs, oversized or
         * undecodable images.
         */
        void complete(Bitmap bitmap, boolean retryable);
    }

    final class Subscription {
        private final Job job;
        private final Callback callback;
        /**
         * Volatile because cancel clears it under the loader lock while the main-thread delivery
         * loop reads and clears it without that lock; a cleared flag makes delivery skip the
         * callback.
         */
        private volatile boolean active = true;

        private Subscription(Job job, Callback callback) {
            this.job = job;
            this.callback = callback;
        }

        /**
         * A second call returns at once. Removing the last subscriber marks the job cancelled,
         * drops it from the pool queue if it has not started, and unmaps the key only if the map
         * still points at this job, since a newer job may already own that key.
         */
        void cancel() {
            synchronized (ArtworkLoader.this) {
                if (!active) return;
                active = false;
                job.subscribers.remove(this);
                if (job.subscribers.isEmpty()) {
                    job.cancelled = true;
                    workers.remove(job);
                    if (jobs.get(job.key) == job) jobs.remove(job.key);
                }
            }
        }
    }

    /**
     * Byte cap for one image, applied to Content-Length, to the streamed download and to disk
     * reads; it is also the memory cache's floor.
     */
    private static final int MAX_DOWNLOAD = 8 * 1024 * 1024;
    /**
     * Total disk-cache budget, enforced by the trim after each write.
     */
    private static final long DISK_LIMIT = 64L * 1024 * 1024;
    /**
     * Seven days in milliseconds; older disk entries are deleted on read or during the trim.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ArtworkLoader instance;
    /**
     * Budget in bytes, with each bitmap weighed by its allocation size: one eighth of max heap,
     * capped at 32 MiB and raised to at least 8 MiB; e.g. a 512 MiB heap gives 64 MiB, cut to 32
     * MiB, while a 48 MiB heap gives 6 MiB, raised to 8 MiB.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
        (int)Math.max(MAX_DOWNLOAD, Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8))) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        };
    private final File directory;
    /**
     * Four threads with room for 96 queued jobs; once the queue is full, execute throws and
     * request turns that into an immediate retryable failure.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(96), runnable -> {
            Thread thread = new Thread(runnable, "luma-artwork");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    /**
     * In-flight jobs by key, guarded by the loader's monitor; an entry lives from the first
     * request until finish or the last cancel.
     */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Serialises reads, writes, trims and deletes of cache files so they never interleave on the
     * same file.
     */
    private final Object diskLock = new Object();

    /**
     * Builds the single instance from the application context so no caller's activity is held.
     */
    static synchronized ArtworkLoader get(Context context) {
        if (instance == null) instance = new ArtworkLoader(context.getApplicationContext());
        return instance;
    }

    private ArtworkLoader(Context context) {
        directory = new File(context.getCacheDir(), "artwork-v2");
    }

    /**
     * Width comes first so one URL at different widths gets separate memory entries and separate
     * jobs; e.g. width 300 gives "300:" followed by the URL.
     */
    private static String key(String url, int size) { return size + ":" + url; }

    /**
     * Memory lookup only; it never starts a load.
     */
    Bitmap cached(String url, int width) {
        return memory.get(key(url, width));
    }

    void clearMemoryForTest() {
        memory.evictAll();
    }

    /**
     * Joins a job already running for the key or creates and submits one. The subscription is
     * added before execute so a job that ends at once still delivers to it; if the pool rejects
     * the job, finish delivers null with retryable true on the main thread.
     */
    synchronized Subscription request(String url, int width, Callback callback) {
        String key = key(url, width);
        Job job = jobs.get(key);
        boolean created = job == null;
        if (created) {
            job = new Job(url, width, key);
            jobs.put(key, job);
        }
        Subscription subscription = new Subscription(job, callback);
        job.subscribers.add(subscription);
        if (created) try {
            workers.execute(job);
        } catch (RejectedExecutionException e) {
            finish(job, null, true);
        }
        return subscription;
    }

    private final class Job implements Runnable {
        final String url;
        final int size;
        final String key;
        final List<Subscription> subscribers = new ArrayList<>();
        volatile boolean cancelled;

        Job(String url, int size, String key) {
            this.url = url;
            this.size = size;
            this.key = key;
        }

        /**
         * Tries memory, then disk, then network, checking cancellation before and after the
         * download. The finally block calls finish on every exit, including the early returns and
         * the memory hit, so remaining subscribers always hear back.
         */
        @Override public void run() {
            Bitmap result = null;
            boolean retryable = false;
            try {
                if (cancelled) return;
                result = memory.get(key);
                if (result != null) return;
                File file = new File(directory, hash(url));
                byte[] data = readDisk(file);
                if (data != null) result = decode(data, size);
                if (result == null) {
                    // A cached file that no longer decodes is deleted before fetching the image
                    // again.
                    if (data != null) synchronized (diskLock) { file.delete(); }
                    if (cancelled) return;
                    data = download(this);
                    if (cancelled) return;
                    result = decode(data, size);
                    // Only bytes that decoded are stored, so the disk holds the original encoded
                    // image, not a scaled bitmap.
                    if (result != null) writeDisk(file, data);
                }
                if (result != null) memory.put(key, result);
            } catch (HttpFailure e) {
                retryable = e.retryable;
            } catch (IOException e) {
                retryable = true;
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                retryable = false;
            } finally {
                finish(this, result, retryable);
            }
        }
    }

    /**
     * Unmaps the job so later requests start a fresh one, then copies and clears the subscribers
     * under the lock and delivers outside it on the main thread; a subscriber cancelled between
     * the copy and delivery is skipped through its active flag.
     */
    private void finish(Job job, Bitmap result, boolean retryable) {
        List<Subscription> receivers;
        synchronized (this) {
            if (jobs.get(job.key) == job) jobs.remove(job.key);
            receivers = new ArrayList<>(job.subscribers);
            job.subscribers.clear();
        }
        MAIN.post(() -> {
            for (Subscription subscription : receivers) {
                if (!subscription.active) continue;
                subscription.active = false;
                subscription.callback.complete(result, retryable);
            }
        });
    }

    private static final class HttpFailure extends IOException {
        final boolean retryable;

        HttpFailure(boolean retryable) {
            this.retryable = retryable;
        }
    }

    /**
     * Accepts only http or https URLs without user info; any other or malformed URL fails as not
     * retryable. Size is checked against Content-Length and again while streaming, since the
     * header may be absent (-1) or wrong, and cancellation aborts between reads.
     */
    private static byte[] download(Job request) throws IOException {
        URI uri;
        try { uri = URI.create(request.url); } catch (IllegalArgumentException e) { throw new HttpFailure(false); }
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
            || uri.getUserInfo() != null) throw new HttpFailure(false);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Accept", "image/webp,image/jpeg,image/png,image/*;q=0.8");
        connection.setUseCaches(true);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // 408, 429 and 5xx are treated as transient; every other non-2xx status is
                // permanent.
                throw new HttpFailure(status == 408 || status == 429 || status >= 500);
            }
            if (connection.getContentLengthLong() > MAX_DOWNLOAD) throw new HttpFailure(false);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (request.cancelled) throw new HttpFailure(false);
                    if (output.size() + read > MAX_DOWNLOAD) throw new HttpFailure(false);
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads only the dimensions first and rejects unknown sizes or more than 40 million pixels.
     */
    private static Bitmap decode(byte[] data, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long)bounds.outWidth * bounds.outHeight > 40_000_000L) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until width is at most 1.5 times the target and height at most
        // twice it; e.g. 2000x3000 for width 400 allows 600x800, so 1 fails, 2 gives 1000 wide and
        // fails, and 4 gives 500x750 and stops.
        while (bounds.outWidth / options.inSampleSize > width * 1.5 || bounds.outHeight / options.inSampleSize > width * 2) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Returns null for a missing, oversized, expired or unreadable file, deleting the oversized
     * and expired ones.
     */
    private byte[] readDisk(File file) {
        synchronized (diskLock) {
            if (!file.isFile()) return null;
            if (file.length() > MAX_DOWNLOAD || System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
                file.delete();
                return null;
            }
            try (FileInputStream input = new FileInputStream(file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > MAX_DOWNLOAD) {
                        file.delete();
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                // Touching the file on a hit makes the trim in writeDisk evict least recently used
                // entries first.
                file.setLastModified(System.currentTimeMillis());
                return output.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }
    }

    private void writeDisk(File target, byte[] data) {
        synchronized (diskLock) {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            // Writing to a .tmp sibling and renaming it over the target keeps readers from ever
            // seeing a partly written file.
            File temporary = new File(directory, target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            } catch (IOException e) {
                temporary.delete();
                return;
            }
            if (!temporary.renameTo(target)) {
                temporary.delete();
                return;
            }
            File[] sized = directory.listFiles();
            if (sized == null) return;
            // Oldest modification time first, so the budget loop removes the least recently used
            // files.
            Arrays.sort(sized, Comparator.comparingLong(File::lastModified));
            long used = 0;
            for (File entry : sized) used += entry.length();
            long expiry = System.currentTimeMillis() - MAX_AGE;
            for (File entry : sized) {
                // Deletes while the total is over budget, plus anything expired; e.g. 70 MiB used
                // with a 4 MiB oldest file deletes it, leaving 66 MiB, and the next oldest goes
                // too until 64 MiB or less remains.
                if (used > DISK_LIMIT || entry.lastModified() < expiry) {
                    long size = entry.length();
                    if (entry.delete()) used -= size;
                }
            }
        }
    }

    /**
     * A hex SHA-256 gives a fixed 64-character file name for any URL; Java platforms must provide
     * SHA-256, so the catch is not expected to run.
     */
    private static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte b : bytes) output.append(String.format(Locale.ROOT, "%02x", b));
            return output.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
