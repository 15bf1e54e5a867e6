/*
 * Passes a computed path from one requester to another with the same dimension, origin chunk and
 * target bucket. publish stores the path with its tick and replaces any earlier entry. tryClaim
 * returns it while it is no older than the given lifetime, then marks it claimed so later claims
 * of that entry get null. Metrics are counted on both sides when enabled.
 */
package org.braretec.wmb.path;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Path;

import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;

public final class SharedPathRegistry {
    private static final ConcurrentMap<Key, Entry> MAP = new ConcurrentHashMap<>();

    private SharedPathRegistry() {}

    public static void publish(String dimKey, ChunkPos originChunk, long targetBucket, Path path, int tickNow) {
        if (path == null) return;
        Key k = new Key(dimKey, originChunk.m_45588_(), targetBucket);
        MAP.put(k, new Entry(path, tickNow));
        if (WmbConfig.get().metrics.enabled) {
            Metrics.onPathSharedPublished();
        }
    }

    public static Path tryClaim(String dimKey, ChunkPos originChunk, long targetBucket, int tickNow, int ttlTicks) {
        Key k = new Key(dimKey, originChunk.m_45588_(), targetBucket);
        Entry e = MAP.get(k);
        if (e == null) return null;
        int age = tickNow - e.tick;
        // An entry is still valid at exactly ttlTicks old: published at tick 100 with a ttl of 40,
        // it can be claimed at 140 and is dropped at 141; a negative age also drops it.
        if (age < 0 || age > ttlTicks) {
            // The two-argument remove deletes only this entry, so one published under the same key
            // in the meantime stays in place.
            MAP.remove(k, e);
            return null;
        }
        if (e.claimed) return null;
        e.claimed = true;
        if (WmbConfig.get().metrics.enabled) {
            Metrics.onPathSharedClaimed();
        }
        return e.path;
    }

    private static final class Entry {
        final Path path;
        final int tick;
        volatile boolean claimed = false;
        Entry(Path p, int t) { this.path = p; this.tick = t; }
    }

    private record Key(String dim, long originChunk, long targetBucket) {
        @Override
        public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof Key k)) return false; return originChunk == k.originChunk && targetBucket == k.targetBucket && Objects.equals(dim, k.dim); }
        @Override
        public int hashCode() { int h = dim.hashCode(); h = 31*h + Long.hashCode(originChunk); h = 31*h + Long.hashCode(targetBucket); return h; }
    }
}
