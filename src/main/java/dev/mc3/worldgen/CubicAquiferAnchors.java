/*
 * Decides whether a block-Y span needs wide aquifer anchor keys, by bounding the lowest and
 * highest anchor Y the span can reach and checking those bounds against the Y range that vanilla
 * packed positions accept.
 */
package dev.mc3.worldgen;

/** Shared range policy for dense and wide aquifer anchor packing. */
public final class CubicAquiferAnchors {
    public static final int VANILLA_PACKED_MIN_Y = -2048;
    public static final int VANILLA_PACKED_MAX_Y = 2047;

    private static final int ANCHOR_Y_SPACING = 12;
    private static final int ANCHOR_Y_RANGE = 9;

    private CubicAquiferAnchors() {}

    public static boolean needsWidePacking(final int minBlockY, final int height) {
        // Example: `minBlockY = -64`, `height = 384` gives min `(floorDiv(-63,12) - 1) * 12 = -84`
        // and max `(floorDiv(321,12) + 1) * 12 + 8 = 332`. Both lie inside -2048..2047, so narrow
        // packing suffices.
        final long minAnchorY = (Math.floorDiv(minBlockY + 1L, ANCHOR_Y_SPACING) - 1L)
            * ANCHOR_Y_SPACING;
        // Widening to long keeps `minBlockY + height` from overflowing for tall spans.
        final long maxAnchorY = (Math.floorDiv((long) minBlockY + height + 1L,
                ANCHOR_Y_SPACING) + 1L) * ANCHOR_Y_SPACING
            + ANCHOR_Y_RANGE - 1L;
        return minAnchorY < VANILLA_PACKED_MIN_Y
            || maxAnchorY > VANILLA_PACKED_MAX_Y;
    }
}
