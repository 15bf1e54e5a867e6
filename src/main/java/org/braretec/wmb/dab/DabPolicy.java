/*
 * Chooses how many calls apart a mob's AI step should run, based on its squared distance to the
 * nearest player. Global thresholds and multipliers from WmbConfig are overlaid first by
 * per-dimension values and then by per-entity values. The distance then picks one of four buckets,
 * and that bucket's multiplier, floored at 1, is returned. When the previous interval is given and
 * hysteresisBlocks is positive, a band around each threshold keeps the previous bucket.
 */
package org.braretec.wmb.dab;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;

import org.braretec.wmb.api.WmbApi;
import org.braretec.wmb.config.WmbConfig;

public final class DabPolicy {
    private DabPolicy() {
    }

    /**
     * Passes 0 as the previous interval, so the plain threshold comparison runs without
     * hysteresis.
     */
    public static int computeInterval(Mob mob, double nearestPlayerDistSqr) {
        return computeInterval(mob, nearestPlayerDistSqr, 0);
    }

    public static int computeInterval(Mob mob, double nearestPlayerDistSqr, int currentInterval) {
        WmbConfig cfg = WmbConfig.get();
        if (!cfg.dab.enabled) return 1;
        // A result of 1 runs the step every time. A disabled config, these mob checks and
        // exemption all force it.
        if (mob.m_21523_() || mob.m_8077_() || isOwned(mob)) return 1;

        EntityType<?> type = mob.m_6095_();
        if (WmbApi.isExempt(type) || WmbApi.isHighPriority(type)) return 1;

        String dimId = mob.m_9236_().m_46472_().m_135782_().toString();

        double d0 = cfg.dab.d0;
        double d1 = cfg.dab.d1;
        double d2 = cfg.dab.d2;

        int nearMul = cfg.dab.nearMultiplier;
        int midMul = cfg.dab.midMultiplier;
        int farMul = cfg.dab.farMultiplier;
        int distantMul = cfg.dab.distantMultiplier;

        // Override fields left null keep the global value.
        WmbConfig.DimensionOverrides dimOv = cfg.dab.perDimension.get(dimId);
        if (dimOv != null) {
            if (dimOv.d0 != null) d0 = dimOv.d0;
            if (dimOv.d1 != null) d1 = dimOv.d1;
            if (dimOv.d2 != null) d2 = dimOv.d2;
            if (dimOv.nearMultiplier != null) nearMul = dimOv.nearMultiplier;
            if (dimOv.midMultiplier != null) midMul = dimOv.midMultiplier;
            if (dimOv.farMultiplier != null) farMul = dimOv.farMultiplier;
            if (dimOv.distantMultiplier != null) distantMul = dimOv.distantMultiplier;
        }

        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        // No key or no entry leaves p null, which sends the type to the boss check.
        WmbConfig.PerEntityPolicy p = key == null ? null : cfg.dab.perEntityOverrides.get(key.toString());
        if (p != null) {
            if (p.exempt || p.highPriority) return 1;
            if (p.nearMultiplier != null) nearMul = p.nearMultiplier;
            if (p.midMultiplier != null) midMul = p.midMultiplier;
            if (p.farMultiplier != null) farMul = p.farMultiplier;
            if (p.distantMultiplier != null) distantMul = p.distantMultiplier;
        } else if (isBoss(type)) {
            // Default safety: bosses are never DAB-skipped unless explicitly overridden above
            return 1;
        }

        double h = cfg.dab.hysteresisBlocks;
        // Clamped at 0 because a negative edge would square to a positive radius: d0=4 with h=6
        // would otherwise give 36.
        double d0m = Math.max(0.0, d0 - h);
        double d0p = d0 + h;
        double d1m = Math.max(0.0, d1 - h);
        double d1p = d1 + h;
        double d2m = Math.max(0.0, d2 - h);
        double d2p = d2 + h;

        double d0_2 = d0 * d0;
        double d1_2 = d1 * d1;
        double d2_2 = d2 * d2;
        double d0m_2 = d0m * d0m;
        double d0p_2 = d0p * d0p;
        double d1m_2 = d1m * d1m;
        double d1p_2 = d1p * d1p;
        double d2m_2 = d2m * d2m;
        double d2p_2 = d2p * d2p;

        int bucket;
        if (currentInterval > 0 && !(h <= 0.0)) {
            int currentBucket;
            // The previous bucket is inferred from the previous interval: with multipliers 1, 2,
            // 4, 8, an interval of 4 maps to bucket 2.
            if (currentInterval <= Math.max(1, nearMul)) currentBucket = 0;
            else if (currentInterval <= Math.max(1, midMul)) currentBucket = 1;
            else if (currentInterval <= Math.max(1, farMul)) currentBucket = 2;
            else currentBucket = 3;

            double d2s = nearestPlayerDistSqr;
            // Inside a band, the mob keeps the lower bucket only if it was already there or
            // nearer. With d0=16 and h=2 the band is 196 to 324, so distSqr 250 gives 0 if the mob
            // was near and 1 otherwise.
            if (d2s <= d0m_2) bucket = 0;
            else if (d2s < d0p_2) bucket = (currentBucket <= 0) ? 0 : 1;
            else if (d2s <= d1m_2) bucket = 1;
            else if (d2s < d1p_2) bucket = (currentBucket <= 1) ? 1 : 2;
            else if (d2s <= d2m_2) bucket = 2;
            else if (d2s < d2p_2) bucket = (currentBucket <= 2) ? 2 : 3;
            else bucket = 3;
        } else {
            if (nearestPlayerDistSqr <= d0_2) bucket = 0;
            else if (nearestPlayerDistSqr <= d1_2) bucket = 1;
            else if (nearestPlayerDistSqr <= d2_2) bucket = 2;
            else bucket = 3;
        }

        // Flooring at 1 turns zero or negative multipliers into every-call intervals.
        return switch (bucket) {
            case 0 -> Math.max(1, nearMul);
            case 1 -> Math.max(1, midMul);
            case 2 -> Math.max(1, farMul);
            default -> Math.max(1, distantMul);
        };
    }

    /**
     * Any Throwable is swallowed and read as not owned, so the mob is throttled normally.
     */
    private static boolean isOwned(Mob mob) {
        try {
            if (!(mob instanceof OwnableEntity own)) return false;
            return own.m_269323_() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reached only when no per-entity override exists for the type.
     */
    private static boolean isBoss(EntityType<?> type) {
        return type == EntityType.f_20496_ || type == EntityType.f_20565_;
    }
}
