package org.braretec.wmb.config;

import java.util.Locale;

/**
 * Built-in configuration presets a user can apply in one step.
 * Presets only change configuration values.
 */
public final class Presets {
    private Presets() {}

    /** Known preset names (case-insensitive when parsing). */
    public enum Name { VANILLA, BALANCED, AGGRESSIVE }

    /**
     * Apply a preset into the provided config instance. Returns true if applied,
     * false if name is unknown.
     */
    public static boolean apply(WmbConfig c, String nameRaw) {
        // c is changed in place. Fields a preset does not set keep their current values, so
        // applying a preset is not a full reset.
        if (c == null || nameRaw == null) return false;
        final Name name;
        try {
            // Input is trimmed and upper-cased, so " balanced " matches BALANCED. Any other name
            // throws IllegalArgumentException and returns false.
            name = Name.valueOf(nameRaw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // An arrow switch statement on an enum need not cover every constant. A new Name without a
        // case here would return true having changed nothing.
        switch (name) {
            case VANILLA -> applyVanilla(c);
            case BALANCED -> applyBalanced(c);
            case AGGRESSIVE -> applyAggressive(c);
        }
        return true;
    }

    /**
     * VANILLA: vanilla-like behavior. No scheduling deviations, no pathfinding
     * gating, and no culling features enabled. Use as a safe baseline.
     */
    public static void applyVanilla(WmbConfig c) {
        // DAB stays enabled, but every distance band gets multiplier 1, so all bands are treated
        // alike.
        c.dab.enabled = true;
        c.dab.nearMultiplier = 1;
        c.dab.midMultiplier = 1;
        c.dab.farMultiplier = 1;
        c.dab.distantMultiplier = 1;

        c.pathfinding.enabled = true; // enable features but leave inert by setting all intervals to 0
        c.pathfinding.minRecalcInterval = 0;
        c.pathfinding.groupWindowTicks = 0;
        c.pathfinding.cacheTtlTicks = 0;
        c.pathfinding.experimentalShareEnabled = false;
        c.pathfinding.shareTtlTicks = 0;

        c.culling.enabled = false;
        c.visibility.enabled = false;
    }

    /**
     * BALANCED: moderate savings with low risk, without culling.
     */
    public static void applyBalanced(WmbConfig c) {
        c.dab.enabled = true;
        c.dab.nearMultiplier = 1;
        c.dab.midMultiplier = 2;
        c.dab.farMultiplier = 4;
        c.dab.distantMultiplier = 8;

        c.pathfinding.enabled = true;
        c.pathfinding.minRecalcInterval = 10; // ~0.5s
        c.pathfinding.groupWindowTicks = 5;
        c.pathfinding.cacheTtlTicks = 20; // ~1s
        c.pathfinding.experimentalShareEnabled = false;
        c.pathfinding.shareTtlTicks = 10;

        c.culling.enabled = false; // keep off; rely on DAB/pathfinding
        c.visibility.enabled = false;
    }

    /**
     * AGGRESSIVE: maximize TPS savings. Enables experimental sharing and
     * culling with exemptions.
     */
    public static void applyAggressive(WmbConfig c) {
        c.dab.enabled = true;
        // Each band doubles the one before it, and every value is twice the BALANCED one (1, 2, 4,
        // 8 becomes 2, 4, 8, 16).
        c.dab.nearMultiplier = 2;
        c.dab.midMultiplier = 4;
        c.dab.farMultiplier = 8;
        c.dab.distantMultiplier = 16;

        c.pathfinding.enabled = true;
        c.pathfinding.minRecalcInterval = 20; // ~1s
        c.pathfinding.groupWindowTicks = 10;  // ~0.5s bucket
        c.pathfinding.cacheTtlTicks = 60;     // ~3s
        c.pathfinding.experimentalShareEnabled = true;
        c.pathfinding.shareTtlTicks = 40;     // ~2s

        // Culling: conservative defaults.
        c.culling.enabled = true;
        // 192 blocks is 12 chunks of 16 blocks.
        c.culling.minDistance = 192.0;
        c.culling.requireNoTarget = true;
        c.culling.requireNoPath = true;
        c.culling.requireLowMotion = true;
        c.culling.lowMotionSpeed = 0.010;
        // 400 ticks is about 20 seconds at 20 ticks per second.
        c.culling.allowEveryNTicks = 400; // revive periodically
        c.culling.exemptNamed = true;
        c.culling.exemptLeashed = true;
        c.culling.exemptOwned = true;
        c.culling.exemptPersistent = true;

        // Visibility culling with the same exemptions.
        c.visibility.enabled = true;
        c.visibility.playerChunkRange = 2;
        // The remaining visibility settings repeat the culling values: low motion 0.010, 400 ticks
        // and the same four exemptions.
        c.visibility.requireNoTarget = true;
        c.visibility.requireNoPath = true;
        c.visibility.requireLowMotion = true;
        c.visibility.lowMotionSpeed = 0.010;
        c.visibility.allowEveryNTicks = 400;
        c.visibility.exemptNamed = true;
        c.visibility.exemptLeashed = true;
        c.visibility.exemptOwned = true;
        c.visibility.exemptPersistent = true;
    }
}
