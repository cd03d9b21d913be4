/*
 * Checks the light computed for a cube while it generates. Sky light is derived from the sections
 * in the bands above, looked up by offset, and is empty when a needed band is missing. Block light
 * is solved within one section from its emitters and from the light on neighbouring cube faces,
 * spreading through air.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CubeGenerationLightTest {
    private static final PalettedContainerFactory CONTAINERS =
            PalettedContainerFactory.create(new MinecraftServer().registryAccess());
    private static final Block LAMP = new Block(BlockBehaviour.Properties.of().lightLevel(14));

    @Test
    void skyLightComesThroughTheBandAboveAndNeedsTheWholeBand() {
        CubePos cube = CubePos.of(0, 0, 0);
        LevelChunkSection air = new LevelChunkSection(CONTAINERS);
        LevelChunkSection roof = new LevelChunkSection(CONTAINERS);
        roof.setBlockState(2, 9, 2, Blocks.STONE.defaultBlockState(), false);
        LevelChunkSection floor = new LevelChunkSection(CONTAINERS);
        floor.setBlockState(5, 6, 5, Blocks.STONE.defaultBlockState(), false);

        // Band 9 returning null leaves no result, so the lookup needs bands at least that far
        // above; band 0 is the cube itself.
        assertTrue(CubeGenerationLight.deriveSkyLight(cube, band -> band == 9 ? null : air).isEmpty());
        DataLayer sky = new DataLayer(CubeGenerationLight.deriveSkyLight(cube, band -> switch (band) {
            case 0 -> floor;
            case 3 -> roof;
            default -> air;
        }).orElseThrow());
        // Stone at (2,9,2) three cubes up keeps (2,15,2) in this cube at 0.
        assertEquals(0, sky.get(2, 15, 2));
        assertEquals(15, sky.get(5, 7, 5));
        assertEquals(0, sky.get(5, 6, 5));
        // Light runs straight down without spreading sideways: (5,0,5) under the floor stone stays
        // 0, though (5,0,6) beside it has 15.
        assertEquals(0, sky.get(5, 0, 5));
        assertEquals(15, sky.get(6, 0, 6));
        // Above the ceiling there is open sky, whatever a caller would have returned there.
        DataLayer ceiling = new DataLayer(CubeGenerationLight.deriveSkyLight(cube, 2,
                band -> band == 0 ? floor : band < 3 ? air : null).orElseThrow());
        assertEquals(15, ceiling.get(2, 15, 2));
    }

    @Test
    void blockLightSpreadsFromEmittersAndNeighbourFacesThroughAir() {
        LevelChunkSection section = new LevelChunkSection(CONTAINERS);
        section.setBlockState(8, 8, 8, LAMP.defaultBlockState(), false);
        section.setBlockState(8, 8, 6, Blocks.STONE.defaultBlockState(), false);
        // The cube above is lit 15 along its bottom row.
        byte[] above = new byte[2048];
        // The first 128 bytes of a DataLayer are the 256 nibbles of its y=0 layer, so this lights
        // the bottom of the cube above at 15.
        Arrays.fill(above, 0, 128, (byte) 0xFF);
        DataLayer light = new DataLayer(CubeGenerationLight.solveBlockLight(CubePos.of(0, 0, 0), section,
                face -> face == Direction.UP ? above : null));
        assertEquals(14, light.get(8, 8, 8));
        // A level-14 lamp loses one per step through air: 13 on the neighbouring block and 12 two
        // steps away.
        assertEquals(13, light.get(9, 8, 8));
        assertEquals(12, light.get(8, 8, 10));
        assertEquals(0, light.get(8, 8, 6));
        // The stone at (8,8,6) blocks the straight path, so (8,8,5) is reached by a five-step
        // detour: 14-5=9.
        assertEquals(9, light.get(8, 8, 5));
        // The lit face above enters at 14 on the top row and drops to 13 one block lower; with no
        // neighbour data the top row stays dark.
        assertEquals(14, light.get(0, 15, 0));
        assertEquals(13, light.get(0, 14, 0));
        assertEquals(0, new DataLayer(CubeGenerationLight.solveBlockLight(CubePos.of(0, 0, 0),
                new LevelChunkSection(CONTAINERS), face -> null)).get(0, 15, 0));
    }
}
