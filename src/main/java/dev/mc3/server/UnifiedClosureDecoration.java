/*
 * Runs the decoration step for one chunk column under a fair admission semaphore whose permit
 * count is sized from the pristine-terrain cache capacity. Each admitted run splits the requested
 * cube range into spans of layered cubes, feeds a CubeDecorationKernel with pristine sections from
 * a per-run memo backed by the shared PristineTerrainCache, and then harvests each decorated span.
 * Harvesting copies changed block states into the column, then block-entity NBT, block entities,
 * block and fluid ticks, entities and post-processing marks, checking that every item lies in the
 * target column and span. Metrics expose permit use, cache fill and total section copies.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

public final class UnifiedClosureDecoration {
    /**
     * Upper bound on permits no matter how large the terrain cache is.
     */
    static final int MAX_CONCURRENT_CLOSURES = 3;
    /**
     * Number of closure footprints of cache space kept free when deriving the permit count.
     */
    static final int CACHE_HEADROOM_FOOTPRINTS = 1;
    /**
     * Longest run of consecutive cubes handed to one kernel decorate call.
     */
    static final int MAX_SPAN_CUBES = 32;

    private final Inputs inputs;
    private final Semaphore admission;
    private final int admissionLimit;
    private final int pristineSectionsPerClosure;

    /**
     * Generation state shared by every closure; the level may be null, every other reference is
     * checked to be non-null.
     */
    record Inputs(
            @Nullable ServerLevel level,
            LayeredChunkGenerator generator,
            RandomState randomState,
            StructureManager carverStructures,
            long biomeZoomSeed,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            RegistryAccess registries,
            CubeDecorationKernel.StructureManagerFactory structureManagers,
            PristineTerrainCache terrainCache
    ) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(randomState, "randomState");
            Objects.requireNonNull(carverStructures, "carverStructures");
            Objects.requireNonNull(containerFactory, "containerFactory");
            Objects.requireNonNull(registries, "registries");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(terrainCache, "terrainCache");
        }

        @Nullable
        public ServerLevel level() {return level;}
    }

    /**
     * Snapshot of admission and cache counters; active is limit minus free permits and queued is
     * the semaphore's waiting-thread estimate.
     */
    public record AdmissionMetrics(
            int limit, int active, int queued, int cacheCapacity, int cacheEntries,
            int pristineSectionsPerClosure, int terrainSectionsComputed, long sectionCopies
    ) {
    }

    /**
     * Derives both the footprint and the permit count from the generator and cache; a generator
     * with no layers yields a footprint of zero, which admissionLimit rejects.
     */
    UnifiedClosureDecoration(Inputs inputs) {
        this(inputs, pristineSectionsPerClosure(inputs.generator()),
                admissionLimit(inputs.terrainCache().maxEntries(), pristineSectionsPerClosure(inputs.generator())));
    }

    /**
     * Takes an explicit permit count but still computes the footprint for metrics.
     */
    UnifiedClosureDecoration(Inputs inputs, int admissionLimit) {
        this(inputs, pristineSectionsPerClosure(inputs.generator()), admissionLimit);
    }

    private UnifiedClosureDecoration(Inputs inputs, int pristineSectionsPerClosure, int admissionLimit) {
        this.inputs = inputs;
        if (admissionLimit < 1) {
            throw new IllegalArgumentException("admissionLimit must be positive");
        }
        this.pristineSectionsPerClosure = pristineSectionsPerClosure;
        this.admissionLimit = admissionLimit;
        // Fair mode grants permits in arrival order, so a waiting closure is not overtaken
        // indefinitely.
        this.admission = new Semaphore(admissionLimit, true);
    }

    /**
     * Running total of section copies reported by the kernel across all spans of all runs.
     */
    private final AtomicLong sectionCopies = new AtomicLong();

    public AdmissionMetrics admissionMetrics() {
        return new AdmissionMetrics(admissionLimit, admissionLimit - admission.availablePermits(),
                admission.getQueueLength(), inputs.terrainCache().maxEntries(),
                inputs.terrainCache().size(), pristineSectionsPerClosure,
                inputs.terrainCache().computedCount(), sectionCopies.get());
    }

    /**
     * Example: capacity 1000 and footprint 225 give 4 fitting footprints, minus 1 headroom is 3,
     * capped at 3; capacity 500 gives 2 - 1 = 1; capacity 200 gives 0 - 1, raised to the floor of
     * 1.
     */
    static int admissionLimit(int cacheCapacity, int pristineSectionsPerClosure) {
        if (cacheCapacity < 1 || pristineSectionsPerClosure < 1) {
            throw new IllegalArgumentException("cache capacity and closure footprint must be positive");
        }
        int fittingFootprints = cacheCapacity / pristineSectionsPerClosure;
        return Math.max(1, Math.min(MAX_CONCURRENT_CLOSURES, fittingFootprints - CACHE_HEADROOM_FOOTPRINTS));
    }

    /**
     * Counts distinct section Y levels covered by all layers, merging overlapping or touching
     * ranges, then multiplies by a 5 by 5 column read area. Example: sections [0,3] and [4,7]
     * merge into 8 levels, giving 200; [0,3] and [6,7] stay apart, giving 6 levels and 150.
     */
    static int pristineSectionsPerClosure(LayeredChunkGenerator generator) {
        List<int[]> ranges = new ArrayList<>(generator.layers().size());
        for (Layer layer : generator.layers()) {
            int minSection = SectionPos.blockToSectionCoord(layer.minY());
            // addExact throws rather than wrapping if minY plus height overflows.
            int maxSection = SectionPos.blockToSectionCoord(Math.addExact(
                    layer.minY(), layer.generationHeight() - 1));
            ranges.add(new int[]{minSection, maxSection});
        }
        ranges.sort(Comparator.comparingInt(range -> range[0]));

        long uniqueSections = 0;
        int currentMin = 0;
        // Max below min marks that no range is open yet.
        int currentMax = -1;
        for (int[] range : ranges) {
            if (currentMax < currentMin) {
                currentMin = range[0];
                currentMax = range[1];
            } else if (range[0] <= currentMax + 1) {
                currentMax = Math.max(currentMax, range[1]);
            } else {
                uniqueSections += (long) currentMax - currentMin + 1;
                currentMin = range[0];
                currentMax = range[1];
            }
        }
        if (currentMax >= currentMin) {
            uniqueSections += (long) currentMax - currentMin + 1;
        }
        int readWidth = 5;
        return Math.toIntExact(uniqueSections * readWidth * readWidth);
    }

    /**
     * Builds one structure start provider per level, shared by every per-column
     * CubeStructureManager that the factory lambda creates for a target column and cube window.
     */
    public static UnifiedClosureDecoration forLevel(ServerLevel level, LayeredChunkGenerator generator) {
        CubicStructureStartProvider structures = new CubicStructureStartProvider(
                generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
        return new UnifiedClosureDecoration(new Inputs(
                level, generator, level.getChunkSource().randomState(),
                level.structureManager(), BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                PalettedContainerFactory.create(level.registryAccess()), level.registryAccess(),
                (targetColumn, windowMinCubeY, windowMaxCubeY) -> new CubeStructureManager(
                        level, worldOptions, null, structures, targetColumn,
                        windowMinCubeY, windowMaxCubeY),
                new PristineTerrainCache(PristineTerrainCache.DEFAULT_MAX_ENTRIES)));
    }

    public void run(WorldGenLevel backing, ChunkAccess chunk, int minCubeY, int maxCubeY) {
        withAdmission(() -> runAdmitted(backing, chunk, minCubeY, maxCubeY));
    }

    /**
     * Blocks until a permit is free; an interrupt while waiting restores the thread's interrupt
     * flag and surfaces as a CancellationException carrying the cause.
     */
    void withAdmission(Runnable closure) {
        Objects.requireNonNull(closure, "closure");
        boolean acquired = false;
        try {
            admission.acquire();
            acquired = true;
            closure.run();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            var cancelled = new CancellationException("Interrupted while waiting for unified closure admission");
            cancelled.initCause(interrupted);
            throw cancelled;
        } finally {
            // Only release a permit that was actually taken; otherwise an interrupted acquire
            // would inflate the permit count.
            if (acquired) {
                admission.release();
            }
        }
    }

    private void runAdmitted(WorldGenLevel backing, ChunkAccess chunk, int minCubeY, int maxCubeY) {
        ChunkPos column = chunk.getPos();
        // Memo keyed by packed section position, so pristine sections are fetched at most once per
        // run even when several spans read them.
        Map<Long, LevelChunkSection> memo = new HashMap<>();
        CubeWorldGenRegion.TerrainSource terrain =
                (chunkX, chunkZ, sectionY) -> memo.computeIfAbsent(pack(chunkX, sectionY, chunkZ),
                        ignored -> pristineSection(inputs, chunkX, chunkZ, sectionY));
        CubeDecorationKernel kernel = new CubeDecorationKernel(
                inputs.generator(), inputs.registries(), terrain, inputs.structureManagers(),
                inputs.randomState(), inputs.worldSeed(), inputs.containerFactory(), inputs.level());

        int cubeY = minCubeY;
        while (cubeY <= maxCubeY) {
            // Skips cubes that no generator layer covers; they get no decoration.
            while (cubeY <= maxCubeY && inputs.generator().layerIndicesForCube(
                    CubePos.of(column.x(), cubeY, column.z())).isEmpty()) {
                cubeY++;
            }
            if (cubeY > maxCubeY) {
                break;
            }
            int spanMin = cubeY;
            // Extends the span over layered cubes up to MAX_SPAN_CUBES. Example: range [0,40]
            // fully layered yields spans [0,31] and [32,40].
            while (cubeY <= maxCubeY && cubeY - spanMin < MAX_SPAN_CUBES
                    && !inputs.generator().layerIndicesForCube(
                            CubePos.of(column.x(), cubeY, column.z())).isEmpty()) {
                cubeY++;
            }
            // cubeY now points one past the span, hence the - 1.
            CubeDecorationKernel.DecoratedCubeSpan span = kernel.decorate(column, spanMin, cubeY - 1);
            sectionCopies.addAndGet(span.sectionCopies());
            if (!span.swallowedWrites().isEmpty()) {
                Mc3.LOGGER.warn("Unified closure decoration of {} [{}, {}] dropped {} out-of-window writes"
                        + " (first at {}): a feature outreached its vertical origin halo",
                        column, spanMin, cubeY - 1, span.swallowedWrites().size(),
                        span.swallowedWrites().getFirst().pos());
            }
            harvest(inputs, span, backing, chunk);
        }
        // Marked unsaved even when no span was decorated.
        chunk.markUnsaved();
    }

    /**
     * Asks the cache for the requested section, supplying the keys of its whole four-cube terrain
     * batch and a generator call that fills that batch through carvers, so one generation can
     * serve neighbouring sections.
     */
    private static LevelChunkSection pristineSection(Inputs inputs, int chunkX, int chunkZ, int sectionY) {
        return inputs.terrainCache().sectionBatch(
                pack(chunkX, sectionY, chunkZ),
                terrainBatchKeys(chunkX, sectionY, chunkZ),
                () -> inputs.generator().fillCubeBatchThroughCarvers(
                                Blender.empty(), inputs.randomState(), inputs.carverStructures(),
                                CubePos.of(chunkX, sectionY, chunkZ),
                                inputs.biomeZoomSeed(), inputs.worldSeed())
                        .thenApply(cubes -> {
                            List<LevelChunkSection> sections = new ArrayList<>(cubes.size());
                            for (LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
                                sections.add(cube.section());
                            }
                            return sections;
                        }));
    }

    /**
     * Returns four consecutive cube keys starting at the batch floor the generator computes for
     * sectionY.
     */
    private static long[] terrainBatchKeys(int chunkX, int sectionY, int chunkZ) {
        int batchMin = LayeredChunkGenerator.terrainBatchMinCubeY(sectionY);
        long[] keys = new long[4];
        for (int row = 0; row < keys.length; row++) {
            keys[row] = pack(chunkX, batchMin + row, chunkZ);
        }
        return keys;
    }

    /**
     * Rejects a span built for another column, and any section outside the span or the chunk's
     * section array, with IllegalStateException.
     */
    static void harvest(Inputs inputs, CubeDecorationKernel.DecoratedCubeSpan span,
                        WorldGenLevel backing, ChunkAccess chunk) {
        ChunkPos column = chunk.getPos();
        if (!span.column().equals(column)) {
            throw new IllegalStateException("Unified closure harvest for " + span.column()
                    + " cannot write master column " + column);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Map.Entry<Integer, LevelChunkSection> entry : span.sections().entrySet()) {
            if (entry.getKey() < span.minCubeY() || entry.getKey() > span.maxCubeY()) {
                throw new IllegalStateException("Unified closure harvest cube " + entry.getKey()
                        + " is outside target span [" + span.minCubeY() + ", " + span.maxCubeY() + "]");
            }
            int sectionIndex = chunk.getSectionIndexFromSectionY(entry.getKey());
            if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
                throw new IllegalStateException("Unified closure harvest cube " + entry.getKey()
                        + " is outside the master column " + column);
            }
            // Detaches a shared canonical section before it is written, so the write cannot leak
            // into other chunks sharing that section.
            CanonicalChunkSections.detachIfShared(chunk, sectionIndex);
            LevelChunkSection target = chunk.getSections()[sectionIndex];
            LevelChunkSection decorated = entry.getValue();
            int sectionMinY = SectionPos.sectionToBlockCoord(entry.getKey());
            for (int localY = 0; localY < 16; localY++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState next = decorated.getBlockState(x, localY, z);
                        // Block states are shared instances, so reference comparison finds
                        // changes; only differing blocks are written, each with flags 0.
                        if (target.getBlockState(x, localY, z) != next) {
                            chunk.setBlockState(
                                    pos.set(column.getMinBlockX() + x, sectionMinY + localY,
                                            column.getMinBlockZ() + z),
                                    next, 0);
                        }
                    }
                }
            }
        }

        // Block states are written first so that the host check sees the decorated blocks. NBT is
        // applied when no live block entity exists at that position or when its id names a
        // registered block entity type.
        span.blockEntityNbts().forEach((bePos, tag) -> {
            requireHarvestPosition(span, column, bePos, "block-entity NBT");
            requireBlockEntityHost(chunk, column, bePos);
            if (!span.blockEntities().containsKey(bePos) || concreteBlockEntityNbt(tag)) {
                chunk.setBlockEntityNbt(tag);
            }
        });
        span.blockEntities().forEach((bePos, blockEntity) -> {
            requireHarvestPosition(span, column, bePos, "block entity");
            requireBlockEntityHost(chunk, column, bePos);
            CompoundTag pending = span.blockEntityNbts().get(bePos);
            // A concrete pending NBT for the same position takes precedence, so the live block
            // entity is skipped.
            if (pending != null && concreteBlockEntityNbt(pending)) {
                return;
            }
            // Round-trips the block entity through its saved form so it is rebuilt against the
            // block state now in the master chunk.
            BlockEntity translated = BlockEntity.loadStatic(
                    bePos, chunk.getBlockState(bePos),
                    blockEntity.saveWithFullMetadata(inputs.registries()), inputs.registries());
            if (translated == null) {
                throw new IllegalStateException("Could not translate unified closure block entity at "
                        + bePos + " into " + column);
            }
            chunk.setBlockEntity(translated);
        });
        for (ScheduledTick<Block> tick : span.blockTicks()) {
            requireHarvestPosition(span, column, tick.pos(), "block tick");
            // Ticks are scheduled in the backing world, using the span tick's trigger tick as the
            // delay.
            backing.getBlockTicks().schedule(backing.createTick(
                    tick.pos(), tick.type(), rebaseDelay(tick), tick.priority()));
        }
        for (ScheduledTick<Fluid> tick : span.fluidTicks()) {
            requireHarvestPosition(span, column, tick.pos(), "fluid tick");
            backing.getFluidTicks().schedule(backing.createTick(
                    tick.pos(), tick.type(), rebaseDelay(tick), tick.priority()));
        }
        span.entities().forEach(entity -> {
            BlockPos entityPos = entity.blockPosition();
            requireHarvestPosition(span, column, entityPos, "entity");
            backing.addFreshEntity(entity);
        });
        span.postProcessing().forEach((cubeY, packed) -> {
            if (cubeY < span.minCubeY() || cubeY > span.maxCubeY()) {
                throw new IllegalStateException("Unified closure post-processing cube "
                        + cubeY + " is outside target span [" + span.minCubeY()
                        + ", " + span.maxCubeY() + "]");
            }
            int sectionIndex = chunk.getSectionIndexFromSectionY(cubeY);
            if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
                throw new IllegalStateException("Unified closure post-processing cube "
                        + cubeY + " is outside master column " + column);
            }
            // Empty post-processing lists are skipped; non-empty ones are copied into a new list
            // for the section.
            if (packed.length > 0) {
                chunk.addPackedPostProcess(new ShortArrayList(packed), sectionIndex);
            }
        });
    }

    /**
     * Returns false when the id is absent, does not parse, or names no registered block entity
     * type.
     */
    static boolean concreteBlockEntityNbt(CompoundTag tag) {
        Identifier type = Identifier.tryParse(tag.getStringOr("id", ""));
        return type != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type);
    }

    private static void requireHarvestPosition(
            CubeDecorationKernel.DecoratedCubeSpan span, ChunkPos column, BlockPos pos, String kind) {
        // Converts block coordinates to cube coordinates; x and z must match the column and y must
        // fall within the span.
        int cubeY = SectionPos.blockToSectionCoord(pos.getY());
        if (SectionPos.blockToSectionCoord(pos.getX()) != column.x()
                || SectionPos.blockToSectionCoord(pos.getZ()) != column.z()
                || cubeY < span.minCubeY()
                || cubeY > span.maxCubeY()) {
            throw new IllegalStateException("Unified closure " + kind + " at " + pos
                    + " is outside target " + column + " [" + span.minCubeY()
                    + ", " + span.maxCubeY() + "]");
        }
    }

    private static void requireBlockEntityHost(ChunkAccess chunk, ChunkPos column, BlockPos pos) {
        if (!chunk.getBlockState(pos).hasBlockEntity()) {
            throw new IllegalStateException("Unified closure block entity at " + pos
                    + " has no hosting block in " + column);
        }
    }

    private static int rebaseDelay(ScheduledTick<?> tick) {
        // toIntExact throws if the trigger tick does not fit in an int.
        return Math.toIntExact(tick.triggerTick());
    }

    /**
     * Packs a section position in x, y, z order.
     */
    static long pack(int chunkX, int sectionY, int chunkZ) {
        return SectionPos.asLong(chunkX, sectionY, chunkZ);
    }
}
