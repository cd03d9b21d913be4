/*
 * Checks two parts of CubeTracking. First, the view arithmetic: CubeTrackingView is a box of cubes
 * around a centre with two radii, and forEachOutside visits the cells of one view that lie outside
 * another, within a cube-y range, and returns how many it visited. Second, it moves a player into
 * another level and checks that its CubeSender is emptied and refilled for the new level, with no
 * forget payloads sent.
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

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CubeTrackingTest {
    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void viewDiffYieldsTheCellsOfOneViewOutsideTheOtherWithinTheLevelHeight() {
        CubeTrackingView before = new CubeTrackingView(CubePos.of(0, 0, 0), 1, 1);
        CubeTrackingView after = new CubeTrackingView(CubePos.of(1, 0, 0), 1, 1);
        List<CubePos> leaving = new ArrayList<>();
        // Moving the centre one cube along x leaves exactly the plane x = -1, which is 3 × 3 = 9
        // cells.
        assertEquals(9, CubeTracking.forEachOutside(before, after, -10, 10, leaving::add));
        assertEquals(new HashSet<>(CubicHost.box(-1, -1, -1, 1, -1, 1)), new HashSet<>(leaving));

        List<CubePos> all = new ArrayList<>();
        // With a null second view every cell counts. The y range 0 to 10 clips the view's y of -1
        // to 1 down to 0 and 1, giving 3 × 2 × 3 = 18.
        assertEquals(18, CubeTracking.forEachOutside(after, null, 0, 10, all::add));
        assertTrue(all.stream().allMatch(cube -> cube.y() >= 0));
        // A negative radius makes the view empty, so nothing is visited.
        assertEquals(0, CubeTracking.forEachOutside(new CubeTrackingView(CubePos.of(0, 0, 0), -1, 1), null, -10, 10, all::add));
        // A negative value in the other radius also empties the view; even its centre is not
        // contained.
        assertFalse(new CubeTrackingView(CubePos.of(0, 0, 0), 2, -1).contains(0, 0, 0));
        assertFalse(after.contains(1, 2, 0));
        assertTrue(after.contains(2, -1, -1));
    }

    @Test
    void enteringAnotherCubicLevelClearsTheSenderWithoutForgets() {
        // A vertical view of 1 and the host's horizontal view of 1 give a 3 × 3 × 3 view of 27
        // cubes.
        CubicHost.settings("verticalViewDistance=1\n");
        CubicHost host = new CubicHost();
        WovenServerPlayer player = host.joinAndReceive(27);

        ServerLevel other = new ServerLevel(host.server,
                ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("deep")),
                new DimensionType(0, 64, true), new LayeredChunkGenerator(HostExample.layers()), 2L);
        host.server.addLevel(other);
        // The player is moved by hand; the next CubeTracking.tick sees the new dimension and
        // resets the player's cube state.
        host.level.players().remove(player);
        player.setServerLevel(other);
        other.addNewPlayer(player);
        CubeTracking.tick(host.server);

        CubeSender sender = CubicHost.sender(player);
        assertSame(other.dimension(), player.mc3$getLastCubeDimension());
        // Nothing counts as sent yet and the whole 27-cube view is pending again, this time for
        // the new level.
        assertEquals(0, sender.debugSnapshot().sent());
        assertEquals(27, sender.debugSnapshot().pending());
        // 54 = 27 cubes from the first level plus 27 from the second.
        host.tickUntil(() -> CubicHost.payloads(player, CubeWithLightV2Payload.class).size() == 54);
        // Leaving the old level sends no ForgetCubePayload for its cubes.
        assertTrue(CubicHost.payloads(player, ForgetCubePayload.class).isEmpty());
    }
}
