package org.braretec.wmb.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.metrics.Metrics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.EntityType;

class MobMixinTest {
    @TempDir Path dir;

    @Test
    void distantMobRunsItsAiEveryEighthTick() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb metrics on");
        Game.spawn(host, EntityType.ZOMBIE, 200, 0);
        Metrics.Snapshot before = Metrics.snapshot();
        host.tick(16);
        Metrics.Snapshot after = Metrics.snapshot();
        assertEquals(2, after.aiStepsExecuted - before.aiStepsExecuted);
        assertEquals(14, after.aiStepsSkippedDab - before.aiStepsSkippedDab);
    }
}
