/*
 * Exercises the public WMB API against a running Forge host: DAB intervals with the exempt and
 * high-priority marks, one-shot immediate ticks, pre/post tick listeners, tracker shutdown, the
 * profiler, the metrics counters and the config presets. Most checks measure AI work by
 * registering a pre-tick listener for a fixed number of ticks and counting calls for one mob. A
 * zombie 200 blocks out has interval 8, so 16 ticks yield 2 steps. Metrics and listener
 * registration are static, so tests compare deltas and always unregister what they add.
 */
package org.braretec.wmb.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.api.event.WMBEntityTickEvent;
import org.braretec.wmb.config.Presets;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.profile.Profiler;
import org.braretec.wmb.tracking.AsyncEntityTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

class WmbApiTest {
    @TempDir Path dir;

    /** Counts the AI steps the mob runs over the next ticks. */
    private static int aiSteps(HostExample host, Mob mob, int ticks) {
        // A one-element array lets the lambda raise the count, since captured locals must be
        // effectively final. The identity check ignores every other mob's steps.
        int[] n = {0};
        Consumer<Mob> count = m -> { if (m == mob) n[0]++; };
        WMBEntityTickEvent.registerPre(count);
        host.tick(ticks);
        // Registration is static, so the listener is removed again; otherwise each call would
        // leave one more listener firing in later ticks and tests.
        WMBEntityTickEvent.unregisterPre(count);
        return n[0];
    }

    @Test
    void exemptAndHighPriorityTypesRunTheirAiEveryTick() throws Exception {
        HostExample host = Game.forge(dir);
        Mob zombie = Game.spawn(host, EntityType.ZOMBIE, 200, 0);
        Mob villager = Game.spawn(host, EntityType.VILLAGER, 0, 200);
        // At 200 blocks the zombie runs one AI step per 8 ticks, so 16 ticks give 2 steps.
        assertEquals(8, WmbApi.getDabInterval(zombie));
        assertEquals(2, aiSteps(host, zombie, 16));

        WmbApi.markExempt(EntityType.ZOMBIE);
        // Marking works per type: the zombie drops to interval 1 while the villager, just as far
        // away, keeps 8.
        assertEquals(List.of(1, 8), List.of(WmbApi.getDabInterval(zombie), WmbApi.getDabInterval(villager)));
        host.tick(8);
        assertEquals(8, aiSteps(host, zombie, 8));
        WmbApi.unmarkExempt(EntityType.ZOMBIE);
        // Unmarking restores the distance-based interval of 8, and 16 ticks again yield 2 steps.
        assertEquals(8, WmbApi.getDabInterval(zombie));
        assertEquals(2, aiSteps(host, zombie, 16));

        // High priority shows the same effect as exempt here: interval 1 and a step on every tick,
        // undone by unmarking.
        WmbApi.markHighPriority(EntityType.ZOMBIE);
        assertEquals(1, WmbApi.getDabInterval(zombie));
        host.tick(8);
        assertEquals(8, aiSteps(host, zombie, 8));
        WmbApi.unmarkHighPriority(EntityType.ZOMBIE);
        assertEquals(8, WmbApi.getDabInterval(zombie));
        assertEquals(2, aiSteps(host, zombie, 16));
    }

    @Test
    void immediateTickRequestRunsExactlyOneExtraStep() throws Exception {
        HostExample host = Game.forge(dir);
        Mob zombie = Game.spawn(host, EntityType.ZOMBIE, 200, 0);
        // Four ticks at interval 8 give a single step.
        assertEquals(1, aiSteps(host, zombie, 4));
        // Two requests before the next tick still produce only one extra step, so requests do not
        // stack.
        WmbApi.requestImmediateTick(zombie);
        WmbApi.requestImmediateTick(zombie);
        assertEquals(1, aiSteps(host, zombie, 1));
        // The forced step restarts the 8-tick count. Nothing runs over the next 7 ticks, then a
        // step comes on the 8th. If the old schedule had been kept, the next regular step would
        // have fallen inside those 7 ticks.
        assertEquals(0, aiSteps(host, zombie, 7));
        assertEquals(1, aiSteps(host, zombie, 1));
    }

    @Test
    void tickListenersWrapEachExecutedStepOnly() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb metrics on");
        Mob zombie = Game.spawn(host, EntityType.ZOMBIE, 200, 0);
        List<String> seen = new ArrayList<>();
        // A throwing listener is registered ahead of each recording one. The recording listeners
        // still see every step and the steps still execute, so one listener's exception stops
        // neither the others nor the step.
        Consumer<Mob> failing = m -> { throw new IllegalStateException("listener bug"); };
        Consumer<Mob> pre = m -> seen.add("pre " + m.m_19879_());
        Consumer<Mob> post = m -> seen.add("post " + m.m_19879_());
        WMBEntityTickEvent.registerPre(failing);
        WMBEntityTickEvent.registerPre(pre);
        WMBEntityTickEvent.registerPost(failing);
        WMBEntityTickEvent.registerPost(post);
        Metrics.Snapshot before = Metrics.snapshot();
        host.tick(16);
        Metrics.Snapshot after = Metrics.snapshot();
        WMBEntityTickEvent.unregisterPre(failing);
        WMBEntityTickEvent.unregisterPre(pre);
        WMBEntityTickEvent.unregisterPost(failing);
        WMBEntityTickEvent.unregisterPost(post);
        String id = " " + zombie.m_19879_();
        // Sixteen ticks at interval 8 give exactly two pre/post pairs, in order, for the zombie;
        // skipped ticks fire neither listener.
        assertEquals(List.of("pre" + id, "post" + id, "pre" + id, "post" + id), seen);
        assertEquals(2, after.aiStepsExecuted - before.aiStepsExecuted);
        // The other 14 ticks count as DAB skips, so executed plus skipped gives 2 + 14 = 16 ticks.
        assertEquals(14, after.aiStepsSkippedDab - before.aiStepsSkippedDab);
        host.tick(16);
        // After unregistering, further ticks add nothing to the list.
        assertEquals(4, seen.size());
    }

    @Test
    void trackerShutdownStopsItsPoolsAndForgetsPlayers() throws Exception {
        HostExample host = Game.forge(dir);
        Game.spawn(host, EntityType.ZOMBIE, 10, 10);
        host.tick(5);
        // After a few ticks the tracker reports 2 threads in one pool and at least one known
        // player.
        assertTrue(host.run("wmb trackerstats").get(0).matches(".*threads=2, pools=1, .* players=[1-9].*"));
        AsyncEntityTracker.shutdown();
        // After shutdown the stats line shows no threads, pools, in-flight tasks or players.
        assertTrue(host.run("wmb trackerstats").get(0).matches(".*threads=0, pools=0, .*inProgress=0, players=0, .*"));
    }

    @Test
    void profilerRecordsAiStepsOnlyWhileActive() throws Exception {
        HostExample host = Game.forge(dir);
        Game.spawn(host, EntityType.ZOMBIE, 5, 5);
        Profiler.start();
        host.tick(5);
        Profiler.ProfileSnapshot s = Profiler.stop();
        // While the profiler is active, each of the 5 ticks records one AI step for the nearby
        // zombie.
        assertEquals(5, s.totalAiCount);
        assertTrue(s.totalAiNanos > 0);
        // The average is total nanoseconds / 1000 / count.
        assertEquals(s.totalAiNanos / 1000.0 / 5, s.avgAiMicros(), 1e-9);
        host.tick(5);
        // Once stopped, further ticks leave the totals unchanged.
        assertEquals(s.totalAiNanos, Profiler.snapshot().totalAiNanos);
        Profiler.start();
        // start resets the counters, and an empty snapshot averages to 0.0 instead of dividing by
        // zero.
        assertEquals(0, Profiler.snapshot().totalAiCount);
        Profiler.stop();
        assertEquals(0.0, Profiler.snapshot().avgAiMicros());
    }

    /**
     * Reads every public field of a snapshot by reflection into a sorted map, so a counter added
     * to Snapshot joins the comparison below without changing this helper. Field.getLong throws
     * for any field that cannot widen to long, such as a double.
     */
    private static Map<String, Long> counters(Metrics.Snapshot s) throws Exception {
        Map<String, Long> m = new TreeMap<>();
        for (Field f : Metrics.Snapshot.class.getFields()) m.put(f.getName(), f.getLong(s));
        return m;
    }

    @Test
    void metricsSnapshotCarriesEachCounterAndDerivesAverages() throws Exception {
        // Metrics are static and shared with other tests, so the check compares against this
        // baseline rather than absolute values.
        Map<String, Long> before = counters(Metrics.snapshot());
        Metrics.onAiStepExecuted(8);
        Metrics.onAiStepExecuted(4);
        Metrics.onAiStepSkippedDab();
        for (int i = 0; i < 2; i++) Metrics.onAiStepSkippedRegional();
        for (int i = 0; i < 3; i++) Metrics.onAiStepSkippedEntity();
        for (int i = 0; i < 4; i++) Metrics.onAiStepSkippedVisibility();
        Metrics.onPathfindDuration(6_000);
        // A zero pathfind duration is not counted: only the 6000 ns call shows, with count 1.
        Metrics.onPathfindDuration(0);
        Metrics.onAsyncSpawnFill(7_000, 9);
        for (int i = 0; i < 3; i++) Metrics.onPathSharedPublished();
        for (int i = 0; i < 5; i++) Metrics.onPathSharedClaimed();
        Metrics.onServerTickDuration(11_000);
        Metrics.onTrackerTaskDuration(13_000);
        Metrics.onTrackerQueueSize(21);
        // The negative queue size leaves the recorded value at 21.
        Metrics.onTrackerQueueSize(-1);
        Map<String, Long> delta = new TreeMap<>(counters(Metrics.snapshot()));
        // trackerQueueSize holds the last reported value, so it is compared as is; every other
        // field accumulates and is compared by difference.
        delta.replaceAll((k, v) -> k.equals("trackerQueueSize") ? v : v - before.get(k));
        // aiStepsSkipped is the sum of the four skip reasons, 1 + 2 + 3 + 4 = 10. The interval sum
        // and count come from the two executed steps, 8 + 4 over 2.
        assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("aiStepsExecuted", 2L), Map.entry("aiStepsSkipped", 10L),
                Map.entry("aiStepsSkippedDab", 1L), Map.entry("aiStepsSkippedRegional", 2L),
                Map.entry("aiStepsSkippedEntity", 3L), Map.entry("aiStepsSkippedVisibility", 4L),
                Map.entry("lastIntervalSum", 12L), Map.entry("lastIntervalCount", 2L),
                Map.entry("pathfindNanos", 6_000L), Map.entry("pathfindCount", 1L),
                Map.entry("spawnFillNanos", 7_000L), Map.entry("spawnFillBatches", 1L),
                Map.entry("spawnCandidateCount", 9L), Map.entry("pathSharedPublished", 3L),
                Map.entry("pathSharedClaimed", 5L), Map.entry("tickNanosTotal", 11_000L), Map.entry("tickCount", 1L),
                Map.entry("trackerTaskNanos", 13_000L), Map.entry("trackerTaskCount", 1L),
                Map.entry("trackerQueueSize", 21L))), delta);

        // Worked averages from fixed counters: interval 30 / 10 = 3, pathfind 6,000,000 ns / 3 =
        // 2000 µs, spawn fill 4,000,000 ns / 2 = 2 ms, tick 500,000,000 ns / 5 = 100 ms, which
        // gives tps 1000 / 100 = 10, and tracker 9,000,000 ns / 3 = 3 ms.
        Metrics.Snapshot s = new Metrics.Snapshot(0, 0, 0, 0, 0, 0, 30, 10, 6_000_000, 3, 4_000_000, 2, 0, 0, 0,
                500_000_000, 5, 9_000_000, 3, 0);
        assertEquals(List.of(3.0, 2000.0, 2.0, 100.0, 10.0, 3.0), List.of(s.avgInterval(), s.avgPathfindMicros(),
                s.avgSpawnFillMillis(), s.avgTickMillis(), s.tps(), s.avgTrackerTaskMillis()));
        // With no data every average is 0.0, but tps reports 20.
        Metrics.Snapshot none = new Metrics.Snapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(List.of(0.0, 0.0, 0.0, 0.0, 20.0, 0.0), List.of(none.avgInterval(), none.avgPathfindMicros(),
                none.avgSpawnFillMillis(), none.avgTickMillis(), none.tps(), none.avgTrackerTaskMillis()));
        // A 1 ms average tick would give 1000 tps, but the value is capped at 20.
        Metrics.Snapshot fast = new Metrics.Snapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5_000_000, 5, 0, 0, 0);
        assertEquals(20.0, fast.tps());
    }

    @Test
    void presetsChangeTheLiveConfigAndUnknownNamesChangeNothing() throws Exception {
        HostExample host = Game.forge(dir);
        WmbConfig c = WmbConfig.get();
        Mob near = Game.spawn(host, EntityType.ZOMBIE, 10, 0);
        Mob far = Game.spawn(host, EntityType.ZOMBIE, 200, 0);

        // The aggressive preset gives interval 2 to the zombie 10 blocks out and 16 to the one 200
        // blocks out. It also sets the path timings and enables sharing, culling and visibility.
        assertTrue(Presets.apply(c, "aggressive"));
        assertEquals(List.of(2, 16), List.of(WmbApi.getDabInterval(near), WmbApi.getDabInterval(far)));
        assertEquals(List.of(20, 10, 60, 40), List.of(c.pathfinding.minRecalcInterval, c.pathfinding.groupWindowTicks,
                c.pathfinding.cacheTtlTicks, c.pathfinding.shareTtlTicks));
        assertTrue(c.pathfinding.experimentalShareEnabled && c.culling.enabled && c.visibility.enabled);
        assertEquals(List.of(192.0, 400.0, 2.0, 400.0), List.of(c.culling.minDistance, (double) c.culling.allowEveryNTicks,
                (double) c.visibility.playerChunkRange, (double) c.visibility.allowEveryNTicks));

        // Unknown and null names return false and leave every value set by the aggressive preset
        // in place.
        assertFalse(Presets.apply(c, "turbo"));
        assertFalse(Presets.apply(c, null));
        assertEquals(List.of(2, 16), List.of(WmbApi.getDabInterval(near), WmbApi.getDabInterval(far)));
        assertTrue(c.culling.enabled && c.pathfinding.experimentalShareEnabled);
        assertEquals(20, c.pathfinding.minRecalcInterval);

        // The name is matched despite the surrounding spaces and the capital letter.
        assertTrue(Presets.apply(c, " Balanced "));
        assertEquals(List.of(1, 8), List.of(WmbApi.getDabInterval(near), WmbApi.getDabInterval(far)));
        assertEquals(List.of(10, 5, 20, 10), List.of(c.pathfinding.minRecalcInterval, c.pathfinding.groupWindowTicks,
                c.pathfinding.cacheTtlTicks, c.pathfinding.shareTtlTicks));
        // balanced switches sharing, culling and visibility back off, so a preset sets these flags
        // both ways rather than only enabling them.
        assertFalse(c.pathfinding.experimentalShareEnabled || c.culling.enabled || c.visibility.enabled);

        // vanilla keeps DAB and pathfinding enabled but with interval 1 at every distance and zero
        // path timings, so the far zombie runs all 16 steps.
        assertTrue(Presets.apply(c, "vanilla"));
        assertEquals(List.of(1, 1), List.of(WmbApi.getDabInterval(near), WmbApi.getDabInterval(far)));
        assertEquals(List.of(0, 0, 0, 0), List.of(c.pathfinding.minRecalcInterval, c.pathfinding.groupWindowTicks,
                c.pathfinding.cacheTtlTicks, c.pathfinding.shareTtlTicks));
        assertTrue(c.dab.enabled && c.pathfinding.enabled);
        assertEquals(16, aiSteps(host, far, 16));
    }
}
