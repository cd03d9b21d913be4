// Stand-in for Minecraft's LevelChunk: a FULL column of a level, promoted from its ProtoChunk.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;
    private PostLoadProcessor postLoad;

    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        // Reuses the proto chunk's tick containers as they are; Minecraft unpacks them into level
        // chunk tick containers.
        super(proto.getPos(), proto.upgradeData, level, level.palettedContainerFactory(), proto.getSections(),
                proto.getBlockTicks(), proto.getFluidTicks(), proto.getBlendingData());
        this.level = level;
        this.pendingBlockEntities.putAll(proto.pendingBlockEntities);
        this.blockEntities.putAll(proto.blockEntities);
        proto.heightmaps.forEach((type, heightmap) -> getOrCreateHeightmapUnprimed(type).setRawData(heightmap.getRawData()));
        System.arraycopy(proto.getPostProcessing(), 0, postProcessing, 0, postProcessing.length);
        setAllStarts(proto.getAllStarts());
        setAllReferences(proto.getAllReferences());
        setLightCorrect(proto.isLightCorrect());
        this.postLoad = postLoad;
    }

    public void runPostLoad() {
        if (postLoad != null) postLoad.run(this);
        postLoad = null;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }
}
