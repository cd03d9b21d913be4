// Stand-in for Minecraft's DataLayer: 4-bit light values of one section.
package net.minecraft.world.level.chunk;

/**
 * Allocates its array at once; Minecraft's layer allocates it lazily.
 */
public class DataLayer {
    public static final int SIZE = 2048;
    private final byte[] data;

    public DataLayer() {
        this(new byte[SIZE]);
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    public int get(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public byte[] getData() {
        return data;
    }
}
