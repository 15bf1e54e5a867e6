/*
 * Calls RegionalTpsService's static API directly and checks its numbers and texts. It covers
 * per-region load records, the throttle multiplier, info strings, top and problem lists, and chunk
 * gating in a throttled region. It also covers edge chunks, region keys, region detail, heatmaps,
 * and forced levels that run out. Regions are 64 blocks square: block 200 falls in region 3 and
 * block -65 in region -2. Recorded load goes in through tickWith so it is charged during a server
 * tick.
 */
package org.braretec.wmb.regional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.architectury.event.events.common.TickEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

class RegionalTpsApiTest {
    private static final String OW = "minecraft:overworld";
    @TempDir Path dir;

    /** Runs the work inside each tick, after the mod's pre-tick reset, as another mod's block entity would. */
    private static void tickWith(HostExample host, int ticks, Consumer<ServerLevel> work) {
        // Fires on each SERVER_PRE of the ticks below and is removed afterwards, so no load is
        // charged after this call returns.
        TickEvent.Server l = server -> work.accept(server.overworld());
        TickEvent.SERVER_PRE.register(l);
        host.tick(ticks);
        TickEvent.SERVER_PRE.listeners().remove(l);
    }

    private static long metric(String name) {
        // Global metrics come back as Objects, and any Number is widened to long.
        return ((Number) RegionalTpsService.getGlobalMetrics().get(name)).longValue();
    }

    @Test
    void recordedLoadRaisesTheRegionAndShowsInTheQueries() throws Exception {
        HostExample host = Game.forge(dir);
        ServerLevel level = host.server.overworld();
        BlockPos hot = new BlockPos(200, 64, 100);
        BlockPos mild = new BlockPos(-100, 64, 200);
        host.tick();
        // Baseline counts, so the last assertion checks differences only.
        long regions = metric("totalRegions"), critical = metric("criticalRegions"), tick = metric("currentTick");

        tickWith(host, 5, l -> {
            // Hot gets 20 ms of AI time per tick, and the zero-length record does not pull the
            // 20.00ms average below that.
            RegionalTpsService.recordEntityAiDuration(l, hot, 20_000_000);
            RegionalTpsService.recordEntityAiDuration(l, hot, 0);
            // 50 << 20 bytes, which is shown as mem=50.0MB.
            RegionalTpsService.recordMemoryUsage(l, hot, 50L << 20);
            RegionalTpsService.recordRedstoneUpdate(l, hot);
            RegionalTpsService.recordRedstoneUpdate(l, hot);
            RegionalTpsService.addBlockEntityTicks(l, hot, 7);
            // The negative count is ignored: be=8 below is 7 + 1, not 7 - 3 + 1.
            RegionalTpsService.addBlockEntityTicks(l, hot, -3);
            RegionalTpsService.recordBlockEntityTick(l, hot);
            RegionalTpsService.recordScheduledTick(l, hot);
            RegionalTpsService.recordEntityAiDuration(l, mild, 1_000_000);
        });

        // 20 ms a tick throttles hot to 4, while 1 ms leaves mild at 1.
        assertEquals(4, RegionalTpsService.currentRegionMultiplier(level, hot));
        assertEquals(1, RegionalTpsService.currentRegionMultiplier(level, mild));
        // Counts are per tick, not summed over the five ticks: the same records each tick give
        // red=2 and be=8.
        assertEquals(OW + " avg=20.00ms mem=50.0MB active=1 be=8 red=2 x=3 z=1 mult=4->4 pri=PLAYER_BASE emer=false",
                RegionalTpsService.regionInfo(level, hot));
        // A region with no records is reported with its coordinates first and without red or emer.
        assertEquals(OW + " x=9 z=9 avg=0.00ms mem=0.0MB active=0 be=0 mult=1 pri=NORMAL",
                RegionalTpsService.regionInfo(level, new BlockPos(600, 64, 600)));
        assertEquals(1, RegionalTpsService.exportRegionDetail(level, OW, 3, 1).lastSchedTickCount);
        // Ordered by average AI time, highest first.
        List<String> top = RegionalTpsService.topRegions(2);
        assertEquals(2, top.size());
        assertTrue(top.get(0).contains("avg=20.00ms") && top.get(0).contains("x=3 z=1 mult=4"), top.get(0));
        assertTrue(top.get(1).contains("avg=1.00ms") && top.get(1).contains("x=-2 z=3 mult=1"), top.get(1));
        // A negative count gives an empty list.
        assertTrue(RegionalTpsService.topRegions(-1).isEmpty());

        var problems = RegionalTpsService.getProblematicRegions();
        assertTrue(problems.contains(RegionalTpsService.regionKey(level, hot)));
        assertFalse(problems.contains(RegionalTpsService.regionKey(level, mild)));
        // Two new regions, one of them critical, and the tick counter moved by the five ticks of
        // tickWith.
        assertEquals(List.of(2L, 1L, 5L), List.of(metric("totalRegions") - regions,
                metric("criticalRegions") - critical, metric("currentTick") - tick));
    }

    @Test
    void throttledRegionLetsInnerChunksTickEveryMultiplierthTick() throws Exception {
        HostExample host = Game.forge(dir);
        ServerLevel level = host.server.overworld();
        WmbConfig cfg = WmbConfig.get();
        // Region (5, 5) covers blocks 320 to 383, which are chunks 20 to 23 on each axis.
        cfg.regionalTPS.staticRegions.put("overworld:5,5", "warning");
        // The static level is not applied until the service ticks: the multiplier is 1 now and 2
        // after three ticks.
        assertEquals(1, RegionalTpsService.currentRegionMultiplier(level, new BlockPos(330, 64, 330)));
        host.tick(3);
        assertEquals(2, RegionalTpsService.currentRegionMultiplier(level, new BlockPos(330, 64, 330)));

        List<String> allowed = new ArrayList<>();
        // Over four ticks at multiplier 2, inner chunk (21, 22) is let through on two ticks and
        // edge chunk (20, 22) on all four. Chunk (23, 22) is on the x edge, but with false as the
        // last argument it is gated like the inner chunk.
        for (int i = 0; i < 4; i++) {
            host.tick();
            allowed.add(RegionalTpsService.allowRegionTick(level, 21, 22, true) + " "
                    + RegionalTpsService.allowRegionTick(level, 20, 22, true) + " "
                    + RegionalTpsService.allowRegionTick(level, 23, 22, false));
        }
        assertEquals(2, allowed.stream().filter(a -> a.equals("true true true")).count(), allowed.toString());
        assertEquals(2, allowed.stream().filter(a -> a.equals("false true false")).count(), allowed.toString());

        // A chunk is an edge chunk when either coordinate, floored modulo 4, is 0 or 3. So -1
        // gives 3 (edge), while -2 and -3 give 2 and 1 (inner).
        assertEquals(List.of(true, false, true, true, false), List.of(RegionalTpsService.isEdgeChunk(20, 21),
                RegionalTpsService.isEdgeChunk(21, 22), RegionalTpsService.isEdgeChunk(23, 22),
                RegionalTpsService.isEdgeChunk(-1, 2), RegionalTpsService.isEdgeChunk(-2, -3)));
        // Block x -1 and z -65 floor to region (-1, -2).
        assertEquals(OW + ":-1,-2", RegionalTpsService.regionKey(level, new BlockPos(-1, 64, -65)).toString());

        // While disabled, the service reports multiplier 1 and lets every chunk tick.
        cfg.regionalTPS.enabled = false;
        assertEquals(1, RegionalTpsService.currentRegionMultiplier(level, new BlockPos(330, 64, 330)));
        assertTrue(RegionalTpsService.allowRegionTick(level, 21, 22, false));
        host.tick();
        cfg.regionalTPS.enabled = true;
        // One tick while disabled leaves the region at 1 right after enabling again, not at the
        // static level's 2.
        assertEquals(1, RegionalTpsService.currentRegionMultiplier(level, new BlockPos(330, 64, 330)));
    }

    @Test
    void heatmapsAndRegionDetailReportTheRegions() throws Exception {
        HostExample host = Game.forge(dir);
        ServerLevel level = host.server.overworld();
        // Blocks 150, 160 and 170 on x lie in region 2 and block 194 in region 3. The armor stand
        // counts as an entity but not as a mob.
        Game.spawn(host, EntityType.ZOMBIE, 150, -30);
        Game.spawn(host, EntityType.ZOMBIE, 160, -20);
        Entity stand = EntityType.ARMOR_STAND.m_20615_(level);
        stand.setPos(170, 64, -10);
        level.m_7967_(stand);
        Game.spawn(host, EntityType.ZOMBIE, 194, -30);
        Game.spawn(host, EntityType.ZOMBIE, -10, -10);
        WmbConfig.get().regionalTPS.staticRegions.put("overworld:3,-1", "warning");
        RegionalTpsService.currentRegionMultiplier(level, new BlockPos(200, 64, -30));
        host.tick(3);

        RegionalTpsService.RegionDetail d = RegionalTpsService.exportRegionDetail(level, OW, 2, -1);
        assertEquals(List.of(3, 2), List.of(d.entityCount, d.mobCount));
        d = RegionalTpsService.exportRegionDetail(level, OW, -1, -1);
        assertEquals(List.of(1, 1), List.of(d.entityCount, d.mobCount));
        d = RegionalTpsService.exportRegionDetail(level, OW, 3, -1);
        // The static warning level sets both the current and the target multiplier to 2.
        assertEquals(List.of(1, 1, 2, 2), List.of(d.entityCount, d.mobCount, d.multiplier, d.targetMultiplier));
        // One history entry per tick after the three ticks above.
        assertEquals(3, d.msHistory.length);
        d = RegionalTpsService.exportRegionDetail(level, OW, 40, 40);
        // An unseen region gives zero counts, multiplier 1 and empty histories.
        assertEquals(List.of(0, 1, 0, 0), List.of(d.entityCount, d.multiplier, d.msHistory.length, d.playerHistory.length));

        RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmapByOrigin(level, OW, 2, -1, 2);
        // Rows run along z and columns along x from the origin, so the 2 at [0][1] is region (3,
        // -1).
        assertArrayEquals(new int[][] {{1, 2}, {1, 1}}, hm.multiplier);
        hm = RegionalTpsService.exportHeatmap(level, host.player.m_20183_(), 2);
        // Radius 2 around the player's region (0, 0) gives origin (-2, -2) and a 5-wide grid with
        // the player's region at [2][2].
        assertEquals(List.of(-2, -2, 5), List.of(hm.originRx, hm.originRz, hm.size));
        assertEquals(1, hm.playerCount[2][2]);
        assertEquals(1, Arrays.stream(hm.playerCount).flatMapToInt(Arrays::stream).sum());
        assertEquals(RegionPriority.SPAWN, hm.priority[2][2]);
    }

    @Test
    void forcedLevelHoldsForItsDurationThenStepsDown() throws Exception {
        HostExample host = Game.forge(dir);
        ServerLevel level = host.server.overworld();
        BlockPos at = host.player.m_20183_();
        host.tick(220);
        String calm = "Region " + OW + ":0,0 - Status: NORMAL, Multiplier: 1->1";
        assertTrue(RegionalTpsService.getPlayerRegionSummary(host.player).startsWith(calm));

        // Forced to critical for 100 ticks.
        assertTrue(RegionalTpsService.forceRegionLevel(level, 0, 0, "critical", 100));
        host.tick(50);
        assertEquals(4, RegionalTpsService.currentRegionMultiplier(level, at));
        String summary = RegionalTpsService.getPlayerRegionSummary(host.player);
        assertTrue(summary.startsWith("Region " + OW + ":0,0 - Status: CRITICAL, Multiplier: 4->4"), summary);
        assertTrue(summary.endsWith("Priority: SPAWN"), summary);
        assertTrue(RegionalTpsService.getProblematicRegions().contains(RegionalTpsService.regionKey(level, at)));

        host.tick(45);
        // 95 ticks after forcing, the level still holds. By 105 it has run out, and the region is
        // back at 1 and off the problem list.
        assertEquals(4, RegionalTpsService.currentRegionMultiplier(level, at));
        host.tick(10);
        assertEquals(1, RegionalTpsService.currentRegionMultiplier(level, at));
        assertTrue(RegionalTpsService.getPlayerRegionSummary(host.player).startsWith(calm));
        assertFalse(RegionalTpsService.getProblematicRegions().contains(RegionalTpsService.regionKey(level, at)));
    }
}
