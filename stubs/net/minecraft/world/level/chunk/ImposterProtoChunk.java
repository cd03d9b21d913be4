// Stand-in for Minecraft's ImposterProtoChunk: a FULL chunk seen as a ProtoChunk (its sections, ticks,
// structures and block reads; writes only when allowed).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Only the members overridden here go to the wrapped chunk; Minecraft's imposter also forwards
 * others, such as block entities, fluid states and heightmaps.
 */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), wrapped.getBlockTicks(), wrapped.getFluidTicks(),
                wrapped.levelHeightAccessor, wrapped.getLevel().palettedContainerFactory(), wrapped.getBlendingData());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return wrapped.getPersistedStatus();
    }

    @Override
    public LevelChunkSection[] getSections() {
        return wrapped.getSections();
    }

    @Override
    public Map<Structure, StructureStart> getAllStarts() {
        return wrapped.getAllStarts();
    }

    @Override
    public Map<Structure, LongSet> getAllReferences() {
        return wrapped.getAllReferences();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return wrapped.getBlockState(pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
    }
}
