// Stand-in for Minecraft's Heightmap: per-column first free Y for one block predicate, stored
// like vanilla's SimpleBitStorage (ceil(log2(height + 1))-bit cells relative to min Y, x + z * 16).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final int bits;
    private final int valuesPerLong;
    private final long[] data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        this.bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        this.valuesPerLong = 64 / bits;
        this.data = new long[(256 + valuesPerLong - 1) / valuesPerLong];
    }

    /** Scans each column down from the top, skipping all-air sections. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) heightmap.setHeight(x, z, heightmap.scanDown(x, chunk.getMaxY(), z));
            }
        }
    }

    private int scanDown(int x, int fromY, int z) {
        for (int y = fromY; y >= chunk.getMinY(); y--) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            if (section.hasOnlyAir()) {
                y &= ~15;
                continue;
            }
            if (isOpaque.test(section.getBlockState(x, y & 15, z))) return y + 1;
        }
        return chunk.getMinY();
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            setHeight(x, z, scanDown(x, y - 1, z));
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        int index = x + z * 16;
        int shift = index % valuesPerLong * bits;
        return (int) (data[index / valuesPerLong] >>> shift & (1L << bits) - 1L) + chunk.getMinY();
    }

    public void setHeight(int x, int z, int height) {
        int index = x + z * 16;
        int shift = index % valuesPerLong * bits;
        long mask = (1L << bits) - 1L;
        int cell = index / valuesPerLong;
        data[cell] = data[cell] & ~(mask << shift) | ((long) (height - chunk.getMinY()) & mask) << shift;
    }

    public long[] getRawData() {
        return data;
    }

    public void setRawData(long[] raw) {
        // Copies without a length check: vanilla warns and re-primes the heightmap when the saved
        // array's length does not match, while here a shorter array throws.
        System.arraycopy(raw, 0, data, 0, data.length);
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Same test as MOTION_BLOCKING; vanilla also excludes leaves for this type, so leaves
         * count as blocking in this stub.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
