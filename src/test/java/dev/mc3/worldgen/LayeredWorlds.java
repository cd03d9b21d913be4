package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.HostExample;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Layers and cubic levels on the flat stand-in engine, built from plain numbers as world settings give them. */
public final class LayeredWorlds {
    private LayeredWorlds() {
    }

    /** A layer whose generator fills stone below {@code seaLevel} (generator Y) in a biome with these settings. */
    public static Layer layer(int minY, int maxY, int generationMinY, int generationHeight, int seaLevel,
                              BiomeGenerationSettings biome) {
        // Stone is the default block and water the default fluid; seaLevel is in generator Y, so
        // in world Y it gains minY - generationMinY.
        Holder<NoiseGeneratorSettings> settings = Holder.direct(new NoiseGeneratorSettings(
                new NoiseSettings(generationMinY, generationHeight), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), new NoiseRouter(), new SurfaceRules.RuleSource() {}, seaLevel));
        // One settings holder goes to both the layer and its generator, so sea level and
        // generation range are read from one place.
        return new Layer(minY, maxY, generationMinY, generationHeight, new NoiseBasedChunkGenerator(
                new FixedBiomeSource(Holder.direct(new Biome(biome))), settings), settings);
    }

    public static Layer layer(int minY, int maxY, int generationMinY, int generationHeight, int seaLevel) {
        // The empty settings place no features.
        return layer(minY, maxY, generationMinY, generationHeight, seaLevel, BiomeGenerationSettings.EMPTY);
    }

    /**
     * Stone below Y 20 in cubes 0..3, a gap from cube 4 to 31, and a second band at cubes 32..39 whose
     * generator runs from Y 0 (shift 512) with stone below its Y 8.
     */
    public static LayeredChunkGenerator twoBands() {
        return new LayeredChunkGenerator(List.of(layer(0, 63, 0, 64, 20), layer(512, 639, 0, 128, 8)));
    }

    /** The example's cubic level with {@code generator}, added to {@code server}. */
    public static ServerLevel level(MinecraftServer server, LayeredChunkGenerator generator) {
        ServerLevel level = HostExample.cubicLevel(server, generator);
        server.addLevel(level);
        return level;
    }

    /** An empty proto column at chunk (0, 0) over {@code height} blocks from {@code minY}. */
    public static ProtoChunk column(int minY, int height) {
        // Height and floor are given directly, so a column can be checked in world Y or in
        // generator ordinals.
        return new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, LevelHeightAccessor.create(minY, height),
                PalettedContainerFactory.create(new MinecraftServer().registryAccess()), null);
    }

    /** The terrain batch holding {@code cube}, filled through noise, surface and carvers as the cube driver fills it. */
    public static List<LayeredChunkGenerator.GeneratedNoiseCube> batch(LayeredChunkGenerator generator, ServerLevel level,
                                                                       CubePos cube) {
        // Returns all four cubes of the aligned batch, not only cube: cube y 1 yields cubes 0..3,
        // so pick one with y & 3.
        return generator.fillCubeBatchThroughCarvers(Blender.empty(), level.getChunkSource().randomState(),
                level.structureManager(), cube, 1L, level.getSeed()).join();
    }
}
