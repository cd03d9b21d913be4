// Stand-in for Minecraft's BlockLightSectionStorage (a block's light is its stored level).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class BlockLightSectionStorage extends LayerLightSectionStorage<Void> {
    protected BlockLightSectionStorage(LightChunkGetter chunkSource) {
        super(chunkSource);
    }

    @Override
    protected int getLightValue(long blockNode) {
        byte[] levels = this.sections.get(SectionPos.blockToSection(blockNode));
        return levels == null ? 0 : levels[index(BlockPos.getX(blockNode), BlockPos.getY(blockNode), BlockPos.getZ(blockNode))];
    }
}
