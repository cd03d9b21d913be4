/*
 * Runs a generator's configured carvers against one cube-carving chunk, replaying vanilla's
 * start-chunk selection over every source chunk in range. The canyon carver is rerouted to a
 * cube-aware implementation. apply builds one carving context, biome manager and mask for the
 * chunk. It then reseeds a shared random per source chunk and carver before each start test, and
 * hands starting carvers to carveWithCubeSemantics.
 */
package dev.mc3.worldgen;

import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

final class CubeCarver {
    /**
     * Radius in chunks around the target, so 17 by 17 source chunks are checked.
     */
    private static final int SOURCE_RANGE = 8;

    private CubeCarver() {}

    /**
     * Needs the chunk's noise chunk to exist already, because its aquifer and the carving context
     * both come from it. Each source chunk's carver list comes from the biome sampled at that
     * chunk's minimum corner.
     */
    static void apply(NoiseBasedChunkGenerator generator, RegistryAccess registries,
                      LayerHeightAccessor logicalHeight, NoiseGeneratorSettings settings,
                      RandomState randomState, long worldSeed, long biomeZoomSeed,
                      CubeCarvingProtoChunk chunk) {
        // The factory only throws, so this call returns an existing noise chunk and fails fast if
        // the noise stage has not run.
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(ignored -> {
            throw new IllegalStateException("Cube carvers require the preceding noise stage");
        });
        Aquifer aquifer = noiseChunk.aquifer();
        CarvingContext context = new CarvingContext(generator, registries, logicalHeight, noiseChunk,
                randomState, settings.surfaceRule());
        // One mask spans the chunk's full height and is shared by every carver and source chunk,
        // so later carvers see cells carved by earlier ones.
        CubeCarvingMask mask = new CubeCarvingMask(chunk.getMinY(), chunk.getHeight());
        BiomeManager biomeManager = new BiomeManager((x, y, z) -> generator.getBiomeSource()
                .getNoiseBiome(x, y, z, randomState.sampler()), biomeZoomSeed);
        // The zero seed is never used for carving: setLargeFeatureSeed reseeds the random before
        // every start test.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        ChunkPos target = chunk.getPos();
        // Every source chunk within carver range may start a carver reaching the target.
        for (int offsetX = -SOURCE_RANGE; offsetX <= SOURCE_RANGE; offsetX++) {
            for (int offsetZ = -SOURCE_RANGE; offsetZ <= SOURCE_RANGE; offsetZ++) {
                ChunkPos source = new ChunkPos(target.x() + offsetX, target.z() + offsetZ);
                // Biome is sampled at quart Y 0 of the source chunk's corner, so the carver list
                // does not depend on the target cube's height.
                Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                        QuartPos.fromBlock(source.getMinBlockX()), 0,
                        QuartPos.fromBlock(source.getMinBlockZ()), randomState.sampler());
                BiomeGenerationSettings generationSettings = generator.getBiomeGenerationSettings(biome);
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carverHolder : generationSettings.getCarvers()) {
                    ConfiguredWorldCarver<?> carver = carverHolder.value();
                    // The seed mixes the world seed plus the carver's position in the list with
                    // the source chunk. A carver's start decision therefore depends only on where
                    // it is listed and which source chunk it is in. Reordering a biome's carvers
                    // changes which ones start.
                    random.setLargeFeatureSeed(worldSeed + index, source.x(), source.z());
                    if (carver.isStartChunk(random)) {
                        carve(carver, context, chunk, biomeManager, random, aquifer, source, mask);
                    }
                    // Advances even when the carver did not start, keeping later carvers' seeds
                    // tied to their list position.
                    index++;
                }
            }
        }
    }

    /**
     * Adapts the biome manager into the position-to-biome function the carvers expect.
     */
    private static void carve(ConfiguredWorldCarver<?> carver, CarvingContext context,
                              ProtoChunk chunk,
                              BiomeManager biomeManager, WorldgenRandom random,
                              Aquifer aquifer, ChunkPos source, CubeCarvingMask mask) {
        carveWithCubeSemantics(carver, context, chunk, biomeManager::getBiome, random, aquifer,
                source, mask);
    }

    /**
     * Returns true whenever the canyon branch runs. For any other carver it returns that carver's
     * own result. It returns false only on debug void terrain or when a non-canyon carver reports
     * no change.
     */
    static boolean carveWithCubeSemantics(ConfiguredWorldCarver<?> carver,
                                           CarvingContext context,
                                           ChunkAccess chunk,
                                           Function<BlockPos, Holder<Biome>> biomeGetter,
                                           RandomSource random,
                                           Aquifer aquifer,
                                           ChunkPos source,
                                           CarvingMask mask) {
        // Debug void terrain carves nothing.
        if (SharedConstants.debugVoidTerrain(chunk.getPos())) {
            return false;
        }
        // Identity check against the registered canyon carver. Modded canyon-like carvers take the
        // default path.
        if (carver.worldCarver() == WorldCarver.CANYON) {
            if (carver.config() instanceof CanyonCarverConfiguration canyonConfig) {
                // The cube variant receives the same arguments as the vanilla call, so the mask
                // and aquifer are shared exactly as they would be.
                CubeCanyonWorldCarver.INSTANCE.carve(context, canyonConfig, chunk,
                        biomeGetter, random, aquifer, source, mask);
                return true;
            }
            // A canyon carver whose config is not a canyon configuration cannot be rerouted, so it
            // stops generation instead of carving with vanilla semantics.
            throw new IllegalStateException("Vanilla canyon carver has unexpected configuration "
                    + carver.config());
        }
        // All other carvers run unchanged.
        return carver.carve(context, chunk, biomeGetter, random, aquifer, source, mask);
    }
}
