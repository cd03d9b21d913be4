/*
 * Three head injections on NaturalSpawner. For a server level, the random spawn position comes
 * from CubicNaturalSpawning when it returns one. In a cubic level, the distance check is forced
 * false unless the position has both a referenced resident spawn envelope and authoritative cube
 * light; when both hold, vanilla's distance rules still decide. The nether fortress bounds check
 * is decided wholly by CubicNaturalSpawning when the generator is a LayeredChunkGenerator.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubicNaturalSpawning;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Natural spawning in cubic levels draws on resident cubes; other levels stay vanilla. */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {
    @Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
    private static void mc3$randomCubicPosition(Level level, LevelChunk chunk, CallbackInfoReturnable<BlockPos> cir) {
        // Levels that are not server levels never reach the cubic picker.
        if (level instanceof ServerLevel serverLevel) {
            BlockPos pos = CubicNaturalSpawning.randomPosition(serverLevel, chunk);
            // A null result leaves the return value unset, so vanilla's own position pick runs.
            if (pos != null) {
                cir.setReturnValue(pos);
            }
        }
    }

    @Inject(method = "isRightDistanceToPlayerAndSpawnPoint", at = @At("HEAD"), cancellable = true)
    private static void mc3$requireResidentCubes(ServerLevel level, ChunkAccess chunk, BlockPos.MutableBlockPos pos,
                                                 double distance, CallbackInfoReturnable<Boolean> cir) {
        // The && short-circuits, so the light check runs only once the envelope check has passed.
        // Failing either one refuses the spawn.
        if (Cubic.isCubic(level) && !(CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos)
                && CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos))) {
            // A false here ends the check before vanilla's player and spawn-point distance tests.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isInNetherFortressBounds", at = @At("HEAD"), cancellable = true)
    private static void mc3$cubicNetherFortress(BlockPos pos, ServerLevel level, MobCategory category,
                                                StructureManager structureManager, CallbackInfoReturnable<Boolean> cir) {
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator) {
            // The result is always set for a layered generator, even when it is false, so
            // vanilla's fortress check never runs for such levels.
            cir.setReturnValue(CubicNaturalSpawning.isInNetherFortressBoundsIfLoaded(
                    pos, level, category, structureManager, generator));
        }
    }
}
