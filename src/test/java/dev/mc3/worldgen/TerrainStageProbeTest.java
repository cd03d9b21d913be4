/*
 * Checks a terrain-stage probe that, when enabled through system properties, writes one TSV dump
 * per stage for a target cube. The test first fills the cube's batch through the cube driver and
 * reads and deletes the three stage dumps. It then fills the batch again to confirm that nothing
 * is captured a second time. Finally it generates the same column through the ordinary chunk
 * driver and requires its stage dumps to match the cube driver's line for line.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

/** Runs with the probe armed by the build's test properties. */
class TerrainStageProbeTest {
    /**
     * This order sets the dump file names and is matched by index against the column driver's
     * dumps.
     */
    private static final String[] STAGES = {"noise-aquifer", "surface", "carvers"};

    @Test
    void cubeDriverDumpsEachStageOnceAndMatchesTheColumnDriver() throws IOException {
        String target = System.getProperty(TerrainStageProbe.TARGET_PROPERTY);
        String directory = System.getProperty(TerrainStageProbe.DIRECTORY_PROPERTY);
        // The test is skipped, not failed, when the build did not set both probe properties.
        assumeTrue(target != null && directory != null, "terrain-stage probe not armed");
        CubePos cube = TerrainStageProbe.parseTarget(target);
        MinecraftServer server = new MinecraftServer();
        LayeredChunkGenerator generator = LayeredWorlds.twoBands();
        ServerLevel level = LayeredWorlds.level(server, generator);

        LayeredWorlds.batch(generator, level, cube);
        List<String> dumps = new ArrayList<>();
        for (String stage : STAGES) {
            Path dump = dump(directory, "cube", stage, cube);
            List<String> rows = Files.readAllLines(dump);
            // Each dump holds one more row than the 4,096 blocks of a 16-cubed cube.
            assertEquals(1 + 16 * 16 * 16, rows.size());
            dumps.add(String.join("\n", rows));
            // Deleting each dump makes the absence check after the second pass meaningful.
            Files.delete(dump);
        }
        // A second pass over the same batch captures nothing more.
        LayeredWorlds.batch(generator, level, cube);
        for (String stage : STAGES) {
            assertFalse(Files.exists(dump(directory, "cube", stage, cube)));
        }

        // The column driver's stages hold the same blocks.
        level.getChunkSource().getChunk(cube.x(), cube.z(), ChunkStatus.FULL, true);
        for (int stage = 0; stage < STAGES.length; stage++) {
            assertEquals(dumps.get(stage),
                    String.join("\n", Files.readAllLines(dump(directory, "column", STAGES[stage], cube))));
        }
    }

    private static Path dump(String directory, String driver, String stage, CubePos cube) {
        // For cube (2, 1, 2) and stage `surface`, this resolves to
        // `<directory>/cube/surface-x2-y1-z2.tsv`.
        return Path.of(directory, driver, stage + "-x" + cube.x() + "-y" + cube.y() + "-z" + cube.z() + ".tsv");
    }
}
