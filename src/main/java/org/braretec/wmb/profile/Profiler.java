/*
 * Accumulates the total time and count of recorded AI runs while profiling is active. start clears
 * the totals before switching on, and stop switches off and returns the totals; recordings outside
 * that span are ignored.
 */
package org.braretec.wmb.profile;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class Profiler {
    private static final AtomicBoolean ACTIVE = new AtomicBoolean(false);
    private static final AtomicLong TOTAL_AI_NANOS = new AtomicLong();
    private static final AtomicLong TOTAL_AI_COUNT = new AtomicLong();

    private Profiler() {}

    public static void start() {
        TOTAL_AI_NANOS.set(0);
        TOTAL_AI_COUNT.set(0);
        ACTIVE.set(true);
    }

    public static ProfileSnapshot stop() {
        ACTIVE.set(false);
        return snapshot();
    }

    public static boolean isActive() { return ACTIVE.get(); }

    public static void recordAiDuration(long nanos) {
        if (ACTIVE.get()) {
            TOTAL_AI_NANOS.addAndGet(nanos);
            TOTAL_AI_COUNT.incrementAndGet();
        }
    }

    public static ProfileSnapshot snapshot() {
        return new ProfileSnapshot(TOTAL_AI_NANOS.get(), TOTAL_AI_COUNT.get());
    }

    public static final class ProfileSnapshot {
        public final long totalAiNanos; public final long totalAiCount;
        public ProfileSnapshot(long totalAiNanos, long totalAiCount) {
            this.totalAiNanos = totalAiNanos; this.totalAiCount = totalAiCount;
        }
        /**
         * Converts nanoseconds to microseconds before dividing by the count: 3,000,000 ns over 2
         * runs gives 1500.0, and no runs gives 0.0 instead of dividing by zero.
         */
        public double avgAiMicros() { return totalAiCount == 0 ? 0.0 : (totalAiNanos / 1000.0) / totalAiCount; }
    }
}
