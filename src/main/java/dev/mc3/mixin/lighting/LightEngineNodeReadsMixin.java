/*
 * Reroutes the block and sky light engines' packing and unpacking of block-position longs,
 * neighbour stepping, and section mapping to CubicLightNodes, using the codec the engine exposes
 * through CubicLightNodeAccess. Every redirect except the two direction ones uses method="*", so
 * it covers every matching call in any method of both engine classes. That keeps each packed node
 * readable by every later decode. The two direction redirects replace, only in propagateIncrease
 * and propagateDecrease, the full direction table with the directions the codec allows from the
 * current node.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Every node the block and sky engines pack, decode, step or map to its section goes through the
 * engine's codec, which LightEngineCubicNodesMixin took from the storage.
 */
@Mixin({BlockLightEngine.class, SkyLightEngine.class})
public abstract class LightEngineNodeReadsMixin {
   // This is this class's own copy of all six directions, in enum order: down, up, north, south,
   // west, east. It is passed as the candidate set to be filtered.
   @Unique private static final Direction[] MC3$PROPAGATION_DIRECTIONS = Direction.values();

   @Unique
   private CubicLightNodes.Codec mc3$codec() {
      // The cast goes through Object because the mixin class does not declare the interface
      // itself. The codec is looked up on every call rather than cached here.
      return ((CubicLightNodeAccess) (Object) this).mc3$lightNodeCodec();
   }

   // Covers packing a node from separate x, y and z values.
   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong(III)J"))
   private long mc3$packNode(final int x, final int y, final int z) {
      return CubicLightNodes.asLong(this.mc3$codec(), x, y, z);
   }

   // Covers packing a BlockPos instance, such as a light source's position.
   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong()J"))
   private long mc3$packSourceNode(final BlockPos pos) {
      return CubicLightNodes.asLong(this.mc3$codec(), pos);
   }

   // Each of the three coordinate reads decodes with the same codec that packed the node.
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

   // Stepping a packed node one block in a direction also goes through the codec, so the result
   // stays in the codec's layout.
   @Redirect(
      method = "*",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;offset(JLnet/minecraft/core/Direction;)J")
   )
   private long mc3$stepNode(final long node, final Direction direction) {
      return CubicLightNodes.offset(this.mc3$codec(), node, direction);
   }

   // Maps a packed node to its packed section, following the codec's layout.
   @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
   private long mc3$nodeSection(final long node) {
      return CubicLightNodes.blockToSection(this.mc3$codec(), node);
   }

   @Redirect(
      method = "*",
      at = @At(
         value = "INVOKE",
         target = "Lnet/minecraft/core/BlockPos$MutableBlockPos;set(J)Lnet/minecraft/core/BlockPos$MutableBlockPos;"
      )
   )
   private BlockPos.MutableBlockPos mc3$decodeNode(final BlockPos.MutableBlockPos pos, final long node) {
      // Decodes the node into the mutable position and returns it, as the replaced call does, so
      // chained calls keep working.
      return CubicLightNodes.set(this.mc3$codec(), pos, node);
   }

   // The handler's parameters are propagateIncrease's own arguments, which the field redirect
   // receives. This lets it filter by fromNode.
   @Redirect(
      method = "propagateIncrease",
      at = @At(
         value = "FIELD",
         target = "PROPAGATION_DIRECTIONS:[Lnet/minecraft/core/Direction;",
         opcode = Opcodes.GETSTATIC
      )
   )
   private Direction[] mc3$increaseDirections(final long fromNode, final long increaseData, final int fromLevel) {
      // The vanilla direction loop then iterates only over the returned directions, rather than
      // all six.
      return CubicLightNodes.validOffsetDirections(this.mc3$codec(), fromNode, MC3$PROPAGATION_DIRECTIONS);
   }

   @Redirect(
      method = "propagateDecrease",
      at = @At(
         value = "FIELD",
         target = "PROPAGATION_DIRECTIONS:[Lnet/minecraft/core/Direction;",
         opcode = Opcodes.GETSTATIC
      )
   )
   private Direction[] mc3$decreaseDirections(final long fromNode, final long decreaseData) {
      // This works the same way as the increase case, using propagateDecrease's arguments.
      return CubicLightNodes.validOffsetDirections(this.mc3$codec(), fromNode, MC3$PROPAGATION_DIRECTIONS);
   }
}
