package dev.mc3.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** One player's cube tracking: its view, the dimension that view belongs to, and its sender. */
public final class CubeTrackingState {
    /**
     * One sender serves the player state for its whole life; dimension changes clear it rather
     * than replace it.
     */
    private final CubeSender sender = new CubeSender();
    /**
     * Package-private so CubeTracking can assign it. It is null before the first cubic tick and
     * after leaving a cubic level.
     */
    @Nullable CubeTrackingView view;
    @Nullable ResourceKey<Level> lastDimension;

    public CubeSender sender() {
        return sender;
    }

    public @Nullable CubeTrackingView view() {
        return view;
    }

    public @Nullable ResourceKey<Level> lastDimension() {
        return lastDimension;
    }
}
