package dev.mc3.worldgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** Layers and cubic levels on the flat stand-in engine, built from plain numbers as world settings give them. */
public final class LayeredWorlds {
    private LayeredWorlds() {
    }

    /** A layer whose generator fills stone below {@code seaLevel} (generator Y) in a biome with these settings. */
    public static Layer layer(int minY, int maxY, int generationMinY, int generationHeight, int seaLevel,
                              BiomeGenerationSettings biome) {
        Holder<NoiseGeneratorSettings> settings = Holder.direct(new NoiseGeneratorSettings(
                new NoiseSettings(generationMinY, generationHeight), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), new NoiseRouter(), new SurfaceRules.RuleSource() {}, seaLevel));
        return new Layer(minY, maxY, generationMinY, generationHeight, new NoiseBasedChunkGenerator(
                new FixedBiomeSource(Holder.direct(new Biome(biome))), settings), settings);
    }

    public static Layer layer(int minY, int maxY, int generationMinY, int generationHeight, int seaLevel) {
        return layer(minY, maxY, generationMinY, generationHeight, seaLevel, BiomeGenerationSettings.EMPTY);
    }

    /**
     * Stone below Y 20 in cubes 0..3, a gap from cube 4 to 31, and a second band at cubes 32..39 whose
     * generator runs from Y 0 (shift 512) with stone below its Y 8.
     */
    public static LayeredChunkGenerator twoBands() {
        return new LayeredChunkGenerator(List.of(layer(0, 63, 0, 64, 20), layer(512, 639, 0, 128, 8)));
    }

    public static ServerLevel level(MinecraftServer server, LayeredChunkGenerator generator) {
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new DimensionType(0, 64, true), generator, 7L);
        server.addLevel(level);
        return level;
    }
}
