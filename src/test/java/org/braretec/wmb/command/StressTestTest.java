/*
 * Drives /wmb stresstest on a Forge host. start spawns tagged mobs in batches around the origin
 * and issues path orders at a fixed tick interval. When the duration ends it prints a report to
 * the console and removes its mobs, while status and report answer during the run. The second test
 * checks the refusals and a manual stop, which prints the same report and leaves untagged mobs
 * alone.
 */
package org.braretec.wmb.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

class StressTestTest {
    @TempDir Path dir;
    HostExample host;

    @AfterEach
    void stopLeftoverTest() throws Exception {
        host.run("/wmb stresstest stop");
    }

    private static List<Mob> mobs(HostExample host) {
        // Only mobs carrying the wmb_stress tag within 500 blocks of the origin count, so mobs the
        // test spawns itself are excluded.
        return host.server.overworld().m_6443_(Mob.class, new AABB(-500, -64, -500, 500, 320, 500), m -> m.m_19880_().contains("wmb_stress"));
    }

    @Test
    void spawnsInBatchesDrivesPathsAndEndsWithAConsoleReport() throws Exception {
        host = Game.forge(dir);
        // The arguments are entity, count 100, radius 16, duration 100 ticks, a path order every
        // 10 ticks, and 4 waypoints.
        assertEquals(List.of("[chat] [WMB] Stress test started: entity=minecraft:zombie count=100 radius=16 duration=100 pathEvery=10 waypoints=4"),
                host.run("/wmb stresstest start minecraft:zombie 100 16 100 10 4"));
        host.tick();
        // Spawns are batched: 64 after the first tick, the remaining 36 on the second.
        assertEquals(64, mobs(host).size());
        host.tick();
        assertEquals(100, mobs(host).size());
        // Every mob lies within the 16-block radius plus 1.5 of the origin block's centre
        // (0.5,0.5).
        assertTrue(mobs(host).stream().allMatch(m -> Math.hypot(m.m_20185_() - 0.5, m.m_20189_() - 0.5) <= 17.5));
        host.tick(8);
        // After 10 ticks one path round has run: pathEvery 10 gives 100 orders.
        assertEquals(List.of("[chat] [WMB] StressTest: running ticks=10 remaining=0 spawns{attempted=100,ok=100,fail=0} pathOrders=100"),
                host.run("/wmb stresstest status"));
        assertTrue(mobs(host).stream().allMatch(m -> m.m_21573_().m_26570_() != null));
        // Records a position value for each mob whose navigation passes the filter, then checks it
        // has changed 5 ticks later, so the orders really move mobs.
        Map<Mob, Double> at = mobs(host).stream().filter(m -> !m.m_21573_().m_26571_())
                .collect(Collectors.toMap(m -> m, m -> m.m_20182_().m_82556_()));
        assertFalse(at.isEmpty());
        host.tick(5);
        assertTrue(at.keySet().stream().allMatch(m -> m.m_20182_().m_82556_() != at.get(m)));
        List<String> live = host.run("/wmb stresstest report");
        assertTrue(live.get(0).startsWith("[chat] [WMB] StressTest Live Report"));
        assertTrue(live.contains("Spawns: attempted=100 succeeded=100 failed=0"), live.toString());

        // 84 more ticks bring the count to 99, and the 100th tick ends the run.
        host.tick(84);
        assertTrue(host.run("/wmb stresstest status").get(0).contains("running ticks=99 "));
        host.tick();
        assertTrue(host.output.contains("[WMB] StressTest Report"));
        assertTrue(host.output.contains("Scenario: minecraft:zombie count=100 radius=16 durationTicks=100 pathEvery=10 waypoints=4 cleanup=true"));
        assertTrue(host.output.stream().anyMatch(l -> l.startsWith("Runtime: ticks=100 ")));
        // 1000 orders = 100 mobs × (100 ticks / pathEvery 10).
        assertTrue(host.output.contains("Path: ordersIssued=1000 shared{pub=0,claim=0}"));
        // cleanup=true removes every tagged mob.
        assertEquals(List.of(), mobs(host));
        assertEquals(List.of("[chat] [WMB] StressTest: idle"), host.run("/wmb stresstest status"));
        assertEquals(List.of("[chat] [WMB] StressTest: no active test"), host.run("/wmb stresstest report"));
    }

    @Test
    void refusalsAndManualStop() throws Exception {
        host = Game.forge(dir);
        Mob own = Game.spawn(host, EntityType.ZOMBIE, 3, 3);
        assertEquals(List.of("[chat] (error) [WMB] No stress test running."), host.run("/wmb stresstest stop"));
        assertEquals(List.of("[chat] (error) [WMB] Unknown entity id: minecraft:dragonfly"), host.run("/wmb stresstest start minecraft:dragonfly"));
        assertEquals(List.of("[chat] (error) [WMB] Entity must be a Mob type."), host.run("/wmb stresstest start minecraft:armor_stand"));
        // A duration below 100 is refused by the argument parser before the stress test starts.
        assertEquals("[chat] (error) Integer must not be less than 100, found 99", host.run("/wmb stresstest start minecraft:zombie 5 8 99 0 1").get(0));

        // pathEvery 0 issues no path orders, as the stop report confirms.
        host.run("/wmb stresstest start minecraft:villager 5 8 100 0 1");
        assertEquals(List.of("[chat] (error) [WMB] Stress test already running."), host.run("/wmb stresstest start minecraft:zombie"));
        host.tick(3);
        assertEquals(5, mobs(host).size());
        List<String> stop = host.run("/wmb stresstest stop");
        assertTrue(stop.contains("Scenario: minecraft:villager count=5 radius=8 durationTicks=100 pathEvery=0 waypoints=1 cleanup=true"));
        assertTrue(stop.contains("Path: ordersIssued=0 shared{pub=0,claim=0}"));
        assertEquals("[chat] [WMB] Stress test stopped. Report printed to console.", stop.get(stop.size() - 1));
        assertEquals(List.of(), mobs(host));
        // The zombie spawned without the tag survives the cleanup.
        assertTrue(own.m_6084_());
    }
}
