package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredWorlds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class PerCubeGenerationTest {
    @Test
    void repositoryGeneratesResidentCubesWithTerrainAndSkyLight() {
        CubicHost host = new CubicHost(LayeredWorlds.twoBands());
        LevelCubeRepository repository = LevelCubeRepository.get(host.level);
        CompletableFuture<ResidentCube> ground = repository.getOrGenerate(CubePos.of(0, 1, 0));
        CompletableFuture<ResidentCube> gap = repository.getOrGenerate(CubePos.of(0, 10, 0));
        host.tickUntil(() -> ground.isDone() && gap.isDone());

        // Cube 1 spans Y 16..31: stone up to the generator's sea level 20, open sky above it.
        ResidentCube resident = ground.join();
        assertTrue(resident.isRuntimePublished());
        assertTrue(resident.getBlockState(3, 3, 9).is(Blocks.STONE));
        assertTrue(resident.getBlockState(3, 4, 9).isAir());
        DataLayer sky = new DataLayer(resident.skyLightSnapshot());
        assertEquals(15, sky.get(3, 15, 9));
        assertEquals(15, sky.get(3, 4, 9));
        assertEquals(0, sky.get(3, 3, 9));
        assertEquals(0, new DataLayer(resident.blockLightSnapshot()).get(3, 4, 9));

        // Cube 10 lies in the gap between the two bands: empty and fully lit.
        assertTrue(gap.join().lightScanSection().hasOnlyAir());
        DataLayer open = new DataLayer(gap.join().skyLightSnapshot());
        for (int index = 0; index < 4096; index++) {
            assertEquals(15, open.get(index & 15, index >> 8, index >> 4 & 15));
        }
    }
}
