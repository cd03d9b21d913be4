/*
 * Mixin into LightEngine that takes a cubic light-node codec from the section storage at
 * construction. It exposes that codec, the chunk source and the storage through the two access
 * interfaces. It brackets checkBlock, getLightValue and runLightUpdates with
 * CubicLightNodes.beginUse/endUse. Inside the first two, BlockPos.asLong calls for in-domain
 * positions are swapped for the codec's packing. After a lookup or an update drain,
 * CubicLightNodes is asked to clear node state, with hasLightWork supplied as the idle test.
 */
package dev.mc3.mixin.lighting;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;
import dev.mc3.lighting.LightEngineFieldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightEngine.class)
public abstract class LightEngineCubicNodesMixin implements CubicLightNodeAccess, LightEngineFieldAccess {
   @Shadow @Final protected LightChunkGetter chunkSource;
   @Shadow @Final protected LayerLightSectionStorage<?> storage;
   /**
    * Starts as the vanilla codec and is replaced once the constructor returns, so any call made
    * during construction sees vanilla packing.
    */
   @Unique private CubicLightNodes.Codec mc3$lightNodeCodec = CubicLightNodes.vanilla();

   @Shadow public abstract boolean hasLightWork();

   @Inject(method = "<init>", at = @At("RETURN"))
   private void mc3$detectCubicLightNodes(final CallbackInfo ci) {
      // The storage must implement CubicLightNodeAccess, otherwise this cast throws
      // ClassCastException when the engine is built.
      this.mc3$lightNodeCodec = ((CubicLightNodeAccess) this.storage).mc3$lightNodeCodec();
   }

   @Override
   public CubicLightNodes.Codec mc3$lightNodeCodec() {
      return this.mc3$lightNodeCodec;
   }

   @Override
   public LightChunkGetter mc3$chunkSource() {
      return this.chunkSource;
   }

   @Override
   public LayerLightSectionStorage<?> mc3$lightStorage() {
      return this.storage;
   }

   @WrapMethod(method = "checkBlock")
   private void mc3$keepCheckedNodeAlive(final BlockPos pos, final Operation<Void> original) {
      CubicLightNodes.beginUse(this.mc3$lightNodeCodec);
      // The try/finally pairs every beginUse with an endUse, even when the wrapped vanilla method
      // throws.
      try {
         original.call(pos);
      } finally {
         CubicLightNodes.endUse(this.mc3$lightNodeCodec);
      }
   }

   @WrapMethod(method = "getLightValue")
   private int mc3$keepLookupNodeAlive(final BlockPos pos, final Operation<Integer> original) {
      final int result;
      CubicLightNodes.beginUse(this.mc3$lightNodeCodec);
      try {
         result = original.call(pos);
      } finally {
         CubicLightNodes.endUse(this.mc3$lightNodeCodec);
      }
      // Runs after endUse, outside the bracketed region, and only for a lookup that completed
      // without throwing.
      CubicLightNodes.clearOversizedIfIdle(this.mc3$lightNodeCodec, this::hasLightWork);
      return result;
   }

   @WrapMethod(method = "runLightUpdates")
   private int mc3$clearDrainedNodeScope(final Operation<Integer> original) {
      final int count;
      CubicLightNodes.beginUse(this.mc3$lightNodeCodec);
      try {
         count = original.call();
      } finally {
         CubicLightNodes.endUse(this.mc3$lightNodeCodec);
      }
      // A full drain is followed by clearIfIdle, while single lookups use the narrower
      // clearOversizedIfIdle.
      CubicLightNodes.clearIfIdle(this.mc3$lightNodeCodec, this::hasLightWork);
      return count;
   }

   /**
    * Only asLong calls inside checkBlock and getLightValue are redirected, so the keys they build
    * match the codec the storage uses.
    */
   @Redirect(
      method = {"checkBlock", "getLightValue"},
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong()J")
   )
   private long mc3$packEntryNode(final BlockPos pos) {
      // Positions outside the cubic domain keep the vanilla packing
      if (!CubicLightNodes.isInDomain(pos.getX(), pos.getY(), pos.getZ())) {
         return pos.asLong();
      }
      return CubicLightNodes.asLong(this.mc3$lightNodeCodec, pos);
   }
}
