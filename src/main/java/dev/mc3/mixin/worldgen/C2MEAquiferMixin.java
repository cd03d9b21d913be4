/*
 * Replaces getAquiferStatus at its head, so the vanilla body never runs. A cached FluidStatus is
 * returned as is. Otherwise the precomputed anchor long is read from aquiferLocationCache, and Y
 * is recovered through C2MEAquiferAnchors.decodeY using the cache index and grid dimensions. X and
 * Z come from vanilla BlockPos decoding. The computed status is stored in aquiferCache before
 * being returned.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.C2MEAquiferAnchors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Aquifer.NoiseBasedAquifer.class, priority = 1000)
public abstract class C2MEAquiferMixin {
   @Shadow @Final private Aquifer.FluidStatus[] aquiferCache;
   @Shadow @Final private long[] aquiferLocationCache;
   @Shadow @Final private int minGridY;
   @Shadow @Final private int gridSizeX;
   @Shadow @Final private int gridSizeZ;

   @Shadow protected abstract Aquifer.FluidStatus computeFluid(int x, int y, int z);

   @Inject(method = "getAquiferStatus", at = @At("HEAD"), cancellable = true)
   private void mc3$computeStatusWithFullAnchorY(final int index, final CallbackInfoReturnable<Aquifer.FluidStatus> cir) {
      final Aquifer.FluidStatus cached = this.aquiferCache[index];
      if (cached != null) {
         // Setting a return value on this cancellable injection ends the method with the cached
         // status.
         cir.setReturnValue(cached);
         return;
      }

      final long location = this.aquiferLocationCache[index];
      // Long.MAX_VALUE is treated as an empty slot; computing from it would produce a wrong
      // anchor, so it fails loudly instead.
      if (location == Long.MAX_VALUE) {
         throw new IllegalStateException("C2ME aquifer compatibility expected a precomputed anchor at cache index " + index);
      }

      // Y comes from the index and grid shape, not from the packed long, while X and Z on the next
      // line still use the long's vanilla bit layout.
      final int y = C2MEAquiferAnchors.decodeY(
         index,
         this.aquiferLocationCache.length,
         this.minGridY,
         this.gridSizeX,
         this.gridSizeZ,
         location
      );
      final Aquifer.FluidStatus status = this.computeFluid(BlockPos.getX(location), y, BlockPos.getZ(location));
      // Writing the result back means the next call with this index takes the cached branch above.
      this.aquiferCache[index] = status;
      cir.setReturnValue(status);
   }
}
