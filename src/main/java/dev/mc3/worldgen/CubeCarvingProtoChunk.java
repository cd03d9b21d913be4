package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

/**
 * The work chunk of one layer's share of a cube batch, in generator-native Y. It keeps the noise
 * chunk (and its aquifer) of its noise stage for the surface and carver stages.
 */
final class CubeCarvingProtoChunk extends ProtoChunk {
    CubeCarvingProtoChunk(ChunkPos pos, LayerHeightAccessor range, PalettedContainerFactory containers) {
        // Starts with empty upgrade data. The layer range gives its Y span in generator-native Y.
        super(pos, UpgradeData.EMPTY, range, containers, null);
    }
}
