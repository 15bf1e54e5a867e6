// Stand-in for Minecraft's BuiltInRegistries (the game is the host and is not served).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** ENTITY_TYPE; EntityType fills it as its types are created. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();

    static { EntityType.bootstrap(); }
}
