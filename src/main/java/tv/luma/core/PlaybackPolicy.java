package tv.luma.core;

/** Pure playback acceptance rules, kept free of Android/Media3 dependencies. */
public final class PlaybackPolicy {
    /**
     * A measured duration below 65% of the expected one is rejected; expecting 100,000 ms, 64,999
     * is too short and 65,000 passes.
     */
    public static final double MINIMUM_RATIO = .65;
    public static final long DURATION_GRACE_MS = 4_000;
    public static final long PREPARE_TIMEOUT_MS = 12_000;
    public static final long TOTAL_TIMEOUT_MS = 75_000;
    public static final int MAX_ATTEMPTS = 6;

    public enum Decision { ACCEPT, REJECT_TOO_SHORT, WAIT_FOR_DURATION, ACCEPT_UNVERIFIED }

    /**
     * Dynamic streams are always accepted; with no expected duration there is nothing to verify
     * against, so the result is at best unverified.
     */
    public Decision evaluate(long expectedMs, long measuredMs, boolean dynamic, long elapsedMs) {
        if (dynamic) return Decision.ACCEPT;
        if (expectedMs <= 0) return measuredMs > 0 ? Decision.ACCEPT_UNVERIFIED
                : elapsedMs >= DURATION_GRACE_MS ? Decision.ACCEPT_UNVERIFIED : Decision.WAIT_FOR_DURATION;
        if (measuredMs <= 0) {
            // No measured duration yet: keep waiting until the grace period has passed,
            // then accept without verification.
            return elapsedMs >= DURATION_GRACE_MS ? Decision.ACCEPT_UNVERIFIED : Decision.WAIT_FOR_DURATION;
        }
        return measuredMs < expectedMs * MINIMUM_RATIO ? Decision.REJECT_TOO_SHORT : Decision.ACCEPT;
    }

    /** Resume only when both durations are known and differ by at most 5%. */
    public boolean mayResume(long preparedMs, long recoveredMs) {
        // The tolerance scales with the prepared duration: at 60,000 ms up to 3,000 ms of
        // difference still resumes.
        return preparedMs > 0 && recoveredMs > 0 && Math.abs(preparedMs - recoveredMs) <= preparedMs * .05;
    }
}
