package dev.mc3.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

/** The protected chunk source and storage of a light engine. */
public interface LightEngineFieldAccess {
    /**
     * Implemented on light engines by mixin to reach their protected fields.
     */
    LightChunkGetter mc3$chunkSource();

    LayerLightSectionStorage<?> mc3$lightStorage();
}
