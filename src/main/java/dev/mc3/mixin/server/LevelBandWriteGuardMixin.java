/*
 * Cancels Level.setBlock at its head whenever BandGenerationMutationGuard.admitsLevelWrite refuses
 * the position, and answers false to the caller. Admitted writes pass on to vanilla untouched.
 */
package dev.mc3.mixin.server;

import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses live-level writes that band generation on this thread does not admit. */
@Mixin(Level.class)
public abstract class LevelBandWriteGuardMixin {
   @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
         at = @At("HEAD"), cancellable = true)
   private void mc3$guardBandWrite(final BlockPos pos, final BlockState state, final int flags, final int recursionLeft,
                                   final CallbackInfoReturnable<Boolean> cir) {
      // The hook runs at HEAD, so a refused write changes no state, sends no updates and touches
      // no block entity. The caller only sees false.
      if (!BandGenerationMutationGuard.admitsLevelWrite(pos)) cir.setReturnValue(false);
   }
}
