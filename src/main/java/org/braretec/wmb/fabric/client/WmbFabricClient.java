package org.braretec.wmb.fabric.client;

import net.fabricmc.api.ClientModInitializer;

@SuppressWarnings("unused")
public final class WmbFabricClient implements ClientModInitializer {
    /**
     * No client-only setup; Fabric also runs the common initializer on clients.
     */
    @Override
    public void onInitializeClient() {
    }
}
