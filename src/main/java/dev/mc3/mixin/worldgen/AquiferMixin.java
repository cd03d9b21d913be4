/*
 * Mixin into NoiseBasedAquifer that decides at construction, from minBlockY and yBlockSize,
 * whether anchor keys need wide packing. It then routes the anchor packing in computeSubstance
 * through CubicAquiferAnchorKeys. It also routes the coordinate decoding in computeSubstance and
 * getAquiferStatus through the same class. Every pack and unpack receives the same flag and the
 * same minimum grid coordinates, so keys written and keys read follow one layout.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.CubicAquiferAnchorKeys;
import dev.mc3.worldgen.CubicAquiferAnchors;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class AquiferMixin {
   @Shadow @Final private int minGridX;
   @Shadow @Final private int minGridY;
   @Shadow @Final private int minGridZ;
   /**
    * Set once when the constructor returns and read by every redirect below, so packing and
    * unpacking always agree on the layout.
    */
   @Unique private boolean mc3$wideAnchorKeys;

   @Inject(method = "<init>", at = @At("RETURN"))
   private void mc3$detectWideAnchorKeys(final NoiseChunk noiseChunk, final ChunkPos pos, final NoiseRouter router,
                                        final PositionalRandomFactory positionalRandomFactory, final int minBlockY,
                                        final int yBlockSize, final Aquifer.FluidPicker globalFluidPicker,
                                        final CallbackInfo ci) {
      // Decided per aquifer instance from its vertical extent, so different noise chunks may use
      // different layouts.
      this.mc3$wideAnchorKeys = CubicAquiferAnchors.needsWidePacking(minBlockY, yBlockSize);
   }

   @Redirect(
      method = "computeSubstance",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong(III)J")
   )
   private long mc3$packAnchor(final int x, final int y, final int z) {
      // Replaces the static BlockPos.asLong(x, y, z) call in computeSubstance, handing over all
      // three grid minimums along with the coordinates.
      return CubicAquiferAnchorKeys.pack(this.mc3$wideAnchorKeys, this.minGridX, this.minGridY, this.minGridZ, x, y, z);
   }

   @Redirect(
      method = {"computeSubstance", "getAquiferStatus"},
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getX(J)I")
   )
   private int mc3$anchorX(final long location) {
      // X needs only minGridX, so each axis decodes independently of the other two.
      return CubicAquiferAnchorKeys.getX(this.mc3$wideAnchorKeys, this.minGridX, location);
   }

   @Redirect(
      method = {"computeSubstance", "getAquiferStatus"},
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getY(J)I")
   )
   private int mc3$anchorY(final long location) {
      // Y decoding uses minGridY, which matters when the wide layout is chosen for tall aquifer
      // ranges.
      return CubicAquiferAnchorKeys.getY(this.mc3$wideAnchorKeys, this.minGridY, location);
   }

   @Redirect(
      method = {"computeSubstance", "getAquiferStatus"},
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getZ(J)I")
   )
   private int mc3$anchorZ(final long location) {
      // Z decoding mirrors X, using minGridZ.
      return CubicAquiferAnchorKeys.getZ(this.mc3$wideAnchorKeys, this.minGridZ, location);
   }
}
