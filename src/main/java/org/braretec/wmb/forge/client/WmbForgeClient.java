/*
 * Runs the shared client setup on Forge by subscribing on the mod bus, client side only, and
 * passing WmbClient.init to the client setup event.
 */
package org.braretec.wmb.forge.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.braretec.wmb.client.WmbClient;

@Mod.EventBusSubscriber(modid = "wmb", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WmbForgeClient {
    private WmbForgeClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers init to the main thread, because the setup event can run in parallel
        // with other mods.
        event.enqueueWork(WmbClient::init);
    }
}
