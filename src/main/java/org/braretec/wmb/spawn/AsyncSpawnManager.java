/*
 * Supplies random block positions inside a chunk for spawning. Positions come from a per-chunk
 * queue filled on a worker pool; when the queue is empty or the feature is off, the level's own
 * random source is used instead. An empty queue triggers a fill request, which is throttled per
 * chunk and skipped when the queue is mostly full. The request also sweeps out the queues of
 * chunks not scheduled for a minute. Workers push batches of 32 positions into the same queue the
 * caller polls.
 */
package org.braretec.wmb.spawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;

public final class AsyncSpawnManager {
    private static volatile ExecutorService POOL;
    private static final Map<Key, ArrayBlockingQueue<BlockPos>> BUFFERS = new ConcurrentHashMap<>();
    private static final Map<Key, Long> LAST_SCHEDULE = new ConcurrentHashMap<>();
    private static final int BUFFER_CAPACITY = 64;
    private static final int FILL_BATCH = 32;
    private static final long RESCHEDULE_COOLDOWN_MS = 50; // throttle per chunk
    private static final long STALE_MS = 60_000; // a chunk with no fill for this long is dropped
    private static long lastSweepMs;

    private AsyncSpawnManager() {}

    /**
     * Double-checked locking on the volatile field creates a single fixed-size pool on first use.
     * The thread count is read from config only at that point, with a minimum of one thread, and
     * the work queue has no bound.
     */
    private static void ensurePool() {
        if (POOL == null) {
            synchronized (AsyncSpawnManager.class) {
                if (POOL == null) {
                    int threads = Math.max(1, WmbConfig.get().asyncSpawn.threadPoolSize);
                    POOL = new ThreadPoolExecutor(
                            threads,
                            threads,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(),
                            new ThreadFactory() {
                                private final AtomicInteger idx = new AtomicInteger(1);
                                @Override
                                public Thread newThread(Runnable r) {
                                    Thread t = new Thread(r, "WMB-AsyncSpawn-" + idx.getAndIncrement());
                                    // Daemon threads do not keep the JVM running at shutdown.
                                    t.setDaemon(true);
                                    return t;
                                }
                            }
                    );
                }
            }
        }
    }

    public static BlockPos nextOrRandom(ServerLevel level, LevelChunk chunk) {
        if (!WmbConfig.get().asyncSpawn.enabled) {
            return randomPosInChunk(level, chunk);
        }
        ensurePool();
        Key key = Key.of(level, chunk.m_7697_());
        ArrayBlockingQueue<BlockPos> q = BUFFERS.computeIfAbsent(key, k -> new ArrayBlockingQueue<>(BUFFER_CAPACITY));
        // poll does not block, so an empty queue returns null at once instead of waiting for a
        // worker.
        BlockPos polled = q.poll();
        if (polled != null) return polled;
        // Not enough buffered; async top-up and fall back synchronous
        maybeScheduleFill(level, chunk, q, key);
        return randomPosInChunk(level, chunk);
    }

    private static void maybeScheduleFill(ServerLevel level, LevelChunk chunk, ArrayBlockingQueue<BlockPos> q, Key key) {
        // Fewer than 16 free slots, meaning more than 48 positions are buffered, counts as enough
        // stock, so no fill is queued.
        if (q.remainingCapacity() < BUFFER_CAPACITY / 4) return;
        long now = System.currentTimeMillis();
        Long last = LAST_SCHEDULE.get(key);
        if (last != null && now - last < RESCHEDULE_COOLDOWN_MS) return; // throttle
        LAST_SCHEDULE.put(key, now);
        // lastSweepMs starts at 0, so the first scheduled fill also runs a sweep; after that, each
        // sweep waits until 60 seconds have passed since the previous one.
        if (now - lastSweepMs >= STALE_MS) {
            // Chunks that unloaded or went idle give up their queue and timestamp.
            lastSweepMs = now;
            LAST_SCHEDULE.values().removeIf(t -> now - t >= STALE_MS);
            // This also removes queues that were only ever polled and never caused a fill, since
            // they never got a timestamp.
            BUFFERS.keySet().retainAll(LAST_SCHEDULE.keySet());
        }
        ensurePool();
        POOL.execute(() -> fillPositions(level, chunk.m_7697_(), q, FILL_BATCH));
    }

    private static void fillPositions(ServerLevel level, ChunkPos cp, ArrayBlockingQueue<BlockPos> q, int count) {
        boolean met = WmbConfig.get().metrics.enabled;
        long start = met ? System.nanoTime() : 0L;
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        // Clamping the height to at least 1 keeps nextInt from getting a bound of zero, which it
        // rejects.
        int height = Math.max(1, maxY - minY);
        int x0 = cp.m_45604_();
        int z0 = cp.m_45605_();
        var rnd = ThreadLocalRandom.current();
        List<BlockPos> local = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int x = x0 + rnd.nextInt(16);
            int z = z0 + rnd.nextInt(16);
            int y = minY + rnd.nextInt(height);
            local.add(new BlockPos(x, y, z));
        }
        // offer discards positions once the queue is full: with 16 free slots, 16 of the 32 are
        // kept and the rest are dropped.
        for (BlockPos pos : local) q.offer(pos);
        if (met) {
            long nanos = System.nanoTime() - start;
            if (nanos > 0) Metrics.onAsyncSpawnFill(nanos, local.size());
        }
    }

    private static BlockPos randomPosInChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos cp = chunk.m_7697_();
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        int height = Math.max(1, maxY - minY);
        int x = cp.m_45604_() + level.f_46441_.m_188503_(16);
        int z = cp.m_45605_() + level.f_46441_.m_188503_(16);
        int y = minY + level.f_46441_.m_188503_(height);
        return new BlockPos(x, y, z);
    }

    private record Key(String dim, long chunkKey) {
        static Key of(ServerLevel level, ChunkPos cp) {
            return new Key(level.m_46472_().m_135782_().toString(), cp.m_45588_());
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true; if (!(o instanceof Key k)) return false;
            return chunkKey == k.chunkKey && Objects.equals(dim, k.dim);
        }
        /**
         * dim must not be null, since hashCode calls its hashCode; Key.of builds it from the
         * level's dimension as a string.
         */
        @Override
        public int hashCode() { return dim.hashCode() * 31 ^ Long.hashCode(chunkKey); }
    }
}
