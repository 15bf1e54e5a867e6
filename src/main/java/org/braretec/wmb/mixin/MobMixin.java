/*
 * Decides, on each call to serverAiStep, whether a server-side mob runs its AI this tick or has
 * the call cancelled at its head. A request from WmbApi.consumeImmediateTick runs at once.
 * Otherwise two culling gates may cancel: one uses entity criteria and the distance to the nearest
 * player, the other uses the chunk range to players, and each lets one call through every
 * allowEveryNTicks. After them, the larger of the DabPolicy interval and the regional multiplier
 * sets a skip window that wmb$counter counts down. executeAiStep stores a start time that the tail
 * injection reads and clears, and the tail only runs when the body was not cancelled.
 */
package org.braretec.wmb.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.api.event.WMBEntityTickEvent;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.dab.DabPolicy;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.profile.Profiler;
import org.braretec.wmb.proximity.ProximityService;
import org.braretec.wmb.regional.RegionalTpsService;

/**
 * Mob-only throttling for AI and culling. Lets movement/physics continue so flying creatures animate.
 */
@Mixin(Mob.class)
public abstract class MobMixin {
    /**
     * AI interval in ticks, where 1 means every call runs. Only updateInterval changes it: it
     * rises at once and falls by one per call.
     */
    @Unique private int wmb$currentInterval = 1;
    /**
     * Calls still to be cancelled in the current window. executeAiStep sets it to interval minus
     * 1, so an interval of 4 gives three skipped calls and then one that runs.
     */
    @Unique private int wmb$counter = 0;
    /**
     * Holds a value only between executeAiStep and the tail. A value of 0 means no timing is
     * pending.
     */
    @Unique private long wmb$profileStartNanos = 0L;
    /**
     * Counts consecutive cancels by the entity-criteria gate, checked against
     * culling.allowEveryNTicks.
     */
    @Unique private int wmb$cullCounter = 0;
    /**
     * Counts consecutive cancels by the visibility gate, checked against
     * visibility.allowEveryNTicks.
     */
    @Unique private int wmb$visCounter = 0;
    /**
     * Set on every call that reaches the interval step, but only used once executeAiStep copies it
     * into the active flag.
     */
    @Unique private boolean wmb$nextIntervalRegionalDominant = false;
    /**
     * Cause of the window now in force. Skipped calls report their metric by this cause, not by
     * the newest computation.
     */
    @Unique private boolean wmb$activeRegionalDominant = false;

    // Performance caches to reduce allocation overhead
    @Unique private WmbConfig wmb$cachedConfig = null;
    @Unique private int wmb$configCacheTick = Integer.MIN_VALUE;
    @Unique private static final int CONFIG_CACHE_INTERVAL = 100; // 100 ticks (5s)
    @Unique private ChunkPos wmb$tempMobChunk = null;
    @Unique private ChunkPos wmb$tempPlayerChunk = null;
    /**
     * One cached value serves both culling gates. It reflects whichever gate's exempt flags were
     * passed at the last refresh.
     */
    @Unique private boolean wmb$isExempt = false;
    @Unique private int wmb$exemptCacheTick = Integer.MIN_VALUE;
    @Unique private static final int EXEMPT_CACHE_INTERVAL = 200; // Cache exemption for 10 seconds
    /**
     * Squared distance to the nearest player, refreshed at most every 2 ticks by
     * getCachedPlayerDistance.
     */
    @Unique private double wmb$cachedMinDistSqr = Double.POSITIVE_INFINITY;
    @Unique private int wmb$distCacheTick = Integer.MIN_VALUE;


    // Runs at serverAiStep HEAD; only acts on server levels
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void wmb$throttleServerAiStep(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        Level level = self.m_9236_();
        // Client-side levels return here and run the vanilla step with no throttling.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // The mob's own tick counter drives every per-instance cache, so cache ages are measured
        // in this mob's ticks.
        int currentTick = self.f_19797_;
        // Use cached config
        WmbConfig config = getCachedConfig(currentTick);

        // One-shot immediate server AI tick for targeted entities
        if (WmbApi.consumeImmediateTick(self)) {
            wmb$counter = 0;
            // An immediate tick skips both culling gates and updateInterval, so the new window
            // uses the interval left from earlier calls.
            executeAiStep(self, config, currentTick);
            return;
        }

        // Get cached player distance or calculate new one
        double minDistSqr = getCachedPlayerDistance(self, serverLevel, currentTick);

        // Entity-criteria culling
        if (config.culling.enabled) {
            // Check entity-specific culling criteria first
            if (shouldCullByEntityCriteria(self, minDistSqr, config, currentTick)) {
                // The counter grows only when the call was cancelled. With allowEveryNTicks 3 the
                // counts 0 and 1 cancel, count 2 passes (2 is not below 2), and then the counter
                // resets.
                if (handleCullingCounter(wmb$cullCounter, config.culling.allowEveryNTicks, config.metrics.enabled, () -> Metrics.onAiStepSkippedEntity(), ci)) {
                    wmb$cullCounter++;
                    return; // already cancelled
                } else {
                    // A call let through here can still be cancelled by the visibility gate or the
                    // skip window below.
                    wmb$cullCounter = 0; // reset when allowing through
                }
            } else {
                // Resetting means the next run of cullable calls starts a full window again.
                wmb$cullCounter = 0; // reset when entity doesn't meet culling criteria
            }
        } else {
            wmb$cullCounter = 0;
        }

        // Player visibility culling using cached mob exemption
        if (config.visibility.enabled) {
            // Cull entities far from any player, optionally only with low motion, no target or no path
            if (shouldCullByVisibility(self, serverLevel, config, currentTick)) {
                if (handleCullingCounter(wmb$visCounter, config.visibility.allowEveryNTicks, config.metrics.enabled, () -> Metrics.onAiStepSkippedVisibility(), ci)) {
                    wmb$visCounter++;
                    return; // already cancelled
                } else {
                    wmb$visCounter = 0; // reset when allowing through
                }
            } else {
                wmb$visCounter = 0; // reset when entity doesn't meet visibility criteria
            }
        } else {
            wmb$visCounter = 0;
        }

        // DabPolicy receives the current interval and returns the interval it wants next.
        int dabInterval = DabPolicy.computeInterval(self, minDistSqr, wmb$currentInterval);

        // Exempt mobs are not slowed by the regional multiplier
        boolean exempt = false;
        // This exemption is computed fresh on each call, unlike the cached one used by the culling
        // gates. It only removes the regional multiplier, and the DabPolicy interval still
        // applies. A check that throws leaves the flag as it was.
        try {
            EntityType<?> type = self.m_6095_();
            if (WmbApi.isExempt(type)) {
                exempt = true;
            }
            // Specific entity types are always exempt
            if (type == EntityType.f_20496_ || type == EntityType.f_20565_) {
                exempt = true;
            }
        } catch (Throwable ignored) {}

        // Additional entity-based exemptions
        try {
            // Leashed or named mobs
            if (self.m_21523_() || self.m_8077_()) {
                exempt = true;
            }
        } catch (Throwable ignored) {}
        try {
            // Owned mobs
            if (self instanceof OwnableEntity own && own.m_269323_() != null) {
                exempt = true;
            }
        } catch (Throwable ignored) {}

        // A multiplier of 1 means no regional slowdown. It is also the fallback when the service
        // throws.
        int regionMul = 1;
        if (!exempt) {
            try {
                regionMul = RegionalTpsService.currentRegionMultiplier(serverLevel, self.m_20183_());
            } catch (Throwable ignored) {}
        }
        int targetInterval = dabInterval;
        boolean regionalDominant = false;
        // Strict comparison: DAB 2 with region 4 gives a target of 4 with regional dominance,
        // while equal values count as DAB-driven.
        if (regionMul > targetInterval) {
            targetInterval = regionMul;
            regionalDominant = true;
        }
        wmb$nextIntervalRegionalDominant = regionalDominant;
        // Runs on every non-immediate call that gets past the gates, including calls skipped
        // inside a window. A lower interval therefore eases down one step per call.
        updateInterval(targetInterval);

        // A positive counter means the call falls inside the current window. It is cancelled
        // without recording timing.
        if (wmb$counter > 0) {
            wmb$counter--;
            if (config.metrics.enabled) {
                if (wmb$activeRegionalDominant) { Metrics.onAiStepSkippedRegional(); } else { Metrics.onAiStepSkippedDab(); }
            }
            ci.cancel();
            return;
        }

        // We will run AI this tick: initialize counter for next throttled window and start timing
        executeAiStep(self, config, currentTick);
    }

    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void wmb$profileServerAiStepTail(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // Zero here means no start time was stored, so nothing is recorded.
        if (wmb$profileStartNanos != 0L) {
            long duration = System.nanoTime() - wmb$profileStartNanos;
            wmb$profileStartNanos = 0L;
            // The profiler records only while it is active, but the regional duration is recorded
            // whenever the level is a server level.
            if (Profiler.isActive()) {
                Profiler.recordAiDuration(duration);
            }
            // Record per-region duration
            Level lvl = self.m_9236_();
            if (lvl instanceof ServerLevel sl) {
                try {
                    RegionalTpsService.recordEntityAiDuration(sl, self.m_20183_(), duration);
                } catch (Throwable ignored) {}
            }
        }
        // Fire WMBEntityTickEvent post tick
        WMBEntityTickEvent.firePost(self);
    }

    // === Helper methods ===

    @Unique
    private void executeAiStep(Mob self, WmbConfig config, int currentTick) {
        // Pairs with the firePost call in the tail injection. Both fire only for calls that run
        // the body.
        WMBEntityTickEvent.firePre(self);
        // An interval of 1 gives 0, so no calls are skipped. Math.max keeps the counter from going
        // negative if the interval ever drops below 1.
        wmb$counter = Math.max(0, wmb$currentInterval - 1);
        // Fixes the cause of this window, so the skip metrics of its later calls match it.
        wmb$activeRegionalDominant = wmb$nextIntervalRegionalDominant;
        if (config.metrics.enabled) {
            Metrics.onAiStepExecuted(wmb$currentInterval);
        }
        // Taken last, just before the vanilla body resumes, so the tail measures the body itself.
        wmb$profileStartNanos = System.nanoTime();
    }

    @Unique
    private void updateInterval(int targetInterval) {
        // Falls one step per call toward the target; for example, 5 with a target of 2 goes 4, 3,
        // 2. Increases take effect at once.
        if (targetInterval < wmb$currentInterval) {
            // Ease back toward targetInterval one step at a time
            wmb$currentInterval = Math.max(targetInterval, wmb$currentInterval - 1);
        } else {
            wmb$currentInterval = targetInterval;
        }
    }

    @Unique
    private boolean handleCullingCounter(int counter, int allowEvery, boolean metricsEnabled, Runnable metricsCallback, CallbackInfo ci) {
        // An allowEvery of 1 or less becomes 1. Then counter < 0 is never true, so the gate never
        // cancels.
        int every = Math.max(1, allowEvery);
        if (counter < every - 1) {
            if (metricsEnabled) {
                metricsCallback.run();
            }
            ci.cancel();
            return true; // terminated
        } else {
            return false; // not terminated
        }
    }

    // === Caching methods ===

    @Unique
    private WmbConfig getCachedConfig(int currentTick) {
        // Refreshes when nothing is cached yet or 100 or more ticks have passed since the last
        // fetch.
        if (wmb$cachedConfig == null || (currentTick - wmb$configCacheTick) >= CONFIG_CACHE_INTERVAL) {
            wmb$cachedConfig = WmbConfig.get();
            wmb$configCacheTick = currentTick;
        }
        return wmb$cachedConfig;
    }

    @Unique
    private double getCachedPlayerDistance(Mob self, ServerLevel level, int currentTick) {
        // Cache distance calculations for 2 ticks to eliminate repeated calculations
        if (wmb$distCacheTick == Integer.MIN_VALUE || currentTick - wmb$distCacheTick >= 2) {
            Vec3 pos = self.m_20182_();
            wmb$cachedMinDistSqr = ProximityService.nearestPlayerDistSqr(level, pos.f_82479_, pos.f_82480_, pos.f_82481_);
            wmb$distCacheTick = currentTick;
        }
        return wmb$cachedMinDistSqr;
    }

    @Unique
    private boolean getCachedExemption(Mob mob, boolean exemptNamed, boolean exemptLeashed, boolean exemptOwned, boolean exemptPersistent, int currentTick) {
        // Refreshes once the cache is at least EXEMPT_CACHE_INTERVAL ticks old, or when it has
        // never been filled.
        if (wmb$exemptCacheTick == Integer.MIN_VALUE || currentTick - wmb$exemptCacheTick >= EXEMPT_CACHE_INTERVAL) {
            wmb$isExempt = isExemptCommon(mob, exemptNamed, exemptLeashed, exemptOwned, exemptPersistent);
            wmb$exemptCacheTick = currentTick;
        }
        return wmb$isExempt;
    }

    @Unique
    private ChunkPos getOrCreateMobChunk(Mob mob) {
        // Use block position to avoid Vec3 allocations
        int x = mob.m_146903_() >> 4;
        // An arithmetic shift floors toward negative infinity: -1 >> 4 is -1 and 31 >> 4 is 1.
        int z = mob.m_146907_() >> 4;
        // A new ChunkPos is allocated only when either coordinate differs from the cached one.
        if (wmb$tempMobChunk == null || wmb$tempMobChunk.f_45578_ != x || wmb$tempMobChunk.f_45579_ != z) {
            wmb$tempMobChunk = new ChunkPos(x, z);
        }
        return wmb$tempMobChunk;
    }

    @Unique
    private ChunkPos getOrCreatePlayerChunk(Player player) {
        // One ChunkPos is reused across the whole player loop. It is replaced whenever consecutive
        // players stand in different chunks.
        int x = player.m_146903_() >> 4;
        int z = player.m_146907_() >> 4;
        if (wmb$tempPlayerChunk == null || wmb$tempPlayerChunk.f_45578_ != x || wmb$tempPlayerChunk.f_45579_ != z) {
            wmb$tempPlayerChunk = new ChunkPos(x, z);
        }
        return wmb$tempPlayerChunk;
    }

    // === HELPER METHODS ===

    @Unique private static boolean isOwned(Mob mob) {
        return mob instanceof OwnableEntity own && own.m_269323_() != null;
    }

    @Unique private static boolean isLowMotion(Mob mob, double speedThreshold) {
        Vec3 deltaMovement = mob.m_20184_();
        double speedSqr = deltaMovement.m_82556_();
        double thresholdSqr = speedThreshold * speedThreshold;
        // Compares squared values to avoid a square root. A threshold of 0.1 becomes 0.01, and a
        // speed exactly at the threshold counts as low.
        return speedSqr <= thresholdSqr;
    }

    @Unique private static boolean noActivePath(Mob mob) {
        try {
            PathNavigation navigation = mob.m_21573_();
            // A null navigation counts as having no path, as does a true result from m_26571_.
            return navigation == null || navigation.m_26571_();
        } catch (Throwable ignored) {
            // A failure counts as having no path, so requireNoPath does not block culling.
            return true;
        }
    }

    @Unique private static boolean hasTarget(Mob mob) {
        try {
            return mob.m_5448_() != null;
        } catch (Throwable ignored) {
            // A failure counts as having no target, so requireNoTarget does not block culling.
            return false;
        }
    }

    /**
     * The config-gated checks come first. The registry exempt and high-priority checks apply
     * whatever the flags are.
     */
    @Unique private static boolean isExemptCommon(Mob mob, boolean exemptNamed, boolean exemptLeashed, boolean exemptOwned, boolean exemptPersistent) {
        // Config-gated exemptions
        if (exemptLeashed && mob.m_21523_()) return true;
        if (exemptNamed && mob.m_8077_()) return true;
        if (exemptOwned && isOwned(mob)) return true;
        try {
            if (exemptPersistent && mob.m_21532_()) return true;
        } catch (Throwable ignored) {}
        // Check registry-based exemptions/high priority
        try {
            return WmbApi.isExempt(mob.m_6095_()) || WmbApi.isHighPriority(mob.m_6095_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique private boolean shouldCullByEntityCriteria(Mob mob, double nearestPlayerDistSqr, WmbConfig config, int currentTick) {
        var cullingCfg = config.culling;
        if (!cullingCfg.enabled) return false;

        // Use cached exemption check
        if (getCachedExemption(mob, cullingCfg.exemptNamed, cullingCfg.exemptLeashed, cullingCfg.exemptOwned, cullingCfg.exemptPersistent, currentTick)) return false;

        // Distance check
        double distance = Math.sqrt(nearestPlayerDistSqr);
        // Uses the square root of the cached squared distance. With minDistance 32, a squared
        // distance of exactly 1024 is not too close and may be culled.
        if (distance < cullingCfg.minDistance) return false; // too close to be culled

        // Target requirement check
        if (cullingCfg.requireNoTarget && hasTarget(mob)) return false;

        // Path requirement check
        if (cullingCfg.requireNoPath && !noActivePath(mob)) return false;

        // Motion requirement check
        if (cullingCfg.requireLowMotion && !isLowMotion(mob, cullingCfg.lowMotionSpeed)) return false;

        return true; // passed all scoped filters, can be culled
    }

    @Unique private boolean shouldCullByVisibility(Mob mob, Level level, WmbConfig config, int currentTick) {
        var visibilityCfg = config.visibility;
        if (!visibilityCfg.enabled) return false;

        // Use cached exemption check
        if (getCachedExemption(mob, visibilityCfg.exemptNamed, visibilityCfg.exemptLeashed, visibilityCfg.exemptOwned, visibilityCfg.exemptPersistent, currentTick)) return false;

        // Reuse ChunkPos objects instead of creating new ones
        ChunkPos mobChunk = getOrCreateMobChunk(mob);
        // A negative range is clamped to 0, which counts only players in the mob's own chunk.
        int range = Math.max(0, visibilityCfg.playerChunkRange);
        boolean hasNearbyPlayer = false;

        // With no players in the level the loop finds none nearby, so the mob stays eligible for
        // culling.
        for (Player player : level.m_6907_()) {
            ChunkPos playerChunk = getOrCreatePlayerChunk(player);
            // Chebyshev distance in chunks: offsets of (3, -5) give 5, which is outside a range of
            // 4.
            int chebDistance = Math.max(Math.abs(playerChunk.f_45578_ - mobChunk.f_45578_), Math.abs(playerChunk.f_45579_ - mobChunk.f_45579_));
            if (chebDistance <= range) {
                hasNearbyPlayer = true;
                break;
            }
        }

        if (hasNearbyPlayer) return false; // player is nearby so don't cull

        // Optional gates (no target/path/lowMotion)
        if (visibilityCfg.requireNoTarget && hasTarget(mob)) return false;
        if (visibilityCfg.requireNoPath && !noActivePath(mob)) return false;
        if (visibilityCfg.requireLowMotion && !isLowMotion(mob, visibilityCfg.lowMotionSpeed)) return false;

        return true; // no nearby players & passed filters => can be culled
    }

}
