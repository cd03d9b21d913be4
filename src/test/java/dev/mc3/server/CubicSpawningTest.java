package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.WovenServerPlayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J12: natural spawn positions in a cubic level, as the NaturalSpawner hooks ask for them. */
class CubicSpawningTest {
    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void spawnPositionLandsInResidentCubeNearPlayerAndNowhereWithoutPlayers() {
        CubicHost.settings("verticalViewDistance=1\n");
        CubicHost host = new CubicHost();
        WovenServerPlayer player = host.joinAndReceive(27);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(host.level);
        LevelChunk chunk = (LevelChunk) host.level.getChunkSource().getChunk(1, 0, ChunkStatus.FULL, true);

        for (int draw = 0; draw < 64; draw++) {
            BlockPos pos = CubicNaturalSpawning.randomPosition(host.level, chunk);
            CubeBlockAddress address = CubeBlockAddress.of(pos);
            assertEquals(1, address.cubePos().x());
            assertEquals(0, address.cubePos().z());
            assertTrue(repository.isReferencedResident(address.cubePos()), pos::toString);
            assertTrue(CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(host.level, pos), pos::toString);
            assertTrue(CubicNaturalSpawning.hasAuthoritativeCubeLight(host.level, pos));
        }
        // Outside the player's view: the lowest position, which vanilla rejects.
        LevelChunk farChunk = (LevelChunk) host.level.getChunkSource().getChunk(5, 0, ChunkStatus.FULL, true);
        assertEquals(host.level.getMinY(), CubicNaturalSpawning.randomPosition(host.level, farChunk).getY());

        host.level.players().remove(player);
        BlockPos alone = CubicNaturalSpawning.randomPosition(host.level, chunk);
        assertEquals(host.level.getMinY(), alone.getY());
        assertFalse(repository.isReferencedResident(CubePos.of(1, 1, 0)));
        assertFalse(CubicNaturalSpawning.hasAuthoritativeCubeLight(host.level, new BlockPos(20, 24, 8)));
    }
}
