// Stand-in for Minecraft's ChunkGenerator: biomes from the biome source; decoration places
// the registered structures' starts and the biomes' features (none by default).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Unlike Minecraft's generator, this class holds only a biome source and leaves placement order to
 * the single decoration method below.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        // Biomes are filled on the calling thread and a completed future is returned, whereas
        // Minecraft runs this work on a background executor.
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                                      ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk);

    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        if (SharedConstants.debugVoidTerrain(pos)) return;
        SectionPos section = SectionPos.of(pos, level.getMinSectionY());
        BlockPos origin = section.origin();
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        BoundingBox writableArea = new BoundingBox(pos.getMinBlockX(), chunk.getMinY(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), chunk.getMaxY(), pos.getMaxBlockZ());
        int index = 0;
        // Unlike Minecraft, which works one decoration step at a time and places that step's
        // structures before its features, every structure start is placed first here, seeded with
        // one running index at step 0.
        for (Structure structure : level.registryAccess().lookupOrThrow(Registries.STRUCTURE)) {
            random.setFeatureSeed(decorationSeed, index++, 0);
            for (StructureStart start : structureManager.startsForStructure(section, structure)) {
                start.placeInChunk(level, structureManager, this, random, writableArea, pos);
            }
        }
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection each : chunk.getSections()) {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) biomes.add(each.getNoiseBiome(x, y, z));
                }
            }
        }
        for (Holder<Biome> biome : biomes) {
            List<List<Holder<PlacedFeature>>> steps = getBiomeGenerationSettings(biome).features();
            for (int step = 0; step < steps.size(); step++) {
                List<Holder<PlacedFeature>> features = steps.get(step);
                for (int feature = 0; feature < features.size(); feature++) {
                    // Features are seeded by their position in each biome's own list, not by a
                    // sorted order shared across all biomes as in Minecraft.
                    random.setFeatureSeed(decorationSeed, feature, step);
                    features.get(feature).value().place(level, this, random, origin);
                }
            }
        }
    }

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                                      RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos);
}
