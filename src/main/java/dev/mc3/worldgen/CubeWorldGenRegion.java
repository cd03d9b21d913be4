/*
 * Lets decoration code such as features and structure pieces run against pristine terrain without
 * a live server chunk. Block reads resolve through sections already copied by a write, then the
 * terrain source, and cubes outside the CubePos bounds read as fresh empty sections. Writes from
 * setBlock and from the cached per-column ColumnView chunks all go to one copy-on-write map. Their
 * side effects (block entities, block entity NBT, block and fluid ticks, entities, post-processing
 * offsets and swallowed writes) pile up in maps and lists that the caller reads through the
 * accessors once decoration is done.
 */
package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * A server-free decoration world for one target column and cube span. It reads the columns
 * around the target; writes land within {@link #WRITE_RADIUS} columns and the vertical window
 * (span and halo), anything else is recorded as swallowed. Sections start as the shared
 * pristine terrain and are copied on first write. The region's game time is zero, so a
 * scheduled tick's trigger tick is its delay.
 */
public final class CubeWorldGenRegion implements WorldGenLevel {
    /**
     * Chessboard distance in columns from the target: radius 2 admits a 5 by 5 block of columns
     * centred on it, and a write three columns away is swallowed.
     */
    static final int WRITE_RADIUS = 2;

    /** Pristine terrain of a cube, addressed by column and world cube Y. */
    @FunctionalInterface
    public interface TerrainSource {
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }

    /** A write that fell outside the region and was not applied. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    private final ChunkPos column;
    private final int windowMinCubeY;
    private final int windowMaxCubeY;
    private final TerrainSource terrain;
    private final long worldSeed;
    private final RegistryAccess registries;
    private final PalettedContainerFactory containers;
    private final int seaLevel;
    private final RandomSource random;
    private final @Nullable ServerLevel level;
    /**
     * Copied sections keyed by SectionPos.asLong(chunkX, cubeY, chunkZ); reads check this map
     * before the terrain source, so later reads see earlier writes.
     */
    private final Map<Long, LevelChunkSection> written = new HashMap<>();
    private final Map<Long, ColumnView> views = new HashMap<>();
    /**
     * Linked maps keep block entities and their NBT in the order they were placed.
     */
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
    private final List<ScheduledTick<Block>> blockTicks = new ArrayList<>();
    private final List<ScheduledTick<Fluid>> fluidTicks = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Keyed by world cube Y; only positions in the target column are recorded.
     */
    private final Map<Integer, ShortArrayList> postProcessing = new HashMap<>();
    private final List<SwallowedWrite> swallowed = new ArrayList<>();
    private long sectionCopies;
    private long subTickCount;

    public CubeWorldGenRegion(ChunkPos column, int minCubeY, int maxCubeY, int windowMinCubeY, int windowMaxCubeY,
                              TerrainSource terrain, long worldSeed, RegistryAccess registries,
                              PalettedContainerFactory containers, int seaLevel, RandomSource random,
                              @Nullable ServerLevel level) {
        // Only checks that the window encloses the span; the span itself is not kept. For example,
        // window [-2, 5] with span [0, 3] passes, while span [-3, 3] throws.
        if (windowMinCubeY > minCubeY || minCubeY > maxCubeY || maxCubeY > windowMaxCubeY) {
            throw new IllegalArgumentException("Cube span [" + minCubeY + ", " + maxCubeY
                    + "] must lie within window [" + windowMinCubeY + ", " + windowMaxCubeY + "]");
        }
        this.column = Objects.requireNonNull(column, "column");
        this.windowMinCubeY = windowMinCubeY;
        this.windowMaxCubeY = windowMaxCubeY;
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.worldSeed = worldSeed;
        this.registries = Objects.requireNonNull(registries, "registries");
        this.containers = Objects.requireNonNull(containers, "containers");
        this.seaLevel = seaLevel;
        this.random = Objects.requireNonNull(random, "random");
        this.level = level;
    }

    /** The current section of the target column at {@code cubeY}; read only. */
    public LevelChunkSection section(int cubeY) {
        return section(column.x(), column.z(), cubeY);
    }

    LevelChunkSection section(int chunkX, int chunkZ, int cubeY) {
        LevelChunkSection copy = written.get(SectionPos.asLong(chunkX, cubeY, chunkZ));
        if (copy != null) {
            return copy;
        }
        // A cube outside the bounds yields a new empty section on each call, so nothing read from
        // it persists until a write copies it into the written map.
        return CubePos.isInBounds(chunkX, cubeY, chunkZ) ? terrain.section(chunkX, chunkZ, cubeY)
                : new LevelChunkSection(containers);
    }

    private boolean inWindow(BlockPos pos) {
        // blockToSectionCoord floors, so block Y -17 gives cube Y -2, and block Y -1 gives -1.
        int cubeY = SectionPos.blockToSectionCoord(pos.getY());
        return column.getChessboardDistance(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())) <= WRITE_RADIUS
                && cubeY >= windowMinCubeY && cubeY <= windowMaxCubeY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return section(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()),
                SectionPos.blockToSectionCoord(pos.getY())).getBlockState(pos.getX() & 15, pos.getY() & 15,
                pos.getZ() & 15);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {
        if (!inWindow(pos)) {
            recordOutOfWindowWrite(pos, state);
            return false;
        }
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        int cubeY = SectionPos.blockToSectionCoord(pos.getY());
        // Only the first write to a section copies it and counts a copy; later writes to that
        // section change the existing copy.
        LevelChunkSection section = written.computeIfAbsent(SectionPos.asLong(chunkX, cubeY, chunkZ), key -> {
            sectionCopies++;
            return section(chunkX, chunkZ, cubeY).copy();
        });
        // The final false skips the section container's locking.
        BlockState previous = section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        // Block states are shared instances, so identity detects an unchanged block; the existing
        // block entity is then left untouched.
        if (previous == state) {
            return true;
        }
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        // Replacing a block that had an entity drops both its entity and any stored NBT before a
        // new block may create its own.
        if (previous.hasBlockEntity()) {
            blockEntities.remove(key);
            blockEntityNbts.remove(key);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) {
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    /** Records a write that falls outside the region or a layer window. */
    public void recordOutOfWindowWrite(BlockPos pos, BlockState state) {
        swallowed.add(new SwallowedWrite(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state));
    }

    private void markPosForPostprocessing(BlockPos pos) {
        // Post-processing is recorded only for the target column inside the window;
        // packOffsetCoordinates keeps the low four bits of each axis.
        if (inWindow(pos) && SectionPos.blockToSectionCoord(pos.getX()) == column.x()
                && SectionPos.blockToSectionCoord(pos.getZ()) == column.z()) {
            postProcessing.computeIfAbsent(SectionPos.blockToSectionCoord(pos.getY()), cubeY -> new ShortArrayList())
                    .add(ProtoChunk.packOffsetCoordinates(pos));
        }
    }

    /** Vanilla-packed post-processing offsets of the target column's cube, or null when none. */
    public short @Nullable [] postProcessing(int cubeY) {
        ShortArrayList offsets = postProcessing.get(cubeY);
        return offsets == null ? null : offsets.toShortArray();
    }

    /** A chunk view of a column whose block access goes through this region. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean loadOrGenerate) {
        // One view per column, reused on every lookup; status and loadOrGenerate are ignored.
        return views.computeIfAbsent(ChunkPos.pack(x, z), key -> new ColumnView(new ChunkPos(x, z)));
    }

    /** Height of the first free block above the column's top block of the type, within the window. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans down from getMaxY to getMinY. With window [0, 1], getMinY is 0 and getHeight is
        // 32; if the highest matching block is at Y 20, the result is 21. With no match the result
        // is 0.
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return tick -> {
            // A tick outside the window is dropped without being recorded, unlike a block write,
            // which is kept as swallowed.
            if (inWindow(tick.pos())) blockTicks.add(tick);
        };
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return tick -> {
            if (inWindow(tick.pos())) fluidTicks.add(tick);
        };
    }

    @Override
    public long nextSubTickCount() {
        // Post-increment: the first call returns 0, and each later call returns one more than the
        // last.
        return subTickCount++;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Entities are kept whatever their position.
        entities.add(entity);
        return true;
    }

    @Override
    public long getSeed() {
        return worldSeed;
    }

    /** The level the region decorates for, or null when it runs without one. */
    @Override
    public @Nullable ServerLevel getLevel() {
        return level;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public int getMinY() {
        // A cube is 16 blocks tall: a window starting at cube Y -4 starts at block Y -64.
        return windowMinCubeY << 4;
    }

    @Override
    public int getHeight() {
        // Window [-4, 19] spans 24 cubes, so the height is 384 blocks.
        return (windowMaxCubeY - windowMinCubeY + 1) << 4;
    }

    /**
     * Unlike swallowedWrites, this and the next four accessors return the live collections, which
     * later decoration still changes.
     */
    public Map<BlockPos, BlockEntity> placedBlockEntities() {
        return blockEntities;
    }

    public Map<BlockPos, CompoundTag> placedBlockEntityNbts() {
        return blockEntityNbts;
    }

    public List<ScheduledTick<Block>> scheduledBlockTicks() {
        return blockTicks;
    }

    public List<ScheduledTick<Fluid>> scheduledFluidTicks() {
        return fluidTicks;
    }

    public List<Entity> freshEntities() {
        return entities;
    }

    public List<SwallowedWrite> swallowedWrites() {
        return List.copyOf(swallowed);
    }

    /** Sections copied on first write so far. */
    public long sectionCopies() {
        return sectionCopies;
    }

    /** A column of the region over its window, as the chunk that features and structure pieces touch. */
    private final class ColumnView extends ProtoChunk {
        private ColumnView(ChunkPos pos) {
            // The region acts as the view's height accessor, so the view's section count matches
            // the window.
            super(pos, UpgradeData.EMPTY, sharedEmptySections(), new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                    CubeWorldGenRegion.this, containers, null);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return CubeWorldGenRegion.this.getBlockState(pos);
        }

        @Override
        public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
            // The previous state is read before writing so that a swallowed write can return null;
            // an unchanged block still returns its state.
            BlockState previous = CubeWorldGenRegion.this.getBlockState(pos);
            return setBlock(pos, state, flags, 0) ? previous : null;
        }

        @Override
        public void setBlockEntity(BlockEntity blockEntity) {
            // A block entity placed here inside the window replaces any entity that setBlock
            // created at the same position.
            if (inWindow(blockEntity.getBlockPos())) blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        }

        @Override
        public void setBlockEntityNbt(CompoundTag tag) {
            BlockPos pos = BlockEntity.getPosFromTag(tag);
            if (inWindow(pos)) blockEntityNbts.put(pos, tag);
        }

        @Override
        public void markPosForPostprocessing(BlockPos pos) {
            CubeWorldGenRegion.this.markPosForPostprocessing(pos);
        }
    }

    /** The view's own storage is never used: one empty section serves every slot. */
    private LevelChunkSection[] sharedEmptySections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        // Arrays.fill puts the same single section instance in every slot.
        Arrays.fill(sections, new LevelChunkSection(containers));
        return sections;
    }
}
