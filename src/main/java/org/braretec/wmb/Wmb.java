package org.braretec.wmb;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.braretec.wmb.command.WmbCommands;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.metrics.Metrics;
import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.proximity.ProximityService;
import org.braretec.wmb.regional.RegionalTpsService;
import org.braretec.wmb.test.StressTestManager;
import org.braretec.wmb.tracking.AsyncEntityTracker;
import org.braretec.wmb.tune.AutoTuner;

/** Common entry for WMB. */
public final class Wmb {
    public static final String MOD_ID = "wmb";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * 0 means no start was recorded. The post-tick handler then skips Metrics and passes 0 to
     * AutoTuner.
     */
    private static volatile long TICK_START_NANOS = 0L; // SERVER_PRE -> SERVER_POST
    private static int PROX_COUNTER = 0;

    public static void init() {
        WmbConfig.load();
        // Network registration
        WmbNetwork.init();
        // Register commands
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> WmbCommands.register(dispatcher));
        // Track server tick duration and feed AutoTuner + Metrics
        TickEvent.SERVER_PRE.register(server -> {
            // Every tick is timed, since AutoTuner needs the duration whether or not metrics are
            // on. This is taken before the rest of this handler runs, so the measured duration
            // includes the regional, proximity and tracker pre-tick work.
            TICK_START_NANOS = System.nanoTime();
            RegionalTpsService.onServerPreTick(server);
            // Proximity update cadence
            int interval = WmbConfig.get().proximity.updateIntervalTicks;
            // A zero or negative config value falls back to every 5 ticks, which also avoids a
            // modulo by zero.
            if (interval <= 0) interval = 5;
            // With interval 5 the update runs on counter values 0, 5, 10 and so on, so the very
            // first tick always updates.
            if ((PROX_COUNTER++ % interval) == 0) {
                ProximityService.update(server);
            }
            // Pre-tick hook for the async entity tracker
            AsyncEntityTracker.onServerPreTick(server);
        });
        TickEvent.SERVER_POST.register(server -> {
            // This is read first, so the post-tick hooks below are left out of the measured
            // duration.
            long end = System.nanoTime();
            long start = TICK_START_NANOS;
            if (start != 0L && WmbConfig.get().metrics.enabled) {
                Metrics.onServerTickDuration(end - start);
            }
            long duration = (start != 0L) ? (end - start) : 0L;
            AutoTuner.onServerTick(duration);
            // Post-tick hook for the async entity tracker
            AsyncEntityTracker.onServerPostTick(server);
            RegionalTpsService.onServerPostTick(server);
            StressTestManager.onServerTick(server);
        });
        LOGGER.info("WMB initialized");
    }
}
