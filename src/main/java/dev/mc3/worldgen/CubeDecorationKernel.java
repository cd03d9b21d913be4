/*
 * Runs biome decoration for a span of cubes in one column inside a region that can see a vertical
 * halo of extra cubes, then keeps only what landed in the target span. decorate builds a
 * CubeWorldGenRegion and one layer window per layer touching the span. It drives an incremental
 * decoration session for each of up to nine origin columns around the target. It then filters the
 * region's sections, block entities, ticks and entities back to the target. Heightmaps for areas
 * outside a window come from scanning undecorated terrain and are cached per layer, chunk and
 * type. The static merge helpers fold a decorated section into a live one without overwriting
 * solid blocks.
 */
package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Decorates a vertical span of cubes in one column and collects the resulting sections,
 * block entities, ticks and entities.
 */
public class CubeDecorationKernel {
    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final StructureManagerFactory structureManagers;
    private final RandomState fallbackRandomState;
    private final long worldSeed;
    /**
     * Passed to each region to build the sections it writes into.
     */
    private final PalettedContainerFactory containerFactory;
    /**
     * May be null. It is handed to the region unchanged.
     */
    private final @Nullable ServerLevel level;

    /**
     * Decoration output for one cube span.
     */
    public record DecoratedCubeSpan(
            ChunkPos column, int minCubeY, int maxCubeY,
            Map<Integer, LevelChunkSection> sections,
            Map<Integer, LevelChunkSection> windowSections,
            Map<BlockPos, BlockEntity> blockEntities,
            Map<BlockPos, CompoundTag> blockEntityNbts,
            List<ScheduledTick<Block>> blockTicks,
            List<ScheduledTick<Fluid>> fluidTicks,
            List<Entity> entities,
            Map<Integer, short[]> postProcessing,
            List<CubeWorldGenRegion.SwallowedWrite> swallowedWrites,
            long sectionCopies) {}

    /**
     * Creates the structure manager for a column's decoration window.
     */
    @FunctionalInterface
    public interface StructureManagerFactory {
        /**
         * Called once per decorate call with the clamped halo window, not the target span.
         */
        StructureManager create(ChunkPos column, int windowMinCubeY, int windowMaxCubeY);
    }

    /**
     * Cache of heightmaps scanned from the undecorated terrain.
     */
    private final Map<PristineHeightmapKey, int[]> pristineHeightmaps = new HashMap<>();

    /**
     * Keys on the layer's stable key rather than its index, so a cached scan is reused for any
     * layer sharing that key.
     */
    private record PristineHeightmapKey(
            String layerKey, int chunkX, int chunkZ, Heightmap.Types type) {}

    /**
     * Every window gets the same structure manager, whatever column or Y range is asked for.
     */
    public CubeDecorationKernel(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            CubeWorldGenRegion.TerrainSource terrain,
            StructureManager structureManager,
            RandomState fallbackRandomState,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            @Nullable ServerLevel level) {
        this(generator, registryAccess, terrain,
                (column, minCubeY, maxCubeY) -> structureManager,
                fallbackRandomState, worldSeed, containerFactory, level);
    }

    /**
     * Every argument except the level is required and is rejected as null here.
     */
    public CubeDecorationKernel(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            CubeWorldGenRegion.TerrainSource terrain,
            StructureManagerFactory structureManagers,
            RandomState fallbackRandomState,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            @Nullable ServerLevel level) {
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.structureManagers = Objects.requireNonNull(structureManagers, "structureManagers");
        this.fallbackRandomState = Objects.requireNonNull(fallbackRandomState, "fallbackRandomState");
        this.worldSeed = worldSeed;
        this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
        this.level = level;
    }

    /**
     * Number of cubes above and below the span that may host feature origins.
     */
    protected int verticalOriginHaloCubes(@Nullable Identifier featureId) {
        // decorate queries this with null to size the window. The method is also passed to the
        // decoration profile, so an override can return per-feature values. Negative results are
        // treated as zero by decorate.
        return 2;
    }

    /**
     * Example: span [3, 4] with a halo of 2 gives window [1, 6]. Features may start in cubes 1 to
     * 6, but only cubes 3 and 4 are returned as sections. The rest appear only in windowSections.
     */
    public DecoratedCubeSpan decorate(ChunkPos column, int minCubeY, int maxCubeY) {
        Objects.requireNonNull(column, "column");
        if (minCubeY > maxCubeY) {
            throw new IllegalArgumentException("Empty cube span [" + minCubeY + ", " + maxCubeY + "]");
        }
        int halo = Math.max(0, verticalOriginHaloCubes(null));
        // Clamp to the valid cube coordinate range.
        int windowMinCubeY = Math.max(CubePos.MIN_CUBE, minCubeY - halo);
        int windowMaxCubeY = Math.min(CubePos.MAX_CUBE, maxCubeY + halo);
        // The region random depends only on the world seed and column, so redecorating the same
        // column with a different span starts from the same random state.
        CubeWorldGenRegion region = new CubeWorldGenRegion(column, minCubeY, maxCubeY,
                windowMinCubeY, windowMaxCubeY, terrain, worldSeed, registryAccess,
                containerFactory, generator.getSeaLevel(),
                new WorldgenRandom(new LegacyRandomSource(
                        regionRandomSeed(worldSeed, column))), level);
        int[] selected = selectedLayers(column, minCubeY, maxCubeY);
        StructureManager structureManager = structureManagers.create(column, windowMinCubeY, windowMaxCubeY);
        Map<Integer, LayeredChunkGenerator.CubeLayerWindow> layerWindows = new LinkedHashMap<>();
        for (int layerIndex : selected) {
            Layer layer = generator.layers().get(layerIndex);
            // Writes that fall outside a layer's window are handed to the region, which reports
            // them as swallowedWrites.
            layerWindows.put(layerIndex, layerWindow(
                    layer, windowMinCubeY, windowMaxCubeY,
                    region::recordOutOfWindowWrite));
        }
        var decorationProfile = new LayeredChunkGenerator.CubeDecoration(
                column, minCubeY, maxCubeY, windowMinCubeY, windowMaxCubeY,
                this::verticalOriginHaloCubes, Map.copyOf(layerWindows));

        // Decorates the target and its eight neighbours as origins, since features started next
        // door can reach into this column. The bounds are clamped with the cube limits.
        int minOriginX = Math.max(CubePos.MIN_CUBE, column.x() - 1);
        int maxOriginX = Math.min(CubePos.MAX_CUBE, column.x() + 1);
        int minOriginZ = Math.max(CubePos.MIN_CUBE, column.z() - 1);
        int maxOriginZ = Math.min(CubePos.MAX_CUBE, column.z() + 1);
        for (int originX = minOriginX; originX <= maxOriginX; originX++) {
            for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
                ChunkAccess originChunk = region.getChunk(originX, originZ);
                try (var session = generator.beginIncrementalBiomeDecoration(
                        region, originChunk, structureManager, fallbackRandomState,
                        selected, decorationProfile)) {
                    // runNextUnit returns true once the session is finished. The empty loop drains
                    // every unit before try-with-resources closes the session.
                    while (!session.runNextUnit()) {}
                }
            }
        }

        Map<Integer, LevelChunkSection> sections = new LinkedHashMap<>();
        Map<Integer, short[]> postProcessing = new LinkedHashMap<>();
        // Post-processing is recorded only for cubes where the region returned a non-null array.
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            sections.put(cubeY, region.section(cubeY));
            short[] pending = region.postProcessing(cubeY);
            if (pending != null) {
                postProcessing.put(cubeY, pending);
            }
        }
        // Sections of the whole vertical window, halo cubes included.
        Map<Integer, LevelChunkSection> windowSections = new LinkedHashMap<>();
        for (int cubeY = windowMinCubeY; cubeY <= windowMaxCubeY; cubeY++) {
            windowSections.put(cubeY, region.section(cubeY));
        }
        // Keep only block entities inside the target span whose final block still hosts one.
        Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        // The hosting check reads the harvested sections, so a block entity whose block was later
        // replaced by another feature is dropped with a warning.
        region.placedBlockEntities().forEach((pos, blockEntity) -> {
            if (!insideTarget(column, pos, minCubeY, maxCubeY)) return;
            if (hostsBlockEntity(sections, pos)) {
                blockEntities.put(pos, blockEntity);
            } else {
                Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped a block entity at {} whose harvested block does not host one",
                        column, minCubeY, maxCubeY, pos);
            }
        });
        Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
        region.placedBlockEntityNbts().forEach((pos, nbt) -> {
            if (!insideTarget(column, pos, minCubeY, maxCubeY)) return;
            if (hostsBlockEntity(sections, pos)) {
                blockEntityNbts.put(pos, nbt);
            } else {
                Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped block-entity NBT at {} whose harvested block does not host one",
                        column, minCubeY, maxCubeY, pos);
            }
        });
        // Ticks are filtered only by position, with no check against the final block or fluid.
        List<ScheduledTick<Block>> blockTicks = region.scheduledBlockTicks().stream()
                .filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
        List<ScheduledTick<Fluid>> fluidTicks = region.scheduledFluidTicks().stream()
                .filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY)).toList();
        // Keep only entities inside the target span.
        List<Entity> entities = region.freshEntities().stream()
                .filter(entity -> insideTarget(column, entity.blockPosition(), minCubeY, maxCubeY))
                .toList();

        // Map.copyOf makes the maps immutable and does not keep the insertion order of the linked
        // maps. Callers should not rely on iteration order.
        return new DecoratedCubeSpan(column, minCubeY, maxCubeY,
                Map.copyOf(sections), Map.copyOf(windowSections),
                Map.copyOf(blockEntities),
                Map.copyOf(blockEntityNbts),
                blockTicks, fluidTicks, entities,
                Map.copyOf(postProcessing), region.swallowedWrites(), region.sectionCopies());
    }

    /**
     * Seeds the region random from the world seed and the column position only.
     */
    static long regionRandomSeed(long worldSeed, ChunkPos column) {
        // XOR with the packed column followed by the Stafford mix spreads neighbouring columns'
        // seeds apart.
        return RandomSupport.mixStafford13(
                worldSeed ^ ChunkPos.pack(column.x(), column.z()));
    }

    static boolean insideTarget(ChunkPos column, BlockPos pos, int minCubeY, int maxCubeY) {
        // The arithmetic shift floors, so Y -1 falls in cube -1 rather than cube 0.
        int cubeY = pos.getY() >> 4;
        return SectionPos.blockToSectionCoord(pos.getX()) == column.x()
                && SectionPos.blockToSectionCoord(pos.getZ()) == column.z()
                && cubeY >= minCubeY && cubeY <= maxCubeY;
    }

    /**
     * Whether the final section for {@code pos} holds a block-entity-hosting block at that
     * position.
     */
    private static boolean hostsBlockEntity(Map<Integer, LevelChunkSection> sections, BlockPos pos) {
        // A null section means the position lies outside the target span, which counts as not
        // hosting. The masks with 15 give correct local coordinates for negative positions too.
        LevelChunkSection section = sections.get(pos.getY() >> 4);
        return section != null && section.getBlockState(
                pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).hasBlockEntity();
    }

    private int[] selectedLayers(ChunkPos column, int minCubeY, int maxCubeY) {
        // Merges every cube's layer indices without duplicates. The result is sorted ascending, so
        // layers are decorated in index order regardless of which cube listed them first.
        List<Integer> selected = new ArrayList<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            for (int index : generator.layerIndicesForCube(CubePos.of(column.x(), cubeY, column.z()))) {
                if (!selected.contains(index)) selected.add(index);
            }
        }
        return selected.stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Converts the window from world cubes into the layer's own Y space (world Y minus shift) and
     * clips it to the layer's generation range. It then widens the result to whole sections.
     * Example: shift 64, generation -64 with height 384, window cubes [1, 6] gives world [16,
     * 111], native [-48, 47], sections -3 to 2, and an accessor at -48 with height 96.
     */
    LayeredChunkGenerator.CubeLayerWindow layerWindow(
            Layer layer, int windowMinCubeY, int windowMaxCubeY,
            BiConsumer<BlockPos, BlockState> dropRecorder) {
        int shift = layer.shift();
        int generationMinY = layer.generationMinY();
        int generationMaxY = generationMinY + layer.generationHeight() - 1;
        int nativeMin = Math.max(generationMinY, (windowMinCubeY << 4) - shift);
        int nativeMax = Math.min(generationMaxY, ((windowMaxCubeY << 4) + 15) - shift);
        // Without overlap, fall back to a window at the layer's generation floor.
        if (nativeMax < nativeMin) {
            // A layer that does not overlap the window still gets a valid one-section accessor at
            // its floor, rather than a negative height.
            nativeMin = generationMinY;
            nativeMax = generationMinY;
        }
        int nativeSectionMin = nativeMin >> 4;
        int nativeSectionMax = nativeMax >> 4;
        LayerHeightAccessor windowAccessor = new LayerHeightAccessor(
                nativeSectionMin << 4, (nativeSectionMax - nativeSectionMin + 1) << 4);
        return new LayeredChunkGenerator.CubeLayerWindow(windowAccessor, heightmapScan(layer), dropRecorder);
    }

    /**
     * Returns a scanner whose heights are in the layer's native Y (world Y minus shift). Columns
     * with no opaque block, and chunks outside cube bounds, read as one below the layer's
     * generation floor.
     */
    private LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan(Layer layer) {
        int shift = layer.shift();
        int layerWorldMax = layer.minY() + layer.generationHeight() - 1;
        return (targetChunkX, targetChunkZ, type, out) -> {
            // Out-of-bounds chunks are answered directly and never cached.
            if (!CubePos.isInBounds(targetChunkX, 0, targetChunkZ)) {
                Arrays.fill(out, layer.generationMinY() - 1);
                return;
            }
            // Each layer key, chunk and type is scanned once per kernel. Later calls, including
            // from other decorate calls, copy the cached array. Because the scan reads the terrain
            // source, later decoration does not change the cached heights.
            int[] pristine = pristineHeightmaps.computeIfAbsent(new PristineHeightmapKey(
                            layer.stableKey(), targetChunkX, targetChunkZ, type), key -> {
                int[] heights = new int[256];
                Arrays.fill(heights, layer.generationMinY() - 1);
                BitSet found = new BitSet(256);
                scanHeightmapRange(
                        key.chunkX(), key.chunkZ(), key.type().isOpaque(),
                        layer.minY(), layerWorldMax, shift,
                        heights, found);
                return heights;
            });
            // The caller's array must hold at least 256 entries, one per column indexed x | z <<
            // 4.
            System.arraycopy(pristine, 0, out, 0, 256);
        };
    }

    /**
     * Walks sections from the top of the range down and records, per column, the first block that
     * passes the opaque test. Each column is found once, so the topmost match wins. The loop stops
     * early once all 256 columns are found.
     */
    private void scanHeightmapRange(int chunkX, int chunkZ, Predicate<BlockState> opaque,
                                    int worldMinY, int worldMaxY, int shift,
                                    int[] out, BitSet found) {
        // An empty range leaves out untouched at its defaults.
        if (worldMaxY < worldMinY) return;
        for (int sectionY = worldMaxY >> 4; sectionY >= worldMinY >> 4 && found.cardinality() < 256; sectionY--) {
            LevelChunkSection section = terrain.section(chunkX, chunkZ, sectionY);
            // All-air sections cannot contain an opaque block under the heightmap tests, so they
            // are skipped without reading.
            if (section.hasOnlyAir()) continue;
            int sectionMinY = sectionY << 4;
            for (int localY = 15; localY >= 0; localY--) {
                int worldY = sectionMinY + localY;
                // The first and last sections can extend past the range, so rows outside it are
                // ignored.
                if (worldY < worldMinY || worldY > worldMaxY) continue;
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        int index = localX | localZ << 4;
                        if (!found.get(index) && opaque.test(section.getBlockState(localX, localY, localZ))) {
                            out[index] = worldY - shift;
                            found.set(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies decorated non-air blocks into {@code current} where the resident block is air or
     * a replaceable block holding a fluid.
     */
    public static boolean mergeDecoratedSection(LevelChunkSection current,
                                                LevelChunkSection decorated,
                                                int minLocalY, int maxLocalY) {
        // Air in the decorated section never overwrites, so decoration can only add blocks here
        // and never removes them. Skipping identical states keeps changed true only for real
        // edits.
        boolean changed = false;
        for (int localY = minLocalY; localY <= maxLocalY; localY++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    BlockState incoming = decorated.getBlockState(localX, localY, localZ);
                    if (incoming.isAir()) continue;
                    BlockState resident = current.getBlockState(localX, localY, localZ);
                    if (resident == incoming || !canMergeInto(resident)) continue;
                    current.setBlockState(localX, localY, localZ, incoming, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean canMergeInto(BlockState resident) {
        // && binds tighter than ||, so the resident must be air, or both replaceable and holding a
        // fluid. Solid or dry replaceable blocks are kept.
        return resident.isAir() || resident.canBeReplaced() && !resident.getFluidState().isEmpty();
    }

    /**
     * Block entities whose harvested block state survived the merge and still hosts one.
     */
    public static Map<BlockPos, BlockEntity> mergeableBlockEntities(
            LevelChunkSection current,
            LevelChunkSection decorated,
            Map<BlockPos, BlockEntity> candidates) {
        // Both sections must be the ones for the positions' cube, since only the local coordinates
        // are used.
        Map<BlockPos, BlockEntity> merged = new LinkedHashMap<>();
        candidates.forEach((pos, blockEntity) -> {
            if (matchesHarvestedState(current, decorated, pos)) merged.put(pos, blockEntity);
        });
        return Map.copyOf(merged);
    }

    /**
     * Uses the same survival test as mergeableBlockEntities, applied to saved NBT instead of live
     * block entities.
     */
    public static Map<BlockPos, CompoundTag> mergeableBlockEntityNbts(
            LevelChunkSection current,
            LevelChunkSection decorated,
            Map<BlockPos, CompoundTag> candidates) {
        Map<BlockPos, CompoundTag> merged = new LinkedHashMap<>();
        candidates.forEach((pos, nbt) -> {
            if (matchesHarvestedState(current, decorated, pos)) merged.put(pos, nbt);
        });
        return Map.copyOf(merged);
    }

    private static boolean matchesHarvestedState(
            LevelChunkSection current,
            LevelChunkSection decorated,
            BlockPos pos) {
        int localX = pos.getX() & 15;
        int localY = pos.getY() & 15;
        int localZ = pos.getZ() & 15;
        // Block states are shared instances, so == holds only when the merge copied the decorated
        // state here or it was already identical. A resident block that blocked the merge fails
        // the test and drops the entry.
        BlockState merged = current.getBlockState(localX, localY, localZ);
        return merged == decorated.getBlockState(localX, localY, localZ)
                && merged.hasBlockEntity();
    }
}
