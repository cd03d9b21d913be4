/*
 * Derives a sky-light layer for a cube from the loaded cubes stacked above it, up to sixteen of
 * them and never past a ceiling cube. Returns empty as soon as any cube in that band is not
 * loaded.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;

import java.util.Objects;
import java.util.Optional;

public final class VoxyFarLight {
    /// One band of sixteen cubes.
    static final int BAND_BLOCKS = 256;

    private VoxyFarLight() {}

    /**
     * Uses the highest legal cube as the ceiling.
     */
    public static Optional<byte[]> deriveSkyLayer(LevelCubeRepository repository, CubePos cube) {
        return deriveSkyLayer(repository, cube, CubePos.MAX_CUBE);
    }

    public static Optional<byte[]> deriveSkyLayer(LevelCubeRepository repository, CubePos cube, int maxCubeY) {
        Objects.requireNonNull(repository, "repository");
        Objects.requireNonNull(cube, "cube");
        // The ceiling must be a legal cube coordinate no lower than the target cube.
        if (!CubePos.isCubeCoordinate(maxCubeY) || maxCubeY < cube.y())
            throw new IllegalArgumentException(
                    "Far-light ceiling must be a legal cube at or above " + cube + ", got " + maxCubeY);

        ResidentCube[] band = new ResidentCube[16];
        for (int index = 0; index < band.length; index++) {
            // Computed as long so that adding the index to a cube near the top cannot overflow.
            long y = (long) cube.y() + index;
            if (y > maxCubeY) break;
            Optional<ResidentCube> resident = repository.getIfLoaded(
                    CubePos.of(cube.x(), (int) y, cube.z()));
            if (resident.isEmpty()) return Optional.empty();
            band[index] = resident.orElseThrow();
        }
        // Slots above the ceiling stay null and reach the light derivation as null.
        return CubeGenerationLight.deriveSkyLight(cube, maxCubeY, index -> {
            ResidentCube resident = band[index];
            return resident == null ? null : resident.lightScanSection();
        });
    }
}
