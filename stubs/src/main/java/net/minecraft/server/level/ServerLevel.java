// Stand-in for Minecraft's ServerLevel (the game is the host and is not served). Each tick its entities
// tick, then the chunks around its players: the natural spawner asks for a position, then tickChunk
// (plain name, a Mixin target) gives the chunk its random ticks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    public static final int SIMULATION_DISTANCE = 4;
    public static final int RANDOM_TICK_SPEED = 3;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(server, dimension); }

    /** players() */
    @Override public List<ServerPlayer> m_6907_() { return players; }

    /** getEntity(uuid) */
    public Entity m_8791_(UUID id) { return byUuid.get(id); }

    /** getSharedSpawnPos() */
    public BlockPos m_220360_() { return new BlockPos(0, SURFACE_Y, 0); }

    @Override public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        byUuid.put(entity.m_20148_(), entity);
        if (entity instanceof ServerPlayer p) players.add(p);
        return true;
    }

    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return chunks.computeIfAbsent(pos.m_45588_(), k -> new LevelChunk(pos));
    }

    /**
     * Entities tick before chunks here, where Minecraft's ServerLevel ticks its chunk source,
     * spawning included, before its entities.
     */
    public void tick() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            e.f_19797_++;
            e.tick();
        }
        entities.removeIf(e -> {
            if (!e.m_213877_()) return false;
            byUuid.remove(e.m_20148_());
            players.remove(e);
            return true;
        });
        Set<LevelChunk> ticking = new LinkedHashSet<>();
        for (ServerPlayer p : players) {
            int cx = p.m_146903_() >> 4, cz = p.m_146907_() >> 4;
            for (int x = cx - SIMULATION_DISTANCE; x <= cx + SIMULATION_DISTANCE; x++) {
                for (int z = cz - SIMULATION_DISTANCE; z <= cz + SIMULATION_DISTANCE; z++) ticking.add(getChunk(x, z));
            }
        }
        for (LevelChunk chunk : ticking) {
            NaturalSpawner.spawnForChunk(this, chunk);
            tickChunk(chunk, RANDOM_TICK_SPEED);
        }
    }

    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        // Only adds to a counter, where Minecraft's tickChunk gives that many random block ticks
        // in each section and runs weather effects.
        chunk.randomTicks += randomTickSpeed;
    }
}
