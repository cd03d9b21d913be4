/*
 * Checks the light engine's node codec for cubic worlds. A scope turns block positions far outside
 * the vanilla Y range into long nodes through sections it retains, then decodes them, offsets them
 * and maps them to sections. The vanilla codec falls back to BlockPos packing. Clearing a scope
 * waits for open uses to end, after which its old nodes no longer decode.
 */
package dev.mc3.lighting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;

import org.junit.jupiter.api.Test;

class CubicLightNodesTest {
    @Test
    void scopedNodesDecodeStepAndMapToTheirSections() {
        final CubicLightNodes.Scope scope = CubicLightNodes.scoped();
        final long node = CubicLightNodes.asLong(scope, -29_999_999, -20_001, 1_234_567);
        assertEquals(-29_999_999, CubicLightNodes.getX(scope, node));
        assertEquals(-20_001, CubicLightNodes.getY(scope, node));
        assertEquals(1_234_567, CubicLightNodes.getZ(scope, node));
        // Sections come from floor division by 16: x -29,999,999 gives -1,875,000, y -20,001 gives
        // -1,251, and z 1,234,567 gives 77,160.
        assertEquals(SectionPos.asLong(-1_875_000, -1_251, 77_160), CubicLightNodes.blockToSection(scope, node));

        final long up = CubicLightNodes.offset(scope, node, Direction.UP);
        // Stepping up from -20,001 to -20,000 crosses into section -1,250.
        assertEquals(-20_000, CubicLightNodes.getY(scope, up));
        assertEquals(SectionPos.asLong(-1_875_000, -1_250, 77_160), CubicLightNodes.blockToSection(scope, up));
        // The flat index's Y is the section floor, -1,251 × 16 = -20,016.
        assertEquals(-20_016, CubicLightNodes.getY(scope, CubicLightNodes.getFlatIndex(scope, node)));
        assertEquals(new BlockPos(-29_999_999, -20_000, 1_234_567),
                CubicLightNodes.set(scope, new BlockPos.MutableBlockPos(), up));

        final LongOpenHashSet scoped = new LongOpenHashSet();
        final LongOpenHashSet vanilla = new LongOpenHashSet();
        // The scoped neighbour walk must yield the same section longs as vanilla's walk for the
        // same block.
        CubicLightNodes.aroundAndAtBlockPos(scope, up, scoped::add);
        SectionPos.aroundAndAtBlockPos(-29_999_999, -20_000, 1_234_567, vanilla::add);
        assertEquals(vanilla, scoped);

        final long edge = CubicLightNodes.asLong(scope, 0, CubicLightNodes.MAX_Y, 0);
        final Direction[] all = Direction.values();
        // At MAX_Y only UP is dropped; away from the edge the caller's array comes back as the
        // same instance, so nothing is copied.
        assertFalse(Arrays.asList(CubicLightNodes.validOffsetDirections(scope, edge, all)).contains(Direction.UP));
        assertEquals(all.length - 1, CubicLightNodes.validOffsetDirections(scope, edge, all).length);
        assertSame(all, CubicLightNodes.validOffsetDirections(scope, node, all));
        assertThrows(IllegalArgumentException.class, () -> CubicLightNodes.offset(scope, edge, Direction.UP));
        assertThrows(IllegalArgumentException.class, () -> CubicLightNodes.asLong(scope, 0, CubicLightNodes.MAX_Y + 1, 0));
    }

    @Test
    void nodesStayDistinctWhereVanillaPackingAliases() {
        final CubicLightNodes.Scope scope = CubicLightNodes.scoped();
        // Vanilla BlockPos.asLong keeps 12 bits of Y, so Y values 4096 apart would collide there;
        // scoped nodes keep them apart.
        assertNotEquals(CubicLightNodes.asLong(scope, 3, 100, 3), CubicLightNodes.asLong(scope, 3, 100 + 4096, 3));
        assertEquals(CubicLightNodes.asLong(scope, 3, 100, 3), CubicLightNodes.asLong(scope, 3, 100, 3));
        // Two distinct sections are retained, so encoding the same block again reuses its section.
        assertEquals(2, scope.retainedSectionCount());

        final CubicLightNodes.Codec vanilla = CubicLightNodes.vanilla();
        assertFalse(CubicLightNodes.isCubic(vanilla));
        assertEquals(BlockPos.asLong(3, 100, 3), CubicLightNodes.asLong(vanilla, 3, 100, 3));
        assertArrayEquals(Direction.values(), CubicLightNodes.validOffsetDirections(vanilla, 0L, Direction.values()));
    }

    @Test
    void anIdleClearRefusesStaleNodesButWaitsForAnOpenUse() throws Exception {
        final CubicLightNodes.Scope scope = CubicLightNodes.scoped();
        final long node = CubicLightNodes.asLong(scope, 1, 2, 3);
        // With the supplier answering true nothing is cleared and the node still decodes;
        // clearOversizedIfIdle with false also returns false.
        assertFalse(CubicLightNodes.clearIfIdle(scope, () -> true));
        assertEquals(2, CubicLightNodes.getY(scope, node));
        assertFalse(CubicLightNodes.clearOversizedIfIdle(scope, () -> false));

        // An open use makes clearIfIdle block: it has not returned after 200 ms, and the node
        // still decodes meanwhile.
        CubicLightNodes.beginUse(scope);
        final CompletableFuture<Boolean> clear = CompletableFuture.supplyAsync(
                () -> CubicLightNodes.clearIfIdle(scope, () -> false));
        try {
            assertThrows(TimeoutException.class, () -> clear.get(200, TimeUnit.MILLISECONDS));
            assertEquals(3, CubicLightNodes.getZ(scope, node));
        } finally {
            // endUse sits in finally so the clearing thread is released even if an assertion
            // fails.
            CubicLightNodes.endUse(scope);
        }
        // Once the use ends the clear goes through, the scope retains no sections, and decoding
        // the old node throws.
        assertTrue(clear.get(60, TimeUnit.SECONDS));
        assertEquals(0, scope.retainedSectionCount());
        assertThrows(IllegalStateException.class, () -> CubicLightNodes.getX(scope, node));
    }
}
