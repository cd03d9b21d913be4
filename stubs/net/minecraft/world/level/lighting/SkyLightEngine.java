// Stand-in for Minecraft's SkyLightEngine: a checked block under open sky (its section's upper
// neighbour is above the data) is a full source; any other goes dark and is lit again from its neighbours.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine<Void, SkyLightSectionStorage> {
    public SkyLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new SkyLightSectionStorage(chunkSource));
    }

    @Override
    protected void checkNode(long blockNode) {
        long sectionNode = SectionPos.blockToSection(blockNode);
        if (!this.storage.storingLightForSection(sectionNode)) {
            return;
        }
        int oldLevel = this.storage.getStoredLevel(blockNode);
        if (this.storage.isAboveData(SectionPos.offset(sectionNode, Direction.UP))) {
            this.storage.setStoredLevel(blockNode, 15);
            this.enqueueIncrease(blockNode, 15);
        } else if (oldLevel > 0) {
            this.storage.setStoredLevel(blockNode, 0);
            this.enqueueDecrease(blockNode, oldLevel);
        }
    }

    /** Spreads {@code fromLevel - 1} to darker neighbours. */
    @Override
    protected void propagateIncrease(long fromNode, long increaseData, int fromLevel) {
        for (Direction direction : PROPAGATION_DIRECTIONS) {
            long toNode = BlockPos.offset(fromNode, direction);
            if (this.storage.storingLightForSection(SectionPos.blockToSection(toNode))
                    && this.storage.getStoredLevel(toNode) < fromLevel - 1) {
                // Light falls by one even going down; vanilla sky light keeps 15 straight down
                // through clear blocks.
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
