package org.braretec.wmb.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.braretec.wmb.dab.DabPolicy;

/**
 * Public API façade for integrating with WMB.
 * Provides allowlist/denylist and scheduling hints for server-side logic.
 */
public final class WmbApi {
    private WmbApi() {}

    // Registry of exempt entity types by registry key string (e.g., "minecraft:villager").
    private static final Set<String> EXEMPT_TYPES = ConcurrentHashMap.newKeySet();
    // Registry of high priority entity types (advisory only).
    private static final Set<String> HIGH_PRIORITY_TYPES = ConcurrentHashMap.newKeySet();
    // One-shot immediate tick requests. Value is not meaningful; presence implies a request.
    private static final Map<Mob, Boolean> FORCE_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * When the registry lookup gives no key, this falls back to the type's string form, so such
     * types can still be marked under that string.
     */
    private static String keyOf(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        return key != null ? key.toString() : String.valueOf(type);
    }

    // ----- Allow/deny -----
    public static void markExempt(EntityType<?> type) { EXEMPT_TYPES.add(keyOf(type)); }
    public static void unmarkExempt(EntityType<?> type) { EXEMPT_TYPES.remove(keyOf(type)); }
    public static boolean isExempt(EntityType<?> type) { return EXEMPT_TYPES.contains(keyOf(type)); }

    // ----- Priority hints (advisory) -----
    public static void markHighPriority(EntityType<?> type) { HIGH_PRIORITY_TYPES.add(keyOf(type)); }
    public static void unmarkHighPriority(EntityType<?> type) { HIGH_PRIORITY_TYPES.remove(keyOf(type)); }
    public static boolean isHighPriority(EntityType<?> type) { return HIGH_PRIORITY_TYPES.contains(keyOf(type)); }

    // ----- Scheduling hints -----
    /**
     * Request the next tick to run at full cadence for this mob.
     */
    public static void requestImmediateTick(Mob mob) { if (mob != null) FORCE_TICK.put(mob, Boolean.TRUE); }

    /**
     * One-time check used by core hooks to see if an immediate tick was requested.
     * Not intended for general mod use.
     */
    public static boolean consumeImmediateTick(Mob mob) {
        if (mob == null) return false;
        // Removing the entry makes the request one-shot: repeated requestImmediateTick calls
        // before a consume collapse into a single true. The map holds keys weakly, so a mob that
        // is garbage collected drops its pending request.
        return FORCE_TICK.remove(mob) != null;
    }

    /**
     * Return the effective DAB interval that would be applied to this mob at run time.
     * Only a hint; returns 1 outside a server level.
     */
    public static int getDabInterval(Mob mob) {
        if (mob.m_9236_() instanceof ServerLevel level) {
            // Squared distance to the nearest player in the level.
            double distSqr = Double.POSITIVE_INFINITY;
            // With no players in the level the distance stays positive infinity and is passed to
            // DabPolicy as is.
            for (ServerPlayer p : level.m_6907_()) {
                double d2 = p.m_20280_(mob);
                if (d2 < distSqr) distSqr = d2;
            }
            // All players are scanned on every call, so the cost grows with the player count.
            return DabPolicy.computeInterval(mob, distSqr);
        }
        return 1;
    }
}
