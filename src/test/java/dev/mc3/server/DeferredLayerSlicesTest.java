/*
 * Tests the static helpers that merge a deferred layer's generated terrain into world sections. It
 * checks how a world Y maps to the generator's storage Y, how post-processing offsets convert
 * between vanilla chunk packing and cube-local packing, and how a range of section rows is copied,
 * with or without keeping blocks already there. It also checks sparse heightmap priming against
 * vanilla's full scan. Each test calls the helpers on standalone sections or proto columns, with
 * no running level.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredWorlds;
import dev.mc3.worldgen.SparseHeightmapPrimer;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class DeferredLayerSlicesTest {
    /**
     * One factory built from a fresh server's registry access, shared by every test that needs an
     * empty section.
     */
    private static final PalettedContainerFactory CONTAINERS =
            PalettedContainerFactory.create(new MinecraftServer().registryAccess());
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    @Test
    void generatedStorageInvertsAsTheMergeReadsIt() {
        // Section-aligned translation: storage is world Y.
        assertEquals(64, DeferredLayerSlices.generatedStorageY(64, 64, -64, 128));
        assertEquals(-200, DeferredLayerSlices.generatedStorageY(-200, -208, 0, -208));
        // Unaligned: the layer's first world section holds the generator's first section.
        int minY = 70;
        int generationMinY = -64;
        // The shift here is 134 = 8 * 16 + 6, so generator sections do not line up with world
        // sections.
        int shift = minY - generationMinY;
        assertEquals(64, DeferredLayerSlices.generatedStorageY(70, minY, generationMinY, shift));
        // World 85 is generator 85 - 134 = -49, the last row (offset 15) of the generator's first
        // section, ordinal 0. It is stored at 64 + 15 = 79.
        assertEquals(79, DeferredLayerSlices.generatedStorageY(85, minY, generationMinY, shift));
        // World 86 is generator -48, offset 0 of the second generator section, ordinal 1. It is
        // stored at 80, one block after the world section boundary.
        assertEquals(80, DeferredLayerSlices.generatedStorageY(86, minY, generationMinY, shift));
        // Inverts the mapping for all 128 rows. The storage section's ordinal past the layer's
        // first world section picks the generator section with the same ordinal past
        // generationMinY's section. The low four bits keep the row, and adding the shift must give
        // back the world Y.
        for (int worldY = minY; worldY < minY + 128; worldY++) {
            int storageY = DeferredLayerSlices.generatedStorageY(worldY, minY, generationMinY, shift);
            int ordinal = (storageY >> 4) - (minY >> 4);
            int generatorY = (((generationMinY >> 4) + ordinal) << 4) + (storageY & 15);
            assertEquals(worldY, generatorY + shift, "storage of world Y " + worldY);
        }
    }

    @Test
    void postProcessingOffsetsTranslateBetweenVanillaAndCubeOrder() {
        for (int x = 0; x < 16; x += 5) {
            // The sampled Y values go from -40 upward, so negative rows check that the packings
            // handle the sign.
            for (int worldY = -40; worldY < 40; worldY += 7) {
                for (int z = 0; z < 16; z += 3) {
                    short vanilla = DeferredLayerSlices.vanillaPostProcessing(x, worldY, z);
                    assertEquals(ProtoChunk.packOffsetCoordinates(new BlockPos(x, worldY, z)), vanilla);
                    short local = DeferredLayerSlices.cubeLocalPostProcessing(vanilla);
                    // Cube-local packing keeps x and z and takes only the row inside the section.
                    // For example, world Y -40 becomes -40 & 15 = 8.
                    assertEquals(CubePos.packLocal(x, worldY & 15, z), local);
                    int sectionY = worldY >> 4;
                    assertTrue(DeferredGenerationSupport.ownsPostProcessingOffset(vanilla, sectionY, worldY, worldY));
                    // With the last two bounds starting one block above the offset's world Y, the
                    // same offset is no longer owned.
                    assertFalse(DeferredGenerationSupport.ownsPostProcessingOffset(vanilla, sectionY, worldY + 1, worldY + 20));
                }
            }
        }
    }

    @Test
    void slicesCopyRowsAndMayKeepWhatIsThere() {
        LevelChunkSection source = new LevelChunkSection(CONTAINERS);
        // Water fills rows 2 to 4 of column (0, 0) in the source. Both targets start with stone at
        // row 3.
        for (int y = 2; y <= 4; y++) source.setBlockState(0, y, 0, WATER, false);
        LevelChunkSection plain = new LevelChunkSection(CONTAINERS);
        LevelChunkSection kept = new LevelChunkSection(CONTAINERS);
        plain.setBlockState(0, 3, 0, STONE, false);
        kept.setBlockState(0, 3, 0, STONE, false);

        // The bounds are inclusive rows. Rows 2 and 3 are copied, row 4 is not, and the stone at
        // row 3 is overwritten.
        DeferredLayerSlices.copyBlockSlice(plain, source, 2, 3);
        DeferredLayerSlices.copyBlockSlicePreservingNonAir(kept, source, 2, 3);
        assertSame(WATER, plain.getBlockState(0, 2, 0));
        assertSame(WATER, plain.getBlockState(0, 3, 0));
        assertTrue(plain.getBlockState(0, 4, 0).isAir(), "rows outside the slice stay");
        assertSame(WATER, kept.getBlockState(0, 2, 0));
        assertSame(STONE, kept.getBlockState(0, 3, 0), "non-air is kept");
        // Row 16 lies past the last row, 15, so the range 0 to 16 is rejected.
        assertThrows(IllegalArgumentException.class, () -> DeferredLayerSlices.copyBlockSlice(plain, source, 0, 16));
    }

    @Test
    void sparsePrimingMatchesAFullScanAndLowersStaleHeights() {
        // Two columns built the same way. One is primed sparsely and the other by vanilla's full
        // scan, to serve as the reference.
        ProtoChunk chunk = LayeredWorlds.column(-64, 256);
        ProtoChunk reference = LayeredWorlds.column(-64, 256);
        for (ProtoChunk column : new ProtoChunk[] {chunk, reference}) {
            column.setBlockState(new BlockPos(1, 100, 2), STONE, 0);
            column.setBlockState(new BlockPos(1, 150, 2), WATER, 0);
            column.setBlockState(new BlockPos(7, -60, 9), STONE, 0);
        }
        EnumSet<Heightmap.Types> types = EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR);
        SparseHeightmapPrimer.prime(chunk, types);
        Heightmap.primeHeightmaps(reference, types);
        for (Heightmap.Types type : types) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    assertEquals(reference.getOrCreateHeightmapUnprimed(type).getFirstAvailable(x, z),
                            chunk.getOrCreateHeightmapUnprimed(type).getFirstAvailable(x, z), type + " at " + x + "," + z);
                }
            }
        }
        // WORLD_SURFACE counts the water at 150, so its first free height is 151. OCEAN_FLOOR
        // skips water, so it stops above the stone at 100.
        assertEquals(151, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(1, 2));
        assertEquals(101, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getFirstAvailable(1, 2));

        // A section swapped in without heightmap updates: priming again lowers the stale height.
        chunk.getSections()[chunk.getSectionIndex(150)] = new LevelChunkSection(CONTAINERS);
        chunk.getSections()[chunk.getSectionIndex(100)] = new LevelChunkSection(CONTAINERS);
        SparseHeightmapPrimer.prime(chunk, types);
        // Column (1, 2) now holds no blocks, so its height falls to the column minimum of -64.
        assertEquals(-64, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(1, 2));
        // The stone at -60 in column (7, 9) was never touched, so its height stays at -59.
        assertEquals(-59, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(7, 9));
    }
}
