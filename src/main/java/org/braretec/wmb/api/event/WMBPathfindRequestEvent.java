package org.braretec.wmb.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Event fired when a pathfinding request is about to start. Integrations may
 * manipulate the decision by cancelling the request or providing an override path.
 */
public final class WMBPathfindRequestEvent {
    private WMBPathfindRequestEvent() {}

    /**
     * Lightweight request context. Intentionally read-mostly; the only mutable
     * fields are cancel flag and override path.
     */
    public static final class Context {
        public final Mob mob;
        public final String dimension;
        public final ChunkPos originChunk;
        public final long targetBucket;
        public final int tickNow;
        public final BlockPos targetPos; // may be null
        public final Entity targetEntity; // may be null

        /**
         * These are plain fields, set by listeners during fire and read by the caller afterwards.
         * Once set, the cancel flag cannot be cleared.
         */
        private boolean cancel;
        private Path overridePath;

        public Context(Mob mob, String dimension, ChunkPos originChunk, long targetBucket, int tickNow,
                       BlockPos targetPos, Entity targetEntity) {
            this.mob = mob;
            this.dimension = dimension;
            this.originChunk = originChunk;
            this.targetBucket = targetBucket;
            this.tickNow = tickNow;
            this.targetPos = targetPos;
            this.targetEntity = targetEntity;
        }

        /** Cancel WMB handling for this request. */
        public void cancel() { this.cancel = true; }

        public boolean isCancelled() { return cancel; }
        /** Provide a prebuilt path to be used as-is. */
        public void setPath(Path p) { this.overridePath = p; }
        /**
         * Returns the override from the last setPath call, or null if none was set. A later
         * listener's setPath replaces an earlier one.
         */
        public Path getPath() { return overridePath; }
    }

    private static final List<Consumer<Context>> LISTENERS = new CopyOnWriteArrayList<>();

    public static void register(Consumer<Context> listener) { if (listener != null) LISTENERS.add(listener); }
    public static void unregister(Consumer<Context> listener) { LISTENERS.remove(listener); }

    /**
     * Every listener runs even after one has cancelled, and later listeners can read isCancelled
     * and getPath to see earlier decisions. A listener that throws keeps any changes it made to
     * the context before throwing.
     */
    public static void fire(Context ctx) {
        for (Consumer<Context> c : LISTENERS) {
            try { c.accept(ctx); } catch (Throwable ignored) {}
        }
    }
}
