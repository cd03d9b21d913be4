/*
 * Holds stateless helpers for deferred generation: horizontal chunk squares clamped to legal cube
 * coordinates, column-set expansion and overlap tests, demand-loss cancellation rules,
 * post-processing offset ownership and a bounded drain loop. The square helpers check for a
 * non-negative radius and a legal centre before building a BoundedSquare, whose constructor
 * rejects inverted or out-of-range bounds. Column sets hold chunk positions packed with
 * ChunkPos.pack. drainToSafePoint keeps calling an advance step while an unsafe condition holds,
 * stopping on a stage count, a time budget or a failed step.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/** Small deterministic helpers for deferred generation. */
final class DeferredGenerationSupport {
    /** Upper bound on the stages advanced while draining a feature closure. */
    static final int MAX_QUIESCE_FEATURE_STAGES = 1_000_000;

    /** Time budget for draining a feature closure. */
    static final long QUIESCE_FEATURE_BUDGET_NANOS = 30_000_000_000L;

    /** Ticks without demand before lost demand may cancel a waiter. */
    static final long DEMAND_LOSS_GRACE_TICKS = 40L;

    private DeferredGenerationSupport() {
    }

    /** Inclusive horizontal square in chunk space, limited to legal cube coordinates. */
    record BoundedSquare(int minX, int maxX, int minZ, int maxZ) {
        BoundedSquare {
            // Rejects inverted ranges and any bound outside legal cube coordinates, so every
            // square built below lies inside the world.
            if (minX > maxX || minZ > maxZ
                    || !CubePos.isCubeCoordinate(minX)
                    || !CubePos.isCubeCoordinate(maxX)
                    || !CubePos.isCubeCoordinate(minZ)
                    || !CubePos.isCubeCoordinate(maxZ)) {
                throw new IllegalArgumentException("Invalid bounded horizontal square: [" + minX + ", "
                        + maxX + "] x [" + minZ + ", " + maxZ + "]");
            }
        }

        int width() { return maxX - minX + 1; }
        int depth() { return maxZ - minZ + 1; }

        /**
         * Computed in long because width times depth can exceed the int range for squares spanning
         * much of the world.
         */
        long area() { return (long) width() * depth(); }

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    static BoundedSquare boundedSquare(int centreX, int centreZ, int radius) {
        requireRadius(radius);
        requireLegalCentre(centreX, centreZ);
        // Bounds are computed in long and clamped, so a square near the rim is cut short rather
        // than wrapping; centre 5 with radius 3 gives [2, 8], and a centre on MAX_CUBE keeps only
        // the lower half.
        return new BoundedSquare(
                clampHorizontal((long) centreX - radius), clampHorizontal((long) centreX + radius),
                clampHorizontal((long) centreZ - radius), clampHorizontal((long) centreZ + radius));
    }

    /** Shift a fixed-size square inward instead of relying on Java integer wrap near the rim. */
    static ChunkPos inwardShiftedSquareCentre(int targetX, int targetZ, int radius) {
        requireRadius(radius);
        requireLegalCentre(targetX, targetZ);
        // A radius greater than half of axisSpan is rejected before the centre limits are
        // computed.
        long axisSpan = 3749999L;
        if (radius * 2L > axisSpan) {
            throw new IllegalArgumentException("Fixed square radius " + radius
                    + " exceeds the horizontal world span");
        }
        // The centre is clamped to [MIN_CUBE + radius, MAX_CUBE - radius], so the square keeps its
        // full size inside legal coordinates, unlike boundedSquare, which truncates.
        int minimumCentre = Math.toIntExact((long) CubePos.MIN_CUBE + radius);
        int maximumCentre = Math.toIntExact((long) CubePos.MAX_CUBE - radius);
        return new ChunkPos(
                Math.max(minimumCentre, Math.min(maximumCentre, targetX)),
                Math.max(minimumCentre, Math.min(maximumCentre, targetZ)));
    }

    static boolean isOutsideHorizontalWorldBounds(int chunkX, int chunkZ) {
        return !CubePos.isCubeCoordinate(chunkX) || !CubePos.isCubeCoordinate(chunkZ);
    }

    /** A waiter that has started live mutation is never cancelled for lost demand. */
    static boolean shouldCancelForLostDemand(boolean demanded, boolean liveMutationStarted) {
        return !demanded && !liveMutationStarted;
    }

    static boolean demandLossGraceElapsed(long currentTick, long lastDemandedTick) {
        // Cancelling also waits 40 ticks after the last demand; with the last demand at tick 100,
        // tick 139 is still inside the grace and tick 140 is not.
        return currentTick - lastDemandedTick >= DEMAND_LOSS_GRACE_TICKS;
    }

    /** Records the chunk as changed only when it is among the writable chunks. */
    static void markPotentialDirectWrite(Set<Long> writableChunks,
                                         @Nullable LongSet changedLightChunks, long chunk) {
        // A null set means light changes are not being tracked, so nothing is recorded.
        if (changedLightChunks != null && writableChunks.contains(chunk)) {
            changedLightChunks.add(chunk);
        }
    }

    /**
     * Each changed column adds its clamped square, and overlaps collapse in the set, so radius 1
     * around two adjacent columns yields 12 columns, not 18.
     */
    static LongSet expandColumns(LongSet changedColumns, int radius) {
        requireRadius(radius);
        LongSet expanded = new LongOpenHashSet();
        for (long changed : changedColumns) {
            int centreX = ChunkPos.getX(changed);
            int centreZ = ChunkPos.getZ(changed);
            BoundedSquare square = boundedSquare(centreX, centreZ, radius);
            for (int x = square.minX(); x <= square.maxX(); x++) {
                for (int z = square.minZ(); z <= square.maxZ(); z++) {
                    expanded.add(ChunkPos.pack(x, z));
                }
            }
        }
        return expanded;
    }

    static LongSet squareColumns(int centreX, int centreZ, int radius) {
        BoundedSquare square = boundedSquare(centreX, centreZ, radius);
        // The area check keeps the int cast used for the set's initial capacity from overflowing.
        if (square.area() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Bounded horizontal square is too large to materialise");
        }
        LongSet columns = new LongOpenHashSet((int) square.area());
        for (int x = square.minX(); x <= square.maxX(); x++) {
            for (int z = square.minZ(); z <= square.maxZ(); z++) {
                columns.add(ChunkPos.pack(x, z));
            }
        }
        return columns;
    }

    static boolean overlaps(LongSet first, LongSet second) {
        // Iterates the smaller set and probes the larger, so cost follows the smaller size; an
        // empty set never overlaps.
        LongSet smaller = first.size() <= second.size() ? first : second;
        LongSet larger = smaller == first ? second : first;
        for (long column : smaller) {
            if (larger.contains(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes each column of the clamped square without building a set, returning at the first hit.
     */
    static boolean overlapsSquare(LongSet columns, int centreX, int centreZ, int radius) {
        BoundedSquare square = boundedSquare(centreX, centreZ, radius);
        for (int x = square.minX(); x <= square.maxX(); x++) {
            for (int z = square.minZ(); z <= square.maxZ(); z++) {
                if (columns.contains(ChunkPos.pack(x, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void requireRadius(int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Horizontal radius must be non-negative");
        }
    }

    private static void requireLegalCentre(int centreX, int centreZ) {
        if (isOutsideHorizontalWorldBounds(centreX, centreZ)) {
            throw new IllegalArgumentException(
                    "Horizontal centre is outside the MC3 world boundary: " + centreX + ", " + centreZ);
        }
    }

    private static int clampHorizontal(long coordinate) {
        return (int) Math.max(CubePos.MIN_CUBE,
                Math.min(CubePos.MAX_CUBE, coordinate));
    }

    /**
     * Whether the block Y of a packed post-processing offset in the given section lies within
     * {@code [minY, maxY]}.
     */
    static boolean ownsPostProcessingOffset(short packed, int sectionY, int minY, int maxY) {
        // Bits 4 to 7 of the unsigned packed offset give the local Y; packed 0x0053 in section 2
        // gives local Y 5 and world Y 37.
        int worldY = SectionPos.sectionToBlockCoord(sectionY) + (Short.toUnsignedInt(packed) >>> 4 & 0xf);
        return worldY >= minY && worldY <= maxY;
    }

    static boolean needsRelight(boolean changed, boolean lightCorrect) {
        return changed || !lightCorrect;
    }

    /**
     * Advances until {@code unsafe} clears. Returns false when the stage limit is reached or
     * advancing fails.
     */
    static boolean drainToSafePoint(BooleanSupplier unsafe, BooleanSupplier advance,
                                    int maxStages) {
        // Passes a constant clock and the largest budget, so only the stage limit or a failed
        // advance can stop the loop.
        return drainToSafePoint(unsafe, advance, maxStages, () -> 0L, Long.MAX_VALUE);
    }

    /** Drains a feature closure within the feature stage and time budgets. */
    static boolean drainFeatureClosureToSafePoint(BooleanSupplier unsafe, BooleanSupplier advance,
                                                  LongSupplier nanoTime) {
        // Applies a limit of 1,000,000 stages and 30 seconds measured on the supplied clock.
        return drainToSafePoint(unsafe, advance, MAX_QUIESCE_FEATURE_STAGES, nanoTime,
                QUIESCE_FEATURE_BUDGET_NANOS);
    }

    static boolean drainToSafePoint(BooleanSupplier unsafe, BooleanSupplier advance,
                                    int maxStages, LongSupplier nanoTime, long maxNanos) {
        if (maxStages < 0) {
            throw new IllegalArgumentException("maxStages must be non-negative");
        }
        if (maxNanos < 0L) {
            throw new IllegalArgumentException("maxNanos must be non-negative");
        }
        // The start time is read once; a condition already clear returns true without advancing,
        // even with maxStages 0.
        long started = nanoTime.getAsLong();
        int processed = 0;
        while (unsafe.getAsBoolean()) {
            // Check before each advancement so an already-exhausted caller gets no stage even if
            // its time source has moved far beyond the budget.
            if (processed >= maxStages || nanoTime.getAsLong() - started >= maxNanos
                    || !advance.getAsBoolean()) {
                return false;
            }
            // With maxStages 2 and a condition that stays unsafe, two advances succeed and the
            // third check returns false.
            processed++;
        }
        return true;
    }
}
