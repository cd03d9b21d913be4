/*
 * Gives each light section storage a node codec chosen once at construction: the scoped codec when
 * the level's build range leaves vanilla's packed Y range, and the vanilla codec otherwise. The
 * light engines read it through CubicLightNodeAccess.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.api.Cubic;
import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LayerLightSectionStorage.class)
public abstract class LayerLightSectionStorageMixin implements CubicLightNodeAccess {
   /**
    * The vanilla constructor assigns this field, so it can be read only once that constructor has
    * run.
    */
   @Shadow @Final protected LightChunkGetter chunkSource;
   /**
    * The initializer's vanilla codec is overwritten when the constructor returns.
    */
   @Unique private CubicLightNodes.Codec mc3$lightNodeCodec = CubicLightNodes.vanilla();

   /**
    * Injecting at RETURN ensures chunkSource is already assigned when it is read.
    */
   @Inject(method = "<init>", at = @At("RETURN"))
   private void mc3$chooseLightNodeCodec(final CallbackInfo ci) {
      // The storage is built with its level's chunk source, before the generator can be asked
      this.mc3$lightNodeCodec = Cubic.hasCubicBuildRange(this.chunkSource.getLevel())
         ? CubicLightNodes.scoped()
         : CubicLightNodes.vanilla();
   }

   @Override
   public CubicLightNodes.Codec mc3$lightNodeCodec() {
      return this.mc3$lightNodeCodec;
   }
}
