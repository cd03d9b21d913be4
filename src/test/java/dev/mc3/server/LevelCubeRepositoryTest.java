package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LevelCubeRepositoryTest {
    @AfterEach
    void defaultSettings() throws Exception {
        Mc3Config.load(Files.createTempDirectory("mc3-defaults"));
    }

    @Test
    void deferredBandsServeTheLiveColumnSectionOnceItsBandsAreReady() throws Exception {
        Path settings = Files.createTempDirectory("mc3-deferred");
        Files.writeString(settings.resolve(Mc3Config.FILE_NAME), "generationMode=deferred_bands\n");
        Mc3Config.load(settings);
        CubicHost host = new CubicHost(1);
        LevelCubeRepository repository = LevelCubeRepository.get(host.level);
        CubePos cube = CubePos.of(0, 1, 0);
        CompletableFuture<ResidentCube> request = repository.getOrGenerate(cube);
        host.tickUntil(() -> {
            // The level tick hook of the band manager.
            LayerGenerationManager.getOrCreate(host.level).tick();
            return request.isDone();
        });

        ResidentCube resident = request.join();
        LevelChunk live = host.level.getChunkSource().getChunkNow(0, 0);
        assertTrue(resident.isRuntimePublished());
        assertSame(live.getSection(host.level.getSectionIndexFromSectionY(1)), resident.lightScanSection());
        assertEquals(live.isLightCorrect(), resident.hasAuthoritativeLight());
        assertSame(resident, repository.getIfLoaded(cube).orElseThrow());
        // Loaded, but no player's view holds it.
        assertNull(repository.getReferencedResidentOrNull(cube));
    }
}
