// Stand-in for Minecraft's LayerLightEventListener (one light layer's section data).
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);
}
