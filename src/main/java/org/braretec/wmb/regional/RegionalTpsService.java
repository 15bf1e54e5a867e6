/*
 * Tracks approximate server cost for square areas of chunks ("regions") keyed by dimension and
 * region coordinates, and turns it into a level from 0 to 3 and a tick multiplier per region.
 * onServerPreTick advances a global tick counter, updates a rolling TPS estimate, rebuilds player
 * presence and zeroes each region's per-tick accumulators. The record* methods add samples to
 * those accumulators during the tick, and onServerPostTick smooths them, picks a priority and
 * target multiplier, and steps the live multiplier toward it. It may also mark the worst regions
 * for emergency scaling and evicts idle regions. allowRegionTick reads the multiplier so callers
 * can skip ticks, and the export and summary methods build read-only snapshots; all state is
 * static and shared.
 */
package org.braretec.wmb.regional;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.braretec.wmb.config.WmbConfig;

/**
 * Regional TPS service (server-only). Tracks per-region approximate server cost and
 * maintains a smoothed recommendation for a per-tick multiplier based on configurable thresholds.
 * Includes region priorities and emergency measures.
 */
public final class RegionalTpsService {
    private static final Logger LOGGER = Logger.getLogger(RegionalTpsService.class.getName());

    /**
     * Private constructor: no instances, every member is used through the class.
     */
    private RegionalTpsService() {}

    /** Region identity: dimension + region indices (chunk coordinates divided by regionSize) */
    public static final class RegionKey {
        public final String dim;
        public final int rx;
        public final int rz;
        /**
         * Precomputed once from the three final fields so hash lookups in the per-dimension maps
         * do not rehash on each call; equals compares the same three fields.
         */
        private final int hash;

        public RegionKey(String dim, int rx, int rz) {
            this.dim = dim;
            this.rx = rx;
            this.rz = rz;
            this.hash = Objects.hash(dim, rx, rz);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RegionKey k)) return false;
            return rx == k.rx && rz == k.rz && Objects.equals(dim, k.dim);
        }

        @Override public int hashCode() { return hash; }

        /**
         * For dim "a:b", rx 3 and rz -2 this yields "a:b:3,-2", the same shape as the
         * static-region keys that decideMultiplier parses.
         */
        @Override public String toString() { return dim + ":" + rx + "," + rz; }
    }

    /** Rolling statistics per region */
    public static final class RegionStats {
        // current tick accumulators
        long tickAiNanos;
        /**
         * Together with tickAiNanos, the fields down to chunkLoads hold the current tick only:
         * onServerPreTick zeroes them and the record* methods add to them until onServerPostTick
         * reads them.
         */
        int aiStepCount;
        int beCountTick;
        int schedTickCountTick;
        /**
         * Summed bytes from recordMemoryUsage; updateRegionMetrics divides by 1024*1024, so
         * 52428800 bytes becomes 50.0 MB.
         */
        long totalMemoryUsage; // In bytes, estimated
        int redstoneUpdates;
        int tileEntityUpdates;
        int chunkLoads;
        
        // historical and computed
        double avgMs;            // smoothed average per tick (ms)
        double avgMemoryMB;      // Average memory usage in MB
        /**
         * The last* fields are copies that updateRegionMetrics takes before the next pre-tick
         * reset, so readers between ticks see the last complete tick rather than a partial one.
         */
        int lastActiveTicks;     // number of entity AI steps observed
        int lastBeCount;         // block entity tick count
        int lastSchedTickCount;  // scheduled block ticks in last post-tick
        int lastRedstoneUpdates; // redstone updates in last tick
        /**
         * Cleared and refilled by updatePlayerRegions at every pre-tick, together with hasPlayers.
         */
        Set<UUID> playersInRegion = new HashSet<>(); // players currently in region
        boolean hasPlayers = false; // quick check for player presence
        /**
         * Starts at 0, so a region no player has visited counts as active at tick 0; within the
         * first 6000 ticks updateRegionPriority therefore rates it PLAYER_BASE.
         */
        long lastPlayerActivity = 0; // tick of last player activity
        /**
         * Moves at most one step per post-tick toward targetMultiplier, so going from 1 to a
         * target of 4 takes three ticks.
         */
        int multiplier = 1;      // last chosen multiplier
        int targetMultiplier = 1; // target multiplier (for hysteresis)
        /**
         * Written by decideMultiplier, forceRegionLevel and triggerEmergencyMeasures;
         * decideMultiplier uses the previous value for hysteresis.
         */
        int levelIndex = 0;      // 0 normal, 1 warning, 2 critical, 3 emergency
        /**
         * Refreshed by each getOrCreate call; evictStale drops the region once this is more than
         * 10000 ticks behind GLOBAL_TICK.
         */
        long lastUpdatedTick;    // GLOBAL_TICK of the last getOrCreate
        /**
         * Kept on the stats so priority, spawn checks and forced-level lookups can rebuild the key
         * without it.
         */
        int rx, rz;              // persist region coordinates for on-demand entity counting
        
        // History ring buffers
        final double[] msHistory = new double[300]; // 15 seconds at 20 TPS
        /**
         * Shares its write slot with msHistory, so entry i of both belongs to the same tick.
         */
        final double[] memHistory = new double[300];
        /**
         * Only 60 slots, written at the ms slot taken modulo 60.
         */
        final int[] playerHistory = new int[60]; // 3 seconds of player counts
        /**
         * histIndex counts every write and picks slot histIndex % 300; histSize grows to 300 and
         * then stays, marking how much of the ring holds data.
         */
        int histSize = 0;
        int histIndex = 0;
        
        // Performance tracking
        int consecutiveGoodTicks = 0;
        int consecutiveBadTicks = 0;
        /**
         * Set by decideMultiplier on an emergency level or by triggerEmergencyMeasures, and
         * cleared only in decideMultiplier when the computed level is 0 after more than 200 good
         * ticks.
         */
        boolean emergencyMode = false;
        /**
         * Recomputed in every enabled post-tick by updateRegionPriority.
         */
        RegionPriority priority = RegionPriority.NORMAL;
        
        /**
         * Every threshold in decideMultiplier is divided by the bias: below 1 a region escalates at
         * higher cost, above 1 at lower cost.
         */
        public enum RegionPriority {
            SPAWN(0.5),        // Spawn region gets priority
            PLAYER_BASE(0.7),  // Active player bases
            NORMAL(1.0),       // Regular regions
            WILDERNESS(1.5),   // Empty areas can be more aggressive
            INACTIVE(2.0);     // Inactive regions can be very aggressive
            
            /**
             * Divisor applied to maxTickMs, maxEntities and maxBlockEntities in decideMultiplier.
             */
            public final double multiplierBias;
            
            RegionPriority(double multiplierBias) {
                this.multiplierBias = multiplierBias;
            }
        }
    }

    // All active regions grouped by dimension
    private static final Map<String, Map<RegionKey, RegionStats>> PER_DIM = new ConcurrentHashMap<>();
    
    // Player tracking per region
    private static final Map<UUID, RegionKey> PLAYER_REGIONS = new ConcurrentHashMap<>();
    
    // Forced region levels
    private static final Map<RegionKey, Long> FORCED_LEVEL_UNTIL = new ConcurrentHashMap<>(); // region -> tick until which the forced level applies
    
    /**
     * Incremented once per onServerPreTick; it is the time base for eviction, priorities, forced
     * levels, emergency cooldown and the tick-skipping phase in allowRegionTick.
     */
    private static long GLOBAL_TICK = 0L;
    /**
     * Stays at 20 until at least five tick intervals are recorded, and is always clamped to the
     * range 0..20.
     */
    private static double globalTPS = 20.0;
    /**
     * Nanosecond gaps between successive pre-tick calls; at most 100 are kept.
     */
    private static final Queue<Long> tickTimes = new ArrayDeque<>();
    /**
     * Zero means no pre-tick has been timed yet.
     */
    private static long lastTickTime = 0L;
    /**
     * Minus one means no emergency has fired, which lets the first one skip the cooldown check.
     */
    private static long LAST_EMERGENCY_TICK = -1L;

    /** Pre-tick reset */
    public static void onServerPreTick(MinecraftServer server) {
        // The counter is advanced first, so getOrCreate stamps made by updatePlayerRegions below
        // already carry this tick's value.
        GLOBAL_TICK++;
        
        // Update global TPS tracking
        long currentTime = System.nanoTime();
        // The first call has no earlier timestamp and only records the current time.
        if (lastTickTime != 0) {
            tickTimes.offer(currentTime - lastTickTime);
            // Drops the oldest gap so the window covers the last 100 ticks.
            if (tickTimes.size() > 100) {
                tickTimes.poll();
            }
            
            if (tickTimes.size() >= 5) {
                // Example: gaps averaging 62.5 ms give 1e9 / 62,500,000 = 16 TPS; gaps averaging
                // 40 ms give 25, which the clamp below lowers to 20.
                double avgTickTime = tickTimes.stream().mapToLong(Long::longValue).average().orElse(50_000_000);
                // The floor of 1 ns keeps the division finite.
                double computed = 1e9 / Math.max(1.0, avgTickTime);
                // Clamp to [0, 20]
                globalTPS = Math.max(0.0, Math.min(20.0, computed));
            } else {
                globalTPS = 20.0;
            }
        }
        lastTickTime = currentTime;
        
        // Track player movements
        updatePlayerRegions(server);
        
        // Reset accumulators for all dims
        for (var map : PER_DIM.values()) {
            // Runs after updatePlayerRegions so regions it just created are zeroed too; these
            // totals were already consumed by the previous post-tick.
            for (var s : map.values()) {
                s.tickAiNanos = 0; 
                s.aiStepCount = 0; 
                s.beCountTick = 0; 
                s.schedTickCountTick = 0;
                s.totalMemoryUsage = 0;
                s.redstoneUpdates = 0;
                s.tileEntityUpdates = 0;
                s.chunkLoads = 0;
            }
        }
    }

    /** Post-tick metric update and multiplier decision */
    public static void onServerPostTick(MinecraftServer server) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) {
            // While disabled or unloaded, the averages fall 5% per tick and multipliers are pinned
            // to 1. Example: avgMs 2.0 becomes about 0.72 after 20 ticks. Emergency checks,
            // eviction and stats logging are skipped.
            decayAverages(0.05);
            return;
        }
        
        // Standard EMA weight for an N-tick window: windowTicks 39 gives 2/40 = 0.05. A window of
        // 1 or less gives 1.0, so the average just follows the last sample.
        double alpha = 2.0 / Math.max(2.0, cfg.regionalTPS.windowTicks + 1.0);

        // The dimension string built from each level here must match the one getOrCreate builds,
        // or the recorded stats would land in a different map.
        for (ServerLevel level : server.m_129785_()) {
            String dim = level.m_46472_().m_135782_().toString();
            // Creates an empty map for a dimension no region has reached yet, so the loop below
            // simply does nothing.
            Map<RegionKey, RegionStats> map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());
            
            for (RegionStats s : map.values()) {
                // Order matters: metrics first fill lastActiveTicks and the good/bad counters,
                // priority then reads them, and decideMultiplier reads both.
                updateRegionMetrics(s, alpha, cfg, dim);
                updateRegionPriority(s, level);
                
                // Adaptive multiplier calculation
                s.targetMultiplier = decideMultiplier(cfg, dim, s);
                
                // Move the multiplier one step towards the target
                if (s.multiplier < s.targetMultiplier) {
                    // The live multiplier moves one step per tick either way. Example: target 8
                    // from 2 reaches 3, 4, ... 8 over six ticks.
                    s.multiplier = Math.min(s.targetMultiplier, s.multiplier + 1);
                } else if (s.multiplier > s.targetMultiplier) {
                    s.multiplier = Math.max(s.targetMultiplier, s.multiplier - 1);
                }
            }
        }
        
        // Global performance management
        final int WARMUP_TICKS = 200; // 10 seconds at 20 TPS
        final long EMERGENCY_COOLDOWN = 100L; // 5 seconds at 20 TPS
        
        // Fires only after 200 ticks of warm-up, with at least 20 timed gaps, an estimated TPS
        // below 15, and 100 ticks since the last firing. Example: after firing at tick 300, the
        // next one can come at tick 400 at the earliest.
        if (GLOBAL_TICK >= WARMUP_TICKS
                && tickTimes.size() >= 20
                && globalTPS < 15.0
                && (LAST_EMERGENCY_TICK < 0 || GLOBAL_TICK - LAST_EMERGENCY_TICK >= EMERGENCY_COOLDOWN)) {
            LAST_EMERGENCY_TICK = GLOBAL_TICK;
            triggerEmergencyMeasures(cfg);
        }

        // Cleanup and maintenance
        evictStale(10000);
        
        // Log performance stats periodically
        if (GLOBAL_TICK % 1200 == 0) { // Every minute
            // 1200 ticks is one minute at 20 TPS.
            logPerformanceStats();
        }
    }

    /** Track players across regions */
    private static void updatePlayerRegions(MinecraftServer server) {
        // Rebuilt from scratch, so players who left a level or disconnected drop out.
        PLAYER_REGIONS.clear();
        // Last tick's presence is cleared only now, so queries between ticks still see it.
        for (var map : PER_DIM.values()) {
            for (var s : map.values()) {
                s.playersInRegion.clear();
                s.hasPlayers = false;
            }
        }
        
        // Each entry from level.m_6907_() goes through getOrCreate, which refreshes
        // lastUpdatedTick, so a region holding a player is never evicted.
        for (ServerLevel level : server.m_129785_()) {
            for (var player : level.m_6907_()) {
                RegionKey key = regionKey(level, player.m_20183_());
                PLAYER_REGIONS.put(player.m_20148_(), key);
                
                // Mark region as having players
                RegionStats stats = getOrCreate(level, player.m_20183_());
                stats.playersInRegion.add(player.m_20148_());
                stats.hasPlayers = true;
                stats.lastPlayerActivity = GLOBAL_TICK;
            }
        }
    }

    /** Update region metrics */
    private static void updateRegionMetrics(RegionStats s, double alpha, WmbConfig cfg, String dim) {
        // Example: 3,500,000 ns of AI time this tick gives 3.5 ms.
        double ms = s.tickAiNanos / 1_000_000.0;
        double memMB = s.totalMemoryUsage / (1024.0 * 1024.0);
        
        // Update averages with EMA
        if (s.avgMs == 0.0) {
            s.avgMs = ms;
            s.avgMemoryMB = memMB;
        } else {
            // Example with alpha 0.05, average 2.0 and a 6.0 ms sample: 0.95*2.0 + 0.05*6.0 = 2.2
            // ms.
            s.avgMs = (1.0 - alpha) * s.avgMs + alpha * ms;
            s.avgMemoryMB = (1.0 - alpha) * s.avgMemoryMB + alpha * memMB;
        }
        
        // Store historical data
        int hi = s.histIndex % s.msHistory.length;
        s.msHistory[hi] = ms;
        s.memHistory[hi] = memMB;
        // playerHistory is shorter, so it is written at the same slot modulo 60.
        s.playerHistory[hi % s.playerHistory.length] = s.playersInRegion.size();
        s.histIndex++;
        // histSize stops at 300 and the ring then overwrites its oldest slot.
        if (s.histSize < s.msHistory.length) s.histSize++;
        
        // Update counts
        s.lastActiveTicks = s.aiStepCount;
        s.lastBeCount = s.beCountTick;
        s.lastSchedTickCount = s.schedTickCountTick;
        s.lastRedstoneUpdates = s.redstoneUpdates;
        
        // Track consecutive good/bad ticks for adaptive scaling
        var rt = cfg.regionalTPS;
        // This test uses the raw tick time, not the average, and compares it with the unbiased
        // thresholds; priority does not affect the good/bad counters.
        boolean isPerforming = ms <= rt.thresholds.maxTickMs && s.lastActiveTicks <= rt.thresholds.maxEntities;
        if (isPerforming) {
            s.consecutiveGoodTicks++;
            s.consecutiveBadTicks = 0;
        } else {
            s.consecutiveBadTicks++;
            s.consecutiveGoodTicks = 0;
        }
    }

    /** Update region priority based on activity and importance */
    private static void updateRegionPriority(RegionStats s, ServerLevel level) {
        // Spawn region handling
        if (isSpawnRegion(level, s.rx, s.rz)) {
            // Checks run in order, so spawn outranks players. With no player for 6000 to 72000
            // ticks, a region is WILDERNESS if it had fewer than 5 AI steps and fewer than 10
            // block entities. Example: 10000 ticks since a player, 3 steps and 4 block entities
            // gives WILDERNESS; 20 steps gives NORMAL.
            s.priority = RegionStats.RegionPriority.SPAWN;
        }
        // Player activity priority
        else if (s.hasPlayers || GLOBAL_TICK - s.lastPlayerActivity < 6000) { // 5 minutes
            s.priority = RegionStats.RegionPriority.PLAYER_BASE;
        }
        // Inactive region priority
        else if (GLOBAL_TICK - s.lastPlayerActivity > 72000) { // 1 hour
            s.priority = RegionStats.RegionPriority.INACTIVE;
        }
        // Wilderness (no recent players, little activity)
        else if (s.lastActiveTicks < 5 && s.lastBeCount < 10) {
            s.priority = RegionStats.RegionPriority.WILDERNESS;
        }
        else {
            s.priority = RegionStats.RegionPriority.NORMAL;
        }
    }

    /** Check if region is near spawn */
    private static boolean isSpawnRegion(ServerLevel level, int rx, int rz) {
        // Converts the spawn position to region indices with the same >> 4 and toRegionIndex steps
        // that getOrCreate uses.
        var spawn = level.m_220360_();
        int spawnRx = toRegionIndex(spawn.m_123341_() >> 4);
        int spawnRz = toRegionIndex(spawn.m_123343_() >> 4);
        
        // Counts the 3x3 block of regions around the spawn region. Example: spawn in region (0,0)
        // covers rx and rz from -1 to 1.
        return Math.abs(rx - spawnRx) <= 1 && Math.abs(rz - spawnRz) <= 1;
    }

    /** Decides the tick multiplier from static overrides, thresholds and region priority */
    private static int decideMultiplier(WmbConfig cfg, String dim, RegionStats s) {
        // First check static overrides (highest priority)
        String fullPrefix = dim + ":";
        // Example: dim "a:b" gives fullPrefix "a:b:" and pathPrefix "b:", so both "a:b:3,-2" and
        // "b:3,-2" match region (3,-2). Without a colon in dim, both prefixes are the same.
        String pathOnly = dim;
        int colon = dim.indexOf(':');
        if (colon >= 0 && colon < dim.length() - 1) {
            pathOnly = dim.substring(colon + 1);
        }
        String pathPrefix = pathOnly + ":";

        for (var e : cfg.regionalTPS.staticRegions.entrySet()) {
            String key = e.getKey();
            String coordPart = null;
            // The full prefix is tried first; a key matching it is never reread with the shorter
            // prefix.
            if (key.startsWith(fullPrefix)) {
                coordPart = key.substring(fullPrefix.length());
            } else if (key.startsWith(pathPrefix)) {
                // Allow concise keys like "overworld:rx,rz" without namespace
                coordPart = key.substring(pathPrefix.length());
            }
            if (coordPart != null) {
                String[] parts = coordPart.split(",");
                // Keys without exactly two comma-separated parts, or with parts that do not parse
                // as integers, are skipped and the loop moves on.
                if (parts.length == 2) {
                    try {
                        int x = Integer.parseInt(parts[0].trim());
                        int z = Integer.parseInt(parts[1].trim());
                        if (x == s.rx && z == s.rz) {
                            String lvl = e.getValue();
                            // A matching override returns at once, so hysteresis, forced levels
                            // and emergency doubling do not apply. An unknown level name gives
                            // index 0.
                            s.levelIndex = levelStringToIndex(lvl);
                            return levelToMultiplier(cfg, lvl);
                        }
                    } catch (NumberFormatException ignore) {}
                }
            }
        }

        // Multi-factor analysis for adaptive scaling
        double ms = s.avgMs;
        int active = s.lastActiveTicks;
        double memMB = s.avgMemoryMB;
        var rt = cfg.regionalTPS;
        
        // Priority-based threshold adjustment
        double priorityBias = s.priority.multiplierBias;
        // The priority bias divides every threshold. With maxTickMs 2.0, a SPAWN region crosses at
        // 4.0 ms and an INACTIVE one at 1.0 ms.
        double adjustedMsThreshold = rt.thresholds.maxTickMs / priorityBias;
        // Example: maxEntities 100 becomes 200 for SPAWN and 50 for INACTIVE.
        double adjustedEntityThreshold = rt.thresholds.maxEntities / priorityBias;
        double adjustedBeThreshold = rt.thresholds.maxBlockEntities / priorityBias;
        
        // Decision matrix
        boolean emergency = ms > adjustedMsThreshold * 3.0 || active > adjustedEntityThreshold * 2.5 || s.consecutiveBadTicks > 100
                || globalTPS < 10.0 && ms > adjustedMsThreshold;
        // The 100 MB memory test applies to every priority except SPAWN and ignores the bias.
        boolean critical = ms > adjustedMsThreshold * 2.0 || active > adjustedEntityThreshold * 2.0 || s.lastBeCount > adjustedBeThreshold * 2.0
                || memMB > 100.0 && s.priority != RegionStats.RegionPriority.SPAWN;
        // Worked example with maxTickMs 2.0 and NORMAL priority: an average above 2 ms is warning,
        // above 4 ms critical, above 6 ms emergency. An emergency is also declared after more than
        // 100 bad ticks in a row, or when TPS is under 10 and the average is above 2 ms.
        boolean warning = ms > adjustedMsThreshold || active > adjustedEntityThreshold || s.lastBeCount > adjustedBeThreshold;
        
        // Determine base level
        int targetLevel;
        // The highest matching level wins.
        if (emergency) {
            targetLevel = 3; // EMERGENCY
            // Stays set after the level falls, so later doubling at level 2 or higher still
            // applies until recovery clears it.
            s.emergencyMode = true;
        } else if (critical) {
            targetLevel = 2; // CRITICAL
        } else if (warning) {
            targetLevel = 1; // WARNING
        } else {
            targetLevel = 0; // NORMAL
            // Recovery from emergency mode
            if (s.consecutiveGoodTicks > 200) {
                // This ends emergency mode only when the computed level is 0.
                s.emergencyMode = false;
            }
        }
        
        // Apply hysteresis dampening
        int currentLevel = s.levelIndex;
        // Upgrades apply at once; only downgrades are delayed, and they drop one level at a time.
        if (targetLevel < currentLevel && currentLevel > 0) {
            // Require more consecutive good ticks to downgrade from higher levels
            int requiredGoodTicks = currentLevel == 3 ? 300 : (currentLevel == 2 ? 200 : 100);
            if (s.consecutiveGoodTicks < requiredGoodTicks) {
                targetLevel = currentLevel; // Stay at current level
            } else {
                targetLevel = Math.max(0, currentLevel - 1); // Only go down one level at a time
            }
        }

        // A level set by forceRegionLevel holds until its duration has run out
        RegionKey key = new RegionKey(dim, s.rx, s.rz);
        Long forcedUntil = FORCED_LEVEL_UNTIL.get(key);
        // While the pin lasts, the computed target is discarded and the current levelIndex is
        // kept.
        if (forcedUntil != null && GLOBAL_TICK < forcedUntil) {
            targetLevel = currentLevel;
        } else if (forcedUntil != null) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // newer forceRegionLevel call is not lost.
            FORCED_LEVEL_UNTIL.remove(key, forcedUntil);
        }
        
        s.levelIndex = targetLevel;
        String levelName = indexToLevelString(targetLevel);
        // The lower-case name is the key looked up in the configured scaling levels.
        int baseMultiplier = levelToMultiplier(cfg, levelName);
        
        // Apply emergency mode bonus
        if (s.emergencyMode && targetLevel >= 2) {
            // Doubling applies only at level 2 or higher and is capped at 32. Example: 4 becomes
            // 8, and 20 becomes 32.
            baseMultiplier = Math.min(32, baseMultiplier * 2); // Double the multiplier in emergency
        }
        
        // Never below 1, so callers can divide or take a modulo by the result.
        return Math.max(1, baseMultiplier);
    }

    /** Emergency measures for critical performance situations */
    private static void triggerEmergencyMeasures(WmbConfig cfg) {
        LOGGER.warning("Global TPS emergency detected: " + String.format("%.2f", globalTPS));
        
        // Find the worst performing regions and apply emergency scaling
        List<RegionStats> worstRegions = PER_DIM.values().stream()
            .flatMap(map -> map.values().stream())
            .sorted((a, b) -> Double.compare(b.avgMs, a.avgMs))
            .limit(10)
            .toList();
            
        // Takes the 10 highest average times across every dimension; SPAWN regions among them are
        // skipped without replacement. Raising levelIndex to 2 lets hysteresis hold it there until
        // 200 good ticks, and with emergencyMode the multiplier is doubled.
        for (RegionStats region : worstRegions) {
            if (region.priority != RegionStats.RegionPriority.SPAWN) {
                region.emergencyMode = true;
                region.levelIndex = Math.max(region.levelIndex, 2); // At least CRITICAL
            }
        }
    }

    /** Log performance statistics */
    private static void logPerformanceStats() {
        // Counts regions at level 2 or 3 as critical.
        long totalRegions = PER_DIM.values().stream().mapToLong(Map::size).sum();
        long criticalRegions = PER_DIM.values().stream()
            .flatMap(map -> map.values().stream())
            .mapToLong(s -> s.levelIndex >= 2 ? 1 : 0)
            .sum();
            
        LOGGER.info(String.format("Regional TPS Stats - Total regions: %d, Critical: %d, Global TPS: %.2f", 
            totalRegions, criticalRegions, globalTPS));
    }

    /** Convert level name to index */
    private static int levelStringToIndex(String level) {
        // Matching ignores case, using the root locale; unknown names, including "normal", map to
        // 0.
        return switch (level.toLowerCase(Locale.ROOT)) {
            case "emergency" -> 3;
            case "critical" -> 2;
            case "warning" -> 1;
            default -> 0;
        };
    }

    /** Convert index to level name */
    private static String indexToLevelString(int index) {
        // Inverse of levelStringToIndex; values outside 1..3 become "normal".
        return switch (index) {
            case 3 -> "emergency";
            case 2 -> "critical";
            case 1 -> "warning";
            default -> "normal";
        };
    }

    /** Convert level to multiplier with safeguards */
    private static int levelToMultiplier(WmbConfig cfg, String level) {
        // A level missing from the map yields 1, and configured values below 1 are raised to 1.
        Integer m = cfg.regionalTPS.scaling.levels.get(level);
        return (m == null) ? 1 : Math.max(1, m);
    }

    /** Decays averages while regional TPS is disabled */
    private static void decayAverages(double decay) {
        for (var map : PER_DIM.values()) {
            for (var s : map.values()) {
                s.avgMs *= (1.0 - decay);
                s.avgMemoryMB *= (1.0 - decay);
                
                // Snap tiny values to zero
                if (s.avgMs < 0.001) s.avgMs = 0.0;
                if (s.avgMemoryMB < 0.001) s.avgMemoryMB = 0.0;
                
                // Reset multipliers to normal
                s.multiplier = 1;
                s.targetMultiplier = 1;
            }
        }
    }

    /** Remove regions not updated within maxAgeTicks */
    private static void evictStale(long maxAgeTicks) {
        // getOrCreate refreshes lastUpdatedTick (a recording, a mob's multiplier lookup, a player in
        // the region), so regions that players left and whose chunks went quiet drop out.
        long cutoff = GLOBAL_TICK - maxAgeTicks;
        // Example: at GLOBAL_TICK 25000 the cutoff is 15000, and regions last touched before it
        // are removed.
        for (var map : PER_DIM.values()) {
            map.entrySet().removeIf(e -> e.getValue().lastUpdatedTick < cutoff);
        }
    }

    // ====== Recording API ======

    public static void recordEntityAiDuration(ServerLevel level, BlockPos pos, long nanos) {
        // Durations of zero or less are ignored, and so is the aiStepCount increment that would
        // come with them.
        if (nanos <= 0) return;
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        // Each record* call creates the region on first use and refreshes its lastUpdatedTick.
        RegionStats s = getOrCreate(level, pos);
        s.tickAiNanos += nanos;
        s.aiStepCount++;
    }

    public static void recordBlockEntityTick(ServerLevel level, BlockPos pos) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        RegionStats s = getOrCreate(level, pos);
        // Feeds both counters; only beCountTick reaches lastBeCount and the thresholds.
        s.beCountTick++;
        s.tileEntityUpdates++;
    }

    public static void recordScheduledTick(ServerLevel level, BlockPos pos) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        RegionStats s = getOrCreate(level, pos);
        s.schedTickCountTick++;
    }

    public static void recordRedstoneUpdate(ServerLevel level, BlockPos pos) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        RegionStats s = getOrCreate(level, pos);
        s.redstoneUpdates++;
    }

    public static void recordMemoryUsage(ServerLevel level, BlockPos pos, long bytes) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        RegionStats s = getOrCreate(level, pos);
        s.totalMemoryUsage += bytes;
    }

    public static void addBlockEntityTicks(ServerLevel level, BlockPos pos, int count) {
        // Bulk form of the block-entity count; counts of zero or less are ignored, and
        // tileEntityUpdates is left unchanged.
        if (count <= 0) return;
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return;
        
        RegionStats s = getOrCreate(level, pos);
        s.beCountTick += count;
    }

    // ====== Query API ======

    public static int currentRegionMultiplier(ServerLevel level, BlockPos pos) {
        // When disabled or not loaded this returns 1 without touching the region map.
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return 1;
        
        RegionStats s = getOrCreate(level, pos);
        // Uses the stepped live multiplier, not the target, so a change of level reaches callers
        // gradually.
        return Math.max(1, s.multiplier);
    }

    /** Get top regions with metrics */
    public static List<String> topRegions(int limit) {
        List<String> out = new ArrayList<>();
        List<Map.Entry<RegionKey, RegionStats>> all = new ArrayList<>();
        for (var dimEntry : PER_DIM.entrySet()) {
            for (var e : dimEntry.getValue().entrySet()) all.add(e);
        }
        
        // Sort by avgMs, highest first
        all.sort(Comparator.comparingDouble(e -> -e.getValue().avgMs));
        
        // A limit of zero or less gives an empty list.
        int n = Math.min(limit, all.size());
        for (int i = 0; i < n; i++) {
            var e = all.get(i);
            var s = e.getValue();
            out.add(String.format("%s avg=%.2fms mem=%.1fMB active=%d be=%d red=%d x=%d z=%d mult=%d pri=%s", 
                e.getKey().dim, s.avgMs, s.avgMemoryMB, s.lastActiveTicks, s.lastBeCount, 
                s.lastRedstoneUpdates, e.getKey().rx, e.getKey().rz, s.multiplier, s.priority));
        }
        
        return out;
    }

    /** Get detailed region info */
    public static String regionInfo(ServerLevel level, BlockPos pos) {
        // Read-only lookup: unlike getOrCreate it neither creates the region nor refreshes its
        // timestamp.
        String dim = level.m_46472_().m_135782_().toString();
        int rx = toRegionIndex(pos.m_123341_() >> 4);
        int rz = toRegionIndex(pos.m_123343_() >> 4);
        
        var map = PER_DIM.get(dim);
        RegionStats s = null;
        if (map != null) {
            s = map.get(new RegionKey(dim, rx, rz));
        }
        
        // A region with no stats gets a zeroed line with multiplier 1.
        if (s == null) {
            return String.format("%s x=%d z=%d avg=0.00ms mem=0.0MB active=0 be=0 mult=1 pri=NORMAL", 
                dim, rx, rz);
        }
        
        return String.format("%s avg=%.2fms mem=%.1fMB active=%d be=%d red=%d x=%d z=%d mult=%d->%d pri=%s emer=%s", 
            dim, s.avgMs, s.avgMemoryMB, s.lastActiveTicks, s.lastBeCount, s.lastRedstoneUpdates, 
            rx, rz, s.multiplier, s.targetMultiplier, s.priority, s.emergencyMode);
    }

    // ====== Helpers ======

    private static RegionStats getOrCreate(ServerLevel level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        // An arithmetic shift floors negative values, so block -1 falls in chunk -1 and block 16
        // in chunk 1.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        int rx = toRegionIndex(chunkX);
        int rz = toRegionIndex(chunkZ);
        
        // The inner maps are plain HashMaps; PER_DIM itself is the concurrent map.
        var map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());
        RegionKey key = new RegionKey(dim, rx, rz);
        
        var s = map.get(key);
        if (s == null) {
            s = new RegionStats();
            s.rx = rx; s.rz = rz;
            map.put(key, s);
        }
        // Every call counts as activity, so reads through this method keep a region from eviction.
        s.lastUpdatedTick = GLOBAL_TICK;
        return s;
    }

    private static int toRegionIndex(int chunkCoord) {
        // Region size is reread from the config on each call and kept at least 1.
        int size = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        // floor division for negative coords
        return Math.floorDiv(chunkCoord, size);
    }

    /**
     * Same indices as getOrCreate, without creating or refreshing any stats.
     */
    public static RegionKey regionKey(ServerLevel level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        int rx = toRegionIndex(pos.m_123341_() >> 4);
        int rz = toRegionIndex(pos.m_123343_() >> 4);
        return new RegionKey(dim, rx, rz);
    }

    public static boolean isEdgeChunk(int chunkX, int chunkZ) {
        int size = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        int localX = Math.floorMod(chunkX, size);
        int localZ = Math.floorMod(chunkZ, size);
        // Example with size 8: local positions 0 and 7 are edges, and chunk -1 maps to local 7.
        // With size 1 or 2, every chunk is an edge.
        return localX == 0 || localZ == 0 || localX == size - 1 || localZ == size - 1;
    }

    /**
     * Returns true when disabled, for edge chunks if edgeSensitive is set, or when the multiplier
     * is 1; otherwise it is true only on ticks divisible by the multiplier. Example: multiplier 4
     * allows ticks 4, 8, 12.
     */
    public static boolean allowRegionTick(ServerLevel level, int chunkX, int chunkZ, boolean edgeSensitive) {
        WmbConfig cfg = WmbConfig.get();
        if (!WmbConfig.isLoaded() || !cfg.regionalTPS.enabled) return true;
        if (edgeSensitive && isEdgeChunk(chunkX, chunkZ)) return true;
        // Samples the chunk's centre column, so every chunk of a region reads the same stats.
        BlockPos sample = new BlockPos((chunkX << 4) + 8, level.m_141937_() + 1, (chunkZ << 4) + 8);
        // Goes through getOrCreate, so this check also creates or refreshes the region.
        int mul = currentRegionMultiplier(level, sample);
        if (mul <= 1) return true;
        return (GLOBAL_TICK % mul) == 0;
    }

    // ====== UI/diagnostics helpers ======

    /** Heatmap supporting API */
    public static final class Heatmap {
        /**
         * Snapshot grid for one dimension; all arrays are indexed [dz][dx] from originRx and
         * originRz, and tick and globalTPS record when it was taken.
         */
        public final String dim; public final int originRx; public final int originRz; public final int size;
        public final double[][] avgMs; public final double[][] avgMem; public final int[][] multiplier;
        public final int[][] playerCount; public final RegionStats.RegionPriority[][] priority;
        public final long tick; public final double globalTPS;
        public Heatmap(String dim, int originRx, int originRz, int size, double[][] avgMs, double[][] avgMem, int[][] multiplier, int[][] playerCount, RegionStats.RegionPriority[][] priority, long tick, double globalTPS) {
            this.dim = dim; this.originRx = originRx; this.originRz = originRz; this.size = size;
            this.avgMs = avgMs; this.avgMem = avgMem; this.multiplier = multiplier;
            this.playerCount = playerCount; this.priority = priority;
            this.tick = tick; this.globalTPS = globalTPS;
        }
    }

    /** Detailed data for a region */
    public static final class RegionDetail {
        /**
         * Snapshot of one region; the history arrays run oldest-first and the entity counts come
         * from a live query at export time.
         */
        public final String dim; public final int rx; public final int rz;
        public final double avgMs; public final double avgMem;
        public final int multiplier; public final int targetMultiplier;
        public final int lastActiveTicks; public final int lastBeCount; public final int lastSchedTickCount;
        public final int lastRedstoneUpdates; public final long tick;
        public final double[] msHistory; public final double[] memHistory;
        public final int[] playerHistory;
        public final int entityCount; public final int mobCount;
        public final RegionStats.RegionPriority priority;
        public final boolean emergencyMode;
        public final int consecutiveGoodTicks; public final int consecutiveBadTicks;
        
        public RegionDetail(String dim, int rx, int rz, double avgMs, double avgMem, int multiplier, int targetMultiplier,
                           int lastActiveTicks, int lastBeCount, int lastSchedTickCount, int lastRedstoneUpdates, long tick,
                           double[] msHistory, double[] memHistory, int[] playerHistory,
                           int entityCount, int mobCount, RegionStats.RegionPriority priority, 
                           boolean emergencyMode, int consecutiveGoodTicks, int consecutiveBadTicks) {
            this.dim = dim; this.rx = rx; this.rz = rz;
            this.avgMs = avgMs; this.avgMem = avgMem; this.multiplier = multiplier; this.targetMultiplier = targetMultiplier;
            this.lastActiveTicks = lastActiveTicks; this.lastBeCount = lastBeCount; this.lastSchedTickCount = lastSchedTickCount;
            this.lastRedstoneUpdates = lastRedstoneUpdates; this.tick = tick;
            this.msHistory = msHistory; this.memHistory = memHistory; this.playerHistory = playerHistory;
            this.entityCount = entityCount; this.mobCount = mobCount; this.priority = priority;
            this.emergencyMode = emergencyMode; this.consecutiveGoodTicks = consecutiveGoodTicks; this.consecutiveBadTicks = consecutiveBadTicks;
        }
    }

    public static Heatmap exportHeatmap(ServerLevel level, BlockPos center, int radiusRegions) {
        String dim = level.m_46472_().m_135782_().toString();
        int chunkX = center.m_123341_() >> 4;
        int chunkZ = center.m_123343_() >> 4;
        int centerRx = toRegionIndex(chunkX);
        int centerRz = toRegionIndex(chunkZ);
        // Example: radius 2 gives a 5x5 grid starting two regions before the centre. A negative
        // radius below -1 still gives a size of 1.
        int size = Math.max(1, radiusRegions * 2 + 1);
        
        int originRx = centerRx - radiusRegions;
        int originRz = centerRz - radiusRegions;
        
        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionStats.RegionPriority[][] priority = new RegionStats.RegionPriority[size][size];
        
        // Read-only: missing regions are filled with 0, multiplier 1 and NORMAL, and no stats are
        // created.
        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int rx = originRx + dx;
                int rz = originRz + dz;
                RegionStats s = map.get(new RegionKey(dim, rx, rz));
                // Rows follow z and columns follow x.
                avgMs[dz][dx] = s != null ? s.avgMs : 0.0;
                avgMem[dz][dx] = s != null ? s.avgMemoryMB : 0.0;
                mul[dz][dx] = s != null ? Math.max(1, s.multiplier) : 1;
                players[dz][dx] = s != null ? s.playersInRegion.size() : 0;
                priority[dz][dx] = s != null ? s.priority : RegionStats.RegionPriority.NORMAL;
            }
        }
        
        return new Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, GLOBAL_TICK, globalTPS);
    }

    /** Generate heatmap by explicit region origin coordinates */
    public static Heatmap exportHeatmapByOrigin(ServerLevel level, String dim, int originRx, int originRz, int size) {
        // Like exportHeatmap, but the caller supplies the dimension string, origin and size
        // directly.
        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionStats.RegionPriority[][] priority = new RegionStats.RegionPriority[size][size];
        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int rx = originRx + dx;
                int rz = originRz + dz;
                RegionStats s = map.get(new RegionKey(dim, rx, rz));
                avgMs[dz][dx] = s != null ? s.avgMs : 0.0;
                avgMem[dz][dx] = s != null ? s.avgMemoryMB : 0.0;
                mul[dz][dx] = s != null ? Math.max(1, s.multiplier) : 1;
                players[dz][dx] = s != null ? s.playersInRegion.size() : 0;
                priority[dz][dx] = s != null ? s.priority : RegionStats.RegionPriority.NORMAL;
            }
        }
        return new Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, GLOBAL_TICK, globalTPS);
    }

    /** Export detailed information for a region including entity counts */
    public static RegionDetail exportRegionDetail(ServerLevel level, String dim, int rx, int rz) {
        Map<RegionKey, RegionStats> map = PER_DIM.getOrDefault(dim, Collections.emptyMap());
        RegionStats s = map.get(new RegionKey(dim, rx, rz));
        
        double avgMs = 0.0;
        double avgMem = 0.0;
        int mul = 1;
        int targetMul = 1;
        int active = 0;
        int be = 0;
        int sched = 0;
        int redstone = 0;
        // With no stats the tick reports the current GLOBAL_TICK; otherwise it is the region's
        // last update tick.
        long tick = GLOBAL_TICK;
        double[] msHist = new double[0];
        double[] memHist = new double[0];
        int[] playerHist = new int[0];
        RegionStats.RegionPriority priority = RegionStats.RegionPriority.NORMAL;
        boolean emergency = false;
        int goodTicks = 0;
        int badTicks = 0;
        
        if (s != null) {
            avgMs = s.avgMs;
            avgMem = s.avgMemoryMB;
            mul = Math.max(1, s.multiplier);
            targetMul = Math.max(1, s.targetMultiplier);
            active = s.lastActiveTicks;
            be = s.lastBeCount;
            sched = s.lastSchedTickCount;
            redstone = s.lastRedstoneUpdates;
            tick = s.lastUpdatedTick;
            priority = s.priority;
            emergency = s.emergencyMode;
            goodTicks = s.consecutiveGoodTicks;
            badTicks = s.consecutiveBadTicks;
            
            // Copy histories
            msHist = new double[s.histSize];
            memHist = new double[s.histSize];
            // The player history is shorter, so its copy is capped at 60 entries.
            playerHist = new int[Math.min(s.histSize, s.playerHistory.length)];
            // Unrolls the ring oldest-first. Example: with histIndex 305 and histSize 300, copying
            // starts at slot 5 and wraps after slot 299; with histIndex 10 and histSize 10 it
            // starts at slot 0.
            int start = (s.histIndex - s.histSize);
            for (int i = 0; i < s.histSize; i++) {
                int idx = Math.floorMod(start + i, s.msHistory.length);
                msHist[i] = s.msHistory[idx];
                memHist[i] = s.memHistory[idx];
                if (i < playerHist.length) {
                    playerHist[i] = s.playerHistory[Math.floorMod(start + i, s.playerHistory.length)];
                }
            }
        }
        
        // Count entities in region
        int sizeChunks = Math.max(1, WmbConfig.get().regionalTPS.regionSize);
        // Example with size 8 and rx -1: chunks -8..-1, giving x bounds -128 and 0 in blocks.
        int minChunkX = rx * sizeChunks;
        int minChunkZ = rz * sizeChunks;
        int minX = (minChunkX << 4);
        int minZ = (minChunkZ << 4);
        int maxX = ((minChunkX + sizeChunks) << 4);
        int maxZ = ((minChunkZ + sizeChunks) << 4);
        
        // Use Y bounds: We scan full height within the region column (safe default)
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        
        int total = 0; int mobs = 0;
        // Any exception from the entity query is logged, and the counts keep whatever was counted
        // before it.
        try {
            for (Entity e : level.m_45976_(Entity.class, box)) {
                total++;
                // Mobs are a subset of total, not a separate count.
                if (e instanceof Mob) mobs++;
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to count entities in region " + rx + "," + rz + ": " + e.getMessage());
        }
        
        return new RegionDetail(dim, rx, rz, avgMs, avgMem, mul, targetMul, active, be, sched, redstone, tick,
                               msHist, memHist, playerHist,
                               total, mobs, priority, emergency, goodTicks, badTicks);
    }

    /** Get player region summary */
    public static String getPlayerRegionSummary(Player player) {
        // Casts the player's level to ServerLevel; the region is created or refreshed through
        // getOrCreate.
        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos pos = player.m_20183_();
        RegionKey key = regionKey(level, pos);
        RegionStats stats = getOrCreate(level, pos);
        
        String status = "NORMAL";
        // emergencyMode takes precedence, so a level-1 region with the flag set reports EMERGENCY.
        if (stats.emergencyMode) {
            status = "EMERGENCY";
        } else if (stats.levelIndex >= 2) {
            status = "CRITICAL";
        } else if (stats.levelIndex >= 1) {
            status = "WARNING";
        }
        
        return String.format("Region %s - Status: %s, Multiplier: %d->%d, Avg: %.2fms, Priority: %s",
            key, status, stats.multiplier, stats.targetMultiplier, stats.avgMs, stats.priority);
    }

    /** Force a region to a given level for a duration */
    public static boolean forceRegionLevel(ServerLevel level, int rx, int rz, String levelName, int duration) {
        String dim = level.m_46472_().m_135782_().toString();
        RegionKey key = new RegionKey(dim, rx, rz);
        
        Map<RegionKey, RegionStats> map = PER_DIM.computeIfAbsent(dim, d -> new HashMap<>());
        // A region created here keeps the default lastUpdatedTick rather than a fresh stamp.
        RegionStats stats = map.computeIfAbsent(key, k -> {
            RegionStats s = new RegionStats();
            s.rx = rx; s.rz = rz;
            return s;
        });
        
        // Apply forced level
        stats.levelIndex = levelStringToIndex(levelName);
        // The pin ends once GLOBAL_TICK reaches now + duration. With a duration of 0 or less, the
        // next decideMultiplier removes it, and only the levelIndex set here remains, subject to
        // hysteresis.
        FORCED_LEVEL_UNTIL.put(key, GLOBAL_TICK + duration);
        
        LOGGER.info(String.format("Forced region %s to level %s for %d ticks", key, levelName, duration));
        // The result is true in every case.
        return true;
    }

    /** Get problematic regions for monitoring */
    public static List<RegionKey> getProblematicRegions() {
        // Selects regions at level 2 or above, or in emergency mode, and sorts them by average
        // time, worst first, by looking their stats up again in PER_DIM.
        return PER_DIM.values().stream()
            .flatMap(map -> map.entrySet().stream())
            .filter(e -> e.getValue().levelIndex >= 2 || e.getValue().emergencyMode)
            .map(Map.Entry::getKey)
            .sorted((a, b) -> {
                RegionStats sa = PER_DIM.get(a.dim).get(a);
                RegionStats sb = PER_DIM.get(b.dim).get(b);
                return Double.compare(sb.avgMs, sa.avgMs); // Worst first
            })
            .toList();
    }

    /** Get global performance metrics */
    public static Map<String, Object> getGlobalMetrics() {
        // Counts use boxed Long values and the averages boxed Double values, under fixed string
        // keys.
        Map<String, Object> metrics = new HashMap<>();
        
        long totalRegions = PER_DIM.values().stream().mapToLong(Map::size).sum();
        long normalRegions = 0;
        long warningRegions = 0;
        long criticalRegions = 0;
        long emergencyRegions = 0;
        double totalAvgMs = 0.0;
        
        for (var map : PER_DIM.values()) {
            for (var s : map.values()) {
                totalAvgMs += s.avgMs;
                // Only levels 0..3 are counted; other values fall into no bucket but still count
                // toward totalRegions.
                switch (s.levelIndex) {
                    case 0 -> normalRegions++;
                    case 1 -> warningRegions++;
                    case 2 -> criticalRegions++;
                    case 3 -> emergencyRegions++;
                }
            }
        }
        
        metrics.put("totalRegions", totalRegions);
        metrics.put("normalRegions", normalRegions);
        metrics.put("warningRegions", warningRegions);
        metrics.put("criticalRegions", criticalRegions);
        metrics.put("emergencyRegions", emergencyRegions);
        // Plain mean of per-region averages, or 0.0 when there are no regions.
        metrics.put("avgRegionMs", totalRegions > 0 ? totalAvgMs / totalRegions : 0.0);
        metrics.put("globalTPS", globalTPS);
        metrics.put("currentTick", GLOBAL_TICK);
        
        return metrics;
    }
}
