/*
 * Counts hits on each entity in a concurrent map keyed by entity id, so hits from any thread
 * update one entry atomically. Each hit call returns IGNORED, PROGRESS or BROKEN, and removes the
 * entry on BROKEN. forget and clear drop stored progress.
 */
package dev.rentavan.customworkstations.provider.modelengine;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Tracks the short train of pre-break hits without pinning the attacking player.
 */
final class ModelEngineBreakProgress {
    static final long RESET_NANOS = Duration.ofSeconds(3).toNanos();
    static final long DUPLICATE_HIT_NANOS = Duration.ofMillis(100).toNanos();

    private final ConcurrentMap<UUID, Progress> progress = new ConcurrentHashMap<>();

    Outcome hit(UUID entityId, UUID playerId, int requiredHits, long nowNanos) {
        // A one-slot array carries the outcome out of the compute lambda, which cannot assign a
        // local; it stays PROGRESS unless a branch changes it.
        Outcome[] outcome = new Outcome[] { Outcome.PROGRESS };
        progress.compute(entityId, (ignored, previous) -> {
            // A gap of more than three seconds restarts the count at zero; the player is not
            // checked, so another player's hit continues the same count.
            int acceptedHits = previous == null || elapsed(nowNanos, previous.lastHitNanos()) > RESET_NANOS
                    ? 0
                    : previous.hits();
            // A repeat from the same player within 100 ms returns the old entry unchanged, so its
            // timestamp is not refreshed.
            if (previous != null
                    && previous.playerId().equals(playerId)
                    && elapsed(nowNanos, previous.lastHitNanos()) < DUPLICATE_HIT_NANOS) {
                outcome[0] = Outcome.IGNORED;
                return previous;
            }
            int updatedHits = acceptedHits + 1;
            // With requiredHits 3, a third accepted hit gives 3 >= 3, and returning null removes
            // the entry.
            if (updatedHits >= requiredHits) {
                outcome[0] = Outcome.BROKEN;
                return null;
            }
            return new Progress(updatedHits, nowNanos, playerId);
        });
        return outcome[0];
    }

    void forget(UUID entityId) {
        progress.remove(entityId);
    }

    void clear() {
        progress.clear();
    }

    private long elapsed(long now, long before) {
        long elapsed = now - before;
        // A negative difference is treated as the maximum, so it counts as a reset and never as a
        // duplicate.
        return elapsed < 0 ? Long.MAX_VALUE : elapsed;
    }

    enum Outcome {
        IGNORED,
        PROGRESS,
        BROKEN
    }

    private record Progress(int hits, long lastHitNanos, UUID playerId) {
    }
}
