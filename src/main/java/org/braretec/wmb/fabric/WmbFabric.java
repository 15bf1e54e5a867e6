/*
 * Fabric's common entry point, handing all mod setup to the shared Wmb.init call.
 */
package org.braretec.wmb.fabric;

import net.fabricmc.api.ModInitializer;

import org.braretec.wmb.Wmb;

@SuppressWarnings("unused")
public final class WmbFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Wmb.init();
    }
}
