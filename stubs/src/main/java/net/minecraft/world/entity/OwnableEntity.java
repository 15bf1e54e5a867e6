// Stand-in for Minecraft's OwnableEntity (the game is the host and is not served).
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** getOwner() */
    LivingEntity m_269323_();
}
