package dev.mc3.worldgen;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * The level one layer's features see: the layer's native Y (world Y = native Y + shift) over
 * its generation range, backed by a world-Y level. Writes outside the writable window go to the
 * drop recorder instead.
 */
public final class LayerWorldGenLevel implements WorldGenLevel {
    /** Pristine heights of a column outside the decoration window. */
    @FunctionalInterface
    public interface OutsideWindowHeightmapScan {
        /**
         * Fills {@code out[x | z << 4]} with the native Y of the column's top block of the type in
         * pristine terrain, or the generation floor minus one where there is none.
         */
        void scan(int chunkX, int chunkZ, Heightmap.Types type, int[] out);
    }

    private final WorldGenLevel backing;
    private final Layer layer;
    private final LayerHeightAccessor window;
    private final @Nullable OutsideWindowHeightmapScan heightmapScan;
    private final @Nullable BiConsumer<BlockPos, BlockState> dropRecorder;

    LayerWorldGenLevel(WorldGenLevel backing, Layer layer, LayerHeightAccessor window,
                       @Nullable OutsideWindowHeightmapScan heightmapScan,
                       @Nullable BiConsumer<BlockPos, BlockState> dropRecorder) {
        this.backing = Objects.requireNonNull(backing, "backing");
        this.layer = Objects.requireNonNull(layer, "layer");
        this.window = Objects.requireNonNull(window, "window");
        this.heightmapScan = heightmapScan;
        this.dropRecorder = dropRecorder;
    }

    private BlockPos world(BlockPos pos) {
        return new BlockPos(pos.getX(), pos.getY() + layer.shift(), pos.getZ());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return backing.getBlockState(world(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {
        // The window is in native Y, so the test uses the unshifted Y; a refused write goes to the
        // recorder in world Y and never touches the backing level.
        if (window.isOutsideBuildHeight(pos.getY())) {
            if (dropRecorder != null) dropRecorder.accept(world(pos), state);
            return false;
        }
        return backing.setBlock(world(pos), state, flags, updateLimit);
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        // Same window test as setBlock, so a position outside the window never reaches the backing
        // level.
        return !window.isOutsideBuildHeight(pos.getY()) && backing.ensureCanWrite(world(pos));
    }

    /**
     * Native height above the column's top block of the type: from pristine terrain when that
     * top lies above the window, else from the live window, else from pristine terrain below.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Without a pristine scan the backing heightmap is used, moved from world Y into native Y.
        if (heightmapScan == null) {
            return backing.getHeight(type, x, z) - layer.shift();
        }
        // Indexed x | z << 4 as the scan fills it; a pristine top above the window is kept, since
        // the live window cannot reach those rows.
        int[] pristine = new int[256];
        heightmapScan.scan(x >> 4, z >> 4, type, pristine);
        int top = pristine[(x & 15) | (z & 15) << 4];
        if (top > window.getMaxY()) {
            return top + 1;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = window.getMaxY(); y >= window.getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) {
                return y + 1;
            }
        }
        // No opaque block in the window: the pristine top, capped just below the window, so a
        // pristine top inside the window that is gone live is not reported.
        return Math.min(top, window.getMinY() - 1) + 1;
    }

    /** The backing level's chunk, in world Y. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean loadOrGenerate) {
        return backing.getChunk(x, z, status, loadOrGenerate);
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        // Each scheduled tick is moved into world Y before it reaches the backing level.
        return tick -> backing.getBlockTicks().schedule(worldTick(tick));
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return tick -> backing.getFluidTicks().schedule(worldTick(tick));
    }

    private <T> ScheduledTick<T> worldTick(ScheduledTick<T> tick) {
        return new ScheduledTick<>(tick.type(), world(tick.pos()), tick.triggerTick(), tick.priority(),
                tick.subTickOrder());
    }

    @Override
    public long nextSubTickCount() {
        return backing.nextSubTickCount();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // The entity itself is moved into world Y in place, so the caller's entity keeps the world
        // position afterwards.
        entity.setPos(entity.getX(), entity.getY() + layer.shift(), entity.getZ());
        return backing.addFreshEntity(entity);
    }

    @Override
    public long getSeed() {
        return backing.getSeed();
    }

    @Override
    public ServerLevel getLevel() {
        return backing.getLevel();
    }

    @Override
    public RandomSource getRandom() {
        return backing.getRandom();
    }

    @Override
    public RegistryAccess registryAccess() {
        return backing.registryAccess();
    }

    @Override
    public int getMinY() {
        // Reports the layer's whole generation range, not the writable window.
        return layer.generationMinY();
    }

    @Override
    public int getHeight() {
        return layer.generationHeight();
    }
}
