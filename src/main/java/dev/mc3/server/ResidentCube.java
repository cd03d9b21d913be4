package dev.mc3.server;

import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * One cube held by a level's cube repository: its section and light layers.
 *
 * <p>A cube becomes runtime-published once the repository has made it resident on the server
 * thread; only then is it delivered. Its light is authoritative when it is final: solved with
 * the cube at generation, or read from a live column whose light is correct.</p>
 */
public final class ResidentCube {
    private final LevelChunkSection section;
    private final byte @Nullable [] skyLight;
    private final byte @Nullable [] blockLight;
    private final boolean authoritativeLight;
    /**
     * Volatile because the server thread sets it while other threads may read it.
     */
    private volatile boolean runtimePublished;

    /** A cube assembled by per-cube generation. */
    public ResidentCube(LayeredChunkGenerator.GeneratedFullCube generated) {
        // A generated cube's light was solved with the cube, so it is always authoritative.
        this(generated.section(), generated.skyLight(), generated.blockLight(), true);
    }

    /** A cube read from a live column section. */
    public ResidentCube(LevelChunkSection section, byte @Nullable [] skyLight, byte @Nullable [] blockLight,
                        boolean authoritativeLight) {
        this.section = section;
        this.skyLight = skyLight;
        this.blockLight = blockLight;
        this.authoritativeLight = authoritativeLight;
    }

    void markRuntimePublished() {
        runtimePublished = true;
    }

    public boolean isRuntimePublished() {
        return runtimePublished;
    }

    public boolean hasAuthoritativeLight() {
        return authoritativeLight;
    }

    public BlockState getBlockState(int localX, int localY, int localZ) {
        return section.getBlockState(localX, localY, localZ);
    }

    public byte @Nullable [] skyLightSnapshot() {
        // Callers get a copy and cannot change the held light.
        return skyLight == null ? null : skyLight.clone();
    }

    public byte @Nullable [] blockLightSnapshot() {
        return blockLight == null ? null : blockLight.clone();
    }

    /**
     * This is the held section itself, not a copy.
     */
    public LevelChunkSection lightScanSection() {
        return section;
    }
}
