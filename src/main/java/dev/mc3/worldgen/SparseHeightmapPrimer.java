/*
 * Computes, for each requested heightmap type, the height just above the highest block in each of
 * the chunk's 256 columns that the type's opacity predicate accepts. prime scans sections
 * top-down, skipping null or air-only ones, and counts unresolved columns so the scan halts once
 * every column is found. write then packs each result array into the heightmap's raw long storage,
 * and the number of block reads goes to profiling.
 */
package dev.mc3.worldgen;

import dev.mc3.profile.Mc3Profiling;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Primes heightmaps of tall columns from the top down, skipping air-only sections and stopping once
 * every column of every heightmap is resolved.
 */
public final class SparseHeightmapPrimer {
    private static final int UNRESOLVED = Integer.MIN_VALUE;

    private SparseHeightmapPrimer() {
    }

    public static void prime(final ChunkAccess chunk, final Set<Heightmap.Types> types) {
        // An empty set leaves every heightmap untouched and records no profiling sample.
        if (types.isEmpty()) return;
        final long started = Mc3Profiling.begin();
        final Heightmap.Types[] order = types.toArray(Heightmap.Types[]::new);
        // Index column is x + z * 16, the same order write packs.
        final int[][] heights = new int[order.length][256];
        for (final int[] typeHeights : heights) Arrays.fill(typeHeights, UNRESOLVED);
        int unresolved = order.length * 256;
        long inspected = 0;
        final LevelChunkSection[] sections = chunk.getSections();
        for (int index = sections.length - 1; index >= 0 && unresolved > 0; index--) {
            final LevelChunkSection section = sections[index];
            if (section == null || section.hasOnlyAir()) continue;
            final int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            for (int localY = 15; localY >= 0 && unresolved > 0; localY--) {
                for (int column = 0; column < 256; column++) {
                    BlockState state = null;
                    for (int type = 0; type < order.length; type++) {
                        if (heights[type][column] != UNRESOLVED) continue;
                        // One block read per column and Y serves every still-unresolved type, and
                        // inspected counts these reads.
                        if (state == null) {
                            state = section.getBlockState(column & 15, localY, column >> 4);
                            inspected++;
                        }
                        if (order[type].isOpaque().test(state)) {
                            // Height is one above the accepted block: section minimum Y 64 and
                            // localY 3 give 68.
                            heights[type][column] = sectionMinY + localY + 1;
                            unresolved--;
                        }
                    }
                }
            }
        }
        for (int type = 0; type < order.length; type++) {
            write(chunk, chunk.getOrCreateHeightmapUnprimed(order[type]), heights[type]);
        }
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_HEIGHTMAP_PRIME, started, inspected, chunk.getPos());
    }

    /** Stores heights in the heightmap's raw storage: {@code ceil(log2(height + 1))}-bit cells, x + z * 16. */
    private static void write(final ChunkAccess chunk, final Heightmap heightmap, final int[] heights) {
        final long[] raw = heightmap.getRawData();
        // Bit length of the chunk height: 384 gives 9 bits, 7 cells per long and mask 511.
        final int bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        final int perLong = 64 / bits;
        final long mask = (1L << bits) - 1L;
        for (int column = 0; column < heights.length; column++) {
            // A column that no block was accepted for stores the chunk's minimum Y, cell value 0.
            final int height = heights[column] == UNRESOLVED ? chunk.getMinY() : heights[column];
            final int cell = column / perLong;
            final int shift = (column - cell * perLong) * bits;
            // Clears the cell's bits, then ORs in the height relative to the minimum Y.
            raw[cell] = raw[cell] & ~(mask << shift) | ((long) (height - chunk.getMinY()) & mask) << shift;
        }
    }
}
