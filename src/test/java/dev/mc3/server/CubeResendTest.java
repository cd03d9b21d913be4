/*
 * Runs a CubicHost through ticks to check when a cube is sent again. After a block change, the
 * player whose view holds the cube gets it again as CubeWithLightV2Payload. A client registered
 * for VoxyIngestPayload that stands farther away gets it again as an ingest payload. A
 * MissingCubePayload from a client causes a single resend when the cube is in that client's view,
 * and none when it is not. Each test narrows the view through settings, and the defaults are
 * restored afterwards.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.WovenServerPlayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.MissingCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** J5, J6: a changed cube and a cube the client reports missing are sent again. */
class CubeResendTest {
    private static final CubePos CUBE = CubePos.of(0, 1, 0);

    @BeforeEach
    void smallView() {
        // With these settings a player joining at cube (0, 1, 0) is sent 36 cubes, which is the
        // count joinAndReceive waits for below.
        CubicHost.settings("verticalViewDistance=2\nvoxyViewDistance=4\n");
    }

    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void aChangedBlockReachesThePlayerWhoseViewHoldsItsCubeAndAVoxyClientBeyond() {
        CubicHost host = new CubicHost();
        WovenServerPlayer near = host.joinAndReceive(36);
        // Block x 8 + 48 = 56 lies in cube x 3. With a horizontal view of 1, that view covers cube
        // x 2 to 4, leaving CUBE at x 0 outside it but within the voxy distance of 4.
        WovenServerPlayer voxy = host.join(8 + 16 * 3, 24, 8, CubeWithLightV2Payload.TYPE, VoxyIngestPayload.TYPE);
        // Waiting for the first ingest of CUBE means the resend caused by the change shows up as
        // the second one.
        host.tickUntil(() -> voxyIngests(voxy).size() == 1);

        BlockPos pos = new BlockPos(5, 25, 5);
        host.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // What the ServerChunkCache mixin calls when vanilla records the change.
        CubeTracking.blockChanged(host.level, pos);
        // Each client must now hold two copies of CUBE: the one from joining and the one caused by
        // the change.
        host.tickUntil(() -> sent(near).size() == 2 && voxyIngests(voxy).size() == 2);

        ByteBuf live = Unpooled.buffer();
        // The live section, written the same way as the payload's section data, must match both
        // resends byte for byte, so the resends carry the stone.
        host.level.getChunkSource().getChunkNow(0, 0).getSection(1).write(new FriendlyByteBuf(live));
        assertArrayEquals(ByteBufUtil.getBytes(live), sent(near).get(1).sectionData());
        assertArrayEquals(ByteBufUtil.getBytes(live), voxyIngests(voxy).get(1).sectionData());
    }

    @Test
    void aMissingCubeOfTheViewIsResentOnceAndOneOutsideItNot() {
        CubicHost host = new CubicHost();
        WovenServerPlayer player = host.joinAndReceive(36);
        ServerPlayNetworking.sendFromClient(player, new MissingCubePayload(CUBE));
        // Cube (5, 1, 5) is outside the radius-1 view around (0, 1, 0), so this request must be
        // ignored.
        ServerPlayNetworking.sendFromClient(player, new MissingCubePayload(CubePos.of(5, 1, 5)));
        host.tickUntil(() -> sent(player).size() == 2);
        // Twenty extra ticks give a second or unwanted resend time to appear.
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        assertEquals(2, sent(player).size());
        // 37 = the 36 cubes from joining plus the single resend of CUBE.
        assertEquals(37, CubicHost.payloads(player, CubeWithLightV2Payload.class).size());
        // Nothing is left queued, so the outside cube was never put in the pending queue.
        assertEquals(0, CubicHost.sender(player).debugSnapshot().pending());
    }

    /**
     * Only payloads for CUBE are kept, so the sizes count its copies alone.
     */
    private static List<CubeWithLightV2Payload> sent(WovenServerPlayer player) {
        return CubicHost.payloads(player, CubeWithLightV2Payload.class).stream()
                .filter(payload -> payload.cubePos().equals(CUBE)).toList();
    }

    private static List<VoxyIngestPayload> voxyIngests(WovenServerPlayer player) {
        return CubicHost.payloads(player, VoxyIngestPayload.class).stream()
                .filter(payload -> payload.cube().equals(CUBE)).toList();
    }
}
