// Stand-in for Minecraft's RandomState: the seeded climate sampler and aquifer randoms.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();
    private final PositionalRandomFactory aquiferRandom;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        long aquiferSeed = RandomSupport.mixStafford13(seed ^ 0x61717569666572L);
        // Vanilla forks this factory from the settings' seeded random source by a hashed name;
        // here it is mixed from the world seed directly, and the settings are ignored.
        this.aquiferRandom = (x, y, z) -> new LegacyRandomSource(Mth.getSeed(x, y, z) ^ aquiferSeed);
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public PositionalRandomFactory aquiferRandom() {
        return aquiferRandom;
    }
}
