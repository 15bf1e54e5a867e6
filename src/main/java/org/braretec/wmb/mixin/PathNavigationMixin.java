/*
 * Throttles path searches started through both createPath overloads of PathNavigation, with state
 * kept per navigation instance. At method head a request event may supply a path or cancel;
 * otherwise handleThrottle tries, in order, reuse of this mob's recent path, a claim from
 * SharedPathRegistry, and a group deferral check, and the real search runs only if none of them
 * answers. The return hooks record the outcome for the next request. A head hook that cancels
 * returns at once, so the return hooks only see real searches.
 */
package org.braretec.wmb.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.api.event.WMBPathfindRequestEvent;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.path.PathGroupManager;
import org.braretec.wmb.path.SharedPathRegistry;

@Mixin(PathNavigation.class)
public abstract class PathNavigationMixin {
    /**
     * Mob owning this navigation; its f_19797_ counter is used as the current tick everywhere
     * below.
     */
    @Shadow protected Mob f_26494_;

    @Shadow public abstract Path m_26570_();

    // Per-agent throttle state
    @Unique private int wmb$lastPathTick = Integer.MIN_VALUE;
    /**
     * Start values mean nothing is recorded yet: at now 100, 100 minus Integer.MIN_VALUE overflows
     * to -2147483548, which the range checks in handleThrottle treat as no recent path.
     */
    @Unique private long wmb$lastTargetBucket = Long.MIN_VALUE;

    // Simple recent-path cache for reuse during cooldown
    @Unique private int wmb$lastCacheTick = Integer.MIN_VALUE;
    /**
     * Filled by each non-null search and by the fallback in reusePathIfFresh; reused while its age
     * is within the cache TTL.
     */
    @Unique private Path wmb$cachedPath = null;

    // Pathfinding timing (for metrics only)
    @Unique private long wmb$pfStartNanos = 0L;

    /**
     * Snapshot of WmbConfig.get(), refreshed by getCachedConfig; a config change can take up to
     * CONFIG_CACHE_INTERVAL ticks to reach a given navigation.
     */
    @Unique private WmbConfig wmb$cachedConfig = null;
    @Unique private int wmb$configCacheTick = Integer.MIN_VALUE;
    @Unique private static final int CONFIG_CACHE_INTERVAL = 100;

    // Cache objects to reduce allocations
    @Unique private ChunkPos wmb$tempOriginChunk = null;
    @Unique private ChunkPos wmb$tempTargetChunk = null;

    /**
     * The bucket is derived from the target's chunk alone, not the exact block.
     */
    @Inject(method = "createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleCreatePathToPos(BlockPos target, int depth, CallbackInfoReturnable<Path> cir) {
        WmbConfig config = getCachedConfig();
        if (!config.pathfinding.enabled) return;
        
        ChunkPos origin = getOrCreateOriginChunk();
        ChunkPos targetChunk = getOrCreateTargetChunk(target);
        long bucket = PathGroupManager.bucketForTargetPos(targetChunk);
        
        // True means cir already holds the answer and the call is cancelled; false lets the
        // vanilla search run.
        if (handlePathfindingLogic(origin, bucket, target, null, config, cir)) {
            return;
        }
    }

    /**
     * The entity's bucket depends only on its m_19879_() value, not on its position.
     */
    @Inject(method = "createPath(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleCreatePathToEntity(Entity target, int depth, CallbackInfoReturnable<Path> cir) {
        WmbConfig config = getCachedConfig();
        if (!config.pathfinding.enabled) return;
        
        ChunkPos origin = getOrCreateOriginChunk();
        long bucket = PathGroupManager.bucketForTargetEntity(target.m_19879_());
        
        if (handlePathfindingLogic(origin, bucket, null, target, config, cir)) {
            return;
        }
    }

    /**
     * Recomputes the bucket as the head hook does, so the stored bucket matches what the next
     * request compares against.
     */
    @Inject(method = "createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("RETURN"))
    private void wmb$cacheOnReturnPos(BlockPos target, int depth, CallbackInfoReturnable<Path> cir) {
        WmbConfig config = getCachedConfig();
        if (!config.pathfinding.enabled) return;
        
        ChunkPos targetChunk = getOrCreateTargetChunk(target);
        handleCacheUpdate(PathGroupManager.bucketForTargetPos(targetChunk), cir.getReturnValue(), config);
        recordMetrics(config);
    }

    @Inject(method = "createPath(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("RETURN"))
    private void wmb$cacheOnReturnEntity(Entity target, int depth, CallbackInfoReturnable<Path> cir) {
        WmbConfig config = getCachedConfig();
        if (!config.pathfinding.enabled) return;
        
        handleCacheUpdate(PathGroupManager.bucketForTargetEntity(target.m_19879_()), cir.getReturnValue(), config);
        recordMetrics(config);
    }

    /**
     * A listener's path is checked before cancellation, so a supplied path wins even if the
     * context is also cancelled; a cancel alone makes createPath return null.
     */
    @Unique
    private boolean handlePathfindingLogic(ChunkPos origin, long bucket, BlockPos targetPos, Entity targetEntity, 
                                         WmbConfig config, CallbackInfoReturnable<Path> cir) {
        Level level = f_26494_.m_9236_();
        int now = f_26494_.f_19797_;
        String dim = level.m_46472_().m_135782_().toString();
        
        WMBPathfindRequestEvent.Context ctx = new WMBPathfindRequestEvent.Context(f_26494_, dim, origin, bucket, now, targetPos, targetEntity);
        WMBPathfindRequestEvent.fire(ctx);
        
        if (ctx.getPath() != null) {
            cir.setReturnValue(ctx.getPath());
            cir.cancel();
            return true;
        }
        
        if (ctx.isCancelled()) {
            cir.setReturnValue(null);
            cir.cancel();
            return true;
        }
        
        // Zero means no timing is in progress, which recordMetrics checks; timing starts only
        // after the event has declined to answer.
        wmb$pfStartNanos = config.metrics.enabled ? System.nanoTime() : 0L;
        
        return handleThrottle(bucket, origin, dim, now, config, cir);
    }

    /**
     * With minRecalcInterval 20 and a search for the same bucket at tick 100, a request at tick
     * 110 (difference 10) gets a fresh cached path; at tick 120 the difference equals 20 and this
     * stage is skipped.
     */
    @Unique
    private boolean handleThrottle(long targetBucket, ChunkPos origin, String dim, int now, 
                                 WmbConfig config, CallbackInfoReturnable<Path> cir) {
        int minInterval = config.pathfinding.minRecalcInterval;
        
        if (targetBucket == wmb$lastTargetBucket) {
            int timeSinceLastPath = now - wmb$lastPathTick;
            if (timeSinceLastPath >= 0 && timeSinceLastPath < minInterval) {
                Path reusedPath = reusePathIfFresh(now, config.pathfinding.cacheTtlTicks);
                if (reusedPath != null) {
                    cir.setReturnValue(reusedPath);
                    cir.cancel();
                    return true;
                }
            }
        }

        if (config.pathfinding.experimentalShareEnabled) {
            Path claimed = SharedPathRegistry.tryClaim(
                dim, origin, targetBucket, now, config.pathfinding.shareTtlTicks
            );
            if (claimed != null) {
                cir.setReturnValue(claimed);
                cir.cancel();
                return true;
            }
        }

        // On deferral a fresh cached path is preferred; without one, a search within the interval
        // makes createPath return null, and otherwise the request falls through and searches
        // anyway.
        if (PathGroupManager.shouldDefer(dim, origin, targetBucket, config.pathfinding.groupWindowTicks, now)) {
            Path reusedPath = reusePathIfFresh(now, config.pathfinding.cacheTtlTicks);
            if (reusedPath != null) {
                cir.setReturnValue(reusedPath);
                cir.cancel();
                return true;
            }

            // As above, a negative difference (no path computed yet, Integer.MIN_VALUE) does not hold
            // the request back.
            int timeSinceLastPath = now - wmb$lastPathTick;
            if (timeSinceLastPath >= 0 && timeSinceLastPath < minInterval) {
                cir.setReturnValue(null);
                cir.cancel();
                return true;
            }
        }
        
        return false;
    }

    /**
     * Bucket and tick are stored even for a null result, so a failed search also opens the
     * minRecalcInterval window; only non-null results are cached and published, keyed by the mob's
     * chunk at return time.
     */
    @Unique
    private void handleCacheUpdate(long targetBucket, Path result, WmbConfig config) {
        int now = f_26494_.f_19797_;
        wmb$lastTargetBucket = targetBucket;
        wmb$lastPathTick = now;
        
        if (result != null) {
            wmb$cachedPath = result;
            wmb$lastCacheTick = now;
            
            if (config.pathfinding.experimentalShareEnabled) {
                Level level = f_26494_.m_9236_();
                String dim = level.m_46472_().m_135782_().toString();
                ChunkPos origin = getOrCreateOriginChunk();
                SharedPathRegistry.publish(dim, origin, targetBucket, result, now);
            }
        }
    }

    /**
     * The TTL bound is inclusive: cached at tick 100 with ttl 40, the path is reused at 140 but
     * not at 141. After that the m_26570_ path is returned and stamped at now, restarting its TTL;
     * the result is null only when there is neither a fresh cached path nor a current one.
     */
    @Unique
    private Path reusePathIfFresh(int now, int ttl) {
        if (wmb$cachedPath != null) {
            int age = now - wmb$lastCacheTick;
            if (age >= 0 && age <= ttl) return wmb$cachedPath;
        }
        // Fallback to whatever path we currently have
        Path current = m_26570_();
        if (current != null) {
            wmb$cachedPath = current;
            wmb$lastCacheTick = now;
            return current;
        }
        return null;
    }

    /**
     * Only positive durations are reported, and the start is cleared so each start is counted at
     * most once.
     */
    @Unique
    private void recordMetrics(WmbConfig config) {
        if (config.metrics.enabled && wmb$pfStartNanos != 0L) {
            long nanos = System.nanoTime() - wmb$pfStartNanos;
            if (nanos > 0L) Metrics.onPathfindDuration(nanos);
            wmb$pfStartNanos = 0L;
        }
    }

    /**
     * Stamped at tick 0, the snapshot serves ticks up to 99 and is reloaded at 100; if the counter
     * drops below the stamp, the difference is negative and the old snapshot is kept.
     */
    @Unique
    private WmbConfig getCachedConfig() {
        int now = f_26494_.f_19797_;
        if (wmb$cachedConfig == null || (now - wmb$configCacheTick) >= CONFIG_CACHE_INTERVAL) {
            wmb$cachedConfig = WmbConfig.get();
            wmb$configCacheTick = now;
        }
        return wmb$cachedConfig;
    }

    @Unique
    private ChunkPos getOrCreateOriginChunk() {
        BlockPos pos = f_26494_.m_20183_();
        if (wmb$tempOriginChunk == null) {
            wmb$tempOriginChunk = new ChunkPos(pos);
        } else {
            // Shifting right by 4 floors toward negative infinity, so block x -1 is chunk -1, not
            // 0, matching ChunkPos.
            int currentX = pos.m_123341_() >> 4;
            int currentZ = pos.m_123343_() >> 4;
            // A new instance replaces the held one, so a ChunkPos handed out earlier keeps its
            // coordinates.
            if (wmb$tempOriginChunk.f_45578_ != currentX || wmb$tempOriginChunk.f_45579_ != currentZ) {
                wmb$tempOriginChunk = new ChunkPos(pos);
            }
        }
        return wmb$tempOriginChunk;
    }

    @Unique
    private ChunkPos getOrCreateTargetChunk(BlockPos target) {
        if (wmb$tempTargetChunk == null) {
            wmb$tempTargetChunk = new ChunkPos(target);
        } else {
            int targetX = target.m_123341_() >> 4;
            int targetZ = target.m_123343_() >> 4;
            if (wmb$tempTargetChunk.f_45578_ != targetX || wmb$tempTargetChunk.f_45579_ != targetZ) {
                wmb$tempTargetChunk = new ChunkPos(target);
            }
        }
        return wmb$tempTargetChunk;
    }
}
