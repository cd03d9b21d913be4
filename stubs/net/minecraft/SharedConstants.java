// Stand-in for Minecraft's SharedConstants (only the debug void-terrain switch).
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public class SharedConstants {
    public static boolean DEBUG_VOID_TERRAIN = false;

    public static boolean debugVoidTerrain(ChunkPos pos) {
        int x = pos.getMinBlockX();
        int z = pos.getMinBlockZ();
        return DEBUG_VOID_TERRAIN && (x > 8192 || x < 0 || z > 1024 || z < 0);
    }
}
