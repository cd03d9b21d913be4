/*
 * Inside NoiseBasedChunkGenerator.applyCarvers, each call to ConfiguredWorldCarver.carve goes to
 * LayerCarverContext.carve instead. It receives the carver and the same arguments as the original
 * call. Its boolean is what applyCarvers gets back from the call site.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerCarverContext;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorCarverMixin {
   /**
    * A Redirect replaces the call itself, so any carving on this path happens only if
    * LayerCarverContext.carve performs it.
    */
   @Redirect(
      method = "applyCarvers",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/carver/ConfiguredWorldCarver;carve(Lnet/minecraft/world/level/levelgen/carver/CarvingContext;Lnet/minecraft/world/level/chunk/ChunkAccess;Ljava/util/function/Function;Lnet/minecraft/util/RandomSource;Lnet/minecraft/world/level/levelgen/Aquifer;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/chunk/CarvingMask;)Z")
   )
   private boolean mc3$carveInLayerContext(final ConfiguredWorldCarver<?> carver, final CarvingContext context,
                                          final ChunkAccess chunk, final Function<BlockPos, Holder<Biome>> biomeGetter,
                                          final RandomSource random, final Aquifer aquifer, final ChunkPos source,
                                          final CarvingMask mask) {
      // The carver, the receiver of the original call, comes first, followed by every original
      // argument in order: context, chunk, biome lookup, random, aquifer, source position and
      // mask.
      return LayerCarverContext.carve(carver, context, chunk, biomeGetter, random, aquifer, source, mask);
   }
}
