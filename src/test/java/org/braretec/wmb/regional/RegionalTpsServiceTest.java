/*
 * Checks what RegionalTpsService does to a running host. AI time charged to a region throttles its
 * mobs' AI steps, a static level gates random ticks of inner chunks only, and region priority
 * shifts the thresholds. Idle regions are dropped, a long bad streak sets emergency, and heatmaps
 * follow the player. charge adds load through a SERVER_PRE listener that stays registered for the
 * test. fastForwardTo moves the service's tick counter without a full host tick.
 */
package org.braretec.wmb.regional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.metrics.Metrics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.architectury.event.events.common.TickEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.chunk.LevelChunk;

class RegionalTpsServiceTest {
    @TempDir Path dir;

    /** Charges AI time to a region during every tick, as its mobs' AI steps would. */
    private static void charge(HostExample host, Map<BlockPos, Long> microsPerStep, int steps) {
        ServerLevel level = host.server.overworld();
        // The listener is never removed and reads the map on each tick, so a mutable map lets a
        // test change or stop the charge later. Microseconds are multiplied by 1000 into the
        // nanoseconds the service takes.
        TickEvent.SERVER_PRE.register(s -> microsPerStep.forEach((pos, micros) -> {
            for (int i = 0; i < steps; i++) RegionalTpsService.recordEntityAiDuration(level, pos, micros * 1000);
        }));
    }

    /** Lets server time pass through the service's own tick hooks alone. */
    private static void fastForwardTo(HostExample host, long tick) {
        // Starts from the service's own tick count, so a target at or below it does nothing.
        for (long t = (long) RegionalTpsService.getGlobalMetrics().get("currentTick"); t < tick; t++) {
            RegionalTpsService.onServerPreTick(host.server);
            RegionalTpsService.onServerPostTick(host.server);
        }
    }

    private static String info(HostExample host, BlockPos pos) {
        return RegionalTpsService.regionInfo(host.server.overworld(), pos);
    }

    @Test
    void aiCostThrottlesTheRegionsMobs() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb metrics on");
        // 25,000 µs is 25 ms a tick, charged to region (0, 0), where the zombie at (10, 0) stands.
        charge(host, Map.of(new BlockPos(20, 64, 20), 25_000L), 1);
        Game.spawn(host, EntityType.ZOMBIE, 10, 0);
        host.tick(8);
        assertTrue(host.run("/wmb regions here").get(0).contains("mult=4->4 pri=SPAWN"));
        Metrics.Snapshot before = Metrics.snapshot();
        host.tick(20);
        Metrics.Snapshot after = Metrics.snapshot();
        // At multiplier 4 the zombie runs its AI on 5 of 20 ticks and skips the other 15 for the
        // region.
        assertEquals(5, after.aiStepsExecuted - before.aiStepsExecuted);
        assertEquals(15, after.aiStepsSkippedRegional - before.aiStepsSkippedRegional);
        assertEquals(0, after.aiStepsSkippedDab - before.aiStepsSkippedDab);
    }

    @Test
    void staticRegionGatesOnlyItsInnerChunks() throws Exception {
        HostExample host = Game.forge(dir, """
                [regionalTPS.staticRegions]
                "overworld:3,3" = "critical"
                """);
        host.player.setPos(200.5, 64, 200.5);
        host.tick(4);
        // Block 200 lies in region 3, whose chunks are 12 to 15.
        assertTrue(host.run("/wmb regions here").get(0).contains("x=3 z=3 mult=4->4"));
        ServerLevel level = host.server.overworld();
        List<LevelChunk> chunks = List.of(level.getChunk(13, 13), level.getChunk(14, 13), level.getChunk(12, 14),
                level.getChunk(15, 13), level.getChunk(10, 13));
        List<Long> before = chunks.stream().map(c -> c.randomTicks).toList();
        host.tick(20);
        List<Long> gained = Stream.iterate(0, i -> i + 1).limit(chunks.size())
                .map(i -> chunks.get(i).randomTicks - before.get(i)).toList();
        // Three random ticks a tick over 20 ticks gives 60. Inner chunks (13, 13) and (14, 13) run
        // one tick in four, so 5 × 3 = 15. Chunks (12, 14) and (15, 13) are edge chunks, and (10,
        // 13) is outside the region.
        assertEquals(List.of(15L, 15L, 60L, 60L, 60L), gained);
    }

    @Test
    void priorityBiasDividesTheThresholds() throws Exception {
        HostExample host = Game.forge(dir, """
                [regionalTPS]
                windowTicks = 1
                [regionalTPS.thresholds]
                maxTickMs = 4.0
                """);
        BlockPos spawn = new BlockPos(8, 64, 8);
        BlockPos busy = new BlockPos(1000, 64, 1000);
        BlockPos quiet = new BlockPos(2000, 64, 2000);
        Map<BlockPos, Long> cost = new ConcurrentHashMap<>(Map.of(spawn, 1400L, busy, 1000L, quiet, 600L));
        // Five steps a tick make 7 ms, 5 ms and 3 ms against the 4 ms threshold.
        charge(host, cost, 5);
        fastForwardTo(host, 6000);
        host.tick(5);
        // At 7 ms, above the threshold, the spawn region stays at 1. Busy at 5 ms goes to 2, and
        // quiet at 3 ms stays at 1.
        assertTrue(info(host, spawn).contains("mult=1->1 pri=SPAWN"), info(host, spawn));
        assertTrue(info(host, busy).contains("mult=2->2 pri=NORMAL"), info(host, busy));
        assertTrue(info(host, quiet).contains("mult=1->1 pri=NORMAL"), info(host, quiet));

        // Only quiet keeps being charged.
        cost.keySet().retainAll(List.of(quiet));
        fastForwardTo(host, 72001);
        host.tick(5);
        // Once quiet is INACTIVE, the same 3 ms throttles it to 2.
        assertTrue(info(host, quiet).contains("mult=2->2 pri=INACTIVE"), info(host, quiet));
    }

    @Test
    void regionNothingHappensInIsDroppedAfterTenThousandTicks() throws Exception {
        HostExample host = Game.forge(dir);
        BlockPos pos = new BlockPos(-300, 64, 300);
        Map<BlockPos, Long> cost = new ConcurrentHashMap<>(Map.of(pos, 100L));
        charge(host, cost, 1);
        host.tick(2);
        cost.clear();
        long now = (long) RegionalTpsService.getGlobalMetrics().get("currentTick");
        // 9990 ticks after the last record the region is still tracked, so its info ends with the
        // emer flag.
        fastForwardTo(host, now + 9990);
        assertTrue(info(host, pos).endsWith("emer=false"), info(host, pos));
        fastForwardTo(host, now + 10010);
        // By 10010 it is reported like a region with no records, while the player's region is
        // kept.
        assertTrue(info(host, pos).endsWith("mult=1 pri=NORMAL"), info(host, pos));
        assertTrue(info(host, host.player.m_20183_()).endsWith("emer=false"));
    }

    @Test
    void longBadStreakPutsTheRegionIntoEmergency() throws Exception {
        HostExample host = Game.forge(dir);
        BlockPos pos = new BlockPos(-300, 64, -300);
        charge(host, Map.of(pos, 6000L), 1);
        // 6 ms a tick has not set emergency after 50 ticks but has by 110.
        host.tick(50);
        assertTrue(info(host, pos).endsWith("emer=false"));
        host.tick(60);
        assertTrue(info(host, pos).endsWith("emer=true"));
    }

    @Test
    void heatmapBetweenTicksCountsThePlayerInItsRegion() throws Exception {
        HostExample host = Game.forge(dir);
        ServerLevel level = host.server.overworld();
        host.player.setPos(-100, 64, 300);
        BlockPos first = host.player.m_20183_();
        host.tick(2);
        // Radius 1 gives a 3 by 3 grid centred on the player's region at [1][1].
        RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmap(level, first, 1);
        assertEquals(1, hm.playerCount[1][1]);
        assertEquals(0, hm.playerCount[1][0]);
        host.player.setPos(500, 64, 500);
        host.tick();
        // After one tick the count moves to the new region, and the old one reads 0.
        assertEquals(0, RegionalTpsService.exportHeatmap(level, first, 1).playerCount[1][1]);
        assertEquals(1, RegionalTpsService.exportHeatmap(level, host.player.m_20183_(), 1).playerCount[1][1]);
    }
}
