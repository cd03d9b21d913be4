/*
 * Tests how aquifer anchor positions are packed into `long` keys and read back, and how C2ME-style
 * anchor slots recover their Y. One layout is narrow and equal to `BlockPos.asLong`; the other is
 * wide, with each axis stored relative to a grid minimum so that very deep Y values survive the
 * round trip. Both the packer and the decoders are expected to throw on out-of-range input rather
 * than return a wrong position.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class AquiferAnchorKeysTest {
    @Test
    void wideKeysRoundTripAtDeepYAndNarrowKeysAreBlockPositions() {
        // A 384-block height starting at Y -64 fits the narrow layout, but a floor near Y
        // -1,000,000 or a band starting at Y 2,032 requires the wide one.
        assertFalse(CubicAquiferAnchors.needsWidePacking(-64, 384));
        assertTrue(CubicAquiferAnchors.needsWidePacking(-1_000_000, 16));
        assertTrue(CubicAquiferAnchors.needsWidePacking(2_032, 16));

        final int minGridX = -7;
        // `floorDiv(-999_999, 12)` is -83,334, so `minGridY` is -83,335. That gives y = -83,333 *
        // 12 + 8 = -999,988, x = -112 + 41 = -71 and z = 48 + 63 = 111.
        final int minGridY = Math.floorDiv(-1_000_000 + 1, 12) - 1;
        final int minGridZ = 3;
        final int x = minGridX * 16 + 41;
        final int y = (minGridY + 2) * 12 + 8;
        final int z = minGridZ * 16 + 63;
        final long wide = CubicAquiferAnchorKeys.pack(true, minGridX, minGridY, minGridZ, x, y, z);
        assertEquals(x, CubicAquiferAnchorKeys.getX(true, minGridX, wide));
        assertEquals(y, CubicAquiferAnchorKeys.getY(true, minGridY, wide));
        assertEquals(z, CubicAquiferAnchorKeys.getZ(true, minGridZ, wide));
        // Moving X 64 blocks further from its grid minimum pushes it past what the wide X field
        // accepts, so packing must throw.
        assertThrows(IllegalArgumentException.class,
                () -> CubicAquiferAnchorKeys.pack(true, minGridX, minGridY, minGridZ, x + 64, y, z));
        // Setting bit 60 of a valid wide key must make `getY` throw instead of decoding some other
        // Y.
        assertThrows(IllegalArgumentException.class,
                () -> CubicAquiferAnchorKeys.getY(true, minGridY, wide | 1L << 60));

        // In narrow mode the grid minimums play no part: the key is exactly the block position's
        // `asLong` value.
        final long narrow = CubicAquiferAnchorKeys.pack(false, minGridX, -6, minGridZ, x, -60, z);
        assertEquals(BlockPos.asLong(x, -60, z), narrow);
        assertEquals(-60, CubicAquiferAnchorKeys.getY(false, -6, narrow));
    }

    @Test
    void c2meAnchorsDecodeTheirFullYAndRejectABadLayout() {
        final int gridSizeX = 3;
        final int gridSizeZ = 2;
        final int minGridY = -80_000;
        // Thirty slots make five Y layers of a 3 by 2 grid. Slot 22 sits in layer 22 / 6 = 3, so
        // its Y is (-80,000 + 3) * 12 + 7 = -959,957, far outside the Y range a `BlockPos` long
        // can hold.
        final int length = gridSizeX * gridSizeZ * 5;
        final int index = 3 * gridSizeX * gridSizeZ + 4;
        final int y = (minGridY + 3) * 12 + 7;
        final long location = BlockPos.asLong(5, y, -9);
        assertEquals(y, C2MEAquiferAnchors.decodeY(index, length, minGridY, gridSizeX, gridSizeZ, location));

        // A length that is not a whole number of 3 by 2 planes, an index equal to the length, and
        // a zero X grid size are each treated as a broken layout.
        assertThrows(IllegalStateException.class,
                () -> C2MEAquiferAnchors.decodeY(index, length + 1, minGridY, gridSizeX, gridSizeZ, location));
        assertThrows(IllegalStateException.class,
                () -> C2MEAquiferAnchors.decodeY(length, length, minGridY, gridSizeX, gridSizeZ, location));
        assertThrows(IllegalStateException.class,
                () -> C2MEAquiferAnchors.decodeY(index, length, minGridY, 0, gridSizeZ, location));
        // A stored location two blocks above the Y that this slot yields no longer matches, so
        // decoding throws.
        assertThrows(IllegalStateException.class, () -> C2MEAquiferAnchors.decodeY(
                index, length, minGridY, gridSizeX, gridSizeZ, BlockPos.asLong(5, y + 2, -9)));
    }
}
