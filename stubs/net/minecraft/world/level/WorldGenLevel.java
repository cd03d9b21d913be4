// Stand-in for Minecraft's WorldGenLevel (ServerLevelAccessor folded in).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();

    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
