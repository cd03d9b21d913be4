package dev.mc3.lighting;

import dev.mc3.profile.Mc3Profiling;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Per-column references to the section instances that direct sky exposure was derived from. */
public final class DirectSkyExposureCache {
    /**
     * Weak keys drop an entry once its chunk is otherwise unreachable. The map is synchronized for
     * calls from more than one thread.
     */
    private static final Map<LevelChunk, LevelChunkSection[]> COLUMNS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DirectSkyExposureCache() {
    }

    /** Points the column's cached entry for {@code sectionY} at the section that replaced it, if cached. */
    public static void rebindIfPresent(final LevelChunk chunk, final LevelChunkSection replacement, final int sectionY) {
        final LevelChunkSection[] sections = COLUMNS.get(chunk);
        // A column with no cached entry is left alone and nothing is counted.
        if (sections == null) return;
        // sectionY is a section Y, not an array index. The chunk maps it to its own index.
        sections[chunk.getSectionIndexFromSectionY(sectionY)] = replacement;
        Mc3Profiling.count(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_INVALIDATE, 1L, chunk.getPos());
    }
}
