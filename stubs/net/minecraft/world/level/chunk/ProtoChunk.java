// Stand-in for Minecraft's ProtoChunk: a column under generation with its persisted status.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
                      PalettedContainerFactory containerFactory, BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), heightAccessor,
                containerFactory, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
                      ProtoChunkTicks<Block> blockTicks, ProtoChunkTicks<Fluid> fluidTicks,
                      LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
                      BlendingData blendingData) {
        super(pos, upgradeData, heightAccessor, containerFactory, sections, blockTicks, fluidTicks, blendingData);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        markUnsaved();
    }

    public static short packOffsetCoordinates(BlockPos pos) {
        return (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    }

    public static BlockPos unpackOffsetCoordinates(short packed, int sectionY, ChunkPos chunkPos) {
        return new BlockPos(SectionPos.sectionToBlockCoord(chunkPos.x(), packed & 15),
                SectionPos.sectionToBlockCoord(sectionY, packed >>> 4 & 15),
                SectionPos.sectionToBlockCoord(chunkPos.z(), packed >>> 8 & 15));
    }
}
