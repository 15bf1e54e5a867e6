package org.braretec.wmb.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.braretec.wmb.regional.RegionalTpsService;

/**
 * Client-side initialization for WMB: registers keybinding and lightweight UI.
 * Press the key to open a simple heatmap screen once a heatmap has been received
 * (use `/wmb heatmap` to request if needed).
 */
public final class WmbClient {
    /**
     * Null until the first heatmap arrives; each setLastHeatmap call replaces it.
     */
    private static RegionalTpsService.Heatmap LAST;
    public static final KeyMapping OPEN_HEATMAP = new KeyMapping(
        "key.wmb.open_heatmap", GLFW.GLFW_KEY_H, "key.categories.wmb"
    );

    private WmbClient() {}

    public static void init() {
        KeyMappingRegistry.register(OPEN_HEATMAP);
        ClientTickEvent.CLIENT_POST.register(client -> {
            // This repeats while the call returns true, opening the screen or showing the hint
            // each time.
            while (OPEN_HEATMAP.m_90859_()) {
                if (LAST != null) {
                    HeatmapScreen.open(LAST);
                } else if (client.f_91074_ != null) {
                    client.f_91074_.m_5661_(Component.m_237113_("[WMB] No heatmap received yet. Use /wmb heatmap."), true);
                }
            }
        });
    }

    /** Store last heatmap received from server. */
    public static void setLastHeatmap(RegionalTpsService.Heatmap hm) { LAST = hm; }
}
