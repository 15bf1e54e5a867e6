// Stand-in for Minecraft's Entity (the game is the host and is not served): position, motion, box,
// tags, removal and the players that see it. isInWall() keeps its plain name as a Mixin target.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    /** The players this entity is sent to. */
    public final Set<ServerPlayer> seenBy = new HashSet<>();
    /** tickCount */
    public int f_19797_;
    public Component customName;
    /** Suffocation checks that really ran. */
    public int wallChecks;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** level() */
    public Level m_9236_() { return level; }

    /** getX(), getY(), getZ() */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** position() */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition() */
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }

    /** getBlockX(), getBlockZ() */
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }

    /** getDeltaMovement() */
    public Vec3 m_20184_() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    /** getBoundingBox() */
    public AABB m_20191_() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    /** getUUID(), getId() */
    public UUID m_20148_() { return uuid; }
    public int m_19879_() { return id; }

    /** distanceToSqr(other) */
    public double m_20280_(Entity o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getType() */
    public EntityType<?> m_6095_() { return type; }

    /** getName() */
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type.m_20675_()); }

    /** hasCustomName() */
    public boolean m_8077_() { return customName != null; }

    /** getScoreboardName() */
    public String m_6302_() { return uuid.toString(); }

    /** setPos(position) */
    public void m_146884_(Vec3 p) { setPos(p.f_82479_, p.f_82480_, p.f_82481_); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** addTag(tag) */
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** getTags() */
    public Set<String> m_19880_() { return tags; }

    /** isAlive() */
    public boolean m_6084_() { return !removed; }

    /** isRemoved() */
    public boolean m_213877_() { return removed; }

    /** discard() */
    public void m_146870_() { removed = true; }

    /** startSeenByPlayer(player), stopSeenByPlayer(player) */
    public void m_6457_(ServerPlayer player) { seenBy.add(player); }
    public void m_6452_(ServerPlayer player) { seenBy.remove(player); }

    /** Whether the eyes are inside the solid ground. */
    public boolean isInWall() {
        wallChecks++;
        return level.isSolid(y + 1.62);
    }

    public void tick() { baseTick(); }

    public void baseTick() {}
}
