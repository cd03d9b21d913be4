package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * One configured layer: the world band {@code [minY, maxY]} it owns and the generator that fills
 * it. The generator runs over its native range {@code [generationMinY, generationMinY +
 * generationHeight)}, translated so that world Y = generator Y + {@link #shift()}; its bottom
 * lands on {@code minY}. The generated world slice ends at the band top or the generator top,
 * whichever is lower.
 */
public record Layer(int minY, int maxY, int generationMinY, int generationHeight,
                    NoiseBasedChunkGenerator generator, Holder<NoiseGeneratorSettings> settings) {
    public Layer {
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(settings, "settings");
        // Both ends must be block coordinates with minY <= maxY; a one-block band (minY == maxY)
        // is allowed.
        if (!CubePos.isBlockCoordinate(minY) || !CubePos.isBlockCoordinate(maxY) || minY > maxY) {
            throw new IllegalArgumentException("Layer band must be an ordered world range, got " + minY + ".." + maxY);
        }
        // Start and height must both be multiples of 16 and the height positive, so the native
        // range is whole sections: generationMinY -64 with height 384 passes, -60 fails.
        if ((generationMinY & 15) != 0 || generationHeight <= 0 || (generationHeight & 15) != 0) {
            throw new IllegalArgumentException("Layer generation range must be whole sections, got "
                    + generationMinY + " + " + generationHeight);
        }
    }

    /** Height of the band in blocks. */
    public int height() {
        return maxY - minY + 1;
    }

    /** The translation from generator Y to world Y. */
    public int shift() {
        // Example: a band starting at world 256 with generationMinY -64 gives shift 320, so
        // generator Y -64 lands on world 256.
        return minY - generationMinY;
    }

    public int generatorY(int worldY) {
        return worldY - shift();
    }

    /** Inclusive world top of the generated slice. */
    int generationMaxY() {
        // Widened to long so minY + generationHeight cannot overflow; minY 256 and height 384 give
        // 639, or maxY when that is lower.
        return (int) Math.min(maxY, (long) minY + generationHeight - 1);
    }

    /** A deterministic key of the layer's placement. */
    public String stableKey() {
        return minY + ".." + maxY + "@" + generationMinY + "+" + generationHeight;
    }

    /**
     * What decides this layer's output: its placement and its registered noise settings (inline
     * settings are known by placement alone).
     */
    public String generationFingerprint(RegistryAccess registries) {
        Identifier settingsId = registries.lookupOrThrow(Registries.NOISE_SETTINGS).getKey(settings.value());
        // A settings value with no registry key is reported as inline, so two such layers at the
        // same placement share a fingerprint.
        return stableKey() + "|" + (settingsId == null ? "inline" : settingsId);
    }
}
