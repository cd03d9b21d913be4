// Stand-in for Voxy's RenderDistanceTracker (the ring of top-level nodes around the camera, over a top-level Y range).
package me.cortex.voxy.client.core.rendering;

import java.util.function.LongConsumer;

public class RenderDistanceTracker {
    private final int minTopY;
    private final int maxTopY;
    private int renderDistance;

    public RenderDistanceTracker(int processRate, int minTopY, int maxTopY,
                                 LongConsumer addTopLevel, LongConsumer removeTopLevel) {
        this.minTopY = minTopY;
        this.maxTopY = maxTopY;
    }

    public void setRenderDistance(int renderDistance) {
        this.renderDistance = renderDistance;
    }
}
