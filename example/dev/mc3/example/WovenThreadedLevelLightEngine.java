package dev.mc3.example;

import dev.mc3.mixin.server.ThreadedLevelLightEngineAccessor;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

/**
 * The light engine as the mod's accessor mixin weaves it. A host installs it with
 * {@code level.getChunkSource().lightEngine = new WovenThreadedLevelLightEngine()}.
 */
public class WovenThreadedLevelLightEngine extends ThreadedLevelLightEngine implements ThreadedLevelLightEngineAccessor {
    @Override
    public void mc3$resetChunkStatus(ChunkPos pos) {
        // Exposes the protected updateChunkStatus under the accessor's name.
        updateChunkStatus(pos);
    }
}
