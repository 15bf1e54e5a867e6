// Stand-in for Minecraft's LevelChunk (the game is the host and is not served): a column of the flat world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    /** Random block ticks this chunk has received. */
    public long randomTicks;

    public LevelChunk(ChunkPos pos) { this.pos = pos; }

    /** getPos() */
    public ChunkPos m_7697_() { return pos; }
}
