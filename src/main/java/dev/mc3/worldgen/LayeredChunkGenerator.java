package dev.mc3.worldgen;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.server.DeferredLayerSlices;
import dev.mc3.server.UnifiedClosureDecoration;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.structure.CubicStructureBounds;
import dev.mc3.worldgen.structure.LayerKey;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * A vertically layered generator: the world's Y axis is split into configured {@link Layer}s,
 * each run by its own noise generator translated by the layer's shift.
 *
 * <p>It serves two drivers. The column driver is vanilla's status pipeline: its steps act on
 * the layers chosen with {@link #selectLayers}; without a choice on every layer, and its
 * decoration step decorates the column's cubes through {@link UnifiedClosureDecoration}, unless
 * the level generates its bands on demand (then the pipeline leaves the layers to the band
 * manager, which chooses one layer at a time). The
 * cube driver works without a server: pristine terrain per aligned batch of four cubes,
 * decoration of a cube span in units, and structure starts per column.</p>
 */
public class LayeredChunkGenerator extends ChunkGenerator {
    /**
     * Pristine terrain is made in aligned batches of this many cubes; terrainBatchMinCubeY and the
     * slot math depend on it.
     */
    static final int BATCH_CUBES = 4;
    private static final Set<Heightmap.Types> GENERATION_HEIGHTMAPS =
            EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);

    private final List<Layer> layers;
    private final int[] allLayers;
    /**
     * Per-thread layer choice set by selectLayers; null means no choice.
     */
    private final ThreadLocal<int @Nullable []> selection = new ThreadLocal<>();
    /**
     * Weak keys so a dropped level's closure can be collected; synchronized because every
     * decorating thread shares the map.
     */
    private final Map<ServerLevel, UnifiedClosureDecoration> closures =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Created from the first registries seen; emptyFullGap throws until then.
     */
    private volatile @Nullable PalettedContainerFactory containers;

    /** Pristine terrain of one cube. */
    public record GeneratedNoiseCube(CubePos position, LevelChunkSection section) {
    }

    /** The FULL product of one cube; {@code layerIndex} is -1 for a cube no layer covers. */
    public record GeneratedFullCube(CubePos position, int layerIndex, LevelChunkSection section,
                                    ShortList postProcessing, byte @Nullable [] skyLight, byte[] blockLight,
                                    List<StoredBlockEntity> blockEntities, List<StoredTick> blockTicks,
                                    List<StoredTick> fluidTicks, ChunkStatus status) {
    }

    /**
     * The cube span one decoration pass targets, its vertical window (span and halo), the
     * feature halo in cubes by placed-feature id, and each selected layer's window.
     */
    public record CubeDecoration(ChunkPos column, int minCubeY, int maxCubeY, int windowMinCubeY,
                                 int windowMaxCubeY, ToIntFunction<@Nullable Identifier> verticalOriginHaloCubes,
                                 Map<Integer, CubeLayerWindow> layerWindows) {
    }

    /** A layer's native-Y part of the decoration window, its pristine heightmaps and where dropped writes go. */
    public record CubeLayerWindow(LayerHeightAccessor window,
                                  LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan,
                                  BiConsumer<BlockPos, BlockState> dropRecorder) {
    }

    /** A start generated by one layer, in world coordinates. */
    public record GeneratedLayeredStart(int layerIndex, StructureStart start, Identifier structure) {
    }

    /** One origin column's decoration, run one unit (a structure start or a placed feature) at a time. */
    public interface DecorationSession extends AutoCloseable {
        /** Runs the next unit; true once nothing remains. */
        boolean runNextUnit();

        /** Drops the remaining units; safe on an unfinished or closed session. */
        @Override
        void close();
    }

    public LayeredChunkGenerator(List<Layer> layers) {
        // The biome source is built from the checked ordering, so an empty or overlapping list
        // throws before any field is set.
        super(new WorldBiomes(ordered(layers)));
        this.layers = List.copyOf(layers);
        // Identity indices 0..n-1, the choice when nothing is selected.
        this.allLayers = new int[layers.size()];
        Arrays.setAll(allLayers, index -> index);
    }

    /** The generator is built from its layers in code, so its codec carries no fields. */
    @Override
    protected MapCodec<LayeredChunkGenerator> codec() {
        return MapCodec.unit(this);
    }

    private static List<Layer> ordered(List<Layer> layers) {
        if (layers.isEmpty()) {
            throw new IllegalArgumentException("A layered generator needs at least one layer");
        }
        for (int index = 1; index < layers.size(); index++) {
            // Each layer must start strictly above the previous top; bands 0..63 then 64..127 are
            // allowed, and gaps between bands too.
            if (layers.get(index).minY() <= layers.get(index - 1).maxY()) {
                throw new IllegalArgumentException("Layers must be ascending and must not overlap: "
                        + layers.get(index - 1).stableKey() + " then " + layers.get(index).stableKey());
            }
        }
        return List.copyOf(layers);
    }

    public List<Layer> layers() {
        return layers;
    }

    /** Ascending indices of the layers whose band covers part of the cube; empty for a gap cube. */
    public List<Integer> layerIndicesForCube(CubePos cube) {
        List<Integer> indices = new ArrayList<>(1);
        for (int index = 0; index < layers.size(); index++) {
            Layer layer = layers.get(index);
            // Overlap against the cube's 16 rows; a cube crossing a band boundary yields both
            // indices.
            if (layer.minY() <= cube.maxBlockY() && layer.maxY() >= cube.minBlockY()) {
                indices.add(index);
            }
        }
        return indices;
    }

    /** The lowest cube Y of the aligned batch of four cubes holding {@code cubeY}. */
    public static int terrainBatchMinCubeY(int cubeY) {
        // floorDiv keeps negative cubes in the right batch: cubeY -1 gives -4, cubeY 5 gives 4.
        return Math.floorDiv(cubeY, BATCH_CUBES) * BATCH_CUBES;
    }

    /**
     * Restricts the column steps on this thread to the given layers until the scope closes,
     * which restores the previous choice.
     */
    public LayerCarverContext.Scope selectLayers(int[] layerIndices) {
        for (int index : layerIndices) {
            // All indices are checked before anything changes, so a bad index leaves the previous
            // choice in place.
            Objects.checkIndex(index, layers.size());
        }
        int[] previous = selection.get();
        // Cloned so the caller may reuse its array without changing the choice.
        selection.set(layerIndices.clone());
        // Scopes must close in reverse order of opening; closing restores the choice seen at
        // opening, or removes the entry when there was none.
        return () -> {
            if (previous == null) {
                selection.remove();
            } else {
                selection.set(previous);
            }
        };
    }

    /** The chosen layers; without a choice every layer, or none where bands are generated on demand. */
    private int[] activeLayers() {
        int[] selected = selection.get();
        if (selected != null) {
            return selected;
        }
        // Under deferred bands an empty choice makes every column step do nothing unless a layer
        // is selected.
        return Mc3Config.get().usesDeferredBands() ? new int[0] : allLayers;
    }

    // ---- cube driver: pristine terrain ----

    /**
     * Pristine terrain (biomes, noise and aquifer, surface, carvers) of the four cubes of
     * {@code cube}'s aligned batch, ascending; air where no layer generates. The sections are
     * shared afterwards and must not be changed.
     */
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(
            Blender blender, RandomState randomState, StructureManager carverStructures, CubePos cube,
            long biomeZoomSeed, long worldSeed) {
        RegistryAccess registries = carverStructures.registryAccess();
        // Resolved on the calling thread so the factory is cached before the async task runs.
        PalettedContainerFactory factory = containers(registries);
        int batchMinCubeY = terrainBatchMinCubeY(cube.y());
        return CompletableFuture.supplyAsync(() -> cubeBatch(blender, randomState, carverStructures, registries,
                factory, new ChunkPos(cube.x(), cube.z()), batchMinCubeY, biomeZoomSeed, worldSeed),
                Util.backgroundExecutor().forName("mc3_cube_terrain"));
    }

    private List<GeneratedNoiseCube> cubeBatch(Blender blender, RandomState randomState, StructureManager structures,
                                               RegistryAccess registries, PalettedContainerFactory factory,
                                               ChunkPos column, int batchMinCubeY, long biomeZoomSeed, long worldSeed) {
        // Every slot starts as air with world biomes, so a cube no layer reaches still has biomes.
        LevelChunkSection[] sections = new LevelChunkSection[BATCH_CUBES];
        for (int slot = 0; slot < BATCH_CUBES; slot++) {
            sections[slot] = worldSection(factory, column, batchMinCubeY + slot, randomState);
        }
        int batchMinY = batchMinCubeY << 4;
        int batchMaxY = batchMinY + BATCH_CUBES * 16 - 1;
        for (int index = 0; index < layers.size(); index++) {
            Layer layer = layers.get(index);
            // The batch clipped to the layer's generated slice; band rows above generationMaxY
            // stay air.
            int fromY = Math.max(batchMinY, layer.minY());
            int toY = Math.min(batchMaxY, layer.generationMaxY());
            if (fromY > toY) {
                continue;
            }
            CubeCarvingProtoChunk chunk = new CubeCarvingProtoChunk(column,
                    sectionRange(layer.generatorY(fromY), layer.generatorY(toY)), factory);
            // Biomes, noise, surface and carvers run in that order, each joined on this worker.
            layer.generator().createBiomes(randomState, blender, structures, chunk).join();
            layer.generator().fillFromNoise(blender, randomState, structures, chunk).join();
            TerrainStageProbe.captureCube(TerrainStageProbe.Stage.NOISE_AQUIFER, index, layer, batchMinCubeY, chunk);
            surface(layer, chunk, randomState, structures, registries, biomeZoomSeed);
            TerrainStageProbe.captureCube(TerrainStageProbe.Stage.SURFACE, index, layer, batchMinCubeY, chunk);
            CubeCarver.apply(layer.generator(), registries, logicalHeight(layer), layer.settings().value(),
                    randomState, worldSeed, biomeZoomSeed, chunk);
            TerrainStageProbe.captureCube(TerrainStageProbe.Stage.CARVERS, index, layer, batchMinCubeY, chunk);
            for (int worldY = fromY; worldY <= toY; worldY++) {
                // The slot is (worldY >> 4) - batchMinCubeY, always 0..3 because fromY and toY lie
                // within the batch.
                copyRow(chunk.getSection(chunk.getSectionIndex(layer.generatorY(worldY))), layer.generatorY(worldY),
                        sections[(worldY >> 4) - batchMinCubeY], worldY);
            }
        }
        List<GeneratedNoiseCube> cubes = new ArrayList<>(BATCH_CUBES);
        for (int slot = 0; slot < BATCH_CUBES; slot++) {
            cubes.add(new GeneratedNoiseCube(CubePos.of(column.x(), batchMinCubeY + slot, column.z()), sections[slot]));
        }
        return List.copyOf(cubes);
    }

    /** The FULL placeholder of a cube no layer covers: air under the world's biomes. */
    public GeneratedFullCube emptyFullGap(CubePos cube, RandomState randomState) {
        PalettedContainerFactory factory = containers;
        if (factory == null) {
            throw new IllegalStateException("Gap cube " + cube + " requested before the generator saw its registries");
        }
        // layerIndex -1 and a null sky light mark the gap; the section still carries world biomes.
        return new GeneratedFullCube(cube, -1, worldSection(factory, new ChunkPos(cube.x(), cube.z()), cube.y(),
                randomState), ShortList.of(), null, CubeGenerationLight.emptyBlockLight(), List.of(), List.of(),
                List.of(), ChunkStatus.FULL);
    }

    private LevelChunkSection worldSection(PalettedContainerFactory factory, ChunkPos column, int cubeY,
                                           RandomState randomState) {
        LevelChunkSection section = new LevelChunkSection(factory);
        fillWorldBiomes(section, column, cubeY, randomState);
        return section;
    }

    private void fillWorldBiomes(LevelChunkSection section, ChunkPos column, int cubeY, RandomState randomState) {
        // Sampled from the layered biome source, so each quart row follows the layer that holds
        // it.
        section.fillBiomesFromNoise(getBiomeSource(), randomState.sampler(), QuartPos.fromBlock(column.getMinBlockX()),
                QuartPos.fromSection(cubeY), QuartPos.fromBlock(column.getMinBlockZ()));
    }

    private PalettedContainerFactory containers(RegistryAccess registries) {
        PalettedContainerFactory known = containers;
        if (known == null) {
            known = PalettedContainerFactory.create(registries);
            containers = known;
        }
        return known;
    }

    // ---- column driver ----

    /** Biomes of the chosen layers' sections; every section when no layer is chosen. */
    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        containers(structureManager.registryAccess());
        int[] selected = selection.get();
        // Without a choice vanilla fills every section from the layered biome source.
        if (selected == null) {
            return super.createBiomes(randomState, blender, structureManager, chunk);
        }
        for (int index : selected) {
            Layer layer = layers.get(index);
            int fromSection = Math.max(chunk.getMinSectionY(), layer.minY() >> 4);
            // Sections from the band bottom to the generated top, clipped to the chunk; rows above
            // generationMaxY get no biomes here.
            int toSection = Math.min(chunk.getMaxSectionY(), layer.generationMaxY() >> 4);
            for (int sectionY = fromSection; sectionY <= toSection; sectionY++) {
                fillWorldBiomes(chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)), chunk.getPos(), sectionY,
                        randomState);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Noise of the chosen layers. Under a selection a layer's slice is stored by generator
     * section ordinal from the layer's first world section (the band merge reads it so);
     * without one, in world Y.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        // Under a selection the slice is not clipped to the chunk, since storage Y is remapped by
        // ordinal rather than kept in world Y.
        boolean byOrdinal = selection.get() != null;
        PalettedContainerFactory factory = containers(structureManager.registryAccess());
        CompletableFuture<ChunkAccess> filled = CompletableFuture.completedFuture(chunk);
        for (int index : activeLayers()) {
            Layer layer = layers.get(index);
            int fromY = byOrdinal ? layer.minY() : Math.max(layer.minY(), chunk.getMinY());
            int toY = byOrdinal ? layer.generationMaxY() : Math.min(layer.generationMaxY(), chunk.getMaxY());
            if (fromY > toY) {
                continue;
            }
            ProtoChunk work = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY,
                    sectionRange(layer.generatorY(fromY), layer.generatorY(toY)), factory, null);
            IntUnaryOperator storageY = byOrdinal ? worldY -> DeferredLayerSlices.generatedStorageY(worldY,
                    layer.minY(), layer.generationMinY(), layer.shift()) : worldY -> worldY;
            // Layers are chained, so their copies into the shared chunk never run at the same
            // time.
            filled = filled.thenCompose(ignored -> layer.generator().fillFromNoise(blender, randomState,
                    structureManager, work)).thenApply(generated -> {
                copyRows(generated, layer::generatorY, chunk, storageY, fromY, toY);
                return chunk;
            });
        }
        return filled.thenApply(done -> {
            TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.NOISE_AQUIFER, done);
            return done;
        });
    }

    /** Surface of the chosen layers over a world-Y column, each in its native Y. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
        RegistryAccess registries = region.registryAccess();
        // The zoom seed is derived from the region seed as vanilla does.
        long biomeZoomSeed = BiomeManager.obfuscateSeed(region.getSeed());
        for (int index : activeLayers()) {
            Layer layer = layers.get(index);
            ProtoChunk work = nativeCopy(chunk, layer, randomState, containers(registries));
            if (work != null) {
                // Copied rows carry no heightmaps, so the generation heightmaps are primed before
                // the surface reads them.
                Heightmap.primeHeightmaps(work, GENERATION_HEIGHTMAPS);
                surface(layer, work, randomState, structureManager, registries, biomeZoomSeed);
                copyBack(work, layer, chunk);
            }
        }
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.SURFACE, chunk);
    }

    /** Carvers of the chosen layers over a world-Y column, each in its native Y with cube semantics. */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        for (int index : activeLayers()) {
            Layer layer = layers.get(index);
            ProtoChunk work = nativeCopy(chunk, layer, randomState, containers(region.registryAccess()));
            if (work != null) {
                // The carver context is entered only around this layer's carvers.
                try (LayerCarverContext.Scope ignored = LayerCarverContext.enter()) {
                    layer.generator().applyCarvers(region, seed, randomState, biomeManager, structureManager, work);
                }
                copyBack(work, layer, chunk);
            }
        }
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.CARVERS, chunk);
    }

    /**
     * Decorates the column's cubes through the level's unified closures and harvests them into it;
     * nothing where bands are generated on demand.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        containers(level.registryAccess());
        // An empty choice, as under deferred bands without a selection, decorates nothing.
        if (activeLayers().length == 0) {
            return;
        }
        // One closure per server level, created on first use and reused.
        closures.computeIfAbsent(level.getLevel(), server -> UnifiedClosureDecoration.forLevel(server, this))
                .run(level, chunk, chunk.getMinSectionY(), chunk.getMaxSectionY());
    }

    /** Each chosen layer's generator spawns the column's original mobs. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        for (int index : activeLayers()) {
            layers.get(index).generator().spawnOriginalMobs(region);
        }
    }

    /** A native-Y copy of the layer's generated slice of a world-Y column over its whole generation range. */
    private @Nullable ProtoChunk nativeCopy(ChunkAccess chunk, Layer layer, RandomState randomState,
                                            PalettedContainerFactory factory) {
        int fromY = Math.max(layer.minY(), chunk.getMinY());
        int toY = Math.min(layer.generationMaxY(), chunk.getMaxY());
        if (fromY > toY) {
            return null;
        }
        // The copy spans the layer's whole logical height so its generator sees its native range;
        // rows outside the slice stay air.
        ProtoChunk work = new ProtoChunk(chunk.getPos(), UpgradeData.EMPTY, logicalHeight(layer), factory, null);
        // Biomes come from the layer's own source in native Y, not from the layered source.
        work.fillBiomesFromNoise(layer.generator().getBiomeSource(), randomState.sampler());
        copyRows(chunk, worldY -> worldY, work, layer::generatorY, fromY, toY);
        return work;
    }

    private static void copyBack(ChunkAccess work, Layer layer, ChunkAccess chunk) {
        copyRows(work, layer::generatorY, chunk, worldY -> worldY,
                Math.max(layer.minY(), chunk.getMinY()), Math.min(layer.generationMaxY(), chunk.getMaxY()));
    }

    /** Copies world rows {@code [fromY, toY]}, each read at {@code sourceY} and written at {@code targetY}. */
    private static void copyRows(ChunkAccess source, IntUnaryOperator sourceY, ChunkAccess target,
                                 IntUnaryOperator targetY, int fromY, int toY) {
        for (int worldY = fromY; worldY <= toY; worldY++) {
            int readY = sourceY.applyAsInt(worldY);
            int writeY = targetY.applyAsInt(worldY);
            // Rows outside either chunk's build height are skipped rather than failing.
            if (source.isOutsideBuildHeight(readY) || target.isOutsideBuildHeight(writeY)) {
                continue;
            }
            copyRow(source.getSection(source.getSectionIndex(readY)), readY,
                    target.getSection(target.getSectionIndex(writeY)), writeY);
        }
    }

    private static void copyRow(LevelChunkSection source, int readY, LevelChunkSection target, int writeY) {
        // Air into air needs no copy; otherwise all 256 cells are set, air included, so the target
        // row is overwritten.
        if (source.hasOnlyAir() && target.hasOnlyAir()) {
            return;
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                target.setBlockState(x, writeY & 15, z, source.getBlockState(x, readY & 15, z), false);
            }
        }
    }

    private static LayerHeightAccessor sectionRange(int fromY, int toY) {
        // Rounds outward to whole sections: native rows -60..5 give minY -64 and height 80.
        int minY = SectionPos.sectionToBlockCoord(fromY >> 4);
        return new LayerHeightAccessor(minY, SectionPos.sectionToBlockCoord((toY >> 4) + 1) - minY);
    }

    static LayerHeightAccessor logicalHeight(Layer layer) {
        return new LayerHeightAccessor(layer.generationMinY(), layer.generationHeight());
    }

    /** The layer's surface stage on a native-Y chunk, over the layer's logical height and biomes. */
    private static void surface(Layer layer, ChunkAccess chunk, RandomState randomState, StructureManager structures,
                                RegistryAccess registries, long biomeZoomSeed) {
        BiomeManager biomes = new BiomeManager((x, y, z) -> layer.generator().getBiomeSource()
                .getNoiseBiome(x, y, z, randomState.sampler()), biomeZoomSeed);
        layer.generator().buildSurface(chunk, new WorldGenerationContext(layer.generator(), logicalHeight(layer)),
                randomState, structures, biomes, registries.lookupOrThrow(Registries.BIOME), Blender.empty());
    }

    // ---- decoration ----

    /**
     * Decoration of one origin column for the band driver, for the chosen layers, on a world-Y
     * region; each layer's features see its native Y.
     */
    public DecorationSession beginIncrementalBiomeDecoration(WorldGenRegion region, ChunkAccess originChunk,
                                                             StructureManager structureManager) {
        List<LayerDecoration> decorations = new ArrayList<>();
        for (int index : activeLayers()) {
            Layer layer = layers.get(index);
            List<LevelChunkSection> sections = new ArrayList<>();
            int fromSection = Math.max(originChunk.getMinSectionY(), layer.minY() >> 4);
            // Uses maxY, not generationMaxY, so band rows above the generated top still take part
            // in feature choice.
            int toSection = Math.min(originChunk.getMaxSectionY(), layer.maxY() >> 4);
            for (int sectionY = fromSection; sectionY <= toSection; sectionY++) {
                sections.add(originChunk.getSection(originChunk.getSectionIndexFromSectionY(sectionY)));
            }
            // Full logical height with no scan and no recorder, so every write in range reaches
            // the region.
            LayerWorldGenLevel view = new LayerWorldGenLevel(region, layer, logicalHeight(layer), null, null);
            decorations.add(new LayerDecoration(layer, sections, featureId -> view));
        }
        return decorationSession(region, originChunk.getPos(), structureManager, decorations);
    }

    /**
     * Decoration of one origin column for the cube driver: the selected layers write through
     * their windows of {@code profile}; a feature writes only within its vertical halo of the
     * target span, and writes outside go to the window's drop recorder. Features pick their biomes
     * from the pristine sections' stored biomes, so {@code fallbackRandomState} is not consulted.
     */
    DecorationSession beginIncrementalBiomeDecoration(CubeWorldGenRegion region, ChunkAccess originChunk,
                                                      StructureManager structureManager,
                                                      RandomState fallbackRandomState,
                                                      int[] selectedLayerIndices, CubeDecoration profile) {
        ChunkPos origin = originChunk.getPos();
        List<LayerDecoration> decorations = new ArrayList<>();
        for (int index : selectedLayerIndices) {
            Layer layer = layers.get(index);
            // A selected layer without a window in the profile fails here.
            CubeLayerWindow window = Objects.requireNonNull(profile.layerWindows().get(index),
                    "No decoration window for layer " + index);
            List<LevelChunkSection> sections = new ArrayList<>();
            for (int cubeY = profile.windowMinCubeY(); cubeY <= profile.windowMaxCubeY(); cubeY++) {
                // Only window cubes overlapping the band supply biomes for feature choice.
                if (layer.minY() <= (cubeY << 4) + 15 && layer.maxY() >= cubeY << 4) {
                    sections.add(region.section(origin.x(), origin.z(), cubeY));
                }
            }
            decorations.add(new LayerDecoration(layer, sections,
                    featureId -> haloView(region, layer, window, profile, featureId)));
        }
        return decorationSession(region, origin, structureManager, decorations);
    }

    /** The layer view whose writes stay within the feature's halo of the span, or null when none can land. */
    private static @Nullable WorldGenLevel haloView(CubeWorldGenRegion region, Layer layer, CubeLayerWindow window,
                                                    CubeDecoration profile, @Nullable Identifier featureId) {
        // Negative halos count as zero. Example: span cubes 2..3, halo 1, shift 320 give native
        // -304..-241 before clipping to the layer window.
        int halo = Math.max(0, profile.verticalOriginHaloCubes().applyAsInt(featureId));
        // long arithmetic so scaling cubes to blocks and subtracting the shift cannot overflow.
        long fromY = Math.max(((long) profile.minCubeY() - halo) * 16 - layer.shift(), window.window().getMinY());
        long toY = Math.min(((long) profile.maxCubeY() + halo) * 16 + 15 - layer.shift(), window.window().getMaxY());
        if (fromY > toY) {
            return null;
        }
        return new LayerWorldGenLevel(region, layer, new LayerHeightAccessor((int) fromY, (int) (toY - fromY + 1)),
                window.heightmapScan(), window.dropRecorder());
    }

    /** One layer's part of a decoration: the origin sections whose biomes choose its features, and its views. */
    private record LayerDecoration(Layer layer, List<LevelChunkSection> sections,
                                   Function<@Nullable Identifier, @Nullable WorldGenLevel> view) {
    }

    /**
     * Units in vanilla's order: the origin's structure starts first, then each decoration step's
     * placed features per layer, each with its vanilla feature seed.
     */
    private DecorationSession decorationSession(WorldGenLevel world, ChunkPos origin, StructureManager structures,
                                                List<LayerDecoration> decorations) {
        // The decoration seed vanilla derives from the world seed and the origin's block corner.
        long decorationSeed = new WorldgenRandom(new LegacyRandomSource(0L))
                .setDecorationSeed(world.getSeed(), origin.getMinBlockX(), origin.getMinBlockZ());
        ArrayDeque<Runnable> units = new ArrayDeque<>();
        // Starts may write only inside the origin column, over the world level's full height.
        BoundingBox writableArea = new BoundingBox(origin.getMinBlockX(), world.getMinY(), origin.getMinBlockZ(),
                origin.getMaxBlockX(), world.getMaxY(), origin.getMaxBlockZ());
        List<StructureStart> starts = structures.shouldGenerateStructures()
                ? structures.startsForStructure(origin, structure -> true) : List.of();
        for (int index = 0; index < starts.size(); index++) {
            StructureStart start = starts.get(index);
            // Start i uses feature seed (i, step 0).
            WorldgenRandom random = featureRandom(decorationSeed, index, 0);
            units.add(() -> start.placeInChunk(world, structures, this, random, writableArea, origin));
        }
        List<List<List<Holder<PlacedFeature>>>> features = new ArrayList<>();
        int steps = 0;
        for (LayerDecoration decoration : decorations) {
            List<List<Holder<PlacedFeature>>> perStep = featuresPerStep(decoration);
            features.add(perStep);
            steps = Math.max(steps, perStep.size());
        }
        // Step first, then layer, then feature, so step s of every layer runs before step s + 1 of
        // any.
        for (int step = 0; step < steps; step++) {
            for (int layer = 0; layer < decorations.size(); layer++) {
                List<List<Holder<PlacedFeature>>> perStep = features.get(layer);
                List<Holder<PlacedFeature>> stepFeatures = step < perStep.size() ? perStep.get(step) : List.of();
                for (int index = 0; index < stepFeatures.size(); index++) {
                    PlacedFeature feature = stepFeatures.get(index).value();
                    LayerDecoration decoration = decorations.get(layer);
                    // The seed uses the feature's index within its own layer's step, so two layers
                    // with the same list draw the same numbers.
                    WorldgenRandom random = featureRandom(decorationSeed, index, step);
                    units.add(() -> {
                        // The view is chosen when the unit runs, from the feature's registry id,
                        // which is null for an unregistered feature.
                        WorldGenLevel view = decoration.view().apply(world.registryAccess()
                                .lookupOrThrow(Registries.PLACED_FEATURE).getKey(feature));
                        // A null view means no row of the feature's halo can land, so the unit
                        // does nothing.
                        if (view != null) {
                            // Origin at the column's corner and the view's bottom, in native Y.
                            feature.place(view, decoration.layer().generator(), random, new BlockPos(
                                    origin.getMinBlockX(), view.getMinY(), origin.getMinBlockZ()));
                        }
                    });
                }
            }
        }
        return new UnitSession(units);
    }

    private static WorldgenRandom featureRandom(long decorationSeed, int index, int step) {
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setFeatureSeed(decorationSeed, index, step);
        return random;
    }

    /** Distinct placed features per step over the biomes of the layer's origin sections, in first-seen order. */
    private List<List<Holder<PlacedFeature>>> featuresPerStep(LayerDecoration decoration) {
        // Insertion order keeps the feature order the same on every run.
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (LevelChunkSection section : decoration.sections()) {
            // Each section holds 4x4x4 biome cells.
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        biomes.add(section.getNoiseBiome(x, y, z));
                    }
                }
            }
        }
        List<Set<Holder<PlacedFeature>>> steps = new ArrayList<>();
        for (Holder<Biome> biome : biomes) {
            List<List<Holder<PlacedFeature>>> biomeSteps =
                    decoration.layer().generator().getBiomeGenerationSettings(biome).features();
            for (int step = 0; step < biomeSteps.size(); step++) {
                // Steps grow to the longest biome list; the sets drop a feature shared by several
                // biomes.
                if (steps.size() <= step) {
                    steps.add(new LinkedHashSet<>());
                }
                steps.get(step).addAll(biomeSteps.get(step));
            }
        }
        return steps.stream().map(List::copyOf).toList();
    }

    private static final class UnitSession implements DecorationSession {
        private final ArrayDeque<Runnable> units;

        private UnitSession(ArrayDeque<Runnable> units) {
            this.units = units;
        }

        @Override
        public boolean runNextUnit() {
            if (units.isEmpty()) {
                return true;
            }
            // A unit is removed before it runs, so one that throws is not run again.
            units.poll().run();
            // True right after the last unit runs, not one call later.
            return units.isEmpty();
        }

        @Override
        public void close() {
            units.clear();
        }
    }

    // ---- structures ----

    /**
     * Vanilla structure generation for one column, tried against the layers in ascending order:
     * the first layer whose generator yields a valid start lying within its band, with the start
     * moved into world Y.
     */
    public Optional<GeneratedLayeredStart> generateLayeredStart(StructureSet.StructureSelectionEntry entry,
                                                                RegistryAccess registries,
                                                                @Nullable StructureTemplateManager templates,
                                                                long levelSeed, ChunkPos column, int references,
                                                                ResourceKey<Level> dimension, RandomState randomState) {
        containers(registries);
        Structure structure = entry.structure().value();
        Identifier id = Objects.requireNonNull(registries.lookupOrThrow(Registries.STRUCTURE).getKey(structure),
                "Unregistered structure");
        for (int index = 0; index < layers.size(); index++) {
            Layer layer = layers.get(index);
            // Generated against the layer's native logical height with the structure's own biome
            // test.
            StructureStart start = structure.generate(entry.structure(), dimension, registries, layer.generator(),
                    layer.generator().getBiomeSource(), randomState, templates, levelSeed, column, references,
                    logicalHeight(layer), structure.biomes()::contains);
            if (!start.isValid()) {
                continue;
            }
            // Pieces move into world Y before the band check; a start that fails it is discarded.
            start.getPieces().forEach(piece -> piece.move(0, layer.shift(), 0));
            Optional<CubicStructureBounds> bounds = CubicStructureBounds.fromClippedToWorld(start.getBoundingBox());
            // A start whose clipped bounds leave the band falls through to the next layer.
            if (bounds.isPresent() && LayerKey.of(layer).contains(bounds.get())) {
                return Optional.of(new GeneratedLayeredStart(index, start, id));
            }
        }
        return Optional.empty();
    }

    /** Whether a layer's band holds {@code blockY}, so that fortress spawns may apply there. */
    public boolean allowsNetherFortressSpawnsAt(int blockY, Structure fortress) {
        Objects.requireNonNull(fortress, "fortress");
        for (Layer layer : layers) {
            if (layer.minY() <= blockY && blockY <= layer.maxY()) {
                return true;
            }
        }
        return false;
    }

    // ---- vanilla numbers ----

    /** The sea level of the first chosen layer (the lowest layer without a choice), in world Y. */
    @Override
    public int getSeaLevel() {
        int[] active = activeLayers();
        // With an empty choice the lowest layer answers.
        Layer layer = layers.get(active.length == 0 ? 0 : active[0]);
        // Generator sea level moved into world Y: 63 with shift 320 gives 383.
        return layer.generator().getSeaLevel() + layer.shift();
    }

    @Override
    public int getMinY() {
        return layers.getFirst().minY();
    }

    @Override
    public int getGenDepth() {
        // From the lowest band's bottom to the highest band's top, gaps included.
        return layers.getLast().maxY() - layers.getFirst().minY() + 1;
    }

    /** The first Y above the column's top block that the heightmap counts, or the level's bottom. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        NoiseColumn column = getBaseColumn(x, z, level, randomState);
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            if (type.isOpaque().test(column.getBlock(y))) {
                return y + 1;
            }
        }
        // With no opaque block the answer is the level's bottom.
        return level.getMinY();
    }

    /** Each world Y of the column from its layer's generator at its generator Y; air where no layer generates. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        // Indexed worldY - level minY; rows in gaps or above a layer's generated top stay air.
        BlockState[] states = new BlockState[level.getHeight()];
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        for (Layer layer : layers) {
            int fromY = Math.max(layer.minY(), level.getMinY());
            int toY = Math.min(layer.generationMaxY(), level.getMaxY());
            if (fromY > toY) {
                continue;
            }
            // Each layer's column is taken over its whole logical height, then read at generator
            // Y.
            NoiseColumn source = layer.generator().getBaseColumn(x, z, logicalHeight(layer), randomState);
            for (int worldY = fromY; worldY <= toY; worldY++) {
                states[worldY - level.getMinY()] = source.getBlock(layer.generatorY(worldY));
            }
        }
        return new NoiseColumn(level.getMinY(), states);
    }

    /** The debug lines of the layer whose band holds the position, at its generator Y. */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
        for (Layer layer : layers) {
            // Bands do not overlap, so at most one layer adds lines.
            if (layer.minY() <= pos.getY() && layer.maxY() >= pos.getY()) {
                layer.generator().addDebugScreenInfo(info, randomState,
                        new BlockPos(pos.getX(), layer.generatorY(pos.getY()), pos.getZ()));
            }
        }
    }

    /** The world's biomes: each Y answers with the biome source of the layer holding it, at its generator Y. */
    private static final class WorldBiomes extends BiomeSource {
        private final List<Layer> layers;

        private WorldBiomes(List<Layer> layers) {
            this.layers = layers;
        }

        @Override
        protected MapCodec<WorldBiomes> codec() {
            return MapCodec.unit(this);
        }

        /** Every biome the layers' biome sources can give. */
        @Override
        protected Stream<Holder<Biome>> collectPossibleBiomes() {
            return layers.stream().flatMap(layer -> layer.generator().getBiomeSource().possibleBiomes().stream());
        }

        @Override
        public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
            // Quart to block: quart 16 is world Y 64.
            int worldY = quartY << 2;
            // Y above every band uses the highest layer; Y in a gap uses the next layer above it.
            Layer layer = layers.getLast();
            for (Layer candidate : layers) {
                // Layers ascend, so the first top at or above worldY belongs to the band that
                // holds it or lies just above it.
                if (candidate.maxY() >= worldY) {
                    layer = candidate;
                    break;
                }
            }
            return layer.generator().getBiomeSource().getNoiseBiome(quartX,
                    QuartPos.fromBlock(layer.generatorY(worldY)), quartZ, sampler);
        }
    }
}
