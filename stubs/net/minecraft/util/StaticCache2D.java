// Stand-in for Minecraft's StaticCache2D: a square filled eagerly by an initializer.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] cache;

    private StaticCache2D(int minX, int minZ, int size, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.cache = new Object[size * size];
        for (int x = minX; x < minX + size; x++) {
            for (int z = minZ; z < minZ + size; z++) {
                cache[index(x, z)] = initializer.get(x, z);
            }
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, initializer);
    }

    private int index(int x, int z) {
        return (x - minX) * size + (z - minZ);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (x < minX || z < minZ || x >= minX + size || z >= minZ + size) {
            throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        }
        return (T) cache[index(x, z)];
    }

    @Override
    public String toString() {
        return "StaticCache2D[" + minX + ", " + minZ + ", " + (minX + size) + ", " + (minZ + size) + "]";
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
