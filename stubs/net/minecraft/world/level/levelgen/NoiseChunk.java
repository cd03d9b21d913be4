// Stand-in for Minecraft's NoiseChunk: holds the column's aquifer.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;

public class NoiseChunk {
    private final Aquifer aquifer;

    public NoiseChunk(ChunkAccess chunk, RandomState randomState, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker fluidPicker) {
        // Always builds a noise-based aquifer; vanilla uses a disabled aquifer when the settings
        // turn aquifers off.
        this.aquifer = new Aquifer.NoiseBasedAquifer(this, chunk.getPos(), settings.noiseRouter(),
                randomState.aquiferRandom(), chunk.getMinY(), chunk.getHeight(), fluidPicker);
    }

    public Aquifer aquifer() {
        return aquifer;
    }
}
