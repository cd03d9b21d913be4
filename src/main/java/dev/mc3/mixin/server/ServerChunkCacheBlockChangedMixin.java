/*
 * At the head of ServerChunkCache.blockChanged, the level and position are passed to
 * CubeTracking.blockChanged. Nothing is cancelled, so vanilla's own recording of the change still
 * runs afterwards.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubeTracking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A block change that vanilla records for its chunk's players is sent again in its cube. */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheBlockChangedMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void mc3$resendChangedCube(BlockPos pos, CallbackInfo ci) {
        // This runs for every block change reported here, before vanilla decides which players
        // should hear of it.
        CubeTracking.blockChanged(level, pos);
    }
}
