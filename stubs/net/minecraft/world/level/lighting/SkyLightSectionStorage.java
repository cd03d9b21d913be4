// Stand-in for Minecraft's SkyLightSectionStorage: above the level's sections lies open sky (15); a block
// in a section without light data takes the bottom row of the nearest stored section above.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<Void> {
    protected SkyLightSectionStorage(LightChunkGetter chunkSource) {
        super(chunkSource);
    }

    protected boolean isAboveData(long sectionPos) {
        // Sky starts above the level's top; vanilla uses each column's highest data section.
        return SectionPos.y(sectionPos) > this.chunkSource.getLevel().getMaxSectionY();
    }

    @Override
    protected int getLightValue(long blockNode) {
        long sectionNode = SectionPos.blockToSection(blockNode);
        byte[] levels = this.sections.get(sectionNode);
        if (levels == null) {
            blockNode = BlockPos.getFlatIndex(blockNode);
            while (levels == null) {
                if (this.isAboveData(sectionNode)) {
                    return 15;
                }
                sectionNode = SectionPos.offset(sectionNode, Direction.UP);
                levels = this.sections.get(sectionNode);
            }
        }
        return levels[index(BlockPos.getX(blockNode), BlockPos.getY(blockNode), BlockPos.getZ(blockNode))];
    }
}
