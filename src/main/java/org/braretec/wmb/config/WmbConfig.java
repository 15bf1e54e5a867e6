/*
 * Loads the mod's TOML settings from wmb.toml in the platform config folder into one shared
 * object, which other code reads through get(). Its nested public groups cover distance
 * throttling, async workers, pathfinding, tuning, culling and regional TPS, among others. load()
 * resolves the path, writes a complete commented default file only when the file is absent or
 * empty, then reads it; reload() repeats just the read on the same instance. Each read adds any
 * known key the file lacks, raises configVersion, saves if anything changed, and copies every
 * value into the fields. load() must run before get(), which throws otherwise.
 */
package org.braretec.wmb.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * TOML configuration for WMB using night-config with comments.
 * Holds an in-memory model; creates the file with defaults and adds missing keys on load.
 */
public final class WmbConfig {
    /**
     * Resolved against the platform config folder in load(); a second load() resolves it again,
     * while reload() keeps the path already set.
     */
    private static final String FILE_NAME = "wmb.toml";

    // Schema version written to the config file.
    private static final int LATEST_CONFIG_VERSION = 5;

    /**
     * Created by the first load() and never replaced afterwards; reads overwrite its fields in
     * place, so a reference taken from get() keeps seeing values from later reloads.
     */
    private static WmbConfig INSTANCE;

    // DAB - Distance-based AI throttling
    public static final class Dab {
        /**
         * Filled by readFromFile from dab.*; d0, d1 and d2 are read through Number, so an integer
         * in the file such as 32 becomes 32.0.
         */
        public boolean enabled;
        public double d0, d1, d2;
        /**
         * Read from the nested dab.multipliers table; if that table is absent all four take 1, 2,
         * 4 and 8. No range check is applied, so zero or negative values are kept as written.
         */
        public int nearMultiplier, midMultiplier, farMultiplier, distantMultiplier;
        // Per-entity overrides and hysteresis
    public Map<String, PerEntityPolicy> perEntityOverrides = new HashMap<>();
        public double hysteresisBlocks = 0.0; // deadband around thresholds
        // Per-dimension overrides for distance thresholds and multipliers
        public Map<String, DimensionOverrides> perDimension = new HashMap<>();
    }

    /**
     * One dab.perEntity table. The two booleans fall back to false when their key is absent, and
     * each multiplier stays null unless its key is present, so null means the table gave no value
     * for that bucket.
     */
    public static final class PerEntityPolicy {
        public boolean exempt = false;
        public boolean highPriority = false;
        public Integer nearMultiplier = null;
        public Integer midMultiplier = null;
        public Integer farMultiplier = null;
        public Integer distantMultiplier = null;
    }

    /**
     * One dab.perDimension table. A threshold is set only when its value is a number, and the
     * multipliers come from a nested multipliers sub-table inside the dimension table.
     */
    public static final class DimensionOverrides {
        // Null if not overridden for this dimension
        public Double d0 = null;
        public Double d1 = null;
        public Double d2 = null;
        public Integer nearMultiplier = null;
        public Integer midMultiplier = null;
        public Integer farMultiplier = null;
        public Integer distantMultiplier = null;
    }

    // Async spawning worker settings
    public static final class AsyncSpawn {
        /**
         * Filled from asyncSpawn.*, falling back to true and 2 when a key cannot be found.
         */
        public boolean enabled;
        public int threadPoolSize;
    }

    // Async entity tracking worker settings
    public static final class AsyncTrackerCfg {
        /**
         * Filled from asyncTracker.*. maxTrackingDistance is read through Number, while the int
         * and boolean fields are taken as stored, so a value of the wrong type there makes the
         * read fail.
         */
        public boolean enabled;
        public int threadPoolSize;
        public int updateInterval;
        public int cacheDuration;
        // Per-dimension tracker pools
    public boolean perDimensionPools;
        public int threadPoolSizePerDim;
    // Maximum tracking distance (blocks)
    public double maxTrackingDistance;
    }

    // Checks frequencies and related safety/perf gates
    public static final class Checks {
        /**
         * Read from checks.suffocationInterval, falling back to 20.
         */
        public int suffocationInterval;
    }

    public static final class PathfindingCfg {
        /**
         * Filled from pathfinding.*; the ints are taken as stored, and no relation to the tuning
         * bounds is checked when they are read.
         */
        public boolean enabled;
        public int minRecalcInterval;
        public int groupWindowTicks;
        public int cacheTtlTicks;
        // Shared path (experimental)
        public boolean experimentalShareEnabled;
        public int shareTtlTicks;
    }

    // Metrics (lightweight internal counters)
    public static final class MetricsCfg {
        /**
         * Read from metrics.enabled, false when the key cannot be found.
         */
        public boolean enabled;
    }

    // Proximity service cadence
    public static final class ProximityCfg {
        /**
         * Read from proximity.updateIntervalTicks, 5 when the key cannot be found; no lower bound
         * is applied on read.
         */
        public int updateIntervalTicks;
    }

    // Auto tuner configuration
    public static final class TuningCfg {
        /**
         * Filled from tuning.*; the double fields are read through Number, so writing targetTickMs
         * = 45 in the file gives 45.0.
         */
        public boolean enabled;
        public double targetTickMs;
        public int windowTicks;
        public int cooldownTicks;
        public int minRecalcMin;
        public int minRecalcMax;
        // PID controller gains (all zero falls back to the step controller)
        public double kp = 0.0;
        public double ki = 0.0;
        public double kd = 0.0;
        // Safety/time constraints for integer adjustments
        public int maxStepPerWindow = 1;
        public double integralMaxAbs = 200.0; // clamp for anti-windup
    }

    public static final class CullingCfg {
        /**
         * Filled from culling.*; minDistance and lowMotionSpeed go through Number and the rest are
         * taken as stored. No value is range-checked on read.
         */
        public boolean enabled;
        public double minDistance;
        public boolean requireNoTarget;
        public boolean requireNoPath;
        public boolean requireLowMotion;
        public double lowMotionSpeed;
        public int allowEveryNTicks;
        public boolean exemptNamed;
        public boolean exemptLeashed;
        public boolean exemptOwned;
        public boolean exemptPersistent;
    }

    public static final class VisibilityCfg {
        /**
         * Has the same shape as CullingCfg except that playerChunkRange replaces minDistance; it
         * is filled from visibility.* with the same fallback values.
         */
        public boolean enabled;
        public int playerChunkRange;
        public boolean requireNoTarget;
        public boolean requireNoPath;
        public boolean requireLowMotion;
        public double lowMotionSpeed;
        public int allowEveryNTicks;
        public boolean exemptNamed;
        public boolean exemptLeashed;
        public boolean exemptOwned;
        public boolean exemptPersistent;
    }

    // Regional TPS
    public static final class RegionalTPS {
        /**
         * Filled from regionalTPS.*; the thresholds and scaling come from their nested tables, and
         * staticRegions from regionalTPS.staticRegions when that table exists.
         */
        public boolean enabled;
        public int regionSize; // chunks per side
        public int windowTicks;
        public Thresholds thresholds = new Thresholds();
        public Scaling scaling = new Scaling();
        public Map<String, String> staticRegions = new HashMap<>(); // key: dim:rx,rz -> level name
        /**
         * Stays 0.15 until the first read; the value read is then stored without being clamped to
         * any range.
         */
        public double hysteresisPct = 0.15; // deadband for demotions
    }

    /**
     * Limits read from regionalTPS.thresholds.*; maxTickMs accepts any number, while the two
     * counts are taken as stored ints.
     */
    public static final class Thresholds {
        public double maxTickMs;
        public int maxEntities;
        public int maxBlockEntities;
    }

    public static final class Scaling {
        /**
         * Maps a level name to its multiplier; with the defaults it holds normal=1, warning=2 and
         * critical=4. Only entries that parse as integers are kept.
         */
        public Map<String, Integer> levels = new HashMap<>();
    }

    /**
     * Each group object is created once with the instance; reads assign into these objects rather
     * than replacing them, so holding a group reference is as current as holding the instance.
     */
    public final Dab dab = new Dab();
    public final AsyncSpawn asyncSpawn = new AsyncSpawn();
    public final AsyncTrackerCfg asyncTracker = new AsyncTrackerCfg();
    public final Checks checks = new Checks();
    public final PathfindingCfg pathfinding = new PathfindingCfg();
    public final MetricsCfg metrics = new MetricsCfg();
    public final ProximityCfg proximity = new ProximityCfg();
    public final TuningCfg tuning = new TuningCfg();
    public final CullingCfg culling = new CullingCfg();
    public final VisibilityCfg visibility = new VisibilityCfg();
    public final RegionalTPS regionalTPS = new RegionalTPS();

    /**
     * Set by load() before any file access; ensureDefaults and readFromFile both depend on it.
     */
    private Path path;

    /**
     * Private so that instances come only from load().
     */
    private WmbConfig() {}

    /** Returns the current in-memory config instance. Throws if called before load(). */
    public static WmbConfig get() {
        // A call before load() fails here instead of handing out an object whose fields hold zero,
        // false or null.
        if (INSTANCE == null) {
            throw new IllegalStateException("WmbConfig not loaded yet. Call WmbConfig.load() during mod init.");
        }
        return INSTANCE;
    }

    /**
     * Loads configuration into the singleton. Creates missing file with defaults and comments.
     * If the file exists, it is read, and any missing keys are added with defaults and saved back.
     */
    public static synchronized void load() {
        // A repeated load() reuses the existing instance, so references already held by callers
        // stay valid.
        if (INSTANCE == null) {
            INSTANCE = new WmbConfig();
        }
        INSTANCE.path = Platform.getConfigFolder().resolve(FILE_NAME);
        // Runs before readFromFile because it writes the full default file when none exists or it
        // is empty, so the read that follows has a populated file to open.
        INSTANCE.ensureDefaults();
        INSTANCE.readFromFile();
    }

    /**
     * Reloads the configuration from file. Safe to call at runtime; updates the same singleton instance.
     */
    public static synchronized void reload() {
        // Both branches hold the class lock. load() is synchronized on the same class, and Java
        // monitors are re-entrant, so calling it from here does not block.
        if (INSTANCE == null) {
            // Initialize if not yet loaded
            load();
        } else {
            // Only the read step runs: the path from the first load() is reused and ensureDefaults
            // is skipped, but the merge inside readFromFile still adds any keys the file lacks.
            INSTANCE.readFromFile();
        }
    }

    private void ensureDefaults() {
        try {
            // An empty file counts as absent, so a zero-byte wmb.toml is filled with the commented
            // defaults instead of being read as an empty config.
            boolean needsDefaults = !Files.exists(path) || (Files.size(path) == 0);
            if (needsDefaults) {
                Path parent = path.getParent();
                // getParent is null for a bare file name, so the folder is created only when the
                // path has one.
                if (parent != null) Files.createDirectories(parent);

                // REPLACE makes a save overwrite the file, and sync makes load and save run on the
                // calling thread.
                CommentedFileConfig cfg = CommentedFileConfig.builder(path)
                        .writingMode(WritingMode.REPLACE)
                        .sync()
                        .build();
                // Loads the absent or empty file so that the entries below go into a fresh config
                // before the single save at the end.
                cfg.load();

                // add inserts a value only when its path is absent. Dotted keys such as
                // dab.multipliers.near create nested TOML tables.
                cfg.add("configVersion", LATEST_CONFIG_VERSION);
                cfg.setComment("configVersion", "WMB config schema version. The mod will auto-upgrade older configs by adding missing keys.");

                // These defaults must match those in mergeMissingDefaults and the fallbacks in
                // readFromFile. For example d0 is 32.0 in all three places; changing only one
                // makes a fresh file differ from an upgraded one or from a read fallback.
                cfg.add("dab.enabled", true);
                cfg.add("dab.d0", 32.0);
                cfg.add("dab.d1", 64.0);
                cfg.add("dab.d2", 128.0);
                cfg.add("dab.multipliers.near", 1);
                cfg.add("dab.multipliers.mid", 2);
                cfg.add("dab.multipliers.far", 4);
                cfg.add("dab.multipliers.distant", 8);
                cfg.add("dab.hysteresisBlocks", 0.0);
                // Section comments are set on table paths only here. mergeMissingDefaults sets
                // leaf comments only, so a file completed by the merge keeps whatever section
                // comments it already had.
                cfg.setComment("dab", "Distance-based AI throttling (DAB).\nd0/d1/d2 are distance thresholds in blocks.\nEntities within d0 use 'near' multiplier; between d0..d1 'mid'; d1..d2 'far'; beyond d2 'distant'.\nMultipliers are tick intervals (1=every tick, 2=every other tick, etc.).\nhysteresisBlocks adds a deadband around thresholds to prevent thrashing when hovering near boundaries.\nYou can override per-entity with [dab.perEntity.\"namespace:id\"] and per-dimension with [dab.perDimension.\"minecraft:the_nether\"].");
                cfg.setComment("dab.enabled", "Enable/disable DAB globally. True=throttle AI by distance; False=vanilla behavior.");
                cfg.setComment("dab.d0", "Nearest distance threshold (blocks). Entities nearer than d0 run at 'near' multiplier.");
                cfg.setComment("dab.d1", "Middle distance threshold (blocks). Entities between d0..d1 run at 'mid' multiplier.");
                cfg.setComment("dab.d2", "Far distance threshold (blocks). Entities between d1..d2 run at 'far' multiplier, beyond d2 'distant'.");
                cfg.setComment("dab.multipliers", "Tick interval multipliers per distance bucket. Smaller=faster AI, larger=slower.");
                cfg.setComment("dab.multipliers.near", "Tick interval for NEAR bucket. 1=every tick (no throttle). Typical 1-2.");
                cfg.setComment("dab.multipliers.mid", "Tick interval for MID bucket. Typical 2-4.");
                cfg.setComment("dab.multipliers.far", "Tick interval for FAR bucket. Typical 4-8.");
                cfg.setComment("dab.multipliers.distant", "Tick interval for DISTANT bucket. Typical 8-16.");
                cfg.setComment("dab.hysteresisBlocks", "Deadband size in blocks applied around d0/d1/d2 to stabilize bucket transitions.");
                cfg.setComment("dab.multipliers", "Tick interval multipliers per distance bucket. 1=near, 2=mid, 4=far, 8=distant by default.");
                cfg.setComment("dab.perEntity", "Per-entity overrides keyed by entity type id (e.g., 'minecraft:villager').\nKeys: exempt (bool), highPriority (bool), near/mid/far/distant (ints).\nWhen exempt or highPriority is true, DAB is disabled for that entity type.");
                cfg.setComment("dab.perDimension", "Per-dimension overrides keyed by dimension id (e.g., 'minecraft:overworld', 'minecraft:the_nether').\nSupported keys in each table: d0, d1, d2 (doubles) and a nested [multipliers] table with near/mid/far/distant (ints).");

                // Spawn workers default to enabled with a pool of 2.
                cfg.add("asyncSpawn.enabled", true);
                cfg.add("asyncSpawn.threadPoolSize", 2);
                cfg.setComment("asyncSpawn", "Asynchronous entity spawning worker pool.");
                cfg.setComment("asyncSpawn.enabled", "Enable/disable off-thread entity spawn preparation.");
                cfg.setComment("asyncSpawn.threadPoolSize", "Number of worker threads for async spawn tasks. 1-4 recommended.");

                // The tracker defaults to enabled with 2 shared workers and per-dimension pools
                // off. maxTrackingDistance is written as 96.0 so the file holds a decimal value.
                cfg.add("asyncTracker.enabled", true);
                cfg.add("asyncTracker.threadPoolSize", 2);
                cfg.add("asyncTracker.updateInterval", 5);
                cfg.add("asyncTracker.cacheDuration", 20);
                cfg.add("asyncTracker.perDimensionPools", false);
                cfg.add("asyncTracker.threadPoolSizePerDim", 1);
                cfg.add("asyncTracker.maxTrackingDistance", 96.0);
                cfg.setComment("asyncTracker", "Asynchronous player->entity tracking decisions and packet prep.");
                cfg.setComment("asyncTracker.enabled", "Enable/disable async entity tracker.");
                cfg.setComment("asyncTracker.threadPoolSize", "Worker threads for tracker tasks. Can share with spawn when low.");
                cfg.setComment("asyncTracker.updateInterval", "Ticks between recalculations per player.");
                cfg.setComment("asyncTracker.cacheDuration", "Ticks to reuse visibility result before re-evaluating.");
                cfg.setComment("asyncTracker.perDimensionPools", "If true, use one executor per dimension (overworld/nether/end) to isolate load.");
                cfg.setComment("asyncTracker.threadPoolSizePerDim", "Core threads for each per-dimension tracker executor when perDimensionPools is true.");
                cfg.setComment("asyncTracker.maxTrackingDistance", "Maximum block distance for tracking decisions (2D horizontal). Typical 96-160.");

                // Proximity service
                cfg.add("proximity.updateIntervalTicks", 5);
                cfg.setComment("proximity", "Proximity snapshot service used by DAB.\nupdateIntervalTicks controls how often player positions are snapshotted (default 5 ticks).\nLarger values reduce CPU overhead but can make DAB react a bit slower to fast-moving players.");
                cfg.setComment("proximity.updateIntervalTicks", "Ticks between proximity snapshot refreshes. Set 1-10 for a good balance.");

                // Checks for frequency-related performance gates (e.g., suffocation scans)
                cfg.add("checks.suffocationInterval", 20);
                cfg.setComment("checks", "Vanilla safety checks tuned for performance.");
                cfg.setComment("checks.suffocationInterval", "Ticks between suffocation checks per entity (higher=less CPU, slower response).");

                // Pathfinding is on with a 10-tick minimum recalculation interval. Shared paths
                // are off, so shareTtlTicks is written but starts unused by default.
                cfg.add("pathfinding.enabled", true);
                cfg.add("pathfinding.minRecalcInterval", 10);
                cfg.add("pathfinding.groupWindowTicks", 5);
                cfg.add("pathfinding.cacheTtlTicks", 20);
                // Shared path experimental settings
                cfg.add("pathfinding.experimentalShareEnabled", false);
                cfg.add("pathfinding.shareTtlTicks", 10);
                cfg.setComment("pathfinding", "Pathfinding scheduler and caches.");
                cfg.setComment("pathfinding.enabled", "Enable pathfinding optimizations and scheduling tweaks.");
                cfg.setComment("pathfinding.minRecalcInterval", "Minimum ticks between path recalculations per mob (actuator used by tuner).");
                cfg.setComment("pathfinding.groupWindowTicks", "Window size in ticks to group mobs and stagger recalculations.");
                cfg.setComment("pathfinding.cacheTtlTicks", "How long cached paths are kept before expiring.");
                cfg.setComment("pathfinding.experimentalShareEnabled", "Experimental: share path results across similar mobs. May be unstable.");
                cfg.setComment("pathfinding.shareTtlTicks", "TTL for shared path entries if sharing is enabled.");

                // Metrics defaults
                cfg.add("metrics.enabled", false);
                cfg.setComment("metrics", "Lightweight internal counters for /wmb stats. Small overhead when enabled.");
                cfg.setComment("metrics.enabled", "Enable/disable WMB metrics collection.");

                // Tuning defaults
                cfg.add("tuning.enabled", false);
                cfg.add("tuning.targetTickMs", 45.0);
                cfg.add("tuning.windowTicks", 200);
                cfg.add("tuning.cooldownTicks", 200);
                cfg.add("tuning.minRecalcMin", 0);
                cfg.add("tuning.minRecalcMax", 40);
                cfg.add("tuning.kp", 0.0);
                cfg.add("tuning.ki", 0.0);
                cfg.add("tuning.kd", 0.0);
                cfg.add("tuning.maxStepPerWindow", 1);
                cfg.add("tuning.integralMaxAbs", 200.0);
                cfg.setComment("tuning", "Auto-tuning of performance-sensitive parameters.\ntargetTickMs: target average tick duration (ms).\nwindowTicks: number of ticks per averaging window.\ncooldownTicks: minimum ticks between adjustments.\nminRecalcMin/max: clamps for pathfinding.minRecalcInterval (actuator).\nkp/ki/kd: PID gains. If all zero, falls back to simple step controller.\nmaxStepPerWindow: maximum integer change applied per window.\nintegralMaxAbs: absolute clamp for the integral term to avoid windup.");
                cfg.setComment("tuning.enabled", "Enable/disable the auto tuner.");
                cfg.setComment("tuning.targetTickMs", "Target average tick duration in milliseconds (50.0 ms for 20 TPS).");
                cfg.setComment("tuning.windowTicks", "How many ticks to average over before considering an adjustment.");
                cfg.setComment("tuning.cooldownTicks", "Minimum ticks to wait between successive adjustments.");
                cfg.setComment("tuning.minRecalcMin", "Lower bound clamp for pathfinding.minRecalcInterval adjustments.");
                cfg.setComment("tuning.minRecalcMax", "Upper bound clamp for pathfinding.minRecalcInterval adjustments.");
                cfg.setComment("tuning.kp", "Proportional gain. Reacts to current error (target - average). Higher=more aggressive.");
                cfg.setComment("tuning.ki", "Integral gain. Reacts to accumulated error over time. Helps eliminate steady-state offset.");
                cfg.setComment("tuning.kd", "Derivative gain. Reacts to change in error, damping overshoot and oscillation.");
                cfg.setComment("tuning.maxStepPerWindow", "Maximum absolute change applied to minRecalcInterval per window.");
                cfg.setComment("tuning.integralMaxAbs", "Clamp for integral term to avoid windup (absolute value).");

                // Culling defaults
                cfg.add("culling.enabled", false);
                cfg.add("culling.minDistance", 160.0);
                cfg.add("culling.requireNoTarget", true);
                cfg.add("culling.requireNoPath", true);
                cfg.add("culling.requireLowMotion", true);
                cfg.add("culling.lowMotionSpeed", 0.01);
                cfg.add("culling.allowEveryNTicks", 200);
                cfg.add("culling.exemptNamed", true);
                cfg.add("culling.exemptLeashed", true);
                cfg.add("culling.exemptOwned", true);
                cfg.add("culling.exemptPersistent", true);
                cfg.setComment("culling", "Optional: skip AI for far, idle mobs with multiple safety gates.");
                cfg.setComment("culling.enabled", "Enable/disable culling rules.");
                cfg.setComment("culling.minDistance", "Only consider mobs at least this many blocks from nearest player.");
                cfg.setComment("culling.requireNoTarget", "Require that the mob currently has no target to be eligible.");
                cfg.setComment("culling.requireNoPath", "Require that the mob currently has no path to be eligible.");
                cfg.setComment("culling.requireLowMotion", "Require that the mob is moving slower than lowMotionSpeed.");
                cfg.setComment("culling.lowMotionSpeed", "Low motion threshold in blocks/tick to consider mob 'idle'.");
                cfg.setComment("culling.allowEveryNTicks", "Even when eligible, allow AI every N ticks to avoid starvation.");
                cfg.setComment("culling.exemptNamed", "Never cull named mobs.");
                cfg.setComment("culling.exemptLeashed", "Never cull leashed mobs.");
                cfg.setComment("culling.exemptOwned", "Never cull tamed/owned mobs.");
                cfg.setComment("culling.exemptPersistent", "Never cull mobs marked persistent.");

                // Visibility culling mirrors the culling defaults, except that it uses a 3-chunk
                // player range instead of a distance.
                cfg.add("visibility.enabled", false);
                cfg.add("visibility.playerChunkRange", 3);
                cfg.add("visibility.requireNoTarget", true);
                cfg.add("visibility.requireNoPath", true);
                cfg.add("visibility.requireLowMotion", true);
                cfg.add("visibility.lowMotionSpeed", 0.01);
                cfg.add("visibility.allowEveryNTicks", 200);
                cfg.add("visibility.exemptNamed", true);
                cfg.add("visibility.exemptLeashed", true);
                cfg.add("visibility.exemptOwned", true);
                cfg.add("visibility.exemptPersistent", true);
                cfg.setComment("visibility", "Optional: skip AI for mobs far outside any player's chunk range, with safety gates.");
                cfg.setComment("visibility.enabled", "Enable/disable visibility-based culling rules.");
                cfg.setComment("visibility.playerChunkRange", "Chebyshev chunk distance around players considered 'active'.");
                cfg.setComment("visibility.requireNoTarget", "Require that the mob currently has no target to be eligible.");
                cfg.setComment("visibility.requireNoPath", "Require that the mob currently has no path to be eligible.");
                cfg.setComment("visibility.requireLowMotion", "Require that the mob is moving slower than lowMotionSpeed.");
                cfg.setComment("visibility.lowMotionSpeed", "Low motion threshold in blocks/tick to consider mob 'idle'.");
                cfg.setComment("visibility.allowEveryNTicks", "Even when eligible, allow AI every N ticks to avoid starvation.");
                cfg.setComment("visibility.exemptNamed", "Never apply visibility culling to named mobs.");
                cfg.setComment("visibility.exemptLeashed", "Never apply visibility culling to leashed mobs.");
                cfg.setComment("visibility.exemptOwned", "Never apply visibility culling to tamed/owned mobs.");
                cfg.setComment("visibility.exemptPersistent", "Never apply visibility culling to mobs marked persistent.");

                // Regional TPS defaults
                cfg.add("regionalTPS.enabled", true);
                cfg.add("regionalTPS.regionSize", 4);
                cfg.add("regionalTPS.windowTicks", 200);
                cfg.add("regionalTPS.thresholds.maxTickMs", 5.0);
                cfg.add("regionalTPS.thresholds.maxEntities", 500);
                cfg.add("regionalTPS.thresholds.maxBlockEntities", 200);
                cfg.add("regionalTPS.hysteresisPct", 0.15);
                cfg.add("regionalTPS.scaling.levels.normal", 1);
                cfg.add("regionalTPS.scaling.levels.warning", 2);
                cfg.add("regionalTPS.scaling.levels.critical", 4);
                cfg.setComment("regionalTPS", "Regional TPS scaling across square regions of chunks.\nregionSize: chunks per side per region (default 4).\nthresholds: avg region AI ms/tick and entity counts that trigger scaling.\nscaling.levels: named levels mapping to tick interval multipliers.\nhysteresisPct: percentage deadband for demotions to reduce flip-flopping near thresholds.\nstaticRegions: map of 'dimension:rx,rz' -> level (e.g., critical) to always apply.");
                cfg.setComment("regionalTPS.enabled", "Enable/disable Regional TPS.");
                cfg.setComment("regionalTPS.regionSize", "Chunks per side per region square. 1=per-chunk; typical 2-8.");
                cfg.setComment("regionalTPS.windowTicks", "Smoothing window for per-region averages (ticks).");
                cfg.setComment("regionalTPS.thresholds.maxTickMs", "If region average AI ms/tick exceeds this, increase scaling.");
                cfg.setComment("regionalTPS.thresholds.maxEntities", "If region AI step count per tick exceeds this, increase scaling.");
                cfg.setComment("regionalTPS.thresholds.maxBlockEntities", "If region block entity ticks per tick exceed this, increase scaling.");
                cfg.setComment("regionalTPS.scaling.levels", "Named scaling levels mapping to tick interval multipliers.");
                cfg.setComment("regionalTPS.hysteresisPct", "Percentage deadband applied when demoting levels to avoid thrashing (0.0 - 0.45). Default 0.15.");

                // Writes the whole default file once and then releases it; neither step runs when
                // the file already had content.
                cfg.save();
                cfg.close();
            }
        } catch (Exception e) {
            // Any I/O or config failure ends loading with an unchecked exception, so mod
            // initialisation stops rather than continuing with unfilled fields.
            throw new RuntimeException("Failed to create default WMB config", e);
        }
    }

    private void readFromFile() {
        // try-with-resources closes the file config after the values are copied, including when a
        // read throws.
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(path).sync().build()) {
            cfg.load();

            boolean changed = false;
            // The version is captured before merging; a file without configVersion reads as 0.
            int existingVersion = cfg.getOrElse("configVersion", 0);

            // Apply missing defaults for all known keys (upgrade existing configs)
            changed |= mergeMissingDefaults(cfg);

            // If the on-disk schema is older than the latest rules embedded in this build,
            // bump it to LATEST_CONFIG_VERSION. Do NOT downgrade user-newer values.
            if (existingVersion < LATEST_CONFIG_VERSION) {
                // With the key absent, existingVersion is 0, so this branch also covers files that
                // never had configVersion. Example: a stored 3 becomes 5, and the file is saved
                // below.
                cfg.set("configVersion", LATEST_CONFIG_VERSION);
                changed = true;
            } else if (!cfg.contains("configVersion")) {
                cfg.add("configVersion", LATEST_CONFIG_VERSION);
                changed = true;
            }

            // Saving only on change leaves an already complete file untouched, so repeated reads
            // do not rewrite it.
            if (changed) {
                cfg.save();
            }

            // The merge has just added every known key, so these fallbacks only matter when a
            // lookup still finds nothing. Values read as Number accept both forms: d0 = 40 in the
            // file gives 40.0.
            dab.enabled = cfg.getOrElse("dab.enabled", true);
            dab.d0 = cfg.<Number>getOrElse("dab.d0", 32.0).doubleValue();
            dab.d1 = cfg.<Number>getOrElse("dab.d1", 64.0).doubleValue();
            dab.d2 = cfg.<Number>getOrElse("dab.d2", 128.0).doubleValue();
            // A path lookup returns the nested table, or null when it is absent; the null branch
            // restores the built-in 1, 2, 4 and 8.
            CommentedConfig mult = cfg.get("dab.multipliers");
            if (mult != null) {
                dab.nearMultiplier = mult.getOrElse("near", 1);
                dab.midMultiplier = mult.getOrElse("mid", 2);
                dab.farMultiplier = mult.getOrElse("far", 4);
                dab.distantMultiplier = mult.getOrElse("distant", 8);
            } else {
                dab.nearMultiplier = 1; dab.midMultiplier = 2; dab.farMultiplier = 4; dab.distantMultiplier = 8;
            }
            dab.hysteresisBlocks = cfg.<Number>getOrElse("dab.hysteresisBlocks", 0.0).doubleValue();

            // Load per-entity overrides if present
            dab.perEntityOverrides.clear();
            // The map was cleared just before, so after a reload it holds only the tables present
            // in the file now.
            CommentedConfig perEntity = cfg.get("dab.perEntity");
            if (perEntity != null) {
                // Every direct child of dab.perEntity is visited. Children that are plain values
                // rather than tables are skipped by the instanceof check below.
                for (String key : perEntity.valueMap().keySet()) {
                    Object sub = perEntity.get(key);
                    if (sub instanceof CommentedConfig subCfg) {
                        PerEntityPolicy p = new PerEntityPolicy();
                        p.exempt = subCfg.getOrElse("exempt", false);
                        p.highPriority = subCfg.getOrElse("highPriority", false);
                        // contains decides whether a multiplier is set, and absent keys leave
                        // null. getInt expects a number, and a failure there ends the whole read
                        // in the outer catch.
                        if (subCfg.contains("near")) p.nearMultiplier = subCfg.getInt("near");
                        if (subCfg.contains("mid")) p.midMultiplier = subCfg.getInt("mid");
                        if (subCfg.contains("far")) p.farMultiplier = subCfg.getInt("far");
                        if (subCfg.contains("distant")) p.distantMultiplier = subCfg.getInt("distant");
                        dab.perEntityOverrides.put(key, p);
                    }
                }
            }

            // Load per-dimension overrides if present
            dab.perDimension.clear();
            CommentedConfig perDim = cfg.get("dab.perDimension");
            if (perDim != null) {
                // Per-dimension tables are handled like the per-entity ones, and children that are
                // not tables are skipped.
                for (String dimKey : perDim.valueMap().keySet()) {
                    Object sub = perDim.get(dimKey);
                    if (sub instanceof CommentedConfig subCfg) {
                        DimensionOverrides d = new DimensionOverrides();
                        if (subCfg.contains("d0")) {
                            Object v = subCfg.get("d0");
                            // A non-numeric d0 is ignored without error and stays null. This
                            // differs from the multipliers below, which go through getInt.
                            if (v instanceof Number n) d.d0 = n.doubleValue();
                        }
                        if (subCfg.contains("d1")) {
                            Object v = subCfg.get("d1");
                            if (v instanceof Number n) d.d1 = n.doubleValue();
                        }
                        if (subCfg.contains("d2")) {
                            Object v = subCfg.get("d2");
                            if (v instanceof Number n) d.d2 = n.doubleValue();
                        }
                        // The multipliers sit in a nested table inside each dimension table;
                        // without that table all four stay null.
                        CommentedConfig dm = subCfg.get("multipliers");
                        if (dm != null) {
                            if (dm.contains("near")) d.nearMultiplier = dm.getInt("near");
                            if (dm.contains("mid")) d.midMultiplier = dm.getInt("mid");
                            if (dm.contains("far")) d.farMultiplier = dm.getInt("far");
                            if (dm.contains("distant")) d.distantMultiplier = dm.getInt("distant");
                        }
                        // Every dimension table is stored even if it sets nothing, which gives an
                        // entry whose fields are all null.
                        dab.perDimension.put(dimKey, d);
                    }
                }
            }

            asyncSpawn.enabled = cfg.getOrElse("asyncSpawn.enabled", true);
            // Int settings are taken as stored: a decimal such as 2.0 in the file fails the cast
            // to Integer, and the read ends in the outer catch.
            asyncSpawn.threadPoolSize = cfg.getOrElse("asyncSpawn.threadPoolSize", 2);

            asyncTracker.enabled = cfg.getOrElse("asyncTracker.enabled", true);
            asyncTracker.threadPoolSize = cfg.getOrElse("asyncTracker.threadPoolSize", 2);
            asyncTracker.updateInterval = cfg.getOrElse("asyncTracker.updateInterval", 5);
            asyncTracker.cacheDuration = cfg.getOrElse("asyncTracker.cacheDuration", 20);
            asyncTracker.perDimensionPools = cfg.getOrElse("asyncTracker.perDimensionPools", false);
            asyncTracker.threadPoolSizePerDim = cfg.getOrElse("asyncTracker.threadPoolSizePerDim", 1);
            // Read through Number, so maxTrackingDistance = 128 in the file becomes 128.0.
            asyncTracker.maxTrackingDistance = cfg.<Number>getOrElse("asyncTracker.maxTrackingDistance", 96.0).doubleValue();

            // Proximity cadence
            proximity.updateIntervalTicks = cfg.getOrElse("proximity.updateIntervalTicks", 5);

            // Checks
            checks.suffocationInterval = cfg.getOrElse("checks.suffocationInterval", 20);

            // Pathfinding
            pathfinding.enabled = cfg.getOrElse("pathfinding.enabled", true);
            // Nothing here holds minRecalcInterval within tuning.minRecalcMin and minRecalcMax;
            // any stored value is kept.
            pathfinding.minRecalcInterval = cfg.getOrElse("pathfinding.minRecalcInterval", 10);
            pathfinding.groupWindowTicks = cfg.getOrElse("pathfinding.groupWindowTicks", 5);
            pathfinding.cacheTtlTicks = cfg.getOrElse("pathfinding.cacheTtlTicks", 20);
            // Shared path settings
            pathfinding.experimentalShareEnabled = cfg.getOrElse("pathfinding.experimentalShareEnabled", false);
            pathfinding.shareTtlTicks = cfg.getOrElse("pathfinding.shareTtlTicks", 10);

            // Metrics
            metrics.enabled = cfg.getOrElse("metrics.enabled", false);

            // Tuning
            tuning.enabled = cfg.getOrElse("tuning.enabled", false);
            // Read through Number, so 50 in the file gives 50.0; the fallback is 45.0.
            tuning.targetTickMs = cfg.<Number>getOrElse("tuning.targetTickMs", 45.0).doubleValue();
            tuning.windowTicks = cfg.getOrElse("tuning.windowTicks", 200);
            tuning.cooldownTicks = cfg.getOrElse("tuning.cooldownTicks", 200);
            tuning.minRecalcMin = cfg.getOrElse("tuning.minRecalcMin", 0);
            tuning.minRecalcMax = cfg.getOrElse("tuning.minRecalcMax", 40);
            tuning.kp = cfg.<Number>getOrElse("tuning.kp", 0.0).doubleValue();
            tuning.ki = cfg.<Number>getOrElse("tuning.ki", 0.0).doubleValue();
            tuning.kd = cfg.<Number>getOrElse("tuning.kd", 0.0).doubleValue();
            tuning.maxStepPerWindow = cfg.getOrElse("tuning.maxStepPerWindow", 1);
            tuning.integralMaxAbs = cfg.<Number>getOrElse("tuning.integralMaxAbs", 200.0).doubleValue();

            // Culling
            culling.enabled = cfg.getOrElse("culling.enabled", false);
            // minDistance and lowMotionSpeed accept integer or decimal forms; the booleans must be
            // stored as booleans.
            culling.minDistance = cfg.<Number>getOrElse("culling.minDistance", 160.0).doubleValue();
            culling.requireNoTarget = cfg.getOrElse("culling.requireNoTarget", true);
            culling.requireNoPath = cfg.getOrElse("culling.requireNoPath", true);
            culling.requireLowMotion = cfg.getOrElse("culling.requireLowMotion", true);
            culling.lowMotionSpeed = cfg.<Number>getOrElse("culling.lowMotionSpeed", 0.01).doubleValue();
            culling.allowEveryNTicks = cfg.getOrElse("culling.allowEveryNTicks", 200);
            culling.exemptNamed = cfg.getOrElse("culling.exemptNamed", true);
            culling.exemptLeashed = cfg.getOrElse("culling.exemptLeashed", true);
            culling.exemptOwned = cfg.getOrElse("culling.exemptOwned", true);
            culling.exemptPersistent = cfg.getOrElse("culling.exemptPersistent", true);

            // Visibility
            visibility.enabled = cfg.getOrElse("visibility.enabled", false);
            // playerChunkRange is taken as a stored int with a fallback of 3; no range is
            // enforced.
            visibility.playerChunkRange = cfg.getOrElse("visibility.playerChunkRange", 3);
            visibility.requireNoTarget = cfg.getOrElse("visibility.requireNoTarget", true);
            visibility.requireNoPath = cfg.getOrElse("visibility.requireNoPath", true);
            visibility.requireLowMotion = cfg.getOrElse("visibility.requireLowMotion", true);
            visibility.lowMotionSpeed = cfg.<Number>getOrElse("visibility.lowMotionSpeed", 0.01).doubleValue();
            visibility.allowEveryNTicks = cfg.getOrElse("visibility.allowEveryNTicks", 200);
            visibility.exemptNamed = cfg.getOrElse("visibility.exemptNamed", true);
            visibility.exemptLeashed = cfg.getOrElse("visibility.exemptLeashed", true);
            visibility.exemptOwned = cfg.getOrElse("visibility.exemptOwned", true);
            visibility.exemptPersistent = cfg.getOrElse("visibility.exemptPersistent", true);

            // Regional TPS
            regionalTPS.enabled = cfg.getOrElse("regionalTPS.enabled", true);
            // regionSize and windowTicks are stored as read, so a zero or negative value passes
            // through unchanged.
            regionalTPS.regionSize = cfg.getOrElse("regionalTPS.regionSize", 4);
            regionalTPS.windowTicks = cfg.getOrElse("regionalTPS.windowTicks", 200);
            // Stored as read; nothing here keeps it within 0.0 to 0.45.
            regionalTPS.hysteresisPct = cfg.<Number>getOrElse("regionalTPS.hysteresisPct", 0.15).doubleValue();
            regionalTPS.thresholds.maxTickMs = cfg.<Number>getOrElse("regionalTPS.thresholds.maxTickMs", 5.0).doubleValue();
            regionalTPS.thresholds.maxEntities = cfg.getOrElse("regionalTPS.thresholds.maxEntities", 500);
            regionalTPS.thresholds.maxBlockEntities = cfg.getOrElse("regionalTPS.thresholds.maxBlockEntities", 200);

            // Cleared first so that levels removed from the file do not survive a reload.
            regionalTPS.scaling.levels.clear();
            CommentedConfig levels = cfg.get("regionalTPS.scaling.levels");
            // The built-in levels apply only when the table is absent; an existing but empty table
            // leaves the map empty. Because the merge adds normal, warning and critical when they
            // are absent, the table normally exists here.
            if (levels != null) {
                for (String key : levels.valueMap().keySet()) {
                    int val;
                    try { // support either string or int entries
                        Object raw = levels.get(key);
                        // String.valueOf followed by parseInt accepts both forms: the number 2
                        // becomes the text 2 and then 2, and the string 4 becomes 4. A value like
                        // 2.5 or a non-number throws, and that key is skipped.
                        val = Integer.parseInt(String.valueOf(raw));
                    } catch (Exception ignored) {
                        continue; // skip malformed
                    }
                // Only successfully parsed values reach this put, so the map holds no malformed
                // level.
                regionalTPS.scaling.levels.put(key, val);
                }
            } else {
                regionalTPS.scaling.levels.put("normal", 1);
                regionalTPS.scaling.levels.put("warning", 2);
                regionalTPS.scaling.levels.put("critical", 4);
            }

            // Static region map: simple string keys
            regionalTPS.staticRegions.clear();
            // Static regions have no defaults and are not added by the merge, so the map stays
            // empty unless the file defines this table. Keys are kept exactly as written.
            CommentedConfig stat = cfg.get("regionalTPS.staticRegions");
            if (stat != null) {
                for (String key : stat.valueMap().keySet()) {
                    Object v = stat.get(key);
                    // Every non-null value is stored in its string form, so a level name stays
                    // text and a number such as 4 becomes the text 4.
                    if (v != null) regionalTPS.staticRegions.put(key, String.valueOf(v));
                }
            }
        } catch (Exception e) {
            // Wrapped so that callers of load() and reload() see one unchecked exception. Fields
            // assigned before the failure keep their new values, while later ones keep what they
            // held before.
            throw new RuntimeException("Failed to read WMB config", e);
        }
    }

    /**
     * Adds any missing default values for all known keys.
     * Returns true if the in-memory config was modified and should be persisted.
     */
    private boolean mergeMissingDefaults(CommentedFileConfig cfg) {
        // Starts false, and the result of each addIfMissing call is OR-ed into it.
        boolean changed = false;

    // DAB defaults and comments
    changed |= addIfMissing(cfg, "dab.enabled", true, "Enable/disable DAB globally. True=throttle AI by distance; False=vanilla behavior.");
    // The compound |= always evaluates its right side, so every key is checked even after an
    // earlier one returned true; a short-circuit || would stop adding defaults at the first absent
    // key.
    changed |= addIfMissing(cfg, "dab.d0", 32.0, "Nearest distance threshold (blocks). Entities nearer than d0 run at 'near' multiplier.");
    changed |= addIfMissing(cfg, "dab.d1", 64.0, "Middle distance threshold (blocks). Entities between d0..d1 run at 'mid' multiplier.");
    changed |= addIfMissing(cfg, "dab.d2", 128.0, "Far distance threshold (blocks). Entities between d1..d2 run at 'far' multiplier, beyond d2 'distant'.");
    // Multiplier leaves get no comment here; their wording exists only in the file written by
    // ensureDefaults.
    changed |= addIfMissing(cfg, "dab.multipliers.near", 1, null);
    changed |= addIfMissing(cfg, "dab.multipliers.mid", 2, null);
    changed |= addIfMissing(cfg, "dab.multipliers.far", 4, null);
    changed |= addIfMissing(cfg, "dab.multipliers.distant", 8, null);
    changed |= addIfMissing(cfg, "dab.hysteresisBlocks", 0.0, "Deadband size in blocks applied around d0/d1/d2 to stabilize bucket transitions.");

        // Async spawn
        changed |= addIfMissing(cfg, "asyncSpawn.enabled", true, "Enable/disable off-thread entity spawn preparation.");
        changed |= addIfMissing(cfg, "asyncSpawn.threadPoolSize", 2, "Number of worker threads for async spawn tasks. 1-4 recommended.");

        // Async tracker
        changed |= addIfMissing(cfg, "asyncTracker.enabled", true, "Enable/disable async entity tracker.");
        changed |= addIfMissing(cfg, "asyncTracker.threadPoolSize", 2, "Worker threads for tracker tasks. Can share with spawn when low.");
        changed |= addIfMissing(cfg, "asyncTracker.updateInterval", 5, "Ticks between recalculations per player.");
        changed |= addIfMissing(cfg, "asyncTracker.cacheDuration", 20, "Ticks to reuse visibility result before re-evaluating.");
        changed |= addIfMissing(cfg, "asyncTracker.perDimensionPools", false, "If true, use one executor per dimension (overworld/nether/end) to isolate load.");
        changed |= addIfMissing(cfg, "asyncTracker.threadPoolSizePerDim", 1, "Core threads for each per-dimension tracker executor when perDimensionPools is true.");
        changed |= addIfMissing(cfg, "asyncTracker.maxTrackingDistance", 96.0, "Maximum block distance for tracking decisions (2D horizontal). Typical 96-160.");

    // Proximity cadence
        changed |= addIfMissing(cfg, "proximity.updateIntervalTicks", 5, "Ticks between proximity snapshot refreshes. Set 1-10 for a good balance.");

        // Checks
        changed |= addIfMissing(cfg, "checks.suffocationInterval", 20, "Ticks between suffocation checks per entity (higher=less CPU, slower response).");

        // Pathfinding
        changed |= addIfMissing(cfg, "pathfinding.enabled", true, "Enable pathfinding optimizations and scheduling tweaks.");
        // Values here must stay equal to the pathfinding defaults written by ensureDefaults, so
        // that an upgraded file matches a fresh one.
        changed |= addIfMissing(cfg, "pathfinding.minRecalcInterval", 10, "Minimum ticks between path recalculations per mob (actuator used by tuner).");
        changed |= addIfMissing(cfg, "pathfinding.groupWindowTicks", 5, "Window size in ticks to group mobs and stagger recalculations.");
        changed |= addIfMissing(cfg, "pathfinding.cacheTtlTicks", 20, "How long cached paths are kept before expiring.");
        changed |= addIfMissing(cfg, "pathfinding.experimentalShareEnabled", false, "Experimental: share path results across similar mobs. May be unstable.");
        changed |= addIfMissing(cfg, "pathfinding.shareTtlTicks", 10, "TTL for shared path entries if sharing is enabled.");

        // Metrics
        changed |= addIfMissing(cfg, "metrics.enabled", false, "Enable/disable WMB metrics collection.");

        // Tuning
        changed |= addIfMissing(cfg, "tuning.enabled", false, "Enable/disable the auto tuner.");
        changed |= addIfMissing(cfg, "tuning.targetTickMs", 45.0, "Target average tick duration in milliseconds (50.0 ms for 20 TPS).");
        changed |= addIfMissing(cfg, "tuning.windowTicks", 200, "How many ticks to average over before considering an adjustment.");
        changed |= addIfMissing(cfg, "tuning.cooldownTicks", 200, "Minimum ticks to wait between successive adjustments.");
        changed |= addIfMissing(cfg, "tuning.minRecalcMin", 0, "Lower bound clamp for pathfinding.minRecalcInterval adjustments.");
        changed |= addIfMissing(cfg, "tuning.minRecalcMax", 40, "Upper bound clamp for pathfinding.minRecalcInterval adjustments.");
        // The PID gains are added without a comment, like the multipliers.
        changed |= addIfMissing(cfg, "tuning.kp", 0.0, null);
        changed |= addIfMissing(cfg, "tuning.ki", 0.0, null);
        changed |= addIfMissing(cfg, "tuning.kd", 0.0, null);
        changed |= addIfMissing(cfg, "tuning.maxStepPerWindow", 1, "Maximum absolute change applied to minRecalcInterval per window.");
        changed |= addIfMissing(cfg, "tuning.integralMaxAbs", 200.0, "Clamp for integral term to avoid windup (absolute value).");

        // Culling
        changed |= addIfMissing(cfg, "culling.enabled", false, "Enable/disable culling rules.");
        changed |= addIfMissing(cfg, "culling.minDistance", 160.0, "Only consider mobs at least this many blocks from nearest player.");
        changed |= addIfMissing(cfg, "culling.requireNoTarget", true, "Require that the mob currently has no target to be eligible.");
        changed |= addIfMissing(cfg, "culling.requireNoPath", true, "Require that the mob currently has no path to be eligible.");
        changed |= addIfMissing(cfg, "culling.requireLowMotion", true, "Require that the mob is moving slower than lowMotionSpeed.");
        changed |= addIfMissing(cfg, "culling.lowMotionSpeed", 0.01, "Low motion threshold in blocks/tick to consider mob 'idle'.");
        changed |= addIfMissing(cfg, "culling.allowEveryNTicks", 200, "Even when eligible, allow AI every N ticks to avoid starvation.");
        changed |= addIfMissing(cfg, "culling.exemptNamed", true, "Never cull named mobs.");
        changed |= addIfMissing(cfg, "culling.exemptLeashed", true, "Never cull leashed mobs.");
        changed |= addIfMissing(cfg, "culling.exemptOwned", true, "Never cull tamed/owned mobs.");
        changed |= addIfMissing(cfg, "culling.exemptPersistent", true, "Never cull mobs marked persistent.");

        changed |= addIfMissing(cfg, "visibility.enabled", false, "Enable/disable visibility-based culling rules.");
        changed |= addIfMissing(cfg, "visibility.playerChunkRange", 3, "Chebyshev chunk distance around players considered 'active'.");
        changed |= addIfMissing(cfg, "visibility.requireNoTarget", true, "Require that the mob currently has no target to be eligible.");
        changed |= addIfMissing(cfg, "visibility.requireNoPath", true, "Require that the mob currently has no path to be eligible.");
        changed |= addIfMissing(cfg, "visibility.requireLowMotion", true, "Require that the mob is moving slower than lowMotionSpeed.");
        changed |= addIfMissing(cfg, "visibility.lowMotionSpeed", 0.01, "Low motion threshold in blocks/tick to consider mob 'idle'.");
        changed |= addIfMissing(cfg, "visibility.allowEveryNTicks", 200, "Even when eligible, allow AI every N ticks to avoid starvation.");
        changed |= addIfMissing(cfg, "visibility.exemptNamed", true, "Never apply visibility culling to named mobs.");
        changed |= addIfMissing(cfg, "visibility.exemptLeashed", true, "Never apply visibility culling to leashed mobs.");
        changed |= addIfMissing(cfg, "visibility.exemptOwned", true, "Never apply visibility culling to tamed/owned mobs.");
        changed |= addIfMissing(cfg, "visibility.exemptPersistent", true, "Never apply visibility culling to mobs marked persistent.");

        // Regional TPS
        changed |= addIfMissing(cfg, "regionalTPS.enabled", true, "Enable/disable Regional TPS.");
        changed |= addIfMissing(cfg, "regionalTPS.regionSize", 4, "Chunks per side per region square. 1=per-chunk; typical 2-8.");
        changed |= addIfMissing(cfg, "regionalTPS.windowTicks", 200, "Smoothing window for per-region averages (ticks).");
        changed |= addIfMissing(cfg, "regionalTPS.hysteresisPct", 0.15, "Percentage deadband applied when demoting levels to avoid thrashing (0.0 - 0.45). Default 0.15.");
        changed |= addIfMissing(cfg, "regionalTPS.thresholds.maxTickMs", 5.0, "If region average AI ms/tick exceeds this, increase scaling.");
        changed |= addIfMissing(cfg, "regionalTPS.thresholds.maxEntities", 500, "If region AI step count per tick exceeds this, increase scaling.");
        changed |= addIfMissing(cfg, "regionalTPS.thresholds.maxBlockEntities", 200, "If region block entity ticks per tick exceed this, increase scaling.");
        // Adding the three levels also recreates the scaling.levels table when it is absent, which
        // is why readFromFile normally takes its levels from the file.
        changed |= addIfMissing(cfg, "regionalTPS.scaling.levels.normal", 1, null);
        changed |= addIfMissing(cfg, "regionalTPS.scaling.levels.warning", 2, null);
        changed |= addIfMissing(cfg, "regionalTPS.scaling.levels.critical", 4, null);

        // True when at least one key was added; readFromFile then saves the file.
        return changed;
    }

    // Utility: add default only if key is missing; sets its comment when one is given.
    private boolean addIfMissing(CommentedFileConfig cfg, String key, Object value, String comment) {
        // contains checks the full dotted path, so a table that exists but lacks this leaf still
        // gets the leaf added.
        if (!cfg.contains(key)) {
            cfg.add(key, value);
            // With a null comment the value is added without any comment.
            if (comment != null) cfg.setComment(key, comment);
            return true;
        } else {
            // Existing values and comments are left untouched.
            return false;
        }
    }

    // True once the config has been loaded.
    public static boolean isLoaded() {
        // Lets callers test for a loaded instance without triggering the exception that get()
        // throws.
        return INSTANCE != null;
    }
}
