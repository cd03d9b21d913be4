/*
 * Supplies vanilla's LevelHeightAccessor from its two components, so the interface's default
 * methods derive the top and build-height checks from them.
 */
package dev.mc3.worldgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** A vertical range in a layer's native coordinates. */
public record LayerHeightAccessor(int minY, int height) implements LevelHeightAccessor {
    public LayerHeightAccessor {
        // Zero or negative height is rejected because the derived top would fall below minY; for
        // example, minY -64 and height 384 give a top of 319.
        if (height <= 0) {
            throw new IllegalArgumentException("Layer height must be positive, got " + height);
        }
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
