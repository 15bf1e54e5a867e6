/*
 * Process-wide counters for AI step throttling, pathfinding, asynchronous spawn filling, shared
 * paths, server ticks and tracker tasks. Callers report events through the static on* methods,
 * which update AtomicLong fields and so can be called from any thread. snapshot() copies every
 * value into an immutable Snapshot, whose helper methods derive averages and TPS. No method resets
 * a counter; the tracker queue size is the one value that is overwritten instead of accumulated.
 */
package org.braretec.wmb.metrics;

import java.util.concurrent.atomic.AtomicLong;

public final class Metrics {
    private Metrics() {
    }

    /**
     * Copy of all values taken by one snapshot() call. Its fields are public and final, and each
     * derived method returns a fallback when its count is zero.
     */
    public static final class Snapshot {
        public final long aiStepsExecuted;
        public final long aiStepsSkipped;
        public final long aiStepsSkippedDab;
        public final long aiStepsSkippedRegional;
        public final long aiStepsSkippedEntity;
        public final long aiStepsSkippedVisibility;
        public final long lastIntervalSum;
        public final long lastIntervalCount;
        public final long pathfindNanos;
        public final long pathfindCount;
        public final long spawnFillNanos;
        public final long spawnFillBatches;
        public final long spawnCandidateCount;
        public final long pathSharedPublished;
        public final long pathSharedClaimed;
        public final long tickNanosTotal;
        public final long tickCount;
        public final long trackerTaskNanos;
        public final long trackerTaskCount;
        public final long trackerQueueSize;

        /**
         * Parameters follow the field order, and snapshot() passes them positionally. A new value
         * must be inserted at the same position in both places, or two longs can silently swap.
         */
        public Snapshot(
                final long executed,
                final long skipped,
                final long skippedDab,
                final long skippedRegional,
                final long skippedEntity,
                final long skippedVisibility,
                final long intervalSum,
                final long intervalCount,
                final long pathfindNanos,
                final long pathfindCount,
                final long spawnFillNanos,
                final long spawnFillBatches,
                final long spawnCandidateCount,
                final long pathSharedPublished,
                final long pathSharedClaimed,
                final long tickNanosTotal,
                final long tickCount,
                final long trackerTaskNanos,
                final long trackerTaskCount,
                final long trackerQueueSize
        ) {
            this.aiStepsExecuted = executed;
            this.aiStepsSkipped = skipped;
            this.aiStepsSkippedDab = skippedDab;
            this.aiStepsSkippedRegional = skippedRegional;
            this.aiStepsSkippedEntity = skippedEntity;
            this.aiStepsSkippedVisibility = skippedVisibility;
            // lastIntervalSum and lastIntervalCount hold the running totals of INTERVAL_SUM and
            // INTERVAL_COUNT.
            this.lastIntervalSum = intervalSum;
            this.lastIntervalCount = intervalCount;
            this.pathfindNanos = pathfindNanos;
            this.pathfindCount = pathfindCount;
            this.spawnFillNanos = spawnFillNanos;
            this.spawnFillBatches = spawnFillBatches;
            this.spawnCandidateCount = spawnCandidateCount;
            this.pathSharedPublished = pathSharedPublished;
            this.pathSharedClaimed = pathSharedClaimed;
            this.tickNanosTotal = tickNanosTotal;
            this.tickCount = tickCount;
            this.trackerTaskNanos = trackerTaskNanos;
            this.trackerTaskCount = trackerTaskCount;
            this.trackerQueueSize = trackerQueueSize;
        }

        /**
         * Mean interval over every executed AI step: steps at intervals 1, 2 and 3 give 6/3 = 2.0.
         * Returns 0.0 before any step has run.
         */
        public double avgInterval() {
            return lastIntervalCount == 0 ? 0.0 : (double) lastIntervalSum / lastIntervalCount;
        }

        /**
         * Nanoseconds are converted to microseconds before dividing, so 3,000,000 ns over 2
         * pathfinds gives 1500.0.
         */
        public double avgPathfindMicros() {
            return pathfindCount == 0 ? 0.0 : (pathfindNanos / 1000.0) / pathfindCount;
        }

        /**
         * Mean milliseconds per spawn-fill batch, or 0.0 before any batch is recorded.
         */
        public double avgSpawnFillMillis() {
            return spawnFillBatches == 0 ? 0.0 : (spawnFillNanos / 1_000_000.0) / spawnFillBatches;
        }

        public double avgTickMillis() {
            return tickCount == 0 ? 0.0 : (tickNanosTotal / 1_000_000.0) / tickCount;
        }

        /**
         * TPS is the inverse of the mean tick time, capped at 20: a 40 ms mean gives 25, reported
         * as 20, while a 100 ms mean gives 10. With no ticks recorded it reports 20 rather than 0.
         */
        public double tps() {
            if (tickCount == 0) return 20.0;
            double avgTickSeconds = (tickNanosTotal / 1_000_000_000.0) / tickCount;
            if (avgTickSeconds <= 0.0) return 20.0;
            double tps = 1.0 / avgTickSeconds;
            return Math.min(20.0, tps);
        }

        /**
         * Mean milliseconds per tracker task, or 0.0 before any task is recorded.
         */
        public double avgTrackerTaskMillis() {
            return trackerTaskCount == 0 ? 0.0 : (trackerTaskNanos / 1_000_000.0) / trackerTaskCount;
        }
    }

    /**
     * One accumulator per reported quantity. AtomicLong keeps concurrent increments from being
     * lost.
     */
    private static final AtomicLong AI_STEPS_EXECUTED = new AtomicLong();
    private static final AtomicLong AI_STEPS_SKIPPED = new AtomicLong();
    private static final AtomicLong AI_STEPS_SKIPPED_DAB = new AtomicLong();
    private static final AtomicLong AI_STEPS_SKIPPED_REGIONAL = new AtomicLong();
    private static final AtomicLong AI_STEPS_SKIPPED_ENTITY = new AtomicLong();
    private static final AtomicLong AI_STEPS_SKIPPED_VISIBILITY = new AtomicLong();
    /**
     * INTERVAL_SUM and INTERVAL_COUNT change together in onAiStepExecuted and feed
     * Snapshot.avgInterval.
     */
    private static final AtomicLong INTERVAL_SUM = new AtomicLong();
    private static final AtomicLong INTERVAL_COUNT = new AtomicLong();
    private static final AtomicLong PATHFIND_NANOS = new AtomicLong();
    private static final AtomicLong PATHFIND_COUNT = new AtomicLong();
    private static final AtomicLong SPAWN_FILL_NANOS = new AtomicLong();
    private static final AtomicLong SPAWN_FILL_BATCHES = new AtomicLong();
    private static final AtomicLong SPAWN_CANDIDATE_COUNT = new AtomicLong();
    private static final AtomicLong PATH_SHARED_PUBLISHED = new AtomicLong();
    private static final AtomicLong PATH_SHARED_CLAIMED = new AtomicLong();
    private static final AtomicLong TICK_NANOS_TOTAL = new AtomicLong();
    private static final AtomicLong TICK_COUNT = new AtomicLong();
    private static final AtomicLong TRACKER_TASK_NANOS = new AtomicLong();
    private static final AtomicLong TRACKER_TASK_COUNT = new AtomicLong();
    private static final AtomicLong TRACKER_QUEUE_SIZE = new AtomicLong();

    /**
     * Records one executed step and its interval. The interval is added as given, so every value
     * passed here moves the average.
     */
    public static void onAiStepExecuted(final int interval) {
        AI_STEPS_EXECUTED.incrementAndGet();
        INTERVAL_SUM.addAndGet(interval);
        INTERVAL_COUNT.incrementAndGet();
    }

    public static void onAiStepSkipped() {
        AI_STEPS_SKIPPED.incrementAndGet();
    }

    /**
     * Each categorized skip also increments AI_STEPS_SKIPPED, so that total equals the sum of the
     * four categories plus plain onAiStepSkipped calls.
     */
    public static void onAiStepSkippedDab() {
        AI_STEPS_SKIPPED.incrementAndGet();
        AI_STEPS_SKIPPED_DAB.incrementAndGet();
    }

    public static void onAiStepSkippedRegional() {
        AI_STEPS_SKIPPED.incrementAndGet();
        AI_STEPS_SKIPPED_REGIONAL.incrementAndGet();
    }

    public static void onAiStepSkippedEntity() {
        AI_STEPS_SKIPPED.incrementAndGet();
        AI_STEPS_SKIPPED_ENTITY.incrementAndGet();
    }

    public static void onAiStepSkippedVisibility() {
        AI_STEPS_SKIPPED.incrementAndGet();
        AI_STEPS_SKIPPED_VISIBILITY.incrementAndGet();
    }

    /**
     * Non-positive durations are dropped without being counted, so they never pull the average
     * toward zero.
     */
    public static void onPathfindDuration(final long nanos) {
        if (nanos <= 0L) return;
        PATHFIND_NANOS.addAndGet(nanos);
        PATHFIND_COUNT.incrementAndGet();
    }

    /**
     * A batch counts only when its duration is positive. Candidates are added only when positive,
     * and only for a batch that was counted.
     */
    public static void onAsyncSpawnFill(final long nanos, final int candidates) {
        if (nanos <= 0L) return;
        SPAWN_FILL_NANOS.addAndGet(nanos);
        SPAWN_FILL_BATCHES.incrementAndGet();
        if (candidates > 0) {
            SPAWN_CANDIDATE_COUNT.addAndGet(candidates);
        }
    }

    public static void onPathSharedPublished() {
        PATH_SHARED_PUBLISHED.incrementAndGet();
    }

    public static void onPathSharedClaimed() {
        PATH_SHARED_CLAIMED.incrementAndGet();
    }

    /**
     * Feeds Snapshot.tps and avgTickMillis. Non-positive durations are ignored, so TICK_COUNT
     * moves only with a real duration.
     */
    public static void onServerTickDuration(final long nanos) {
        if (nanos <= 0L) return;
        TICK_NANOS_TOTAL.addAndGet(nanos);
        TICK_COUNT.incrementAndGet();
    }

    /**
     * Same rule as the tick timer: only positive durations add to both the total and the count.
     */
    public static void onTrackerTaskDuration(final long nanos) {
        if (nanos <= 0L) return;
        TRACKER_TASK_NANOS.addAndGet(nanos);
        TRACKER_TASK_COUNT.incrementAndGet();
    }

    /**
     * Works as a gauge rather than a counter: set overwrites it with the latest size, and a
     * negative size is ignored, so the previous value remains.
     */
    public static void onTrackerQueueSize(final int size) {
        if (size < 0) return;
        TRACKER_QUEUE_SIZE.set(size);
    }

    /**
     * Each value is read separately, so concurrent updates can land between reads. A total and its
     * count, such as PATHFIND_NANOS and PATHFIND_COUNT, may then come from slightly different
     * moments.
     */
    public static Snapshot snapshot() {
        return new Snapshot(
                AI_STEPS_EXECUTED.get(),
                AI_STEPS_SKIPPED.get(),
                AI_STEPS_SKIPPED_DAB.get(),
                AI_STEPS_SKIPPED_REGIONAL.get(),
                AI_STEPS_SKIPPED_ENTITY.get(),
                AI_STEPS_SKIPPED_VISIBILITY.get(),
                INTERVAL_SUM.get(),
                INTERVAL_COUNT.get(),
                PATHFIND_NANOS.get(),
                PATHFIND_COUNT.get(),
                SPAWN_FILL_NANOS.get(),
                SPAWN_FILL_BATCHES.get(),
                SPAWN_CANDIDATE_COUNT.get(),
                PATH_SHARED_PUBLISHED.get(),
                PATH_SHARED_CLAIMED.get(),
                TICK_NANOS_TOTAL.get(),
                TICK_COUNT.get(),
                TRACKER_TASK_NANOS.get(),
                TRACKER_TASK_COUNT.get(),
                TRACKER_QUEUE_SIZE.get()
        );
    }
}
