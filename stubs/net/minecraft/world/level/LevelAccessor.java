// Stand-in for Minecraft's LevelAccessor (with the reader/writer members folded in).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit);

    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean loadOrGenerate);

    RandomSource getRandom();

    RegistryAccess registryAccess();

    default LevelTickAccess<Block> getBlockTicks() {
        // This default sends each tick to the chunk that holds its position and loads that chunk
        // at FULL, whereas in Minecraft each level supplies its own tick access.
        return tick -> getChunk(tick.pos()).getBlockTicks().schedule(tick);
    }

    default LevelTickAccess<Fluid> getFluidTicks() {
        return tick -> getChunk(tick.pos()).getFluidTicks().schedule(tick);
    }

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    default ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return getChunk(x, z, status, true);
    }

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The first free Y above the column's top block of the type (vanilla LevelReader). */
    default int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    default boolean addFreshEntity(Entity entity) {
        return false;
    }

    default long nextSubTickCount() {
        // This always gives 0, so every tick made here gets the same sub-tick order, whereas
        // Minecraft's levels hand out a rising count.
        return 0L;
    }

    /** Ticks made here carry their delay; the chunk that stores them is rebased when it becomes live. */
    default <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay, TickPriority priority) {
        return new ScheduledTick<>(type, pos, delay, priority, nextSubTickCount());
    }
}
