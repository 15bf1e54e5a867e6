/*
 * Runs a server-side stress test from static state that every public method guards with the class
 * lock. start records the scenario, a Metrics baseline and a ring of waypoints. Each server tick,
 * onServerTick spawns mobs in batches. Every pathEveryTicks it sends all tracked mobs toward the
 * current waypoint, then moves to the next one. When durationTicks is reached, stop optionally
 * removes the tagged mobs and prints the Metrics deltas since start. statusString and liveReport
 * read the same state while a test runs.
 */
package org.braretec.wmb.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.braretec.wmb.metrics.Metrics;

/**
 * Lightweight server-side stress test manager.
 * Spawns N mobs in a circular area and optionally drives pathfinding to waypoints placed around that circle.
 * Integrates with Metrics to print a summary when the test ends.
 */
public final class StressTestManager {
    /**
     * All state and behaviour are static, so no instance is ever needed.
     */
    private StressTestManager() {}

    /**
     * Holds the scenario as given, without checks. start treats a negative count as zero and fewer
     * than one waypoint as one.
     */
    public static final class ScenarioConfig {
        public final EntityType<? extends Mob> entityType;
        public final int count;
        public final int radius; // horizontal radius around center for spawn/waypoints
        /**
         * The test stops on the first tick where ticksElapsed reaches this value, so zero or less
         * ends it after one tick.
         */
        public final int durationTicks;
        /**
         * Zero or less turns off both path orders and waypoint rotation.
         */
        public final int pathEveryTicks; // how often to issue pathfinding orders
        public final int waypoints; // number of waypoints distributed around radius
        public final boolean cleanupOnStop;
        public final BlockPos center;
        public final String dimensionId;


        public ScenarioConfig(EntityType<? extends Mob> entityType, int count, int radius, int durationTicks,
                              int pathEveryTicks, int waypoints, boolean cleanupOnStop,
                              BlockPos center, String dimensionId) {
            this.entityType = entityType;
            this.count = count;
            this.radius = radius;
            this.durationTicks = durationTicks;
            this.pathEveryTicks = pathEveryTicks;
            this.waypoints = waypoints;
            this.cleanupOnStop = cleanupOnStop;
            this.center = center;
            this.dimensionId = dimensionId;
        }
    }

    /**
     * Added to every mob before it is placed, and cleanup removes only entities that carry it.
     */
    private static final String TAG = "wmb_stress";

    private static boolean running = false;

    private static ScenarioConfig cfg;
    /**
     * Taken from the level passed to start; each tick looks the level up again through this key.
     */
    private static ResourceKey<Level> dimKey;

    private static int ticksElapsed = 0;
    private static long startNanos = 0L;


    /**
     * Baseline that both reports subtract from a fresh snapshot, so counters from before start are
     * left out.
     */
    private static Metrics.Snapshot pre;

    /**
     * UUIDs of mobs whose add call succeeded. Entities are looked up by id each time, so dead or
     * unloaded ones are just skipped.
     */
    private static final List<UUID> entityIds = new ArrayList<>();

    // 分块生成相关状态
    private static int spawnRemaining = 0;

    /**
     * Every attempt ends up in either spawnSucceeded or spawnFailed, so attempted equals their
     * sum.
     */
    private static int spawnAttempted = 0;

    private static int spawnSucceeded = 0;

    private static int spawnFailed = 0;
    private static int pathOrdersIssued = 0;
    private static List<BlockPos> waypointList;
    /**
     * Index into waypointList, kept within range by the modulo in onServerTick.
     */
    private static int waypointIndex = 0;

    // 每 tick 的批量生成上限，可根据需要调整
    private static final int SPAWN_BATCH = 64;

    public static synchronized boolean isRunning() { return running; }

    /**
     * Returns false and leaves the running test untouched if one is active. Otherwise it resets
     * every counter, so results from an earlier run never carry over.
     */
    public static synchronized boolean start(ServerLevel level, ScenarioConfig scenario) {
        if (running) return false;
        running = true;
        cfg = scenario;
        dimKey = level.m_46472_();
        ticksElapsed = 0;
        startNanos = System.nanoTime();
        pre = Metrics.snapshot();
        entityIds.clear();
        // 分块生成：在每 tick 少量生成，避免一次性主线程阻塞
        spawnRemaining = Math.max(0, cfg.count);
        spawnAttempted = 0; spawnSucceeded = 0; spawnFailed = 0;
        pathOrdersIssued = 0;
        waypointIndex = 0;
        // At least one waypoint is built, so the modulo by waypointList.size() in onServerTick
        // never divides by zero.
        waypointList = buildWaypoints(cfg.center, cfg.radius, Math.max(1, cfg.waypoints));
        return true;
    }

    public static synchronized void stop(ServerLevel level) {
        if (!running) return;
        if (cfg.cleanupOnStop) {
            cleanup(level);
        }
        // The report reads cfg and the counters, so it must run before cfg is cleared below.
        finalizeReport(level);
        running = false;
        cfg = null;
        entityIds.clear();
        waypointList = null;
    }

    /**
     * Expected once per server tick. With count 150 the batches are 64, 64 and 22 over the first
     * three ticks.
     */
    public static synchronized void onServerTick(MinecraftServer server) {
        if (!running) return;
        ServerLevel level = server.m_129880_(dimKey);
        // If the level cannot be resolved, the tick is not counted, so the duration clock pauses.
        if (level == null) return;
        // 1) 分块生成：每 tick 生成少量，避免一次性阻塞
        if (spawnRemaining > 0) {
            int batch = Math.min(SPAWN_BATCH, spawnRemaining);
            for (int i = 0; i < batch; i++) {
                if (spawnOne(level)) { spawnSucceeded++; } else { spawnFailed++; }
                spawnAttempted++;
                spawnRemaining--;
            }
        }

        // 2) 驱动路径：按 pathEvery 节流
        ticksElapsed++;
        // ticksElapsed is already incremented here, so the first tick is 1. With pathEveryTicks
        // 20, the first orders go out on tick 20.
        if (cfg.pathEveryTicks > 0 && (ticksElapsed % cfg.pathEveryTicks) == 0) {
            drivePaths(level);
        }

        // 3) 轮询下一波路点：按 pathEvery 节流（与路径驱动一致）
        if (cfg.pathEveryTicks > 0 && (ticksElapsed % cfg.pathEveryTicks) == 0) {
            waypointIndex = (waypointIndex + 1) % waypointList.size();
        }

        if (ticksElapsed >= cfg.durationTicks) {
            // The lock is reentrant, so calling the synchronized stop from here does not block.
            stop(level);
        }
    }

    /**
     * Places count points evenly by angle, at fraction i/count of a full turn, rounding each
     * offset to whole blocks. Small radii can repeat points: with radius 1 and count 16, i=1 gives
     * cos 0.92→1 and sin 0.38→0, the same offset as i=0.
     */
    private static List<BlockPos> buildWaypoints(BlockPos center, int radius, int count) {
        List<BlockPos> pts = new ArrayList<>(count);
        // Falls back to radius 1, so a zero or negative radius still gives a ring of points.
        if (radius <= 0) radius = 1;
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0) * ((double)i / count);
            int dx = (int)Math.round(Math.cos(angle) * radius);
            int dz = (int)Math.round(Math.sin(angle) * radius);
            pts.add(center.m_7918_(dx, 0, dz));
        }
        return pts;
    }

    /**
     * Picks a random angle and a distance uniform in [0, radius). Because the distance is uniform
     * rather than area-weighted, mobs crowd toward the center. A radius of zero or below makes
     * nextDouble throw, and the catch then counts each spawn as failed.
     */
    private static boolean spawnOne(ServerLevel level) {
        try {
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            double ang = rnd.nextDouble(0.0, Math.PI * 2.0);
            double r = rnd.nextDouble(0.0, cfg.radius);
            int x = cfg.center.m_123341_() + (int)Math.round(Math.cos(ang) * r);
            int z = cfg.center.m_123343_() + (int)Math.round(Math.sin(ang) * r);
            // One block above the MOTION_BLOCKING_NO_LEAVES heightmap value at (x, z).
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
            Mob mob = cfg.entityType.m_20615_(level);
            // A null result from the entity type counts as a failed spawn.
            if (mob == null) return false;
            mob.m_146884_(new Vec3(x + 0.5, y, z + 0.5));
            mob.m_20049_(TAG);
            if (!level.m_7967_(mob)) return false;
            // The id is recorded only after the add call returns true, so rejected mobs are never
            // tracked or cleaned up.
            entityIds.add(mob.m_20148_());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    /**
     * Sends every tracked Mob to the same current waypoint at speed 1.2. It iterates over a copy
     * of entityIds.
     */
    private static void drivePaths(ServerLevel level) {
        if (waypointList == null || waypointList.isEmpty()) return;
        BlockPos wpCenter = waypointList.get(waypointIndex);
        for (UUID id : new ArrayList<>(entityIds)) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof Mob mob)) continue;
            // The height is taken from the heightmap at the waypoint's column, so the target sits
            // one block above the MOTION_BLOCKING_NO_LEAVES value there.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wpCenter.m_123341_(), wpCenter.m_123343_()) + 1;
            double tx = wpCenter.m_123341_() + 0.5;
            double ty = y;
            double tz = wpCenter.m_123343_() + 0.5;
            try {
                if (mob.m_21573_() != null) {
                    // pathOrdersIssued grows only when this call returns normally. A throw skips
                    // the count and moves on to the next mob.
                    mob.m_21573_().m_26519_(tx, ty, tz, 1.2);
                    pathOrdersIssued++;
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Removes only entities that are still found by UUID, pass the check before the tag test, and
     * carry TAG. Ids not found here stay in the world.
     */
    private static void cleanup(ServerLevel level) {
        for (UUID id : new ArrayList<>(entityIds)) {
            Entity e = level.m_8791_(id);
            if (e != null && e.m_6084_() && e.m_19880_().contains(TAG)) {
                e.m_146870_();
            }
        }
    }

    /**
     * Every figure is post minus the pre taken at start. Wall time is clamped at zero.
     */
    private static void finalizeReport(ServerLevel level) {
        Metrics.Snapshot post = Metrics.snapshot();
        long endNanos = System.nanoTime();
        long durNanos = Math.max(0, endNanos - startNanos);
        long aiExec = post.aiStepsExecuted - pre.aiStepsExecuted;
        long aiSkip = post.aiStepsSkipped - pre.aiStepsSkipped;
        long aiSkipDab = post.aiStepsSkippedDab - pre.aiStepsSkippedDab;
        long aiSkipEnt = post.aiStepsSkippedEntity - pre.aiStepsSkippedEntity;
        long aiSkipVis = post.aiStepsSkippedVisibility - pre.aiStepsSkippedVisibility;
        long pfCount = post.pathfindCount - pre.pathfindCount;
        long pfNanos = post.pathfindNanos - pre.pathfindNanos;
        long sharedPub = post.pathSharedPublished - pre.pathSharedPublished;
        long sharedClaim = post.pathSharedClaimed - pre.pathSharedClaimed;
        // For example, pfNanos 5,000,000 over pfCount 200 gives 5000 µs / 200 = 25.00. A zero
        // count prints 0.00 instead of dividing.
        double avgPfMicros = pfCount == 0 ? 0.0 : (pfNanos / 1000.0) / pfCount;

        StringBuilder sb = new StringBuilder();
        sb.append("[WMB] StressTest Report\n");
        // A null entity type prints "?" in place of its id.
        sb.append("Scenario: ").append(cfg.entityType != null ? EntityType.m_20613_(cfg.entityType).toString() : "?")
                .append(" count=").append(cfg.count)
                .append(" radius=").append(cfg.radius)
                .append(" durationTicks=").append(cfg.durationTicks)
                .append(" pathEvery=").append(cfg.pathEveryTicks)
                .append(" waypoints=").append(cfg.waypoints)
                .append(" cleanup=").append(cfg.cleanupOnStop).append("\n");
        sb.append("Runtime: ticks=").append(ticksElapsed)
                .append(" durMs=").append(String.format(Locale.ROOT, "%.2f", durNanos / 1_000_000.0))
                .append("\n");
        sb.append("Spawns: attempted=").append(spawnAttempted)
                .append(" succeeded=").append(spawnSucceeded)
                .append(" failed=").append(spawnFailed)
                .append("\n");
        sb.append("Path: ordersIssued=").append(pathOrdersIssued)
                .append(" shared{pub=").append(sharedPub).append(",claim=").append(sharedClaim).append("}")
                .append("\n");
        sb.append("AI: executed=").append(aiExec)
                .append(" skipped=").append(aiSkip)
                .append(" [dab=").append(aiSkipDab).append(",entity=").append(aiSkipEnt).append(",visibility=").append(aiSkipVis).append("]")
                .append(" avgPfMicros=").append(String.format(Locale.ROOT, "%.2f", avgPfMicros))
                .append(" pfCount=").append(pfCount)
                .append("\n");

        // The report goes to standard output, not to a logger or a player.
        System.out.println(sb);
    }

    // ===== Status/Snapshot helpers for manual triggers =====
    public static synchronized String statusString() {
        if (!running) return "[WMB] StressTest: idle";
        return String.format(Locale.ROOT,
                "[WMB] StressTest: running ticks=%d remaining=%d spawns{attempted=%d,ok=%d,fail=%d} pathOrders=%d",
                ticksElapsed, spawnRemaining, spawnAttempted, spawnSucceeded, spawnFailed, pathOrdersIssued);
    }

    /**
     * Computes the same deltas as finalizeReport while the test runs. It returns the text instead
     * of printing it and leaves out the scenario line.
     */
    public static synchronized String liveReport() {
        if (!running) return "[WMB] StressTest: no active test";
        Metrics.Snapshot post = Metrics.snapshot();
        long nowNanos = System.nanoTime();
        long durNanos = Math.max(0, nowNanos - startNanos);
        long aiExec = post.aiStepsExecuted - pre.aiStepsExecuted;
        long aiSkip = post.aiStepsSkipped - pre.aiStepsSkipped;
        long aiSkipDab = post.aiStepsSkippedDab - pre.aiStepsSkippedDab;
        long aiSkipEnt = post.aiStepsSkippedEntity - pre.aiStepsSkippedEntity;
        long aiSkipVis = post.aiStepsSkippedVisibility - pre.aiStepsSkippedVisibility;
        long pfCount = post.pathfindCount - pre.pathfindCount;
        long pfNanos = post.pathfindNanos - pre.pathfindNanos;
        long sharedPub = post.pathSharedPublished - pre.pathSharedPublished;
        long sharedClaim = post.pathSharedClaimed - pre.pathSharedClaimed;
        double avgPfMicros = pfCount == 0 ? 0.0 : (pfNanos / 1000.0) / pfCount;

        StringBuilder sb = new StringBuilder();
        sb.append("[WMB] StressTest Live Report\n");
        sb.append("Runtime: ticks=").append(ticksElapsed)
          .append(" durMs=").append(String.format(Locale.ROOT, "%.2f", durNanos / 1_000_000.0))
          .append("\n");
        sb.append("Spawns: attempted=").append(spawnAttempted)
          .append(" succeeded=").append(spawnSucceeded)
          .append(" failed=").append(spawnFailed)
          .append("\n");
        sb.append("Path: ordersIssued=").append(pathOrdersIssued)
          .append(" shared{pub=").append(sharedPub).append(",claim=").append(sharedClaim).append("}")
          .append("\n");
        sb.append("AI: executed=").append(aiExec)
          .append(" skipped=").append(aiSkip)
          .append(" [dab=").append(aiSkipDab).append(",entity=").append(aiSkipEnt).append(",visibility=").append(aiSkipVis).append("]")
          .append(" avgPfMicros=").append(String.format(Locale.ROOT, "%.2f", avgPfMicros))
          .append(" pfCount=").append(pfCount)
          .append("\n");
        return sb.toString();
    }
}
