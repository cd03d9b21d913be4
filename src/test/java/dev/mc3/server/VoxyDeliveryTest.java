/*
 * Tests far-terrain delivery with a vertical view distance of 2 and a Voxy view distance of 3. A
 * client that registered VoxyIngestPayload gets each loaded cube outside the normal view exactly
 * once, with at most eight sends per tick. Its total bytes stay under the token bucket's bound. A
 * client without that payload gets only the normal cube payloads. The second test checks the token
 * refill and scan scheduling arithmetic directly.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.WovenServerPlayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J6: far terrain for a Voxy-capable client within its byte budget and scan cooldown, none for a plain one. */
class VoxyDeliveryTest {
    @AfterEach
    void defaults() {
        // Restores default settings so these view distances do not reach other tests.
        CubicHost.settings("");
    }

    @Test
    void voxyClientReceivesLoadedFarCubesWithinBudgetAndPlainClientNone() {
        CubicHost.settings("verticalViewDistance=2\nvoxyViewDistance=3\n");
        CubicHost host = new CubicHost();
        // Both players join at the same position. Only the first lists the Voxy payload type.
        WovenServerPlayer voxy = host.join(8, 24, 8, CubeWithLightV2Payload.TYPE, VoxyIngestPayload.TYPE);
        WovenServerPlayer plain = host.join(8, 24, 8, CubeWithLightV2Payload.TYPE);
        LevelCubeRepository repository = LevelCubeRepository.get(host.level);
        List<CompletableFuture<ResidentCube>> far = CubicHost.box(-3, 3, 0, 3, -3, 3).stream()
                .map(repository::getOrGenerate).toList();
        host.tickUntil(() -> far.stream().allMatch(CompletableFuture::isDone));

        Set<CubePos> expected = new HashSet<>(CubicHost.box(-3, 3, 0, 3, -3, 3));
        // The far set is the 7 by 4 by 7 box minus the inner 3 by 4 by 3 box, that is 196 - 36 =
        // 160 cubes.
        expected.removeAll(CubicHost.box(-1, 1, 0, 3, -1, 1));
        // Far cubes may already flow while they load; any window of ticks keeps to the budget.
        long bytes = 0;
        int ticks = 0;
        // Counting starts from the payloads that already arrived while the cubes loaded.
        int seen = CubicHost.payloads(voxy, VoxyIngestPayload.class).size();
        // Ticking stops after 2000 ticks so the test cannot run forever.
        while (seen < expected.size() && ticks < 2000) {
            host.tick();
            ticks++;
            List<VoxyIngestPayload> sent = CubicHost.payloads(voxy, VoxyIngestPayload.class);
            assertTrue(sent.size() - seen <= 8, "over eight Voxy sends in one tick");
            for (VoxyIngestPayload payload : sent.subList(seen, sent.size())) {
                bytes += CubeSender.voxyPayloadBytes(payload.sectionData(), payload.skyLight(), payload.blockLight());
            }
            seen = sent.size();
            // Total bytes never exceed the starting capacity plus one refill per tick elapsed.
            assertTrue(bytes <= CubeSender.VOXY_BYTE_CAPACITY + ticks * CubeSender.VOXY_BYTES_PER_TICK);
        }
        List<CubePos> cubes = CubicHost.payloads(voxy, VoxyIngestPayload.class).stream()
                .map(VoxyIngestPayload::cube).toList();
        assertEquals(expected, new HashSet<>(cubes));
        // Matching the list size to the set size proves no cube was sent twice.
        assertEquals(expected.size(), cubes.size());
        assertTrue(CubicHost.payloads(plain, VoxyIngestPayload.class).isEmpty());
        // The plain client still receives the 36 cubes of the inner box.
        host.tickUntil(() -> CubicHost.payloads(plain, CubeWithLightV2Payload.class).size() == 36);
    }

    @Test
    void byteTokensRefillPerTickUpToCapacityAndAnEmptyScanCoolsDown() {
        long capacity = CubeSender.VOXY_BYTE_CAPACITY;
        // Long.MIN_VALUE as the last tick means no earlier scan, so the bucket starts full.
        assertEquals(capacity, CubeSender.refillVoxyByteTokens(0L, Long.MIN_VALUE, 5L), "a first scan starts full");
        assertEquals(capacity, CubeSender.refillVoxyByteTokens(0L, 10L, 9L), "a clock that went back starts full");
        // Two ticks pass from 10 to 12, adding two refills to the 100 tokens left.
        assertEquals(100L + 2 * CubeSender.VOXY_BYTES_PER_TICK, CubeSender.refillVoxyByteTokens(100L, 10L, 12L));
        // A huge gap is clamped to capacity.
        assertEquals(capacity, CubeSender.refillVoxyByteTokens(-5L, 10L, Long.MAX_VALUE));
        // A count above capacity is cut back to capacity.
        assertEquals(capacity, CubeSender.refillVoxyByteTokens(capacity + 7L, 10L, 10L));

        assertEquals(12L, CubeSender.nextVoxyScanTick(12L, true), "a scan that sent goes on next tick");
        // An empty scan waits until tick 32, twenty ticks after 12.
        assertEquals(32L, CubeSender.nextVoxyScanTick(12L, false));
        // The next tick saturates at Long.MAX_VALUE instead of wrapping.
        assertEquals(Long.MAX_VALUE, CubeSender.nextVoxyScanTick(Long.MAX_VALUE - 3L, false));
        assertFalse(CubeSender.shouldRunVoxyScan(31L, 32L));
        // A scan runs once the current tick reaches the scheduled one.
        assertTrue(CubeSender.shouldRunVoxyScan(32L, 32L));
    }
}
