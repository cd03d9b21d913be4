// Stand-in for Minecraft's BlockLightEngine: a checked block goes dark and takes its light from its
// neighbours again (no block emits light here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine<Void, BlockLightSectionStorage> {
    public BlockLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new BlockLightSectionStorage(chunkSource));
    }

    @Override
    protected void checkNode(long blockNode) {
        if (!this.storage.storingLightForSection(SectionPos.blockToSection(blockNode))) {
            return;
        }
        int oldLevel = this.storage.getStoredLevel(blockNode);
        if (oldLevel > 0) {
            this.storage.setStoredLevel(blockNode, 0);
            this.enqueueDecrease(blockNode, oldLevel);
        }
    }
}
