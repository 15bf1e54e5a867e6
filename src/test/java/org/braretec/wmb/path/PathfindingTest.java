/*
 * Drives a mob's PathNavigation on a test host built by Game.forge and checks how the mod answers
 * path requests. A repeat request inside the recalc interval returns the same Path object.
 * Requests from one chunk to one target are deferred for a group window, and an opt-in shared path
 * is claimed by one more mob from the same chunk. Listeners on WMBPathfindRequestEvent can veto a
 * request or hand in a Path. Search counts are read as differences between Metrics snapshots.
 */
package org.braretec.wmb.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.function.Consumer;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.api.event.WMBPathfindRequestEvent;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

class PathfindingTest {
    @TempDir java.nio.file.Path dir;

    @Test
    void repeatRequestWithinMinRecalcIntervalReusesThePath() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb metrics on");
        Mob zombie = Game.spawn(host, EntityType.ZOMBIE, 10, 10);
        PathNavigation nav = zombie.m_21573_();
        long calls = Metrics.snapshot().pathfindCount;
        nav.m_26519_(100, 64, 10, 1.0);
        Path first = nav.m_26570_();
        nav.m_26519_(100, 64, 10, 1.0);
        // Same target and speed before any tick passes, so the cached Path object comes back
        // instead of a new search.
        assertSame(first, nav.m_26570_());
        host.tick(9);
        assertSame(first, nav.createPath(new BlockPos(100, 64, 10), 1));
        // Nine ticks on, a createPath with a BlockPos still hits the entry made by m_26519_, so
        // only the first request ran a search.
        assertEquals(1, Metrics.snapshot().pathfindCount - calls);
        // The tenth tick after the first request ends the reuse window under the defaults, so the
        // next request searches again and the count reaches 2.
        host.tick();
        nav.m_26519_(100, 64, 10, 1.0);
        assertNotSame(first, nav.m_26570_());
        assertEquals(2, Metrics.snapshot().pathfindCount - calls);

        Mob villager = Game.spawn(host, EntityType.VILLAGER, 12, 10);
        // Entity targets are cached too: six ticks later the same Path is returned, and this was
        // the third search.
        Path toVillager = nav.createPath(villager, 1);
        host.tick(6);
        assertSame(toVillager, nav.createPath(villager, 1));
        // With metrics off, the search for a new target below is not counted, so the difference
        // stays at 3.
        host.run("/wmb metrics off");
        nav.createPath(new BlockPos(-50, 64, 10), 1);
        assertEquals(3, Metrics.snapshot().pathfindCount - calls);
    }

    @Test
    void requestsFromOneChunkToOneTargetAreDeferredForTheGroupWindow() throws Exception {
        HostExample host = Game.forge(dir);
        // Block x 40 to 43 and z 40 to 42 all fall in chunk (2, 2), so the four mobs share one
        // chunk.
        List<PathNavigation> navs = List.of(Game.spawn(host, EntityType.ZOMBIE, 40, 40).m_21573_(),
                Game.spawn(host, EntityType.ZOMBIE, 41, 40).m_21573_(), Game.spawn(host, EntityType.ZOMBIE, 42, 41).m_21573_(),
                Game.spawn(host, EntityType.ZOMBIE, 43, 42).m_21573_());
        BlockPos target = new BlockPos(200, 64, 200);
        BlockPos elsewhere = new BlockPos(-200, 64, 200);
        Path own = navs.get(1).createPath(elsewhere, 1);
        assertNotNull(navs.get(0).createPath(target, 1));
        // navs[0] has just asked for target from this chunk, so this request is deferred and the
        // mob keeps the Path it already has to elsewhere.
        assertSame(own, navs.get(1).createPath(target, 1));
        assertEquals(target, navs.get(2).createPath(target, 1).getTarget());
        host.tick(4);
        // A request to a different target is not held back by the group for target.
        assertEquals(elsewhere, navs.get(3).createPath(elsewhere, 1).getTarget());
        host.tick();
        // Five ticks after the group opened, the window has passed and navs[1] gets a path to
        // target.
        assertEquals(target, navs.get(1).createPath(target, 1).getTarget());
        WmbConfig.get().pathfinding.cacheTtlTicks = 0;
        WmbConfig.get().pathfinding.minRecalcInterval = 40;
        // With no cache lifetime and a 40-tick recalc interval, a request one tick after this
        // mob's last one yields null.
        assertNull(navs.get(3).createPath(target, 1));
    }

    @Test
    void sharedPathIsClaimedOnceByAMobFromTheSameChunk() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb metrics on");
        WmbConfig cfg = WmbConfig.get();
        cfg.pathfinding.experimentalShareEnabled = true;
        cfg.pathfinding.groupWindowTicks = 0;
        BlockPos target = new BlockPos(200, 64, 200);
        Metrics.Snapshot before = Metrics.snapshot();
        Path published = Game.spawn(host, EntityType.ZOMBIE, 40, 40).m_21573_().createPath(target, 1);
        assertSame(published, Game.spawn(host, EntityType.ZOMBIE, 41, 40).m_21573_().createPath(target, 1));
        // A published path is claimed once, so the third mob in the same chunk gets a new Path.
        assertNotSame(published, Game.spawn(host, EntityType.ZOMBIE, 42, 40).m_21573_().createPath(target, 1));
        Metrics.Snapshot after = Metrics.snapshot();
        // The first and third mobs each published a path (2), and only the second claimed one (1).
        assertEquals(2, after.pathSharedPublished - before.pathSharedPublished);
        assertEquals(1, after.pathSharedClaimed - before.pathSharedClaimed);
    }

    @Test
    void requestListenersCancelOrHandInAPath() throws Exception {
        HostExample host = Game.forge(dir);
        Mob zombie = Game.spawn(host, EntityType.ZOMBIE, 10, 10);
        BlockPos blocked = new BlockPos(80, 64, 10);
        BlockPos given = new BlockPos(-80, 64, 10);
        Path handedIn = new Path(List.of(given), given);
        Consumer<WMBPathfindRequestEvent.Context> listener = ctx -> {
            // The listener is registered globally, so it filters on the mob and leaves other
            // requests alone.
            if (ctx.mob != zombie) return;
            if (blocked.equals(ctx.targetPos)) ctx.cancel();
            if (given.equals(ctx.targetPos)) ctx.setPath(handedIn);
        };
        WMBPathfindRequestEvent.register(listener);
        try {
            // cancel() makes createPath return null, setPath makes it return that exact Path
            // object, and other targets are searched as usual.
            assertNull(zombie.m_21573_().createPath(blocked, 1));
            assertSame(handedIn, zombie.m_21573_().createPath(given, 1));
            assertNotNull(zombie.m_21573_().createPath(new BlockPos(10, 64, 90), 1));
        } finally {
            // Unregistering in finally keeps the listener from reaching later tests even when an
            // assert fails.
            WMBPathfindRequestEvent.unregister(listener);
        }
    }
}
