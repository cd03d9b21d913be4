package dev.mc3.worldgen;

import net.minecraft.world.level.chunk.CarvingMask;

/**
 * A carving mask for a cube batch. Carvers walk the layer's whole generation depth; rows outside
 * the batch count as already carved, so they are skipped and never recorded.
 */
final class CubeCarvingMask extends CarvingMask {
    private final int minY;
    private final int height;

    CubeCarvingMask(int minY, int height) {
        // The superclass takes height first and then minY.
        super(height, minY);
        this.minY = minY;
        this.height = height;
    }

    @Override
    public boolean get(int x, int y, int z) {
        // Rows outside the batch report as carved, so carvers skip them. Example: with minY 0 and
        // height 16, y 16 counts as carved.
        return outside(y) || super.get(x, y, z);
    }

    @Override
    public void set(int x, int y, int z) {
        if (!outside(y)) {
            super.set(x, y, z);
        }
    }

    private boolean outside(int y) {
        return y < minY || y >= minY + height;
    }
}
