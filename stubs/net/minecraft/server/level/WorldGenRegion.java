// Stand-in for Minecraft's WorldGenRegion: a generation step's view of the centre column and its dependencies.
package net.minecraft.server.level;

import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkStep generatingStep;
    private final ChunkAccess center;
    private final AtomicLong subTickCount = new AtomicLong();

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep,
                          ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus targetStatus, boolean loadOrGenerate) {
        int distance = center.getPos().getChessboardDistance(x, z);
        if (distance < generatingStep.directDependencies().size()) {
            ChunkStatus allowed = generatingStep.directDependencies().get(distance);
            if (!targetStatus.isAfter(allowed)) {
                ChunkAccess chunk = cache.get(x, z).getChunkIfPresentUnchecked(allowed);
                if (chunk != null) return chunk;
            }
        }
        throw new IllegalStateException("Requested chunk unavailable during world generation: " + new ChunkPos(x, z)
                + " at " + targetStatus.getName() + " while generating " + generatingStep.targetStatus().getName()
                + " of " + center.getPos());
    }

    public boolean ensureCanWrite(BlockPos pos) {
        int distance = center.getPos().getChessboardDistance(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        // Only the radius is checked here; vanilla also logs a far write and refuses out-of-height
        // writes while the centre column is upgrading.
        return distance <= generatingStep.blockStateWriteRadius();
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.EMPTY, true);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {
        if (!ensureCanWrite(pos)) return false;
        ChunkAccess chunk = getChunk(pos);
        BlockState previous = chunk.setBlockState(pos, state, flags);
        // Only an old block entity is dropped; vanilla also creates one for the new state, updates
        // points of interest and marks positions for post-processing.
        if (previous != null && previous.hasBlockEntity() && !state.hasBlockEntity()) chunk.removeBlockEntity(pos);
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))
                .getBlockState(pos);
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public RandomSource getRandom() {
        // This shares the level's random; vanilla gives each region its own random, seeded from
        // the centre column's position.
        return level.getRandom();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount.getAndIncrement();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
