// Stand-in for Minecraft's WorldgenRandom: vanilla's seeding rules over a wrapped source.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public int next(int bits) {
        return randomSource instanceof LegacyRandomSource legacy ? legacy.next(bits)
                : (int) (randomSource.nextLong() >>> 64 - bits);
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) randomSource.setSeed(seed);
    }

    public long setDecorationSeed(long seed, int x, int z) {
        setSeed(seed);
        long xScale = nextLong() | 1L;
        long zScale = nextLong() | 1L;
        long result = x * xScale + z * zScale ^ seed;
        setSeed(result);
        return result;
    }

    public void setFeatureSeed(long seed, int index, int step) {
        setSeed(seed + index + 10000L * step);
    }

    public void setLargeFeatureSeed(long seed, int x, int z) {
        setSeed(seed);
        long xScale = nextLong();
        long zScale = nextLong();
        setSeed(x * xScale ^ z * zScale ^ seed);
    }
}
