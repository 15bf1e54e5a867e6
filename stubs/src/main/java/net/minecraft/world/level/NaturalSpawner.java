// Stand-in for Minecraft's NaturalSpawner (the game is the host and is not served). The stand-in world
// is a sunlit flat plain where no monster may spawn, so each attempt only picks its position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    public static BlockPos spawnForChunk(Level level, LevelChunk chunk) {
        return getRandomPosWithin(level, chunk);
    }

    private static BlockPos getRandomPosWithin(Level level, LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        int x = pos.m_45604_() + level.f_46441_.m_188503_(16);
        int z = pos.m_45605_() + level.f_46441_.m_188503_(16);
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        int y = level.m_141937_() + level.f_46441_.m_188503_(top - level.m_141937_() + 1);
        return new BlockPos(x, y, z);
    }
}
