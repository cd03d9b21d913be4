/*
 * Checks the row clamping and ring-radius cap for Voxy's top-level section grid. Rows are clamped
 * into -8..7, and a cubic ring radius is cut down to the largest one whose node count over all
 * rows stays within the node capacity.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoxySectionYBoundsTest {
    @Test
    void topLevelRowsAreClampedToVoxysSectionRange() {
        assertEquals(-8, VoxySectionYBounds.clampTopLevelY(-58_594));
        assertEquals(7, VoxySectionYBounds.clampTopLevelY(58_593));
        assertEquals(-3, VoxySectionYBounds.clampTopLevelY(-3));
        assertTrue(VoxySectionYBounds.isSectionYInRange(-128));
        assertFalse(VoxySectionYBounds.isSectionYInRange(128));
    }

    @Test
    void cubicRingRadiusIsCappedWithinTheNodeCapacity() {
        final int cap = VoxySectionYBounds.MAX_SAFE_RING_RADIUS;
        final int rows = VoxySectionYBounds.TOP_LEVEL_ROW_COUNT;
        assertTrue(VoxySectionYBounds.topLevelNodeCount(cap, rows) <= VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY);
        // MAX_SAFE_RING_RADIUS is the exact boundary: one ring larger overflows the capacity.
        assertTrue(VoxySectionYBounds.topLevelNodeCount(cap + 1, rows) > VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY);
        // The cap applies only when the second argument is true; otherwise the requested radius
        // passes through unchanged.
        assertEquals(cap, VoxySectionYBounds.effectiveRingRadius(cap + 50, true));
        assertEquals(cap + 50, VoxySectionYBounds.effectiveRingRadius(cap + 50, false));
        assertEquals(5, VoxySectionYBounds.effectiveRingRadius(5, true));
        assertEquals(1, VoxySectionYBounds.ringCellCount(0));
        // Counts of 1 for radius 0 and 13 for radius 2 both fit 2r²+2r+1, the number of cells
        // within a Manhattan radius r.
        assertEquals(13, VoxySectionYBounds.ringCellCount(2));
        assertThrows(IllegalArgumentException.class, () -> VoxySectionYBounds.ringCellCount(-1));
        assertThrows(IllegalArgumentException.class, () -> VoxySectionYBounds.topLevelNodeCount(1, 0));
    }
}
