// Stand-in for Minecraft's BlockLightEngine: a checked block goes dark and takes its light from its
// neighbours again (no block emits light here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    /** Spreads {@code fromLevel - 1} to darker neighbours. */
    @Override
    protected void propagateIncrease(long fromNode, long increaseData, int fromLevel) {
        // The increase data is ignored, and light crosses every face unimpeded; Minecraft's engine
        // reads direction flags from that data and checks block shape and opacity.
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            long toNode = BlockPos.offset(fromNode, direction);
            if (this.storage.storingLightForSection(SectionPos.blockToSection(toNode))
                    && this.storage.getStoredLevel(toNode) < fromLevel - 1) {
                this.storage.setStoredLevel(toNode, fromLevel - 1);
                this.enqueueIncrease(toNode, fromLevel - 1);
            }
        }
    }

    /** Clears the neighbours lit from a node that lost {@code decreaseData}; brighter ones spread again. */
    @Override
    protected void propagateDecrease(long fromNode, long decreaseData) {
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            long toNode = BlockPos.offset(fromNode, direction);
            if (!this.storage.storingLightForSection(SectionPos.blockToSection(toNode))) {
                continue;
            }
            int toLevel = this.storage.getStoredLevel(toNode);
            if (toLevel > 0 && toLevel < decreaseData) {
                this.storage.setStoredLevel(toNode, 0);
                this.enqueueDecrease(toNode, toLevel);
            } else if (toLevel > 0) {
                this.enqueueIncrease(toNode, toLevel);
            }
        }
    }
}
