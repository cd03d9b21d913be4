// Stand-in for Minecraft's PalettedContainerFactory: air-filled block containers, plains-like biome containers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(BlockState defaultBlockState, Holder<Biome> defaultBiome) {
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(BiomeGenerationSettings.EMPTY));

    public static PalettedContainerFactory create(RegistryAccess registries) {
        // The registries are ignored; the default biome is a fixed, featureless holder, not a
        // registry entry.
        return new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), PLAINS);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(16, defaultBlockState);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(4, defaultBiome);
    }
}
