// Stand-in for Minecraft's LevelLightEngine: per light layer, the section data its subclass holds.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public abstract class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return section -> this.getDataLayerData(layer, section);
    }

    public abstract @Nullable DataLayer getDataLayerData(LightLayer layer, SectionPos pos);
}
