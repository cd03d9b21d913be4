package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/**
 * A player's cube view: the cubes within {@code horizontalRadius} of the centre on X and Z and
 * within {@code verticalRadius} on Y. A negative radius means no view.
 */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {
    public boolean contains(int cubeX, int cubeY, int cubeZ) {
        // Differences are taken as long so that a centre near the int limits cannot overflow
        // Math.abs.
        return horizontalRadius >= 0 && verticalRadius >= 0
                && Math.abs((long) cubeX - center.x()) <= horizontalRadius
                && Math.abs((long) cubeZ - center.z()) <= horizontalRadius
                && Math.abs((long) cubeY - center.y()) <= verticalRadius;
    }
}
