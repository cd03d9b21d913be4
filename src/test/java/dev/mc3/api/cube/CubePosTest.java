/*
 * Exercises CubePos block-to-cube mapping, packed local coordinates, bounded offsets, distances,
 * ranges, sort order, and the network and codec forms, each checked at the edges of the world
 * bounds.
 */
package dev.mc3.api.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.JavaOps;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class CubePosTest {
    @Test
    void blocksMapToTheirCubesWithinTheWorldBounds() {
        // Cube coordinates come from floor division by 16, so block -1 lands in cube -1 and block
        // -17 in cube -2, not 0 and -1.
        assertEquals(CubePos.of(-1, -1, -2), CubePos.ofBlock(-1, -16, -17));
        assertEquals(CubePos.of(0, 1, 0), CubePos.ofBlock(15, 16, 0));
        assertEquals(CubePos.of(CubePos.MIN_CUBE, CubePos.MAX_CUBE, 0),
                CubePos.ofBlock(CubePos.MIN_BLOCK, CubePos.MAX_BLOCK, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.ofBlock(0, CubePos.MAX_BLOCK + 1, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.of(CubePos.MIN_CUBE - 1, 0, 0));

        final CubePos cube = CubePos.of(-2, 3, 5);
        assertEquals(-32, cube.minBlockX());
        assertEquals(63, cube.maxBlockY());
        // The expected 0xF71 puts x=15 in bits 8-11, z=7 in bits 4-7 and y=1 in bits 0-3; a value
        // outside 0..15 is rejected.
        final short local = CubePos.packLocal(15, 1, 7);
        assertEquals(0xF71, Short.toUnsignedInt(local));
        // Local offsets add to the cube's minimum corner: -32+15=-17, 48+1=49, 80+7=87.
        assertEquals(-17, cube.blockX(local));
        assertEquals(49, cube.blockY(local));
        assertEquals(87, cube.blockZ(local));
        assertThrows(IllegalArgumentException.class, () -> CubePos.packLocal(16, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> CubePos.packLocal(0, -1, 0));
    }

    @Test
    void offsetsDistancesRangesAndOrderStopAtTheEdge() {
        final CubePos top = CubePos.of(0, CubePos.MAX_Y, 0);
        // At the top cube, tryOffset reports an empty result where above throws.
        assertTrue(top.tryOffset(0, 1, 0).isEmpty());
        assertThrows(IllegalArgumentException.class, top::above);
        assertEquals(CubePos.of(0, CubePos.MAX_Y - 1, 0), top.below());
        // An offset of Integer.MAX_VALUE must be judged out of bounds rather than wrapping round
        // into range.
        assertFalse(CubePos.isOffsetInBounds(0, 0, 0, Integer.MAX_VALUE, 0, 0));

        final CubePos a = CubePos.of(1, 2, 3);
        final CubePos b = CubePos.of(-2, 6, 3);
        // From (1,2,3) to (-2,6,3) the steps are 3, 4 and 0, giving a Chebyshev distance of 4 and
        // a squared distance of 9+16=25.
        assertEquals(4, a.distChebyshev(b));
        assertEquals(25, a.distSqr(b));

        assertEquals(27, CubePos.cubeRange(a, 1).count());
        // A radius-1 range holds 27 cubes, but at the x edge the 9 cubes past MAX_X are left out,
        // giving 18.
        assertEquals(18, CubePos.cubeRange(CubePos.of(CubePos.MAX_X, 0, 0), 1).count());
        assertThrows(IllegalArgumentException.class, () -> CubePos.cubeRange(a, -1));

        final List<CubePos> sorted = Stream.of(CubePos.of(0, 0, 1), CubePos.of(-1, 9, 9), CubePos.of(0, -1, 5))
                .sorted().toList();
        // Ordering is by x, then y, then z.
        assertEquals(List.of(CubePos.of(-1, 9, 9), CubePos.of(0, -1, 5), CubePos.of(0, 0, 1)), sorted);
    }

    @Test
    void networkAndCodecFormsRoundTripAndRejectOutOfRangeCoordinates() {
        final CubePos cube = CubePos.of(-1_874_999, 12, CubePos.MAX_Z);
        final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        cube.write(buffer);
        assertEquals(cube, CubePos.read(buffer));

        final Object encoded = CubePos.CODEC.encodeStart(JavaOps.INSTANCE, cube).getOrThrow();
        // The codec form is a map with keys x, y and z.
        assertEquals(Map.of("x", -1_874_999, "y", 12, "z", CubePos.MAX_Z), encoded);
        assertEquals(cube, CubePos.CODEC.parse(JavaOps.INSTANCE, encoded).getOrThrow());

        final DataResult<CubePos> outOfRange = CubePos.CODEC.parse(JavaOps.INSTANCE,
                Map.of("x", 0, "y", CubePos.MAX_Y + 1, "z", 0));
        // Out-of-range values fail to parse, and so does a map missing y.
        assertTrue(outOfRange.error().orElseThrow().message().contains("outside of range"));
        assertTrue(CubePos.CODEC.parse(JavaOps.INSTANCE, Map.of("x", 0, "z", 0)).error().isPresent());
    }
}
