// Stand-in for Minecraft's Blender: no chunk here carries blending data, so there is nothing to blend.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }

    public static Blender of(WorldGenRegion region) {
        return EMPTY;
    }
}
