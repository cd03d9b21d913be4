package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Assembles the post-decoration FULL product of a single cube.
 *
 * <p>Phases: (1) read pristine carved terrain sections through {@link PristineTerrainCache};
 * (2) derive sky light from that terrain when the level is skylit; (3) run the
 * {@link CubeDecorationKernel} over the cube and take its decorated section; (4) solve block
 * light against the resident neighbours' snapshots; (5) convert harvested block entities to
 * stored form; and (6) convert scheduled ticks to stored form.
 */
final class PerCubeFullAssembly {
    /**
     * Set once per class load, so the dropped-entities warning is logged at most once for all
     * assemblies; later drops stay silent.
     */
    private static final AtomicBoolean WARNED_DROPPED_ENTITIES = new AtomicBoolean();

    private PerCubeFullAssembly() {
    }

    /** Lookup of resident neighbour cubes. */
    @FunctionalInterface
    interface ResidentSource {
        /** Resident state at {@code position}, or empty when that slot is not resident. */
        Optional<ResidentCube> resident(CubePos position);
    }

    /**
     * Everything one assembly needs, gathered by the caller. {@code level} may be null.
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
        ResidentSource residents,
        boolean skylit,
        LongSupplier gameTime,
        PristineTerrainCache terrainCache
    ) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(randomState, "randomState");
            Objects.requireNonNull(carverStructures, "carverStructures");
            Objects.requireNonNull(containerFactory, "containerFactory");
            Objects.requireNonNull(registries, "registries");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(residents, "residents");
            Objects.requireNonNull(gameTime, "gameTime");
            Objects.requireNonNull(terrainCache, "terrainCache");
        }
    }

    /** Assembles the post-decoration FULL product of {@code position}. */
    static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos position) {
        // The terrain memo is local to this call, so sections are shared only within one assembly
        // and never across threads.
        Objects.requireNonNull(position, "position");
        // Memoize pristine sections so repeated requests within this call share one instance.
        Map<Long, LevelChunkSection> memo = new HashMap<>();
        // The lambda receives (chunkX, chunkZ, sectionY), but pack takes the vertical coordinate
        // in the middle.
        CubeWorldGenRegion.TerrainSource terrain = (chunkX, chunkZ, sectionY) -> memo.computeIfAbsent(
            pack(chunkX, sectionY, chunkZ), key -> pristineSection(inputs, chunkX, chunkZ, sectionY)
        );

        // Sky light is derived before the gap check, so a gap cube with an incomplete sky band
        // also throws.
        List<Integer> layers = inputs.generator().layerIndicesForCube(position);
        // Sky light reads the terrain band above the cube; an incomplete band fails so the caller retries.
        @Nullable byte[] skyLight = inputs.skylit() ? CubeGenerationLight.deriveSkyLight(
            position,
            band -> terrain.section(position.x(), position.z(), position.y() + band)
        ).orElseThrow(() -> new IllegalStateException(
            "Sky exposure band is incomplete for " + position + "; retrying"
        )) : null;

        if (layers.isEmpty()) {
            // Gap cube: no layer covers it, so it gets the generator's empty placeholder.
            LevelChunkSection gap = inputs.generator().emptyFullGap(position, inputs.randomState()).section();
            // A layer index of -1 marks a gap cube; its block light is the empty array and its
            // lists are empty.
            return new LayeredChunkGenerator.GeneratedFullCube(
                position, -1, gap, ShortList.of(), skyLight,
                CubeGenerationLight.emptyBlockLight(), List.of(), List.of(), List.of(),
                ChunkStatus.FULL
            );
        }

        CubeDecorationKernel kernel = new CubeDecorationKernel(
            inputs.generator(), inputs.registries(), terrain, inputs.structureManagers(),
            inputs.randomState(), inputs.worldSeed(), inputs.containerFactory(),
            inputs.level()
        );
        ChunkPos column = new ChunkPos(position.x(), position.z());
        // The span covers exactly one cube, from position.y() to position.y().
        CubeDecorationKernel.DecoratedCubeSpan span =
            kernel.decorate(column, position.y(), position.y());

        // Writes that fell outside the decoration window were dropped; report them.
        if (!span.swallowedWrites().isEmpty()) {
            Mc3.LOGGER.warn(
                "Per-cube decoration of {} dropped {} out-of-window writes (first at {}): a feature outreached its vertical origin halo",
                position, span.swallowedWrites().size(), span.swallowedWrites().getFirst().pos()
            );
        }
        // Throws NullPointerException when the kernel harvested no section at the target height.
        LevelChunkSection decorated = Objects.requireNonNull(
            span.sections().get(position.y()),
            "Decoration pass did not harvest its target cube " + position
        );

        byte[] blockLight = CubeGenerationLight.solveBlockLight(
            position, decorated, neighbourLight(inputs, position)
        );
        // Read once, so every tick shares one base: with gameTime 1000 and triggerTick 5, the
        // stored trigger is 1005.
        long gameTime = inputs.gameTime().getAsLong();
        return new LayeredChunkGenerator.GeneratedFullCube(
            position, layers.getFirst(), decorated,
            postProcessing(span.postProcessing().get(position.y())),
            skyLight, blockLight,
            blockEntities(span, inputs.registries()),
            storedTicks(span.blockTicks(), gameTime, BuiltInRegistries.BLOCK::getKey),
            storedTicks(span.fluidTicks(), gameTime, BuiltInRegistries.FLUID::getKey),
            ChunkStatus.FULL
        );
    }

    private static LevelChunkSection pristineSection(Inputs inputs, int chunkX, int chunkZ, int cubeY) {
        // A miss carves the whole aligned batch of sections in one pass and caches every slot.
        long key = pack(chunkX, cubeY, chunkZ);
        // sectionBatch requires the batch keys to contain this key, so this relies on
        // terrainBatchMinCubeY returning a base no more than three below cubeY.
        return inputs.terrainCache().sectionBatch(key, terrainBatchKeys(chunkX, cubeY, chunkZ), () ->
            inputs.generator().fillCubeBatchThroughCarvers(
                Blender.empty(), inputs.randomState(), inputs.carverStructures(),
                CubePos.of(chunkX, cubeY, chunkZ), inputs.biomeZoomSeed(), inputs.worldSeed()
            ).thenApply(cubes -> {
                // The list order must match terrainBatchKeys, because slot i of this list becomes
                // the future for keys[i].
                List<LevelChunkSection> sections = new ArrayList<>(cubes.size());
                for (LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
                    sections.add(cube.section());
                }
                return sections;
            })
        );
    }

    /** The four cube keys of {@code sectionY}'s aligned batch, in ascending order. */
    private static long[] terrainBatchKeys(int chunkX, int sectionY, int chunkZ) {
        // The keys are base, base+1, base+2 and base+3 in the same column; with base 8 they are
        // cube Y 8 through 11.
        int base = LayeredChunkGenerator.terrainBatchMinCubeY(sectionY);
        long[] keys = new long[4];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = pack(chunkX, base + i, chunkZ);
        }
        return keys;
    }

    /** The face neighbours' block-light snapshots; a non-resident neighbour contributes null. */
    private static CubeGenerationLight.NeighbourLight neighbourLight(Inputs inputs, CubePos target) {
        // Null is returned both for a non-resident neighbour and where tryOffset yields no
        // position.
        return face -> neighbourPosition(target, face)
            .flatMap(inputs.residents()::resident)
            .map(ResidentCube::blockLightSnapshot)
            .orElse(null);
    }

    /** The cube sharing {@code face} with {@code target}, if it exists. */
    static Optional<CubePos> neighbourPosition(CubePos target, Direction face) {
        return target.tryOffset(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /** Converts harvested post-processing entries to cube-local form. */
    private static ShortList postProcessing(short @Nullable [] harvested) {
        if (harvested == null || harvested.length == 0) {
            return ShortList.of();
        }
        ShortList result = new ShortArrayList(harvested.length);
        for (short packed : harvested) {
            result.add(DeferredLayerSlices.cubeLocalPostProcessing(packed));
        }
        return result;
    }

    /** The decorated block state at {@code pos}; null where the window section is absent. */
    @Nullable
    private static BlockState blockStateAt(CubeDecorationKernel.DecoratedCubeSpan span, BlockPos pos) {
        // The arithmetic shift floors negative heights: y = -1 gives section -1, and -1 & 15 gives
        // local y 15.
        LevelChunkSection section = span.windowSections().get(pos.getY() >> 4);
        return section == null ? null : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Converts harvested block entities to stored form. NBT with a registered type id is
     * stored directly; otherwise a typed block entity at the same position is saved, or a
     * fresh one is created from the block state, and failing that the NBT is dropped with a
     * warning.
     */
    private static List<StoredBlockEntity> blockEntities(
        CubeDecorationKernel.DecoratedCubeSpan span, HolderLookup.Provider registries
    ) {
        List<StoredBlockEntity> result = new ArrayList<>();
        span.blockEntityNbts().forEach((pos, tag) -> {
            String rawId = tag.getStringOr("id", "");
            @Nullable Identifier type = Identifier.tryParse(rawId);
            // Only a registered id is stored directly from the NBT. A missing or unparsable id
            // falls through to the fallbacks below.
            if (type != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) {
                // The stored form carries no id, coordinates or keepPacked flag.
                CompoundTag data = tag.copy();
                data.remove("id");
                data.remove("x");
                data.remove("y");
                data.remove("z");
                data.remove("keepPacked");
                result.add(new StoredBlockEntity(packLocal(pos), type, data));
                return;
            }
            // Unregistered id: a typed block entity at this position is saved by the pass below.
            if (span.blockEntities().containsKey(pos)) return;
            @Nullable BlockState state = blockStateAt(span, pos);
            @Nullable Block block = state == null ? null : state.getBlock();
            // A null state fails this check, so the position falls through to the warning.
            if (block instanceof EntityBlock entityBlock) {
                @Nullable BlockEntity fresh = entityBlock.newBlockEntity(pos, state);
                if (fresh != null) {
                    result.add(CubeBlockEntities.save(packLocal(pos), fresh, registries));
                    return;
                }
            }
            Mc3.LOGGER.warn("Per-cube decoration dropped block-entity NBT at {} with unknown type id \"{}\"", pos, rawId);
        });
        // The skip condition here must match the registered-id test in the first pass, or a
        // position is stored twice or not at all.
        span.blockEntities().forEach((pos, blockEntity) -> {
            // Skip positions already stored from registered NBT above.
            @Nullable CompoundTag pending = span.blockEntityNbts().get(pos);
            if (pending != null) {
                @Nullable Identifier pendingType = Identifier.tryParse(pending.getStringOr("id", ""));
                if (pendingType != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(pendingType)) return;
            }
            result.add(CubeBlockEntities.save(packLocal(pos), blockEntity, registries));
        });
        // Deterministic order by packed local position.
        result.sort(Comparator.comparingInt(stored -> Short.toUnsignedInt(stored.localPosition())));
        // compareAndSet lets exactly one caller win, even when several threads assemble cubes at
        // once.
        if (!span.entities().isEmpty() && WARNED_DROPPED_ENTITIES.compareAndSet(false, true)) {
            Mc3.LOGGER.warn(
                "Per-cube decoration harvested {} entities that cube storage cannot persist; they are dropped (further drops are suppressed)",
                span.entities().size()
            );
        }
        return List.copyOf(result);
    }

    private static <T> List<StoredTick> storedTicks(
        List<ScheduledTick<T>> ticks, long gameTime, Function<T, Identifier> typeId
    ) {
        if (ticks.isEmpty()) {
            return List.of();
        }
        List<StoredTick> result = new ArrayList<>(ticks.size());
        for (ScheduledTick<T> tick : ticks) {
            // A tick type with no id aborts the whole assembly with NullPointerException.
            result.add(StoredTick.of(
                Objects.requireNonNull(typeId.apply(tick.type()), "Unregistered decoration tick type"),
                tick.pos().getX() & 15, tick.pos().getY() & 15, tick.pos().getZ() & 15,
                gameTime + tick.triggerTick(), tick.priority(), tick.subTickOrder()
            ));
        }
        return List.copyOf(result);
    }

    /** Cube-local packed position from a world BlockPos. */
    private static short packLocal(BlockPos pos) {
        // Masking keeps each local coordinate in 0..15 for negative world coordinates too.
        return CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * The argument order (x, y, z) matches SectionPos.asLong; callers pass the cube Y in the
     * middle.
     */
    static long pack(int chunkX, int cubeY, int chunkZ) {
        return SectionPos.asLong(chunkX, cubeY, chunkZ);
    }
}
