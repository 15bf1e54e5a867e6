/*
 * Gates each call to ServerLevel.tickChunk on RegionalTpsService and records the chunks that are
 * allowed to tick.
 */
package org.braretec.wmb.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.wmb.regional.RegionalTpsService;

@Mixin(ServerLevel.class)
public class ServerLevelMixin {
    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void wmb$gateRandomTicks(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        ServerLevel level = (ServerLevel)(Object)this;
        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        // Gate random ticks per region
        if (!RegionalTpsService.allowRegionTick(level, cx, cz, true)) {
            // Cancelling at head skips the whole tickChunk call, and skipped chunks are not
            // recorded.
            ci.cancel();
            return;
        }
        // Track scheduled chunk tick for priority estimation
        BlockPos center = new BlockPos((cx<<4)+8, level.m_141937_()+1, (cz<<4)+8);
        RegionalTpsService.recordScheduledTick(level, center);
    }
}
