// Stand-in for Minecraft's Wolf (the game is the host and is not served): a mob a player can own.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

public class Wolf extends Mob implements OwnableEntity {
    public LivingEntity owner;

    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    @Override public LivingEntity m_269323_() { return owner; }
}
