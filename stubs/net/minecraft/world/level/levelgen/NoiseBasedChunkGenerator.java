// Stand-in for Minecraft's NoiseBasedChunkGenerator: flat. The settings' default block fills every
// position below the sea level, air stays above; the column keeps a NoiseChunk with its aquifer.
// Surfaces are not built; carvers run as configured on the biomes (none by default).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<NoiseBasedChunkGenerator> codec() {
        // Unit codec: it encodes no fields and decodes to this same instance, whereas vanilla's
        // codec carries the biome source and the settings.
        return MapCodec.unit(this);
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    private NoiseChunk createNoiseChunk(ChunkAccess chunk, RandomState randomState) {
        NoiseGeneratorSettings value = settings.value();
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(value.seaLevel(), value.defaultFluid());
        return new NoiseChunk(chunk, randomState, value, (x, y, z) -> sea);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        chunk.getOrCreateNoiseChunk(created -> createNoiseChunk(created, randomState));
        BlockState fill = settings.value().defaultBlock();
        int minY = Math.max(getMinY(), chunk.getMinY());
        int maxY = Math.min(Math.min(getMinY() + getGenDepth(), getSeaLevel()), chunk.getMaxY() + 1);
        for (int y = minY; y < maxY; y++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            for (int z = 0; z < 16; z++) {
                // Writes straight to the sections; vanilla's fill also updates the OCEAN_FLOOR_WG
                // and WORLD_SURFACE_WG heightmaps, which are left untouched here.
                for (int x = 0; x < 16; x++) section.setBlockState(x, y & 15, z, fill, false);
            }
        }
        // Completes at once on the calling thread; vanilla runs the fill on a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
    }

    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
                             StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomes,
                             Blender blender) {
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(created -> createNoiseChunk(created, randomState));
        CarvingContext context = new CarvingContext(this, region.registryAccess(), chunk, noiseChunk, randomState,
                settings.value().surfaceRule());
        CarvingMask mask = new CarvingMask(chunk.getHeight(), chunk.getMinY());
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        ChunkPos target = chunk.getPos();
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                ChunkPos source = new ChunkPos(target.x() + dx, target.z() + dz);
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carver : getBiomeGenerationSettings(biomeSource.getNoiseBiome(
                        QuartPos.fromBlock(source.getMinBlockX()), 0, QuartPos.fromBlock(source.getMinBlockZ()),
                        randomState.sampler())).getCarvers()) {
                    random.setLargeFeatureSeed(seed + index++, source.x(), source.z());
                    if (carver.value().isStartChunk(random)) {
                        carver.value().carve(context, chunk, biomeManager::getBiome, random, noiseChunk.aquifer(), source, mask);
                    }
                }
            }
        }
    }

    /** No mobs are spawned here. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** The top of the flat fill when the heightmap counts the default block, else the level's bottom. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int top = Math.min(Math.min(getMinY() + getGenDepth(), getSeaLevel()), level.getMaxY() + 1);
        return type.isOpaque().test(settings.value().defaultBlock()) && top > Math.max(getMinY(), level.getMinY())
                ? top : level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] states = new BlockState[level.getHeight()];
        int top = Math.min(getMinY() + getGenDepth(), getSeaLevel());
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
            states[y - level.getMinY()] = y >= getMinY() && y < top
                    ? settings.value().defaultBlock() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(level.getMinY(), states);
    }

    /** The stand-in has no noise router to show. */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
    }
}
