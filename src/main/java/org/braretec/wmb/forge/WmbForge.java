/*
 * Forge entry point for mod id wmb: it registers the mod event bus with EventBuses, then runs the
 * shared Wmb.init.
 */
package org.braretec.wmb.forge;

import dev.architectury.platform.forge.EventBuses;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.braretec.wmb.Wmb;

@Mod("wmb")
public final class WmbForge {
    public WmbForge() {
        EventBuses.registerModEventBus("wmb", FMLJavaModLoadingContext.get().getModEventBus());
        Wmb.init();
    }
}
