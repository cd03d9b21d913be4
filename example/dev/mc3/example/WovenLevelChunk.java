/*
 * Carries the per-chunk state that the mod reads through its accessor interfaces: a band
 * generation state, a halo scope latch, and the inherited pending block-entity map. The level's
 * chunk source builds one of these for each chunk through its chunkFactory.
 */
package dev.mc3.example;

import dev.mc3.mixin.server.ChunkAccessPendingBlockEntityAccessor;
import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * A LevelChunk as the mod's chunk mixins weave it: band state, halo latch and pending block-entity
 * access. A host installs it with {@code level.getChunkSource().chunkFactory = WovenLevelChunk::new}.
 */
public class WovenLevelChunk extends LevelChunk
        implements BandGenerationStateAccess, HaloColumnScoping.Access, ChunkAccessPendingBlockEntityAccessor {
    /**
     * Each chunk starts with its own fresh state; the setter can replace it as a whole.
     */
    private BandGenerationState bandState = new BandGenerationState();
    /**
     * The latch stays undecided until HaloColumnScoping stores a decision through the setter.
     */
    private int haloScopeLatch = HaloColumnScoping.LATCH_UNDECIDED;

    public WovenLevelChunk(ServerLevel level, ProtoChunk proto) {
        super(level, proto, null);
    }

    @Override
    public BandGenerationState mc3$getBandGenerationState() {
        return bandState;
    }

    @Override
    public void mc3$setBandGenerationState(BandGenerationState state) {
        bandState = state;
    }

    @Override
    public int mc3$getHaloScopeLatch() {
        return haloScopeLatch;
    }

    @Override
    public void mc3$setHaloScopeLatch(int latch) {
        haloScopeLatch = latch;
    }

    @Override
    public Map<BlockPos, CompoundTag> mc3$pendingBlockEntities() {
        // This returns the inherited map itself rather than a copy, so changes made through it
        // change the chunk.
        return pendingBlockEntities;
    }
}
