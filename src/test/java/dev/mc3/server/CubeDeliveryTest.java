/*
 * Checks that cubes reach a player through the tracking and sending steps of the test host. Cubes
 * arrive in batches no larger than the update cap, one batch at a time until the client
 * acknowledges, and cubes that leave view are forgotten farthest first. Failing cube preparation
 * is retried when the failure is transient and blocks the affected cubes for good when it is
 * terminal.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.HostExample;
import dev.mc3.example.WovenServerPlayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J5: cube delivery to a player through the tracking step and the chunk sender's send step. */
class CubeDeliveryTest {
    @BeforeEach
    void smallView() {
        // With these settings the view is the 27 cubes around the player, sent over several
        // batches of at most 4.
        CubicHost.settings("maxCubeUpdatesPerTick=4\nverticalViewDistance=1\n");
    }

    @AfterEach
    void defaults() {
        // An empty settings string puts the defaults back for later tests.
        CubicHost.settings("");
    }

    @Test
    void viewArrivesInBoundedBatchesAndLeavingCubesAreForgottenFarthestFirst() {
        CubicHost host = new CubicHost();
        WovenServerPlayer player = host.joinAndReceive(27);
        batches(player).forEach(batch -> assertTrue(batch.size() <= 4, "batch over the update limit: " + batch));
        // The box arguments read as x -1..1, y 0..2, z -1..1: the 27 cubes centred on the starting
        // cube (0,1,0).
        assertEquals(new HashSet<>(CubicHost.box(-1, 1, 0, 2, -1, 1)), new HashSet<>(delivered(player)));

        // Moving to block x 40 puts the player in cube (2,1,0), so the view becomes x 1..3 and the
        // 18 cubes at x -1 and 0 leave it.
        player.setPos(8 + 32, 24, 8);
        host.tickUntil(() -> CubicHost.payloads(player, ForgetCubePayload.class).size() == 18);
        List<CubePos> forgets = CubicHost.payloads(player, ForgetCubePayload.class).stream()
                .map(ForgetCubePayload::cube).toList();
        assertEquals(new HashSet<>(CubicHost.box(-1, 0, 0, 2, -1, 1)), new HashSet<>(forgets));
        CubePos playerCube = CubePos.of(2, 1, 0);
        // By squared distance, each forget must be no closer to the player's cube than the one
        // before it.
        for (int i = 1; i < forgets.size(); i++) {
            assertTrue(forgets.get(i - 1).distSqr(playerCube) >= forgets.get(i).distSqr(playerCube),
                    "forgets not farthest first: " + forgets);
        }
        // The 18 cubes at x 2 and 3 arrive afterwards, making 45 in all.
        host.tickUntil(() -> delivered(player).size() == 27 + 18);
    }

    @Test
    void unacknowledgedBatchHoldsFurtherSends() {
        CubicHost host = new CubicHost();
        // With acknowledge off, batches stay unconfirmed until the test confirms one itself.
        host.acknowledge = false;
        WovenServerPlayer player = host.join(8, 24, 8, CubeWithLightV2Payload.TYPE);
        host.tickUntil(() -> batches(player).size() == 1);
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        // Twenty more ticks send nothing while the first batch is unacknowledged.
        assertEquals(1, batches(player).size());
        assertEquals(1, CubicHost.sender(player).debugSnapshot().unacknowledgedBatches());

        // Acknowledging the batch by hand lets the second batch go out.
        player.connection.chunkSender.onChunkBatchReceivedByClient(9.0F);
        host.tickUntil(() -> batches(player).size() == 2);
    }

    @Test
    void failedPreparationIsRetriedWhenTransientAndBlockedWhenTerminal() {
        AtomicInteger transientFailures = new AtomicInteger();
        LayeredChunkGenerator generator = new LayeredChunkGenerator(HostExample.layers()) {
            @Override
            public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(
                    Blender blender, RandomState randomState, StructureManager structures, CubePos cube,
                    long biomeZoomSeed, long worldSeed) {
                // Column x=1, z=1 fails with an IllegalStateException on its first two fills, then
                // succeeds.
                if (cube.x() == 1 && cube.z() == 1 && transientFailures.getAndIncrement() < 2) {
                    return CompletableFuture.failedFuture(new IllegalStateException("column busy"));
                }
                // Column x=-1, z=-1 fails every time with an IllegalArgumentException.
                if (cube.x() == -1 && cube.z() == -1) {
                    return CompletableFuture.failedFuture(new IllegalArgumentException("corrupt layer"));
                }
                return super.fillCubeBatchThroughCarvers(blender, randomState, structures, cube, biomeZoomSeed, worldSeed);
            }
        };
        CubicHost host = new CubicHost(generator);
        WovenServerPlayer player = host.join(8, 24, 8, CubeWithLightV2Payload.TYPE);
        CubeSender sender = CubicHost.sender(player);
        // These are the three cubes of column x=-1, z=-1 across the view's y 0..2.
        List<CubePos> corrupt = CubicHost.box(-1, -1, 0, 2, -1, -1);
        // Cubes whose decoration reads the corrupt column fail with it; every other cube arrives.
        host.tickUntil(() -> delivered(player).size() + sender.debugSnapshot().terminalPreparationFailures() == 27
                && corrupt.stream().allMatch(cube -> sender.debugCubeState(cube).failureBlocked()));

        // More than two calls means the transient column was tried again after both failures.
        assertTrue(transientFailures.get() > 2);
        assertTrue(delivered(player).containsAll(CubicHost.box(1, 1, 0, 2, 1, 1)));
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        // After twenty settling ticks, each cube in view is either delivered or blocked, never
        // both and never neither.
        for (CubePos cube : CubicHost.box(-1, 1, 0, 2, -1, 1)) {
            assertTrue(delivered(player).contains(cube) != sender.debugCubeState(cube).failureBlocked(), cube::toString);
        }
        // The sender has no pending work left.
        assertEquals(0, sender.debugSnapshot().pending());
    }

    private static List<CubePos> delivered(WovenServerPlayer player) {
        return CubicHost.payloads(player, CubeWithLightV2Payload.class).stream()
                .map(CubeWithLightV2Payload::cubePos).toList();
    }

    /** The cubes of each finished batch; a batch's finish packet counts its cubes. */
    private static List<List<CubePos>> batches(WovenServerPlayer player) {
        List<List<CubePos>> batches = new ArrayList<>();
        List<CubePos> open = null;
        for (Packet<?> packet : player.connection.sentPackets()) {
            if (packet instanceof ClientboundChunkBatchStartPacket) {
                open = new ArrayList<>();
            } else if (packet instanceof ClientboundCustomPayloadPacket(CubeWithLightV2Payload payload) && open != null) {
                open.add(payload.cubePos());
            } else if (packet instanceof ClientboundChunkBatchFinishedPacket finished && open != null) {
                assertEquals(finished.batchSize(), open.size());
                batches.add(open);
                open = null;
            }
        }
        return batches;
    }
}
