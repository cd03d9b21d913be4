// Stand-in for Voxy's VoxyRenderSystem (builds the render-distance tracker over the world's section range).
package me.cortex.voxy.client.core;

import java.util.function.LongConsumer;

import me.cortex.voxy.client.core.rendering.RenderDistanceTracker;

/**
 * Builds one tracker over the section Y range shifted right five bits, and forwards render
 * distance to it.
 */
public class VoxyRenderSystem {
    private final RenderDistanceTracker renderDistanceTracker;

    public VoxyRenderSystem(int minSectionY, int maxSectionY, LongConsumer addTopLevel, LongConsumer removeTopLevel) {
        this.renderDistanceTracker = new RenderDistanceTracker(20, minSectionY >> 5, maxSectionY >> 5,
                addTopLevel, removeTopLevel);
    }

    public void setRenderDistance(int renderDistance) {
        this.renderDistanceTracker.setRenderDistance(renderDistance);
    }
}
