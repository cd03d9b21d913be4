// Stand-in for Minecraft's BlockPos (plain; keeps vanilla 26/12/26 packing).
package net.minecraft.core;

/**
 * The x coordinate is packed into the top 26 bits, z into the next 26 and y into the low 12, and
 * each getter sign-extends its part back: asLong(1, 2, 3) is 1<<38 | 3<<12 | 2. Unlike the game's
 * class, this one does not extend Vec3i.
 */
public class BlockPos {
    private static final long MASK_XZ = (1L << 26) - 1L;
    private static final long MASK_Y = (1L << 12) - 1L;
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & MASK_XZ) << 38 | ((long) y & MASK_Y) | ((long) z & MASK_XZ) << 12;
    }

    public static int getX(long packed) {
        return (int) (packed >> 38);
    }

    public static int getY(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int getZ(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public static long offset(long packed, Direction direction) {
        return asLong(getX(packed) + direction.getStepX(), getY(packed) + direction.getStepY(),
                getZ(packed) + direction.getStepZ());
    }

    public static long getFlatIndex(long packed) {
        return packed & -16L;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos immutable() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.getX() == getX() && pos.getY() == getY() && pos.getZ() == getZ();
    }

    @Override
    public int hashCode() {
        return (getY() + getZ() * 31) * 31 + getX();
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(long packed) {
            return set(getX(packed), getY(packed), getZ(packed));
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
