/*
 * Recovers the full world Y of an aquifer anchor from its flat cache index and packed block
 * position. The index picks the 12-block grid layer. The packed Y is matched against that layer's
 * base modulo 4096, and anything not within the 9 anchor rows above the base is rejected.
 */
package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;

/** Decodes C2ME aquifer anchors into vanilla world Y. */
public final class C2MEAquiferAnchors {
    private static final int ANCHOR_Y_SPACING = 12;
    private static final int ANCHOR_Y_RANGE = 9;
    private static final int VANILLA_Y_PERIOD = 4096;

    private C2MEAquiferAnchors() {}

    public static int decodeY(int index, int cacheLength, int minGridY, int gridSizeX, int gridSizeZ,
            long packedLocation) {
        if (gridSizeX <= 0 || gridSizeZ <= 0) {
            throw new IllegalStateException("Invalid C2ME aquifer grid " + gridSizeX + "x" + gridSizeZ);
        }
        long planeSize = (long) gridSizeX * (long) gridSizeZ;
        if (cacheLength <= 0 || cacheLength % planeSize != 0 || index < 0 || index >= cacheLength) {
            throw new IllegalStateException("Invalid C2ME aquifer cache index/layout: index=" + index
                    + ", length=" + cacheLength + ", plane=" + planeSize);
        }
        // Example: minGridY -2, a 2x2 plane (size 4), index 5 gives gridY -1 and baseY -12. A
        // packed Y of -7 gives offset floorMod(5, 4096) = 5, which is below 9, so the result is
        // -7.
        long gridY = minGridY + index / planeSize;
        long baseY = gridY * ANCHOR_Y_SPACING;
        long offset = Math.floorMod(BlockPos.getY(packedLocation) - baseY, VANILLA_Y_PERIOD);
        if (offset >= ANCHOR_Y_RANGE) {
            throw new IllegalStateException("Invalid C2ME aquifer anchor offset " + offset + " at cache index "
                    + index);
        }
        return Math.toIntExact(baseY + offset);
    }
}
