// Stand-in for Minecraft's LivingEntity (the game is the host and is not served): health, suffocation
// in the base tick, and the AI step followed by movement with ground friction.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }

    @Override public boolean m_6084_() { return super.m_6084_() && health > 0; }

    @Override public void baseTick() {
        super.baseTick();
        if (m_6084_() && isInWall()) {
            health -= 1.0F;
            if (health <= 0) m_146870_();
        }
    }

    @Override public void tick() {
        super.tick();
        if (!m_213877_()) aiStep();
    }

    public void aiStep() {
        if (m_9236_() instanceof ServerLevel) serverAiStep();
        Vec3 v = m_20184_();
        setPos(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        double fx = Math.abs(v.f_82479_ * 0.546) < 0.003 ? 0 : v.f_82479_ * 0.546;
        double fz = Math.abs(v.f_82481_ * 0.546) < 0.003 ? 0 : v.f_82481_ * 0.546;
        setDeltaMovement(new Vec3(fx, 0, fz));
    }

    protected void serverAiStep() {}
}
