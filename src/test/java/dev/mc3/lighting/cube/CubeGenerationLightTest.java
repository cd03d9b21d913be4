package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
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

        assertTrue(CubeGenerationLight.deriveSkyLight(cube, band -> band == 9 ? null : air).isEmpty());
        byte[] sky = CubeGenerationLight.deriveSkyLight(cube, band -> switch (band) {
            case 0 -> floor;
            case 3 -> roof;
            default -> air;
        }).orElseThrow();
        assertEquals(0, nibble(sky, 2, 15, 2));
        assertEquals(15, nibble(sky, 5, 7, 5));
        assertEquals(0, nibble(sky, 5, 6, 5));
        assertEquals(0, nibble(sky, 5, 0, 5));
        assertEquals(15, nibble(sky, 6, 0, 6));
        // Above the ceiling there is open sky, whatever a caller would have returned there.
        byte[] ceiling = CubeGenerationLight.deriveSkyLight(cube, 2, band -> band == 0 ? floor : band < 3 ? air : null)
                .orElseThrow();
        assertEquals(15, nibble(ceiling, 2, 15, 2));
    }

    @Test
    void blockLightSpreadsFromEmittersAndNeighbourFacesThroughAir() {
        LevelChunkSection section = new LevelChunkSection(CONTAINERS);
        section.setBlockState(8, 8, 8, LAMP.defaultBlockState(), false);
        section.setBlockState(8, 8, 6, Blocks.STONE.defaultBlockState(), false);
        byte[] above = new byte[2048];
        for (int index = 0; index < 256; index++) {
            above[index >> 1] |= (byte) (15 << ((index & 1) << 2));
        }
        byte[] light = CubeGenerationLight.solveBlockLight(CubePos.of(0, 0, 0), section,
                face -> face == Direction.UP ? above : null);
        assertEquals(14, nibble(light, 8, 8, 8));
        assertEquals(13, nibble(light, 9, 8, 8));
        assertEquals(12, nibble(light, 8, 8, 10));
        assertEquals(0, nibble(light, 8, 8, 6));
        assertEquals(9, nibble(light, 8, 8, 5));
        assertEquals(14, nibble(light, 0, 15, 0));
        assertEquals(13, nibble(light, 0, 14, 0));
        assertEquals(0, nibble(CubeGenerationLight.solveBlockLight(CubePos.of(0, 0, 0), new LevelChunkSection(CONTAINERS),
                face -> null), 0, 15, 0));
    }

    private static int nibble(byte[] layer, int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return layer[index >> 1] >> ((index & 1) << 2) & 15;
    }
}
