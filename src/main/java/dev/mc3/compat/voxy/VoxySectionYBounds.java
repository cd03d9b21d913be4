/*
 * Fixes the section-Y and top-level-Y limits used when Voxy renders cubic levels. From them it
 * derives the largest ring radius whose top-level node count fits a fixed capacity, and the mixin
 * uses these values to clamp Voxy's arguments.
 */
package dev.mc3.compat.voxy;

public final class VoxySectionYBounds {
    public static final int MIN_SECTION_Y = Byte.MIN_VALUE;
    public static final int MAX_SECTION_Y = Byte.MAX_VALUE;
    public static final int MIN_TOP_LEVEL_Y = MIN_SECTION_Y >> 4;
    /**
     * Shift binds looser than addition, so this is (128 >> 4) - 1 = 7. With MIN_TOP_LEVEL_Y = -128
     * >> 4 = -8, that gives 16 rows.
     */
    public static final int MAX_TOP_LEVEL_Y = (MAX_SECTION_Y + 1 >> 4) - 1;
    public static final int TOP_LEVEL_ROW_COUNT = MAX_TOP_LEVEL_Y - MIN_TOP_LEVEL_Y + 1;
    public static final int TOP_LEVEL_NODE_CAPACITY = 200_000;
    public static final int MAX_SAFE_RING_RADIUS = largestSafeRingRadius(TOP_LEVEL_ROW_COUNT);

    private VoxySectionYBounds() {
    }

    public static boolean isSectionYInRange(int sectionY) {
        return sectionY >= MIN_SECTION_Y && sectionY <= MAX_SECTION_Y;
    }

    public static int clampTopLevelY(int topLevelY) {
        return Math.max(MIN_TOP_LEVEL_Y, Math.min(MAX_TOP_LEVEL_Y, topLevelY));
    }

    public static int effectiveRingRadius(int requestedRadius, boolean cubicLevel) {
        return cubicLevel ? Math.min(requestedRadius, MAX_SAFE_RING_RADIUS) : requestedRadius;
    }

    /**
     * Counts the integer points (x, z) with x² + z² <= radius² by adding a column of
     * 2*floor(sqrt(r² - x²)) + 1 cells for each x; radius 1 gives 1 + 3 + 1 = 5.
     */
    public static long ringCellCount(int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Ring radius must be non-negative");
        }
        long cells = 0L;
        long radiusSquared = (long) radius * radius;
        for (long x = -(long) radius; x <= radius; x++) {
            int halfWidth = (int) Math.sqrt(radiusSquared - (x * x));
            cells += 2L * halfWidth + 1L;
        }
        return cells;
    }

    public static long topLevelNodeCount(int radius, int verticalRows) {
        if (verticalRows <= 0) {
            throw new IllegalArgumentException("Vertical row count must be positive");
        }
        return ringCellCount(radius) * verticalRows;
    }

    /**
     * Grows the radius while the next one still fits, so it returns the largest radius within
     * capacity; radius 1 needs 5 * 16 = 80 nodes, far below 200,000.
     */
    private static int largestSafeRingRadius(int verticalRows) {
        int radius = 0;
        while (topLevelNodeCount(radius + 1, verticalRows) <= TOP_LEVEL_NODE_CAPACITY) {
            radius++;
        }
        return radius;
    }
}
