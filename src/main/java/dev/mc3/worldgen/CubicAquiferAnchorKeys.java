/*
 * Packs aquifer anchor coordinates into longs and unpacks them, choosing per call between vanilla
 * `BlockPos` packing and a wide layout relative to a grid origin. The wide origin is
 * `minGridX*16`, `minGridY*12` and `minGridZ*16` blocks. `pack` and the getters must therefore
 * receive the same `wide` flag and the same grid minima for a key to round-trip. Out-of-range
 * offsets when packing, and stray high bits or int overflow when unpacking, all surface as
 * `IllegalArgumentException`.
 */
package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;

/**
 * Width-aware packing for noise aquifer anchor keys.
 *
 * <p>The narrow path packs anchors as {@link net.minecraft.core.BlockPos}
 * longs.  When the aquifer grid covers a tall cubic section, anchors can exceed
 * vanilla's packed domain.  The wide encoding stores unsigned offsets from one
 * request's grid origin: 6 X bits, 6 Z bits and 32 Y bits.</p>
 */
public final class CubicAquiferAnchorKeys {
    private static final int X_BITS = 6;
    private static final int Z_BITS = 6;
    private static final int Z_SHIFT = X_BITS;
    private static final int Y_SHIFT = X_BITS + Z_BITS;
    /**
     * Six bits hold horizontal offsets 0..63 inclusive.
     */
    private static final long HORIZONTAL_MASK = (1L << X_BITS) - 1L;
    /**
     * Thirty-two bits hold vertical offsets 0..4294967295, read back as unsigned.
     */
    private static final long Y_MASK = (1L << 32) - 1L;
    /**
     * Covers the low 44 bits (12 horizontal plus 32 vertical); a valid wide key has every higher
     * bit clear.
     */
    private static final long KEY_MASK = (1L << (Y_SHIFT + 32)) - 1L;

    private CubicAquiferAnchorKeys() {}

    public static long pack(boolean wide, int minGridX, int minGridY, int minGridZ,
                            int x, int y, int z) {
        if (!wide) return BlockPos.asLong(x, y, z);
        // Example: `minGridX = -2` gives origin -32, so `x = -5` packs as offset 27, while `x =
        // 40` gives offset 72, which exceeds 63 and throws.
        long rx = relative(x, minGridX * 16L, HORIZONTAL_MASK, "X");
        // The Y origin uses the 12-block vertical grid spacing, unlike the 16-block horizontal
        // spacing.
        long ry = relative(y, minGridY * 12L, Y_MASK, "Y");
        long rz = relative(z, minGridZ * 16L, HORIZONTAL_MASK, "Z");
        // Layout: X in bits 0–5, Z in bits 6–11, Y in bits 12–43, so a wide key is never negative.
        return (ry << Y_SHIFT) | (rz << Z_SHIFT) | rx;
    }

    public static int getX(boolean wide, int minGridX, long key) {
        if (!wide) return BlockPos.getX(key);
        validateWideKey(key);
        // The masked 0..63 offset is added back to the same origin used when packing.
        return exactCoordinate(minGridX * 16L, key & HORIZONTAL_MASK, "X");
    }

    public static int getY(boolean wide, int minGridY, long key) {
        if (!wide) return BlockPos.getY(key);
        validateWideKey(key);
        // After validation, the unsigned shift leaves at most 32 bits, so no Z or X bits leak into
        // Y.
        return exactCoordinate(minGridY * 12L, key >>> Y_SHIFT, "Y");
    }

    public static int getZ(boolean wide, int minGridZ, long key) {
        if (!wide) return BlockPos.getZ(key);
        validateWideKey(key);
        return exactCoordinate(minGridZ * 16L, (key >>> Z_SHIFT) & HORIZONTAL_MASK, "Z");
    }

    private static long relative(final int coordinate,
                                  final long origin,
                                  final long maximum,
                                  final String axis) {
        // The subtraction is done in long because the origin is long, so a far-away coordinate
        // yields a large offset rather than a wrapped one.
        final long relative = coordinate - origin;
        // Both bounds are inclusive: an offset equal to the mask is accepted.
        if (relative < 0L || relative > maximum) {
            throw new IllegalArgumentException("Aquifer anchor " + axis
                + " offset " + relative + " is outside 0.." + maximum);
        }
        return relative;
    }

    private static void validateWideKey(final long key) {
        if ((key & ~KEY_MASK) != 0L) {
            throw new IllegalArgumentException(
                "Invalid wide aquifer anchor key " + key);
        }
    }

    private static int exactCoordinate(final long origin,
                                       final long relative,
                                       final String axis) {
        try {
            // `toIntExact` rejects a sum beyond the int range; the exception is rewrapped so every
            // decode failure is an `IllegalArgumentException`.
            return Math.toIntExact(origin + relative);
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException("Decoded aquifer anchor " + axis
                + " is outside the integer coordinate domain", exception);
        }
    }
}
