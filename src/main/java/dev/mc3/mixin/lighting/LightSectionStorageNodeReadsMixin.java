/*
 * Every call that decodes a packed block position inside the three light section storages is sent
 * to CubicLightNodes instead of the vanilla SectionPos and BlockPos helpers. The affected calls
 * are section lookup, flat index, the X, Y and Z reads, and the walk over the section and its
 * neighbours. Each redirect asks the storage for its codec on every call and passes it along with
 * the node.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import net.minecraft.world.level.lighting.BlockLightSectionStorage;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Node reads of the light storages, through the codec LayerLightSectionStorageMixin chose for the storage. */
@Mixin({LayerLightSectionStorage.class, BlockLightSectionStorage.class, SkyLightSectionStorage.class})
public abstract class LightSectionStorageNodeReadsMixin {
   // The cast goes through Object because this mixin class does not itself declare
   // CubicLightNodeAccess. The target storage must implement it at runtime, or every redirected
   // read throws ClassCastException.
   @Unique
   private CubicLightNodes.Codec mc3$codec() {
      return ((CubicLightNodeAccess) (Object) this).mc3$lightNodeCodec();
   }

   // Method "*" matches every method of each target storage that calls
   // SectionPos.blockToSection(long), so all such section lookups decode with the codec.
   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
   private long mc3$nodeSection(final long node) {
      return CubicLightNodes.blockToSection(this.mc3$codec(), node);
   }

   // The flat index must come from the same codec as the section lookup, so that both reads agree
   // on one node.
   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getFlatIndex(J)J"))
   private long mc3$flattenNode(final long node) {
      return CubicLightNodes.getFlatIndex(this.mc3$codec(), node);
   }

   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getX(J)I"))
   private int mc3$nodeX(final long node) {
      return CubicLightNodes.getX(this.mc3$codec(), node);
   }

   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getY(J)I"))
   private int mc3$nodeY(final long node) {
      return CubicLightNodes.getY(this.mc3$codec(), node);
   }

   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getZ(J)I"))
   private int mc3$nodeZ(final long node) {
      return CubicLightNodes.getZ(this.mc3$codec(), node);
   }

   // The consumer gets each section key that CubicLightNodes derives from the node with the codec,
   // rather than keys from vanilla's own packing.
   @Redirect(
      method = "*",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;aroundAndAtBlockPos(JLit/unimi/dsi/fastutil/longs/LongConsumer;)V")
   )
   private void mc3$nodeSections(final long node, final LongConsumer sections) {
      CubicLightNodes.aroundAndAtBlockPos(this.mc3$codec(), node, sections);
   }
}
