package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Slice and offset translation between layer, generator and world coordinates for band merges. */
public final class DeferredLayerSlices {
    private DeferredLayerSlices() {
    }

    /**
     * The Y at which a world Y of the layer is stored in a detached column laid out by generator
     * section ordinal: the layer's first world section holds the generator's first section.
     */
    public static int generatedStorageY(final int worldY, final int layerMinY, final int generationMinY,
                                        final int shift) {
        // Example: with layer min 64, generator min -64 and shift 100, world Y 70 becomes
        // generator Y -30, ordinal 2, and is stored at Y 98. Overflow throws ArithmeticException.
        final int generatorY = Math.subtractExact(worldY, shift);
        final int ordinal = SectionPos.blockToSectionCoord(generatorY) - SectionPos.blockToSectionCoord(generationMinY);
        final int storageSectionY = Math.addExact(SectionPos.blockToSectionCoord(layerMinY), ordinal);
        return Math.addExact(SectionPos.sectionToBlockCoord(storageSectionY), generatorY & 15);
    }

    /** Copies the rows {@code [minLocalY, maxLocalY]} of {@code source} into {@code target}. */
    public static void copyBlockSlice(final LevelChunkSection target, final LevelChunkSection source,
                                      final int minLocalY, final int maxLocalY) {
        copy(target, source, minLocalY, maxLocalY, false);
    }

    /** Like {@link #copyBlockSlice}, but writes only where the target holds air. */
    public static void copyBlockSlicePreservingNonAir(final LevelChunkSection target, final LevelChunkSection source,
                                                      final int minLocalY, final int maxLocalY) {
        copy(target, source, minLocalY, maxLocalY, true);
    }

    private static void copy(final LevelChunkSection target, final LevelChunkSection source,
                             final int minLocalY, final int maxLocalY, final boolean preserveNonAir) {
        // Only the outer bounds are checked; a range with min above max copies nothing.
        if (minLocalY < 0 || maxLocalY > 15) {
            throw new IllegalArgumentException("Section rows out of range: " + minLocalY + ".." + maxLocalY);
        }
        for (int y = minLocalY; y <= maxLocalY; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Existing non-air blocks win, so this pass only fills air.
                    if (preserveNonAir && !target.getBlockState(x, y, z).isAir()) continue;
                    final BlockState state = source.getBlockState(x, y, z);
                    // The false argument skips the section's container lock, so neither section
                    // may be used by another thread during the copy.
                    target.setBlockState(x, y, z, state, false);
                }
            }
        }
    }

    /** Vanilla's post-processing offset {@code x | y << 4 | z << 8} in {@link CubePos#packLocal} order. */
    public static short cubeLocalPostProcessing(final short vanillaPacked) {
        final int packed = Short.toUnsignedInt(vanillaPacked);
        // Example: vanilla 0x321 unpacks to x 1, y 2, z 3.
        return CubePos.packLocal(packed & 15, packed >>> 4 & 15, packed >>> 8 & 15);
    }

    /** Packs a block of a column in vanilla's post-processing order, relative to its section. */
    public static short vanillaPostProcessing(final int localX, final int worldY, final int localZ) {
        // Only the low four bits of world Y are kept, which makes Y section-relative; world Y -1
        // packs as y 15.
        return (short) (localX & 15 | (worldY & 15) << 4 | (localZ & 15) << 8);
    }
}
