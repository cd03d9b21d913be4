// Stand-in for Minecraft's SectionPos (plain; keeps vanilla 22/20/22 packing).
package net.minecraft.core;

import it.unimi.dsi.fastutil.longs.LongConsumer;
import net.minecraft.world.level.ChunkPos;

/**
 * Unlike Minecraft's SectionPos, this is not a Vec3i, so it has no getX, getY or getZ, and it has
 * no y() accessor.
 */
public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(ChunkPos pos, int sectionY) {
        return new SectionPos(pos.x(), sectionY, pos.z());
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()),
                blockToSectionCoord(pos.getZ()));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long offset(long packed, Direction direction) {
        return asLong(x(packed) + direction.getStepX(), y(packed) + direction.getStepY(), z(packed) + direction.getStepZ());
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    public static int sectionRelative(int block) {
        return block & 15;
    }

    public static long blockToSection(long blockPacked) {
        return asLong(blockToSectionCoord(BlockPos.getX(blockPacked)), blockToSectionCoord(BlockPos.getY(blockPacked)),
                blockToSectionCoord(BlockPos.getZ(blockPacked)));
    }

    public static void aroundAndAtBlockPos(long blockPacked, LongConsumer consumer) {
        aroundAndAtBlockPos(BlockPos.getX(blockPacked), BlockPos.getY(blockPacked), BlockPos.getZ(blockPacked), consumer);
    }

    public static void aroundAndAtBlockPos(int x, int y, int z, LongConsumer consumer) {
        for (int sx = blockToSectionCoord(x - 1); sx <= blockToSectionCoord(x + 1); sx++) {
            for (int sy = blockToSectionCoord(y - 1); sy <= blockToSectionCoord(y + 1); sy++) {
                for (int sz = blockToSectionCoord(z - 1); sz <= blockToSectionCoord(z + 1); sz++) {
                    consumer.accept(asLong(sx, sy, sz));
                }
            }
        }
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public BlockPos origin() {
        return new BlockPos(x << 4, y << 4, z << 4);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SectionPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        // This hashes the packed long, whereas Minecraft's SectionPos inherits the Vec3i hash of
        // its three coordinates.
        return Long.hashCode(asLong());
    }

    @Override
    public String toString() {
        return "SectionPos[" + x + ", " + y + ", " + z + "]";
    }
}
