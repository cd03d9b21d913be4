package dev.mc3.api;

import dev.mc3.worldgen.CubicAquiferAnchors;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;

/** Whether a level is an MC3 cubic level. */
public final class Cubic {
    private Cubic() {
    }

    /** A server level is cubic when its generator is the layered generator. */
    public static boolean isCubic(final ServerLevel level) {
        // Known only once the chunk source and its generator exist.
        return level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator;
    }

    /**
     * Whether a level's build range leaves vanilla's packed Y range, which only a cubic level's does.
     * It is known as soon as the level exists, before its chunk source (and so its generator) is set.
     */
    public static boolean hasCubicBuildRange(final LevelHeightAccessor level) {
        // Strict comparisons: a range exactly at vanilla's packed bounds is not cubic.
        return level.getMinY() < CubicAquiferAnchors.VANILLA_PACKED_MIN_Y
                || level.getMaxY() > CubicAquiferAnchors.VANILLA_PACKED_MAX_Y;
    }
}
