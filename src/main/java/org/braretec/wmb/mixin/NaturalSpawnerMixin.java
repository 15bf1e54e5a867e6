/*
 * Replaces the position picked by getRandomPosWithin on server levels when async spawning is
 * enabled, using whatever AsyncSpawnManager.nextOrRandom returns for the chunk. Client levels, or
 * a disabled setting, let the vanilla method run.
 */
package org.braretec.wmb.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.spawn.AsyncSpawnManager;

@Mixin(NaturalSpawner.class)
public class NaturalSpawnerMixin {

    @Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
    private static void wmb$randomPosAsync(Level level, LevelChunk chunk, CallbackInfoReturnable<BlockPos> cir) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!WmbConfig.get().asyncSpawn.enabled) return;

        BlockPos pos = AsyncSpawnManager.nextOrRandom(serverLevel, chunk);
        // Setting the value and cancelling skips the vanilla body, so its own random pick is never
        // computed on this path.
        cir.setReturnValue(pos);
        cir.cancel();
    }
}
