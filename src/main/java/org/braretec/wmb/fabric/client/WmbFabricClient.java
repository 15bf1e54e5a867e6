package org.braretec.wmb.fabric.client;

import net.fabricmc.api.ClientModInitializer;

import org.braretec.wmb.client.WmbClient;

@SuppressWarnings("unused")
public final class WmbFabricClient implements ClientModInitializer {
    /**
     * Client-only setup (heatmap key and client tick hook), as the Forge client setup does.
     */
    @Override
    public void onInitializeClient() {
        WmbClient.init();
    }
}
