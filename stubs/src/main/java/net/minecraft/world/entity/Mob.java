// Stand-in for Minecraft's Mob (the game is the host and is not served). serverAiStep() keeps its
// plain name as a Mixin target; its AI work is walking the navigation's path.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    public LivingEntity target;
    public boolean leashed;
    public boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    @Override protected void serverAiStep() { navigation.tick(); }

    /** getNavigation() */
    public PathNavigation m_21573_() { return navigation; }

    /** getTarget() */
    public LivingEntity m_5448_() { return target; }

    /** isLeashed() */
    public boolean m_21523_() { return leashed; }

    /** isPersistenceRequired() */
    public boolean m_21532_() { return persistenceRequired; }
}
