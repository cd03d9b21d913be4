// Stand-in for Voxy's RenderDistanceTracker (the ring of top-level nodes around the camera, over a top-level Y range).
package me.cortex.voxy.client.core.rendering;

import java.util.function.LongConsumer;

public class RenderDistanceTracker {
    public RenderDistanceTracker(int processRate, int minTopY, int maxTopY,
                                 LongConsumer addTopLevel, LongConsumer removeTopLevel) {
    }

    public void setRenderDistance(int renderDistance) {
    }
}
