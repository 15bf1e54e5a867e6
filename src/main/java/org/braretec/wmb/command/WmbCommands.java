/*
 * Registers the operator-only "wmb" command tree with Brigadier and implements each subcommand as
 * a private static handler that replies with "[WMB]"-prefixed text and returns 1 on success or 0
 * on failure. Handlers read or change the shared object returned by WmbConfig.get(), or query
 * RegionalTpsService, Metrics, Profiler, AsyncEntityTracker and StressTestManager. Handlers that
 * need the invoking player and its ServerLevel wrap their work in try/catch and turn any exception
 * into a failure reply. The toggle and preset handlers change only that in-memory config, while
 * reload calls WmbConfig.reload().
 */
package org.braretec.wmb.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.braretec.wmb.config.Presets;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.dab.DabPolicy;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.profile.Profiler;
import org.braretec.wmb.regional.RegionalTpsService;
import org.braretec.wmb.test.StressTestManager;
import org.braretec.wmb.tracking.AsyncEntityTracker;

/**
 * Holds only static members, and the private constructor stops instances from being made.
 */
public final class WmbCommands {
    private WmbCommands() {}

    /**
     * Builds every subcommand under one root literal and hands the finished tree to the
     * dispatcher. Where an argument is optional, both the argument node and its parent literal get
     * an executes clause, so leaving the argument out runs the same handler with a fixed default.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate sits on the root, so it gates every subcommand attached below it;
        // a source that fails it cannot use any /wmb command.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("wmb")
                .requires(src -> src.m_6761_(2));

        // Defaults when arguments are left out: "regions top" uses n=10 (range 1..100) and
        // "heatmap" uses radius 8 (range 1..32). "stresstest start <entity>" uses count 100,
        // radius 32, duration 20*60 = 1200, pathEvery 20, waypoints 8 and cleanup true. The long
        // form executes only after all five integers are given in order, so a command ending after
        // count, radius, duration or pathEvery is incomplete. Cleanup is always passed as true.
        root.then(Commands.m_82127_("reload").executes(ctx -> reload(ctx.getSource())))
            .then(Commands.m_82127_("metrics")
                .then(Commands.m_82127_("on").executes(ctx -> metricsToggle(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> metricsToggle(ctx.getSource(), false))))
            .then(Commands.m_82127_("regions")
                .then(Commands.m_82127_("here").executes(ctx -> regionsHere(ctx.getSource())))
                .then(Commands.m_82127_("top").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> regionsTop(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n"))))
                    .executes(ctx -> regionsTop(ctx.getSource(), 10))))
            .then(Commands.m_82127_("heatmap")
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32))
                    .executes(ctx -> heatmap(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))))
                    .executes(ctx -> heatmap(ctx.getSource(), 8)))
            .then(Commands.m_82127_("tuning")
                .then(Commands.m_82127_("on").executes(ctx -> tuningToggle(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> tuningToggle(ctx.getSource(), false))))
            .then(Commands.m_82127_("preset")
                .then(Commands.m_82127_("vanilla").executes(ctx -> applyPreset(ctx.getSource(), "VANILLA")))
                .then(Commands.m_82127_("balanced").executes(ctx -> applyPreset(ctx.getSource(), "BALANCED")))
                .then(Commands.m_82127_("aggressive").executes(ctx -> applyPreset(ctx.getSource(), "AGGRESSIVE"))))
            .then(Commands.m_82127_("stats").executes(ctx -> stats(ctx.getSource())))
            .then(Commands.m_82127_("trackerstats").executes(ctx -> trackerStats(ctx.getSource())))
            .then(Commands.m_82127_("debug")
                .then(Commands.m_82127_("entity").executes(ctx -> debugEntity(ctx.getSource())))
                .then(Commands.m_82127_("chunk").executes(ctx -> debugChunk(ctx.getSource()))))
            .then(Commands.m_82127_("profile")
                .then(Commands.m_82127_("start").executes(ctx -> profileStart(ctx.getSource())))
                .then(Commands.m_82127_("stop").executes(ctx -> profileStop(ctx.getSource()))))
            .then(Commands.m_82127_("stresstest")
                .then(Commands.m_82127_("start")
                    .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(ctx -> stressStart(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "entity"), 100, 32, 20*60, 20, 8, true))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 5000))
                            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
                            .then(Commands.m_82129_("duration", IntegerArgumentType.integer(100, 72000))
                            .then(Commands.m_82129_("pathEvery", IntegerArgumentType.integer(0, 200))
                            .then(Commands.m_82129_("waypoints", IntegerArgumentType.integer(1, 64))
                            .executes(ctx -> stressStart(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "entity"),
                                      IntegerArgumentType.getInteger(ctx, "count"),
                                      IntegerArgumentType.getInteger(ctx, "radius"),
                                      IntegerArgumentType.getInteger(ctx, "duration"),
                                      IntegerArgumentType.getInteger(ctx, "pathEvery"),
                                      IntegerArgumentType.getInteger(ctx, "waypoints"),
                                      true)))))))))
                .then(Commands.m_82127_("stop").executes(ctx -> stressStop(ctx.getSource())))
                .then(Commands.m_82127_("status").executes(ctx -> stressStatus(ctx.getSource())))
                .then(Commands.m_82127_("report").executes(ctx -> stressReport(ctx.getSource()))));

        // Without this call none of the nodes built above can be reached.
        dispatcher.register(root);
    }

    /**
     * Builds a heatmap centred on the player's block position and sends it to that player's
     * client, then confirms the grid size to the source.
     */
    private static int heatmap(CommandSourceStack src, int radius) {
        // Any exception in this block, including one raised while getting the player or the level,
        // becomes a failure reply and a return of 0.
        try {
            ServerPlayer player = src.m_81375_();
            // The pattern binds level only when the player's level is a ServerLevel; in any other
            // case the handler replies with an error and returns 0. Most handlers below use the
            // same guard.
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            // Holds r in 1..32 whatever the caller passes, for example 40 becomes 32 and 0 becomes
            // 1; the argument parser and the default of 8 already stay inside this range.
            int r = Math.max(1, Math.min(32, radius));
            // The returned Heatmap supplies the size used in the reply, shown as a square of
            // hm.size by hm.size.
            RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmap(level, player.m_20183_(), r);
            WmbNetwork.sendHeatmap(player, hm);
            src.m_288197_(() -> Component.m_237113_("[WMB] Sent heatmap (" + hm.size + "x" + hm.size + ") to client."), false);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] heatmap failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Replies with the region description that RegionalTpsService gives for the player's current
     * block position in this level.
     */
    private static int regionsHere(CommandSourceStack src) {
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            String s = RegionalTpsService.regionInfo(level, player.m_20183_());
            src.m_288197_(() -> Component.m_237113_("[WMB] Region: " + s), false);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] regions here failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * The level guard only checks that the player is in a ServerLevel; topRegions(n) is called
     * without the level, so the list is not limited to the player's dimension by this code.
     */
    private static int regionsTop(CommandSourceStack src, int n) {
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            List<String> list = RegionalTpsService.topRegions(n);
            // An empty list still counts as success (returns 1) and gives a single notice line.
            if (list.isEmpty()) {
                src.m_288197_(() -> Component.m_237113_("[WMB] No active regions."), false);
                return 1;
            }
            src.m_288197_(() -> Component.m_237113_("[WMB] Top Regions (by avg AI ms):"), false);
            // Sends one reply line per entry, in the order topRegions returned them.
            for (String s : list) {
                src.m_288197_(() -> Component.m_237113_(" - " + s), false);
            }
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] regions top failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Not wrapped in try/catch, unlike the player-based handlers, so an exception from
     * WmbConfig.reload reaches the dispatcher instead of becoming a "[WMB]" failure reply.
     */
    private static int reload(CommandSourceStack src) {
        WmbConfig.reload();
        src.m_288197_(() -> Component.m_237113_("[WMB] Config reloaded."), true);
        return 1;
    }

    /**
     * Finds the mob nearest the player, measures that mob's squared distance to the closest player
     * in the level, and reports the interval DabPolicy computes for that distance.
     */
    private static int debugEntity(CommandSourceStack src) {
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            // look for nearest mob within 16 blocks
            AABB box = player.m_20191_().m_82400_(16);
            // The search box grows the player's box by 16 in each direction and is axis-aligned,
            // so a mob near a corner can be more than 16 blocks away in straight-line distance and
            // still be picked.
            List<Mob> list = level.m_45976_(Mob.class, box);
            // Starting at positive infinity makes the first mob always win. The strict comparison
            // below keeps the earlier mob when two are the same distance away.
            Mob nearest = null; double nearestDist2 = Double.POSITIVE_INFINITY;
            for (Mob m : list) {
                double d2 = m.m_20280_(player);
                if (d2 < nearestDist2) { nearestDist2 = d2; nearest = m; }
            }
            // nearest stays null only when the box held no mobs; that case is reported as success,
            // not failure.
            if (nearest == null) {
                src.m_288197_(() -> Component.m_237113_("[WMB] No mob within 16 blocks."), false);
                return 1;
            }
            // compute distance to nearest player (for debug)
            double minDistSqr = Double.POSITIVE_INFINITY;
            // Scans every player in the level rather than only the invoker, so the distance
            // matches what DabPolicy would see for the nearest player of any kind.
            for (ServerPlayer p : level.m_6907_()) {
                double d2 = p.m_20280_(nearest);
                if (d2 < minDistSqr) minDistSqr = d2;
            }
            // computeInterval receives the squared distance; the square root below is taken only
            // for display, e.g. minDistSqr 100.0 shows as dist=10.00.
            int interval = DabPolicy.computeInterval(nearest, minDistSqr);
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(nearest.m_6095_());
            // Falls back to the mob's name string when the registry lookup returns null for its
            // type.
            String typeStr = key != null ? key.toString() : nearest.m_7755_().getString();
            // The coordinates are copied into locals so the message lambda captures fixed values.
            double ex = nearest.m_20185_();
            double ey = nearest.m_20186_();
            double ez = nearest.m_20189_();
            double dist = Math.sqrt(minDistSqr);
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Entity %s @ (%.1f, %.1f, %.1f) dist=%.2f interval=%d",
                typeStr, ex, ey, ez, dist, interval)), false);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] debug entity failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Counts the mobs in the player's chunk column and reports the mean DabPolicy interval across
     * them, each measured against its own nearest player.
     */
    private static int debugChunk(CommandSourceStack src) {
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            ChunkPos cp = new ChunkPos(player.m_20183_());
            // scan entities within chunk volume
            int x0 = cp.m_45604_(); int z0 = cp.m_45605_();
            // The scan box spans 16 blocks in X and Z from the chunk's origin values x0 and z0,
            // and covers the level's full vertical range given by the two level bounds below.
            int x1 = x0 + 16; int z1 = z0 + 16;
            AABB area = new AABB(x0, level.m_141937_(), z0, x1, level.m_151558_(), z1);
            List<Mob> list = level.m_45976_(Mob.class, area);
            int count = list.size();
            // Stays 0.0 when the chunk has no mobs, which skips the division by count.
            double avgInterval = 0.0;
            if (count > 0) {
                // The sum is a long, so adding many int intervals cannot overflow before the
                // division.
                long sum = 0;
                for (Mob m : list) {
                    // Each mob gets its own nearest-player search, so the work grows with mobs
                    // times players.
                    double minDistSqr = Double.POSITIVE_INFINITY;
                    for (ServerPlayer p : level.m_6907_()) {
                        double d2 = p.m_20280_(m);
                        if (d2 < minDistSqr) minDistSqr = d2;
                    }
                    sum += DabPolicy.computeInterval(m, minDistSqr);
                }
                // For example, intervals 1, 2 and 4 give sum 7 and count 3, so avgInterval is 7 /
                // 3 ≈ 2.33.
                avgInterval = (double)sum / count;
            }
            int cx = cp.f_45578_; int cz = cp.f_45579_;
            // avgInterval is reassigned above, so it is not effectively final and cannot be
            // captured by the lambda; this copy can.
            double avgF = avgInterval;
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Chunk %d,%d mobs=%d avgInterval=%.2f",
                cx, cz, count, avgF)), false);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] debug chunk failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Reads the config once into c and prints each section on its own line; the runtime counters
     * follow only when metrics are enabled.
     */
    private static int stats(CommandSourceStack src) {
        WmbConfig c = WmbConfig.get();
        // per-dimension shows only the number of entries in c.dab.perDimension, not their
        // contents.
        src.m_288197_(() -> Component.m_237113_("[WMB] DAB: " + (c.dab.enabled ? "enabled" : "disabled") +
                String.format(" d0=%.1f d1=%.1f d2=%.1f", c.dab.d0, c.dab.d1, c.dab.d2) +
                String.format(" hysteresis=%.1f", c.dab.hysteresisBlocks) +
                String.format(" multipliers[n=%d,m=%d,f=%d,d=%d]", c.dab.nearMultiplier, c.dab.midMultiplier, c.dab.farMultiplier, c.dab.distantMultiplier) +
                String.format(" per-dimension=%d", c.dab.perDimension.size())
        ), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] Proximity: updateIntervalTicks=" + c.proximity.updateIntervalTicks), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] AsyncSpawn: " + (c.asyncSpawn.enabled ? "enabled" : "disabled") +
                " threads=" + c.asyncSpawn.threadPoolSize), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] AsyncTracker: " + (c.asyncTracker.enabled ? "enabled" : "disabled") +
                " threads=" + c.asyncTracker.threadPoolSize + " updateInterval=" + c.asyncTracker.updateInterval +
                " cacheDuration=" + c.asyncTracker.cacheDuration), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] Checks: suffocationInterval=" + c.checks.suffocationInterval), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] Metrics: " + (c.metrics.enabled ? "enabled" : "disabled")), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] Tuning: " + (c.tuning.enabled ? "enabled" : "disabled") +
                String.format(" targetTickMs=%.1f window=%d cooldown=%d minRecalc[%d..%d]",
                        c.tuning.targetTickMs, c.tuning.windowTicks, c.tuning.cooldownTicks, c.tuning.minRecalcMin, c.tuning.minRecalcMax) +
                String.format(" pid[kp=%.3f,ki=%.3f,kd=%.3f] maxStep=%d iMax=%.1f",
                        c.tuning.kp, c.tuning.ki, c.tuning.kd, c.tuning.maxStepPerWindow, c.tuning.integralMaxAbs)), false);
        src.m_288197_(() -> Component.m_237113_("[WMB] PathfindingCfg: enabled=" + c.pathfinding.enabled +
                " minRecalcInterval=" + c.pathfinding.minRecalcInterval +
                " groupWindowTicks=" + c.pathfinding.groupWindowTicks +
                " cacheTtlTicks=" + c.pathfinding.cacheTtlTicks +
                " share=" + (c.pathfinding.experimentalShareEnabled ? "on" : "off")), false);
        // One snapshot feeds every metrics line below, so all of them describe the same moment.
        if (c.metrics.enabled) {
            var s = Metrics.snapshot();
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Metrics: aiExecuted=%d aiSkipped=%d avgInterval=%.2f",
                    s.aiStepsExecuted, s.aiStepsSkipped, s.avgInterval())), false);
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Metrics: skippedBreakdown [dab=%d, regional=%d, entity=%d, visibility=%d]",
                    s.aiStepsSkippedDab, s.aiStepsSkippedRegional, s.aiStepsSkippedEntity, s.aiStepsSkippedVisibility)), false);
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Pathfinding: calls=%d avg=%.2fµs shared{pub=%d,claim=%d}",
                    s.pathfindCount, s.avgPathfindMicros(), s.pathSharedPublished, s.pathSharedClaimed)), false);
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] AsyncSpawn: fillBatches=%d avgFill=%.2fms candidates=%d",
                    s.spawnFillBatches, s.avgSpawnFillMillis(), s.spawnCandidateCount)), false);
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] Tick: avg=%.2fms TPS=%.2f",
                    s.avgTickMillis(), s.tps())), false);
        }
        return 1;
    }

    /**
     * Always prints the tracker status string; queue and task timings are added only when metrics
     * are enabled.
     */
    private static int trackerStats(CommandSourceStack src) {
        WmbConfig c = WmbConfig.get();
        src.m_288197_(() -> Component.m_237113_(AsyncEntityTracker.getStatusString()), false);
        if (c.metrics.enabled) {
            var s = Metrics.snapshot();
            src.m_288197_(() -> Component.m_237113_(String.format("[WMB] TrackerMetrics: tasks=%d avg=%.3fms queue=%d", s.trackerTaskCount, s.avgTrackerTaskMillis(), s.trackerQueueSize)), false);
        }
        return 1;
    }

    /**
     * Starts a profiling session that profileStop ends and reports on.
     */
    private static int profileStart(CommandSourceStack src) {
        Profiler.start();
        src.m_288197_(() -> Component.m_237113_("[WMB] Profiling started."), true);
        return 1;
    }

    private static int profileStop(CommandSourceStack src) {
        // stop() returns the session's snapshot, which supplies the step count, total nanoseconds
        // and average microseconds.
        var snap = Profiler.stop();
        double avgMicros = snap.avgAiMicros();
        // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns becomes 2.50 ms.
        double totalMillis = snap.totalAiNanos / 1_000_000.0;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "[WMB] Profiling stopped. AI steps=%d total=%.2fms avg=%.2fµs",
            snap.totalAiCount, totalMillis, avgMicros)), true);
        return 1;
    }

    // /wmb stresstest start <entity> [count radius duration pathEvery waypoints]
    private static int stressStart(CommandSourceStack src, ResourceLocation entityId,
                                   int count, int radius, int duration, int pathEvery, int waypoints, boolean cleanup) {
        // Validates the entity id and mob requirement, builds the scenario centred on the player's
        // block position, and starts it only if no test is already running.
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            // An unknown id yields an empty Optional, which is mapped to null and rejected just
            // below.
            EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(entityId).orElse(null);
            if (type == null) {
                src.m_81352_(Component.m_237113_("[WMB] Unknown entity id: " + entityId));
                return 0;
            }
            // The check is made on the object obtained from the type for this level, not on the
            // type itself; a null result also fails instanceof and is rejected.
            if (!(type.m_20615_(level) instanceof Mob)) {
                src.m_81352_(Component.m_237113_("[WMB] Entity must be a Mob type."));
                return 0;
            }
            // The cast is unchecked by the compiler but rests on the Mob check just above.
            @SuppressWarnings("unchecked")
            EntityType<? extends Mob> mobType = (EntityType<? extends Mob>) type;
            BlockPos center = player.m_20183_();
            // The dimension is stored as the string form of the level's key in the scenario
            // config.
            String dimId = level.m_46472_().m_135782_().toString();
            var cfg = new StressTestManager.ScenarioConfig(
                mobType, count, radius, duration, pathEvery, waypoints, cleanup, center, dimId
            );
            // Only one stress test may run at a time; a second start is refused with return 0.
            if (StressTestManager.isRunning()) {
                src.m_81352_(Component.m_237113_("[WMB] Stress test already running."));
                return 0;
            }
            // A false result from start is reported as failure without further detail.
            boolean ok = StressTestManager.start(level, cfg);
            if (!ok) {
                src.m_81352_(Component.m_237113_("[WMB] Failed to start stress test."));
                return 0;
            }
            // Echoes the effective parameters, so defaults supplied by the short form are visible
            // too.
            src.m_288197_(() -> Component.m_237113_("[WMB] Stress test started: entity=" + entityId + " count=" + count + " radius=" + radius + " duration=" + duration + " pathEvery=" + pathEvery + " waypoints=" + waypoints), true);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] stress start failed: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Needs a ServerLevel to pass to stop and refuses with return 0 when nothing is running.
     */
    private static int stressStop(CommandSourceStack src) {
        try {
            ServerPlayer player = src.m_81375_();
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                src.m_81352_(Component.m_237113_("[WMB] Not on server level."));
                return 0;
            }
            if (!StressTestManager.isRunning()) {
                src.m_81352_(Component.m_237113_("[WMB] No stress test running."));
                return 0;
            }
            StressTestManager.stop(level);
            src.m_288197_(() -> Component.m_237113_("[WMB] Stress test stopped. Report printed to console."), true);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("[WMB] stress stop failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int stressStatus(CommandSourceStack src) {
        // Reads status without a player or level, so this works from any source that passes the
        // root's permission check.
        String s = StressTestManager.statusString();
        src.m_288197_(() -> Component.m_237113_(s), false);
        return 1;
    }

    private static int stressReport(CommandSourceStack src) {
        // Like status, this needs no player or level and only relays the manager's string.
        String s = StressTestManager.liveReport();
        src.m_288197_(() -> Component.m_237113_(s), false);
        return 1;
    }

    /**
     * Applies the named preset directly to the shared in-memory config. The reply tells the user
     * the change is runtime only and that /wmb reload reverts it from file.
     */
    private static int applyPreset(CommandSourceStack src, String name) {
        var cfg = WmbConfig.get();
        // Presets.apply returns false for a name it does not accept, which becomes a failure reply
        // with return 0.
        boolean ok = Presets.apply(cfg, name);
        if (!ok) {
            src.m_81352_(Component.m_237113_("[WMB] Unknown preset: " + name));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("[WMB] Preset applied: " + name + " (runtime only). Use /wmb reload to revert from file."), true);
        return 1;
    }

    /**
     * Sets the tuning flag on the shared config object; this method writes nothing to file.
     */
    private static int tuningToggle(CommandSourceStack src, boolean on) {
        var cfg = WmbConfig.get();
        cfg.tuning.enabled = on;
        src.m_288197_(() -> Component.m_237113_("[WMB] Tuning " + (on ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Sets the metrics flag on the shared config object, which stats and trackerstats read to
     * decide whether to print runtime counters.
     */
    private static int metricsToggle(CommandSourceStack src, boolean on) {
        var cfg = WmbConfig.get();
        cfg.metrics.enabled = on;
        src.m_288197_(() -> Component.m_237113_("[WMB] Metrics " + (on ? "enabled" : "disabled")), true);
        return 1;
    }
}
