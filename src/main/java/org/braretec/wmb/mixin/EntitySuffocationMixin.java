package org.braretec.wmb.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.config.WmbConfig;

/**
 * Rate-limits vanilla suffocation checks (isInWall) on the server: while the last check returned false and the
 * entity has barely moved, repeated checks within the configured interval return false without running.
 */
@Mixin(Entity.class)
public abstract class EntitySuffocationMixin {

    @Unique private int wmb$lastSuffoCheckTick = Integer.MIN_VALUE;
    @Unique private boolean wmb$lastSuffoResult = false;
    @Unique private double wmb$lastX = Double.NaN;
    @Unique private double wmb$lastY = Double.NaN;
    @Unique private double wmb$lastZ = Double.NaN;

    /**
     * Cancelled calls leave this hook before the RETURN hook runs. The cached tick and position
     * therefore stay those of the last real check, and a real check runs again once interval ticks
     * have passed, even if the entity is still.
     */
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void wmb$rateLimitIsInWall(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self.m_9236_() instanceof ServerLevel)) return;

        int interval = WmbConfig.get().checks.suffocationInterval;
        if (interval <= 1) return; // disabled

        int now = self.f_19797_;
        int delta = now - wmb$lastSuffoCheckTick;
        boolean hasLast = wmb$lastSuffoCheckTick != Integer.MIN_VALUE;

        if (!hasLast || wmb$lastSuffoResult) {
            return; // cannot skip if no history or last result was true
        }
        // A negative delta means the tick counter is behind the cached tick, and the call falls
        // through to a real check. Movement is measured from the last real check, so slow drift
        // adds up until it passes 0.01 blocks.
        if (delta >= 0 && delta < interval) {
            // Check movement since last check; if moved very little, skip and return last (false)
            double dx = self.m_20185_() - (Double.isNaN(wmb$lastX) ? self.m_20185_() : wmb$lastX);
            double dy = self.m_20186_() - (Double.isNaN(wmb$lastY) ? self.m_20186_() : wmb$lastY);
            double dz = self.m_20189_() - (Double.isNaN(wmb$lastZ) ? self.m_20189_() : wmb$lastZ);
            double moved2 = dx * dx + dy * dy + dz * dz;
            if (moved2 < 1.0E-4) { // ~0.01^2
                cir.setReturnValue(false);
                cir.cancel();
                return;
            }
            // Significant movement: perform the real check this tick
            return;
        }
        // time to check again; let vanilla run
    }

    /**
     * Only real checks reach this point, so the cache always holds a computed result.
     */
    @Inject(method = "isInWall", at = @At("RETURN"))
    private void wmb$cacheIsInWall(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self.m_9236_() instanceof ServerLevel)) return;
        wmb$lastSuffoCheckTick = self.f_19797_;
        wmb$lastSuffoResult = Boolean.TRUE.equals(cir.getReturnValue());
        wmb$lastX = self.m_20185_();
        wmb$lastY = self.m_20186_();
        wmb$lastZ = self.m_20189_();
    }
}
