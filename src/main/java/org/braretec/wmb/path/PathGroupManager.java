/*
 * Rate-limits requests keyed by dimension, origin chunk and target bucket: shouldDefer records the
 * tick of each request it lets through and defers repeats of that key that arrive within the
 * window. The bucket methods turn a target chunk or an entity id into that bucket value. All state
 * is static and shared by every caller.
 */
package org.braretec.wmb.path;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.level.ChunkPos;

public final class PathGroupManager {
    private static final ConcurrentMap<Key, Integer> LAST_TICK = new ConcurrentHashMap<>();
    private static volatile int lastSweepTick = Integer.MIN_VALUE;

    private PathGroupManager() {}

    public static boolean shouldDefer(String dimensionKey, ChunkPos originChunk, long targetBucket, int windowTicks, int nowTick) {
        if (windowTicks <= 0) return false;
        if (nowTick != lastSweepTick) {
            // Once a tick, entries that can no longer defer a request are dropped, so only the
            // last window's requests stay.
            lastSweepTick = nowTick;
            LAST_TICK.values().removeIf(last -> nowTick - last < 0 || nowTick - last >= windowTicks);
        }
        Key key = new Key(dimensionKey, originChunk.m_45588_(), targetBucket);
        Integer last = LAST_TICK.get(key);
        if (last != null) {
            int dt = nowTick - last;
            // Deferring does not refresh the stored tick, so the window runs from the last request
            // let through: with a window of 20 and a request at tick 100, tick 110 is deferred and
            // tick 120 passes and is recorded.
            if (dt >= 0 && dt < windowTicks) {
                return true; // defer
            }
        }
        LAST_TICK.put(key, nowTick);
        return false;
    }

    public static long bucketForTargetPos(ChunkPos targetChunk) {
        return targetChunk.m_45588_();
    }

    public static long bucketForTargetEntity(int entityId) {
        // Setting the top bit and masking the id to 32 bits keeps a negative id out of the high
        // half: id -1 gives 0x80000000FFFFFFFF.
        return 0x8000_0000_0000_0000L | (entityId & 0xFFFF_FFFFL);
    }

    private record Key(String dim, long originChunk, long targetBucket) {
        @Override
        public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof Key k)) return false; return originChunk == k.originChunk && targetBucket == k.targetBucket && Objects.equals(dim, k.dim); }
        @Override
        public int hashCode() { int h = dim.hashCode(); h = 31*h + Long.hashCode(originChunk); h = 31*h + Long.hashCode(targetBucket); return h; }
    }
}
