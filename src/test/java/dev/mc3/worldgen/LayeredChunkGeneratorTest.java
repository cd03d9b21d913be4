/*
 * Exercises a generator that stacks several vertical layers, each driven by its own noise
 * generator at a Y shift, into one cubic world. The tests cover how cubes map to layers, how a
 * per-thread layer selection changes the reported sea level and where a proto column stores
 * blocks, how four-cube terrain batches are filled, and how decoration writes are confined to a
 * window of cubes while pristine terrain stays untouched. The `LayeredWorlds` helpers build the
 * layers from plain numbers in the order minY, maxY, generation floor, generation height and sea
 * level.
 */
package dev.mc3.worldgen;

import static dev.mc3.worldgen.LayeredWorlds.batch;
import static dev.mc3.worldgen.LayeredWorlds.column;
import static dev.mc3.worldgen.LayeredWorlds.layer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;

class LayeredChunkGeneratorTest {
    /**
     * This marker block differs from the layers' stone, so the decoration test can tell feature
     * writes apart from terrain.
     */
    private static final BlockState BRICKS = Blocks.NETHER_BRICKS.defaultBlockState();

    @Test
    void terrainBatchesAreAlignedRunsOfFourCubes() {
        // The batch start is the cube Y floored to a multiple of four: -1 and -4 both give -4, 3
        // gives 0, and 5 gives 4. At the top of the range the batch is pulled down so that it ends
        // at `MAX_CUBE`.
        assertEquals(-4, LayeredChunkGenerator.terrainBatchMinCubeY(-1));
        assertEquals(-4, LayeredChunkGenerator.terrainBatchMinCubeY(-4));
        assertEquals(0, LayeredChunkGenerator.terrainBatchMinCubeY(3));
        assertEquals(4, LayeredChunkGenerator.terrainBatchMinCubeY(5));
        assertEquals(CubePos.MIN_CUBE, LayeredChunkGenerator.terrainBatchMinCubeY(CubePos.MIN_CUBE));
        assertEquals(CubePos.MAX_CUBE - 3, LayeredChunkGenerator.terrainBatchMinCubeY(CubePos.MAX_CUBE));
    }

    @Test
    void cubesFindTheirLayersAndSelectionsNestPerThread() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new LayeredChunkGenerator(List.of()));
        // These two bands overlap at Y 63, so the constructor rejects them, just as it rejects an
        // empty layer list.
        assertThrows(IllegalArgumentException.class, () -> new LayeredChunkGenerator(List.of(
                layer(0, 63, 0, 64, 20), layer(63, 127, 0, 64, 20))));
        LayeredChunkGenerator generator = new LayeredChunkGenerator(List.of(
                layer(0, 23, 0, 64, 20), layer(24, 63, 0, 64, 30), layer(128, 191, -64, 64, -40)));
        // Cube Y 1 spans blocks 16 to 31 and touches both layer 0 (0 to 23) and layer 1 (24 to
        // 63). Cube 5 (80 to 95) lies in the gap between bands, and cube 11 (176 to 191) lies in
        // layer 2.
        assertEquals(List.of(0), generator.layerIndicesForCube(CubePos.of(0, 0, 0)));
        assertEquals(List.of(0, 1), generator.layerIndicesForCube(CubePos.of(0, 1, 0)));
        assertEquals(List.of(), generator.layerIndicesForCube(CubePos.of(0, 5, 0)));
        assertEquals(List.of(2), generator.layerIndicesForCube(CubePos.of(0, 11, 0)));

        // Sea level is the chosen layer's, in world Y.
        assertEquals(20, generator.getSeaLevel());
        try (var outer = generator.selectLayers(new int[] {2})) {
            // Layer 2's band starts at 128 while its generator starts at -64, a shift of 192, so
            // its generator sea level of -40 becomes world Y 152. Layer 1's shift is 24, so 30
            // becomes 54.
            assertEquals(-40 + 192, generator.getSeaLevel());
            try (var inner = generator.selectLayers(new int[] {1})) {
                assertEquals(30 + 24, generator.getSeaLevel());
            }
            // Closing the inner selection restores the outer one instead of clearing every
            // selection.
            assertEquals(152, generator.getSeaLevel());
            // Another thread has no selection, so it still sees 20, the same as layer 0's sea
            // level.
            assertEquals(20, CompletableFuture.supplyAsync(generator::getSeaLevel).get());
        }
        assertEquals(20, generator.getSeaLevel());
        assertThrows(IndexOutOfBoundsException.class, () -> generator.selectLayers(new int[] {3}));
    }

    @Test
    void cubeBatchesTranslateEachLayerAndColumnNoiseFollowsTheSelection() {
        // Band 8..71 generated from Y 0 (shift 8): stone at world 8..27.
        LayeredChunkGenerator generator = new LayeredChunkGenerator(List.of(
                layer(8, 71, 0, 64, 20), layer(512, 639, 0, 128, 8)));
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = LayeredWorlds.level(server, generator);
        // Cube 1 belongs to the batch of cubes 0 to 3. Layer 0 is shifted by 8, so its generator
        // stone below Y 20 lands at world 8 to 27: local Y 8 in cube 0 through local Y 11 in cube
        // 1.
        List<LayeredChunkGenerator.GeneratedNoiseCube> batch = batch(generator, level, CubePos.of(2, 1, 2));
        assertEquals(List.of(0, 1, 2, 3), batch.stream().map(cube -> cube.position().y()).toList());
        assertTrue(batch.get(0).section().getBlockState(4, 7, 4).isAir());
        assertTrue(batch.get(0).section().getBlockState(4, 8, 4).is(Blocks.STONE));
        assertTrue(batch.get(1).section().getBlockState(4, 11, 4).is(Blocks.STONE));
        assertTrue(batch.get(1).section().getBlockState(4, 12, 4).isAir());
        assertTrue(batch.get(2).section().hasOnlyAir() && batch.get(3).section().hasOnlyAir());
        // Cube 21's batch covers cubes 20 to 23, blocks 320 to 383, which lie wholly in the gap
        // between Y 71 and Y 512.
        assertTrue(batch(generator, level, CubePos.of(2, 21, 2)).stream().allMatch(cube -> cube.section().hasOnlyAir()));

        // The base column reads each layer at its generator Y; the base height is the upper band's top.
        LevelHeightAccessor height = LevelHeightAccessor.create(0, 640);
        RandomState random = level.getChunkSource().randomState();
        NoiseColumn base = generator.getBaseColumn(2, 2, height, random);
        assertTrue(base.getBlock(7).isAir() && base.getBlock(27).is(Blocks.STONE) && base.getBlock(28).isAir());
        // The upper layer is shifted by 512 and has stone below generator Y 8, so its surface is
        // at world 520.
        assertEquals(520, generator.getBaseHeight(2, 2, Heightmap.Types.WORLD_SURFACE_WG, height, random));
        assertEquals(2, generator.getBiomeSource().possibleBiomes().size(), "both layers' biomes");

        // Without a selection the column gets world Y; a selected layer is stored by generator section ordinal.
        ProtoChunk world = column(0, 64);
        generator.fillFromNoise(Blender.empty(), level.getChunkSource().randomState(), level.structureManager(), world).join();
        assertTrue(world.getBlockState(new BlockPos(0, 7, 0)).isAir());
        assertTrue(world.getBlockState(new BlockPos(0, 27, 0)).is(Blocks.STONE));
        ProtoChunk ordinal = column(0, 64);
        try (var selected = generator.selectLayers(new int[] {0})) {
            generator.fillFromNoise(Blender.empty(), level.getChunkSource().randomState(), level.structureManager(),
                    ordinal).join();
        }
        // With layer 0 selected nothing is shifted: generator Y 0 to 19 is stone at column Y 0 to
        // 19, so Y 20 is air.
        assertTrue(ordinal.getBlockState(new BlockPos(0, 0, 0)).is(Blocks.STONE));
        assertTrue(ordinal.getBlockState(new BlockPos(0, 20, 0)).isAir());
    }

    @Test
    void decorationWritesStayInTheWindowAndCopyPristineSectionsOnWrite() {
        // One feature writes 5, 20 and 60 blocks above its origin at the layer's generation floor.
        PlacedFeature marker = (level, generator, random, origin) -> {
            for (int up : new int[] {5, 20, 60}) {
                level.setBlock(origin.offset(1, up, 1), BRICKS, 2);
            }
            return true;
        };
        LayeredChunkGenerator generator = new LayeredChunkGenerator(List.of(layer(0, 63, 0, 64, 20,
                new BiomeGenerationSettings(List.of(), List.of(List.of(Holder.direct(marker)))))));
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = LayeredWorlds.level(server, generator);
        Map<Long, LevelChunkSection> pristine = new HashMap<>();
        // Sections are cached by section key so that each one is generated only once. Because
        // batches are aligned to four cubes, `y & 3` picks the cube's slot within its batch.
        CubeWorldGenRegion.TerrainSource terrain = (x, z, y) -> pristine.computeIfAbsent(SectionPos.asLong(x, y, z),
                key -> batch(generator, level, CubePos.of(x, y, z)).get(y & 3).section());
        CubeDecorationKernel kernel = new CubeDecorationKernel(generator, server.registryAccess(), terrain,
                level.structureManager(), level.getChunkSource().randomState(), 7L, level.palettedContainerFactory(),
                level);

        // Cube 0's window reaches two cubes up: the write at Y 20 lands in cube 1, the one at Y 60 is swallowed.
        CubeDecorationKernel.DecoratedCubeSpan span = kernel.decorate(new ChunkPos(0, 0), 0, 0);
        assertTrue(span.sections().get(0).getBlockState(1, 5, 1).is(Blocks.NETHER_BRICKS));
        // The write at Y 20 falls in cube 1 at local Y 20 - 16 = 4.
        assertTrue(span.windowSections().get(1).getBlockState(1, 4, 1).is(Blocks.NETHER_BRICKS));
        assertTrue(span.swallowedWrites().stream().anyMatch(write -> write.pos().equals(new BlockPos(1, 60, 1))));
        // The terrain source still shows stone where the feature wrote bricks, because the kernel
        // wrote into copies and left the cached sections unchanged.
        assertTrue(terrain.section(0, 0, 0).getBlockState(1, 5, 1).is(Blocks.STONE));
        assertEquals(18, span.sectionCopies());
    }
}
