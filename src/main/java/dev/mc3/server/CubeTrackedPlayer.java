package dev.mc3.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Cube tracking of a server player; a mixin adds it to ServerPlayer. */
public interface CubeTrackedPlayer {
    /**
     * The ServerPlayer mixin implements this. CubeTracking casts every player of a level to this
     * interface.
     */
    CubeTrackingState mc3$getCubeTrackingState();

    default @Nullable CubeTrackingView mc3$getCubeTrackingView() {
        return mc3$getCubeTrackingState().view();
    }

    default @Nullable ResourceKey<Level> mc3$getLastCubeDimension() {
        return mc3$getCubeTrackingState().lastDimension();
    }
}
