/*
 * Starts the host once per loader and checks three things: the mod's startup log line, that the
 * mod event bus exists only under Forge, and that the metrics command answers in chat. It then
 * drives the heatmap key. Before any heatmap has arrived, the key only prints an action-bar hint.
 * After /wmb heatmap the screen opens, and once it is closed the same key reopens the stored
 * heatmap.
 */
package org.braretec.wmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.braretec.host.HostExample;
import org.braretec.wmb.client.HeatmapScreen;
import org.braretec.wmb.client.WmbClient;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import dev.architectury.platform.forge.EventBuses;

class LoadingTest {
    @TempDir Path dir;

    @ParameterizedTest
    @EnumSource(HostExample.Loader.class)
    void loaderStartsServerAndClientParts(HostExample.Loader loader) throws Exception {
        // Clears the statically held heatmap, so the first key press always meets the no-heatmap
        // case, whatever ran before in the same JVM.
        WmbClient.setLastHeatmap(null);
        HostExample host = new HostExample(loader, dir);
        assertTrue(host.output.stream().anyMatch(l -> l.endsWith("[wmb]: WMB initialized")));
        assertEquals(loader == HostExample.Loader.FORGE, EventBuses.getModEventBus("wmb").isPresent());
        assertEquals(List.of("[chat] [WMB] Metrics enabled"), host.run("/wmb metrics on"));

        host.run("key h");
        host.tick();
        assertTrue(host.output.contains("[action bar] [WMB] No heatmap received yet. Use /wmb heatmap."));
        assertNull(host.client.f_91080_);

        host.run("/wmb heatmap 2");
        host.tick();
        assertInstanceOf(HeatmapScreen.class, host.client.f_91080_);
        host.run("key escape");
        assertNull(host.client.f_91080_);
        host.run("key h");
        host.tick();
        assertInstanceOf(HeatmapScreen.class, host.client.f_91080_);
    }
}
