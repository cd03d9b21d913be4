// Stand-in for Minecraft's SkyLightEngine: a checked block under open sky (its section's upper
// neighbour is above the data) is a full source; any other goes dark and is lit again from its neighbours.
package net.minecraft.world.level.lighting;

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
}
