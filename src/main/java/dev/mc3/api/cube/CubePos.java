package dev.mc3.api.cube;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Immutable coordinate of a 16x16x16 terrain cube.
 *
 * <p>X, Y, and Z are always cube coordinates. Block coordinates are reconstructed by
 * multiplying a cube coordinate by 16.</p>
 */
public final class CubePos implements Comparable<CubePos> {
    public static final int SIZE = 16;
    /** Power-of-two cube edge, usable as an efficient signed block-to-cube shift. */
    public static final int SIZE_BITS = 4;
    /**
     * Low-four-bit mask (15), used to pull cube-local nibbles out of a packed short and as the
     * last block offset inside a cube.
     */
    public static final int SIZE_MASK = SIZE - 1;

    /** Accepted block-coordinate bounds on every axis. */
    public static final int MIN_BLOCK = -30_000_000;
    public static final int MAX_BLOCK = 29_999_999;

    /** Cube-coordinate bounds: the cubes containing the block bounds. */
    public static final int MIN_CUBE = -1_875_000;
    /**
     * Both bounds equal the block bounds shifted right by SIZE_BITS: -30,000,000 >> 4 = -1,875,000
     * and 29,999,999 >> 4 = 1,874,999.
     */
    public static final int MAX_CUBE = 1_874_999;

    public static final int MIN_X = MIN_CUBE;
    public static final int MAX_X = MAX_CUBE;
    public static final int MIN_Y = MIN_CUBE;
    public static final int MAX_Y = MAX_CUBE;
    public static final int MIN_Z = MIN_CUBE;
    public static final int MAX_Z = MAX_CUBE;

    /**
     * Out-of-range fields fail decoding in intRange, and CubePos::of checks them again, so a
     * decoded value is always in bounds.
     */
    public static final Codec<CubePos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(MIN_X, MAX_X).fieldOf("x").forGetter(CubePos::x),
            Codec.intRange(MIN_Y, MAX_Y).fieldOf("y").forGetter(CubePos::y),
            Codec.intRange(MIN_Z, MAX_Z).fieldOf("z").forGetter(CubePos::z)
    ).apply(instance, CubePos::of));

    private final int x;
    private final int y;
    private final int z;

    private CubePos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a coordinate after validating the X, Y, and Z cube bounds.
     *
     * @throws IllegalArgumentException if any coordinate is outside its axis range
     */
    public static CubePos of(final int x, final int y, final int z) {
        if (!isInBounds(x, y, z)) {
            throw new IllegalArgumentException("Cube coordinate out of range: " + x + ", " + y + ", " + z);
        }
        return new CubePos(x, y, z);
    }

    public static boolean isInBounds(final int x, final int y, final int z) {
        return isCubeCoordinate(x) && isCubeCoordinate(y) && isCubeCoordinate(z);
    }

    /**
     * Sums are taken in long so an extreme delta cannot wrap: MAX_X + Integer.MAX_VALUE would turn
     * negative in int and pass the range test.
     */
    public static boolean isOffsetInBounds(final int x, final int y, final int z, final int dx, final int dy, final int dz) {
        final long nextX = (long) x + dx;
        final long nextY = (long) y + dy;
        final long nextZ = (long) z + dz;
        // The starting coordinate must itself be in bounds, not only the result.
        return isInBounds(x, y, z)
                && nextX >= MIN_X && nextX <= MAX_X
                && nextY >= MIN_Y && nextY <= MAX_Y
                && nextZ >= MIN_Z && nextZ <= MAX_Z;
    }

    /**
     * Creates the cube containing a block position.
     *
     * <p>The shift implements floor division by 16, including for negative coordinates.
     * A block Y of {@code -1} therefore resolves to cube Y {@code -1}, i.e. local Y 15.</p>
     *
     * @return the owning cube if all coordinates are valid block coordinates
     */
    public static CubePos ofBlock(final int blockX, final int blockY, final int blockZ) {
        if (!isBlockCoordinate(blockX) || !isBlockCoordinate(blockY) || !isBlockCoordinate(blockZ)) {
            throw new IllegalArgumentException("Block coordinate out of range: " + blockX + ", " + blockY + ", " + blockZ);
        }
        // An arithmetic shift floors toward negative infinity: -1 >> 4 = -1 and -17 >> 4 = -2,
        // where integer division would give 0 and -1.
        return of(blockX >> SIZE_BITS, blockY >> SIZE_BITS, blockZ >> SIZE_BITS);
    }

    public static boolean isBlockCoordinate(final int coordinate) {
        return coordinate >= MIN_BLOCK && coordinate <= MAX_BLOCK;
    }

    public static boolean isCubeCoordinate(final int coordinate) {
        return coordinate >= MIN_CUBE && coordinate <= MAX_CUBE;
    }

    /**
     * Packs a local block position into 12 bits as {@code y | z << 4 | x << 8}.
     *
     * <p>Y is kept in the least significant nibble. Each argument must be in {@code 0..15};
     * invalid input is rejected rather than silently addressing an adjacent cell.</p>
     *
     * @return a short whose upper four bits are zero
     */
    public static short packLocal(final int localX, final int localY, final int localZ) {
        requireLocalCoordinate(localX, "x");
        requireLocalCoordinate(localY, "y");
        requireLocalCoordinate(localZ, "z");
        // Example: x=3, y=5, z=10 gives 3<<8 | 10<<4 | 5 = 933 (0x3A5). Twelve bits always fit, so
        // the cast never yields a negative short.
        return (short) (localX << 8 | localZ << 4 | localY);
    }

    public static int localX(final short packed) {
        // Any short is accepted; bits 12 to 15 are dropped by the mask, so only values from
        // packLocal round-trip.
        return Short.toUnsignedInt(packed) >>> 8 & SIZE_MASK;
    }

    public static int localY(final short packed) {
        return Short.toUnsignedInt(packed) & SIZE_MASK;
    }

    public static int localZ(final short packed) {
        return Short.toUnsignedInt(packed) >>> 4 & SIZE_MASK;
    }

    private static void requireLocalCoordinate(final int coordinate, final String axis) {
        if (coordinate < 0 || coordinate >= SIZE) {
            throw new IllegalArgumentException("Cube-local " + axis + " must be in 0..15, got " + coordinate);
        }
    }

    public static CubePos read(final FriendlyByteBuf buffer) {
        // The read order x, y, z must match write. Values are checked by of, so an out-of-range
        // coordinate in the buffer throws IllegalArgumentException.
        return of(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    public void write(final FriendlyByteBuf buffer) {
        buffer.writeVarInt(this.x);
        buffer.writeVarInt(this.y);
        buffer.writeVarInt(this.z);
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public int z() {
        return this.z;
    }

    /** Minimum block X coordinate represented by this cube. */
    public int minBlockX() {
        // Cannot overflow: MIN_CUBE << 4 = -30,000,000 and MAX_CUBE << 4 = 29,999,984. Cube -1
        // covers blocks -16..-1.
        return this.x << SIZE_BITS;
    }

    /** Minimum block Y coordinate represented by this cube. */
    public int minBlockY() {
        return this.y << SIZE_BITS;
    }

    /** Minimum block Z coordinate represented by this cube. */
    public int minBlockZ() {
        return this.z << SIZE_BITS;
    }

    public int maxBlockX() {
        // Inclusive last block: cube 2 spans blocks 32..47.
        return this.minBlockX() + SIZE_MASK;
    }

    public int maxBlockY() {
        return this.minBlockY() + SIZE_MASK;
    }

    public int maxBlockZ() {
        return this.minBlockZ() + SIZE_MASK;
    }

    /** Reconstructs an absolute block X from a packed cube-local X/Y/Z coordinate. */
    public int blockX(final short packedLocal) {
        return this.minBlockX() + localX(packedLocal);
    }

    /** Reconstructs an absolute block Y from a packed cube-local X/Y/Z coordinate. */
    public int blockY(final short packedLocal) {
        return this.minBlockY() + localY(packedLocal);
    }

    /** Reconstructs an absolute block Z from a packed cube-local X/Y/Z coordinate. */
    public int blockZ(final short packedLocal) {
        return this.minBlockZ() + localZ(packedLocal);
    }

    /** The 2D compatibility chunk X corresponding to this cube's X coordinate. */
    public int chunkX() {
        // Returned unchanged because a cube and a chunk column use the same 16-block horizontal
        // grid.
        return this.x;
    }

    /** The 2D compatibility chunk Z corresponding to this cube's Z coordinate. */
    public int chunkZ() {
        return this.z;
    }

    public CubePos offset(final int dx, final int dy, final int dz) {
        return this.tryOffset(dx, dy, dz)
                .orElseThrow(() -> new IllegalArgumentException("Cube offset leaves the world boundary: " + this));
    }

    public Optional<CubePos> tryOffset(final int dx, final int dy, final int dz) {
        // A zero offset returns this same instance and creates no new object.
        if (dx == 0 && dy == 0 && dz == 0) {
            return Optional.of(this);
        }
        if (!isOffsetInBounds(this.x, this.y, this.z, dx, dy, dz)) {
            return Optional.empty();
        }
        // Cannot overflow in int here, since the long sums were just proven to lie within the cube
        // bounds.
        return Optional.of(new CubePos(this.x + dx, this.y + dy, this.z + dz));
    }

    /** The cube directly above this one, throwing if it would leave {@link #MIN_Y}..{@link #MAX_Y}. */
    public CubePos above() {
        return this.offset(0, 1, 0);
    }

    /** The cube directly below this one, throwing if it would leave {@link #MIN_Y}..{@link #MAX_Y}. */
    public CubePos below() {
        return this.offset(0, -1, 0);
    }

    /**
     * Chebyshev distance: {@code max(|dx|, |dy|, |dz|)}. The max-of-deltas metric, distinct from
     * {@link #distSqr(CubePos)} and from a true Euclidean norm.
     */
    public int distChebyshev(final CubePos other) {
        // Int subtraction is enough: the largest delta, MAX_CUBE - MIN_CUBE = 3,749,999, fits in
        // an int.
        final int dx = Math.abs(this.x - other.x);
        final int dy = Math.abs(this.y - other.y);
        final int dz = Math.abs(this.z - other.z);
        return Math.max(dx, Math.max(dy, dz));
    }

    /**
     * Squared distance: the sum of the squared per-axis deltas, {@code dx² + dy² + dz²}. The
     * Euclidean metric up to a monotonic square root and so cheaper to use for relative comparisons.
     */
    public long distSqr(final CubePos other) {
        // Widened to long because one squared delta can reach about 1.4e13, which is beyond the
        // int range.
        final long dx = (long) this.x - other.x;
        final long dy = (long) this.y - other.y;
        final long dz = (long) this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Every cube within a Chebyshev distance of {@code radius} from {@code center}, clipped to the
     * {@link #MIN_CUBE}..{@link #MAX_CUBE} bounds.
     *
     * @throws IllegalArgumentException if the radius is negative
     */
    public static Stream<CubePos> cubeRange(final CubePos center, final int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Cube range radius must not be negative");
        }
        // Long arithmetic lets any non-negative int radius be used without wrapping before the
        // clamp. Radius 0 yields only the center.
        final int minX = clampCube((long) center.x - radius);
        final int maxX = clampCube((long) center.x + radius);
        final int minY = clampCube((long) center.y - radius);
        final int maxY = clampCube((long) center.y + radius);
        final int minZ = clampCube((long) center.z - radius);
        final int maxZ = clampCube((long) center.z + radius);
        // Iterates X, then Y, then Z, matching compareTo, so the stream comes out in ascending
        // order. It holds (2r+1)^3 cubes before clipping.
        return IntStream.rangeClosed(minX, maxX).boxed()
                .flatMap(x -> IntStream.rangeClosed(minY, maxY).boxed()
                        .flatMap(y -> IntStream.rangeClosed(minZ, maxZ)
                                .mapToObj(z -> new CubePos(x, y, z))));
    }

    private static int clampCube(final long coordinate) {
        // Example: MAX_CUBE + 5 clamps to 1,874,999.
        return (int) Math.max(MIN_CUBE, Math.min(MAX_CUBE, coordinate));
    }

    /** X-major ordering, then Y, then Z. */
    @Override
    public int compareTo(final CubePos other) {
        // Consistent with equals: a result of 0 only when all three axes match.
        final int xComparison = Integer.compare(this.x, other.x);
        if (xComparison != 0) {
            return xComparison;
        }
        final int yComparison = Integer.compare(this.y, other.y);
        return yComparison != 0 ? yComparison : Integer.compare(this.z, other.z);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this instanceof check keeps equals symmetric.
        if (!(o instanceof CubePos other)) {
            return false;
        }
        return this.x == other.x && this.y == other.y && this.z == other.z;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal positions hash alike.
        int h = this.x;
        h = 31 * h + this.y;
        h = 31 * h + this.z;
        return h;
    }

    @Override
    public String toString() {
        return "CubePos[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
