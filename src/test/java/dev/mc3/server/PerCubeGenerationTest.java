package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredWorlds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PerCubeGenerationTest {
    @Test
    void repositoryGeneratesResidentCubesWithTerrainAndSkyLight() throws InterruptedException {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = LayeredWorlds.level(server, LayeredWorlds.twoBands());
        LevelCubeRepository repository = LevelCubeRepository.get(level);

        // Cube 1 spans Y 16..31: stone up to the generator's sea level 20, open sky above it.
        ResidentCube ground = await(server, repository.getOrGenerate(CubePos.of(0, 1, 0)));
        assertTrue(ground.isRuntimePublished());
        assertTrue(ground.getBlockState(3, 3, 9).is(Blocks.STONE));
        assertTrue(ground.getBlockState(3, 4, 9).isAir());
        byte[] sky = ground.skyLightSnapshot();
        assertEquals(15, nibble(sky, 3, 15, 9));
        assertEquals(15, nibble(sky, 3, 4, 9));
        assertEquals(0, nibble(sky, 3, 3, 9));
        assertEquals(0, nibble(ground.blockLightSnapshot(), 3, 4, 9));

        // Cube 10 lies in the gap between the two bands: empty and fully lit.
        ResidentCube gap = await(server, repository.getOrGenerate(CubePos.of(0, 10, 0)));
        assertTrue(gap.lightScanSection().hasOnlyAir());
        for (int index = 0; index < 4096; index++) {
            assertEquals(15, nibble(gap.skyLightSnapshot(), index & 15, index >> 8, index >> 4 & 15));
        }

        // Cube 32 is the bottom of the upper band, whose generator starts at world Y 512.
        ResidentCube upper = await(server, repository.getOrGenerate(CubePos.of(0, 32, 0)));
        assertTrue(upper.getBlockState(0, 7, 0).is(Blocks.STONE));
        assertTrue(upper.getBlockState(0, 8, 0).isAir());
        assertEquals(0, nibble(upper.skyLightSnapshot(), 0, 7, 0));
        assertEquals(15, nibble(upper.skyLightSnapshot(), 0, 8, 0));
    }

    private static ResidentCube await(MinecraftServer server, CompletableFuture<ResidentCube> future)
            throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!future.isDone() && System.nanoTime() < deadline) {
            server.runAllTasks();
            Thread.sleep(1);
        }
        return future.join();
    }

    static int nibble(byte[] layer, int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return layer[index >> 1] >> ((index & 1) << 2) & 15;
    }
}
