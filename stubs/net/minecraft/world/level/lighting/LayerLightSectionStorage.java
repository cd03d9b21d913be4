// Stand-in for Minecraft's LayerLightSectionStorage: stored light levels per section of the level's
// build range, read and written by packed block node as vanilla does.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** {@code M} is vanilla's section map type; the stand-in keeps its sections in one map. */
public abstract class LayerLightSectionStorage<M> {
    protected final LightChunkGetter chunkSource;
    protected final Long2ObjectOpenHashMap<byte[]> sections = new Long2ObjectOpenHashMap<>();
    protected final LongOpenHashSet sectionsAffectedByLightUpdates = new LongOpenHashSet();

    protected LayerLightSectionStorage(LightChunkGetter chunkSource) {
        this.chunkSource = chunkSource;
    }

    /**
     * Any section inside the build height counts here, whether or not it has light data;
     * Minecraft's storage checks for an existing data layer.
     */
    protected boolean storingLightForSection(long sectionNode) {
        LevelHeightAccessor level = this.chunkSource.getLevel();
        int sectionY = SectionPos.y(sectionNode);
        return sectionY >= level.getMinSectionY() && sectionY <= level.getMaxSectionY();
    }

    protected int getStoredLevel(long blockNode) {
        byte[] levels = this.sections.get(SectionPos.blockToSection(blockNode));
        return levels == null ? 0 : levels[index(BlockPos.getX(blockNode), BlockPos.getY(blockNode), BlockPos.getZ(blockNode))];
    }

    protected void setStoredLevel(long blockNode, int level) {
        // Each section is a zeroed 4096-byte array with one byte per block, created on its first
        // write; Minecraft packs the levels into nibble-sized data layers.
        this.sections.computeIfAbsent(SectionPos.blockToSection(blockNode), (long section) -> new byte[4096])
                [index(BlockPos.getX(blockNode), BlockPos.getY(blockNode), BlockPos.getZ(blockNode))] = (byte) level;
        SectionPos.aroundAndAtBlockPos(blockNode, this.sectionsAffectedByLightUpdates::add);
    }

    protected abstract int getLightValue(long blockNode);

    protected static int index(int x, int y, int z) {
        return SectionPos.sectionRelative(y) << 8 | SectionPos.sectionRelative(z) << 4 | SectionPos.sectionRelative(x);
    }
}
