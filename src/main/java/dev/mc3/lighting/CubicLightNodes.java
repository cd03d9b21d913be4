/*
 * Packs block positions into long light-propagation node ids, either with vanilla BlockPos packing
 * or, for a cubic Scope, as a section token plus 12 bits of in-section X, Y and Z. Static helpers
 * take a Codec and send each operation to the matching implementation, so callers use one API for
 * both. A Scope interns each section address it packs into a token from a global counter and
 * resolves every node back through its maps; nodes whose token is unmapped fail. Its read-write
 * lock lets node work and beginUse/endUse brackets run together, while a clear takes the write
 * lock and waits for them.
 */
package dev.mc3.lighting;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;

/**
 * Collision-free packed node identity for cubic light propagation.
 *
 * <p>Bits 0-3 carry the section-local Z coordinate and bits 4-7 carry local Y.
 * Bits 8-11 carry local X, and the high bits hold a token that identifies the
 * exact three-axis section address.
 */
public final class CubicLightNodes {
    public static final int HORIZONTAL_BITS = 26;
    public static final int Y_BITS = 16;
    /**
     * Inclusive block bounds accepted by isInDomain and requireDomain; Y spans the signed 16-bit
     * range, -32768 to 32767.
     */
    public static final int MIN_HORIZONTAL = -30_000_000;
    public static final int MAX_HORIZONTAL = 29_999_999;
    public static final int MIN_Y = -(1 << (Y_BITS - 1));
    public static final int MAX_Y = (1 << (Y_BITS - 1)) - 1;
    /**
     * Section count a scope from scoped() may hold before clearOversizedIfIdle will clear it.
     */
    public static final int MAX_IDLE_RETAINED_SECTIONS = 65536;

    private static final int LOCAL_BITS = 4;
    private static final int LOCAL_MASK = (1 << LOCAL_BITS) - 1;
    private static final int LOCAL_Z_SHIFT = 0;
    private static final int LOCAL_Y_SHIFT = LOCAL_Z_SHIFT + LOCAL_BITS;
    private static final int LOCAL_X_SHIFT = LOCAL_Y_SHIFT + LOCAL_BITS;
    /**
     * Z occupies bits 0-3, Y bits 4-7 and X bits 8-11, and the section token starts at bit 12.
     */
    private static final int SECTION_TOKEN_SHIFT = LOCAL_X_SHIFT + LOCAL_BITS;
    private static final long LOCAL_Y_MASK = (long) LOCAL_MASK << LOCAL_Y_SHIFT;
    private static final long LOCAL_NODE_MASK = (1L << SECTION_TOKEN_SHIFT) - 1L;
    /**
     * Largest token whose shift by 12 still fits in bits 12-62, so every node stays a positive
     * long.
     */
    private static final long MAX_SECTION_TOKEN = (1L << 51) - 2L;
    /**
     * Smallest valid node, 4096: token 1 with all local bits zero; token 0 is never issued because
     * the counter starts at 1.
     */
    private static final long MIN_OPAQUE_NODE = 1L << SECTION_TOKEN_SHIFT;
    /**
     * Together with MIN_OPAQUE_NODE, this bounds a range check that rejects negatives and values
     * below token 1 before any map lookup.
     */
    private static final long MAX_OPAQUE_NODE = (MAX_SECTION_TOKEN << SECTION_TOKEN_SHIFT) | LOCAL_NODE_MASK;

    /**
     * Process-global monotonic section tokens. When the token space is
     * exhausted, allocation fails instead of silently reusing an identity.
     */
    private static final AtomicLong NEXT_SECTION_TOKEN = new AtomicLong(1L);
    private static final Codec VANILLA = VanillaCodec.INSTANCE;

    private CubicLightNodes() {
    }

    public static Codec vanilla() {
        return VANILLA;
    }

    /**
     * Each call returns a fresh scope with empty maps, but tokens come from the shared global
     * counter, so two scopes never issue the same token.
     */
    public static Scope scoped() {
        return new Scope(MAX_IDLE_RETAINED_SECTIONS);
    }

    /**
     * Decides by the codec's class, not by calling cubic().
     */
    public static boolean isCubic(Codec codec) {
        return requireCodec(codec) instanceof Scope;
    }

    public static boolean isInDomain(int x, int y, int z) {
        return x >= MIN_HORIZONTAL && x <= MAX_HORIZONTAL
                && y >= MIN_Y && y <= MAX_Y
                && z >= MIN_HORIZONTAL && z <= MAX_HORIZONTAL;
    }

    /**
     * Protects a short node-local operation. A full token-scope clear can never
     * overlap it, so bounded stack/frontier work cannot race with release.
     */
    public static void beginUse(Codec codec) {
        // A no-op for the vanilla codec. For a Scope, the read lock taken here stays held by the
        // calling thread until its matching endUse.
        if (requireCodec(codec) instanceof Scope scope) {
            scope.beginUse();
        }
    }

    /**
     * Must run on the thread that called beginUse; ReentrantReadWriteLock throws
     * IllegalMonitorStateException when a thread releases a read lock it does not hold.
     */
    public static void endUse(Codec codec) {
        if (requireCodec(codec) instanceof Scope scope) {
            scope.endUse();
        }
    }

    /**
     * Clears the scoped codec when the work predicate reports no work. The
     * scoped codec excludes in-flight node-local use while clearing.
     */
    public static boolean clearIfIdle(Codec codec, BooleanSupplier hasWork) {
        Objects.requireNonNull(hasWork, "hasWork");
        // For the vanilla codec this returns false without evaluating hasWork. Calling it inside a
        // beginUse/endUse bracket blocks, since a held read lock cannot be upgraded to the write
        // lock.
        return requireCodec(codec) instanceof Scope scope && scope.clearIfIdle(hasWork, false);
    }

    /**
     * Like {@link #clearIfIdle}, but only clears when more sections are retained
     * than the idle limit allows.
     */
    public static boolean clearOversizedIfIdle(Codec codec, BooleanSupplier hasWork) {
        Objects.requireNonNull(hasWork, "hasWork");
        return requireCodec(codec) instanceof Scope scope && scope.clearIfIdle(hasWork, true);
    }

    public static long asLong(Codec codec, int x, int y, int z) {
        Codec checked = requireCodec(codec);
        // Vanilla packing accepts any coordinates, while a Scope throws IllegalArgumentException
        // outside the domain and may allocate a new section token.
        return checked instanceof Scope scope
                ? scope.pack(x, y, z)
                : BlockPos.asLong(x, y, z);
    }

    public static long asLong(Codec codec, BlockPos pos) {
        Objects.requireNonNull(pos, "pos");
        return asLong(codec, pos.getX(), pos.getY(), pos.getZ());
    }

    public static int getX(Codec codec, long node) {
        Codec checked = requireCodec(codec);
        return checked instanceof Scope scope
                ? scope.unpackX(node)
                : BlockPos.getX(node);
    }

    public static int getY(Codec codec, long node) {
        Codec checked = requireCodec(codec);
        return checked instanceof Scope scope
                ? scope.unpackY(node)
                : BlockPos.getY(node);
    }

    public static int getZ(Codec codec, long node) {
        Codec checked = requireCodec(codec);
        return checked instanceof Scope scope
                ? scope.unpackZ(node)
                : BlockPos.getZ(node);
    }

    public static long offset(Codec codec, long node, Direction direction) {
        Codec checked = requireCodec(codec);
        Objects.requireNonNull(direction, "direction");
        // A Scope throws when the step leaves the domain; callers can filter directions first with
        // validOffsetDirections.
        return checked instanceof Scope scope
                ? scope.offset(node, direction.getStepX(), direction.getStepY(), direction.getStepZ())
                : BlockPos.offset(node, direction);
    }

    public static long blockToSection(Codec codec, long node) {
        Codec checked = requireCodec(codec);
        return checked instanceof Scope scope
                ? scope.blockToSection(node)
                : SectionPos.blockToSection(node);
    }

    public static long getFlatIndex(Codec codec, long node) {
        Codec checked = requireCodec(codec);
        // For a Scope the in-section Y bits are zeroed, giving the node of the lowest block of
        // that column in the same section.
        return checked instanceof Scope scope
                ? scope.flattenNodeY(node)
                : BlockPos.getFlatIndex(node);
    }

    public static BlockPos.MutableBlockPos set(
            Codec codec, BlockPos.MutableBlockPos pos, long node) {
        Codec checked = requireCodec(codec);
        Objects.requireNonNull(pos, "pos");
        return checked instanceof Scope scope
                ? scope.set(pos, node)
                : pos.set(node);
    }

    public static void aroundAndAtBlockPos(Codec codec, long node, LongConsumer sectionConsumer) {
        Codec checked = requireCodec(codec);
        Objects.requireNonNull(sectionConsumer, "sectionConsumer");
        if (checked instanceof Scope scope) {
            scope.aroundAndAtBlockPos(node, sectionConsumer);
        } else {
            SectionPos.aroundAndAtBlockPos(node, sectionConsumer);
        }
    }

    /**
     * The vanilla codec returns the same array, unfiltered.
     */
    public static Direction[] validOffsetDirections(Codec codec, long node, Direction[] directions) {
        Codec checked = requireCodec(codec);
        Objects.requireNonNull(directions, "directions");
        return checked instanceof Scope scope
                ? scope.validOffsetDirections(node, directions)
                : directions;
    }

    private static Codec requireCodec(Codec codec) {
        return Objects.requireNonNull(codec, "codec");
    }

    /**
     * Tokens are handed out once across all scopes, so a node kept past a clear never resolves to
     * a newer section.
     */
    private static long nextSectionToken() {
        long token = NEXT_SECTION_TOKEN.getAndIncrement();
        // token <= 0 catches the counter wrapping past Long.MAX_VALUE; once the limit is passed,
        // every later call keeps failing.
        if (token <= 0L || token > MAX_SECTION_TOKEN) {
            throw new IllegalStateException("Cubic light-node section-token space exhausted");
        }
        return token;
    }

    /** All interaction with a node is performed through its owning domain. */
    public interface Codec {
        boolean cubic();
    }

    private enum VanillaCodec implements Codec {
        INSTANCE;

        @Override
        public boolean cubic() {
            return false;
        }
    }

    /**
     * Cubic codec whose node ids are valid only while their token is still mapped in this
     * instance; a clear invalidates all earlier ids.
     */
    public static final class Scope implements Codec {
        /**
         * Inverse maps: tokensBySection serves packing and sectionsByToken serves decoding. Both
         * are filled by internSection and emptied together by clearUnlocked.
         */
        private final ConcurrentMap<SectionAddress, Long> tokensBySection = new ConcurrentHashMap<>();
        private final ConcurrentMap<Long, SectionAddress> sectionsByToken = new ConcurrentHashMap<>();
        /**
         * Fair mode. Readers are node operations and beginUse brackets; the writer is a clear,
         * which waits until no read lock is held.
         */
        private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock(true);
        private final int idleRetainedSectionLimit;

        private Scope(int idleRetainedSectionLimit) {
            if (idleRetainedSectionLimit < 1) {
                throw new IllegalArgumentException("idleRetainedSectionLimit must be positive");
            }
            this.idleRetainedSectionLimit = idleRetainedSectionLimit;
        }

        @Override
        public boolean cubic() {
            return true;
        }

        public long pack(int x, int y, int z) {
            // Domain check runs before the lock, so out-of-range input fails without touching the
            // maps.
            requireDomain(x, y, z);
            lifecycle.readLock().lock();
            try {
                return packUnlocked(x, y, z);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public int unpackX(long node) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                // The section coordinate is scaled back to blocks and the 4-bit local X added;
                // section 1 with local 1 gives 17.
                return SectionPos.sectionToBlockCoord(section.x()) + CubicLightNodes.localX(node);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public int unpackY(long node) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                return SectionPos.sectionToBlockCoord(section.y()) + CubicLightNodes.localY(node);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public int unpackZ(long node) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                return SectionPos.sectionToBlockCoord(section.z()) + CubicLightNodes.localZ(node);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public long offset(long node, int stepX, int stepY, int stepZ) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                // Long arithmetic lets the sum be range-checked before the cast; once
                // requireDomain passes, the cast to int is exact.
                long x = (long) SectionPos.sectionToBlockCoord(section.x()) + CubicLightNodes.localX(node) + stepX;
                long y = (long) SectionPos.sectionToBlockCoord(section.y()) + CubicLightNodes.localY(node) + stepY;
                long z = (long) SectionPos.sectionToBlockCoord(section.z()) + CubicLightNodes.localZ(node) + stepZ;
                // Reject out-of-domain neighbours before allocating a section token.
                requireDomain(x, y, z);
                // A neighbour in a section not yet seen by this scope interns a new token here.
                return packUnlocked((int) x, (int) y, (int) z);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public long flattenNodeY(long node) {
            lifecycle.readLock().lock();
            try {
                // Called only to reject unknown or stale nodes; its result is discarded.
                sectionForUnlocked(node);
                // Clears bits 4-7: node 20979 (local Y 15) becomes 20739, with local Y 0 and the
                // same token, X and Z.
                return node & ~LOCAL_Y_MASK;
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public long blockToSection(long node) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                // Returns vanilla section packing, so the result is not itself a node of this
                // scope.
                return SectionPos.asLong(section.x(), section.y(), section.z());
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public BlockPos.MutableBlockPos set(BlockPos.MutableBlockPos pos, long node) {
            Objects.requireNonNull(pos, "pos");
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                return pos.set(
                        SectionPos.sectionToBlockCoord(section.x()) + CubicLightNodes.localX(node),
                        SectionPos.sectionToBlockCoord(section.y()) + CubicLightNodes.localY(node),
                        SectionPos.sectionToBlockCoord(section.z()) + CubicLightNodes.localZ(node));
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        public void aroundAndAtBlockPos(long node, LongConsumer sectionConsumer) {
            Objects.requireNonNull(sectionConsumer, "sectionConsumer");
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                SectionPos.aroundAndAtBlockPos(
                        SectionPos.sectionToBlockCoord(section.x()) + CubicLightNodes.localX(node),
                        SectionPos.sectionToBlockCoord(section.y()) + CubicLightNodes.localY(node),
                        SectionPos.sectionToBlockCoord(section.z()) + CubicLightNodes.localZ(node),
                        sectionConsumer);
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        /** Number of section addresses currently holding a token in this scope. */
        public int retainedSectionCount() {
            lifecycle.readLock().lock();
            try {
                // The read lock makes the count wait while a clear is in progress.
                return tokensBySection.size();
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        /** Clears the complete section-address domain of this propagation realm. */
        public void clear() {
            lifecycle.writeLock().lock();
            try {
                clearUnlocked();
            } finally {
                lifecycle.writeLock().unlock();
            }
        }

        /**
         * Counts first so that when every neighbour is in the domain the input array is returned
         * without allocating; otherwise a shorter array keeps the input order.
         */
        private Direction[] validOffsetDirections(long node, Direction[] directions) {
            lifecycle.readLock().lock();
            try {
                SectionAddress section = sectionForUnlocked(node);
                int x = SectionPos.sectionToBlockCoord(section.x()) + CubicLightNodes.localX(node);
                int y = SectionPos.sectionToBlockCoord(section.y()) + CubicLightNodes.localY(node);
                int z = SectionPos.sectionToBlockCoord(section.z()) + CubicLightNodes.localZ(node);
                int validCount = 0;
                for (Direction direction : directions) {
                    if (isInDomain(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ())) {
                        validCount++;
                    }
                }
                if (validCount == directions.length) {
                    return directions;
                }

                Direction[] valid = new Direction[validCount];
                int index = 0;
                for (Direction direction : directions) {
                    if (isInDomain(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ())) {
                        valid[index++] = direction;
                    }
                }
                return valid;
            } finally {
                lifecycle.readLock().unlock();
            }
        }

        /**
         * Callers hold the read lock, so a clear cannot empty the maps between interning and
         * returning the id.
         */
        private long packUnlocked(int x, int y, int z) {
            SectionAddress section = new SectionAddress(
                    SectionPos.blockToSectionCoord(x),
                    SectionPos.blockToSectionCoord(y),
                    SectionPos.blockToSectionCoord(z));
            // computeIfAbsent runs internSection at most once per new section, so concurrent
            // packers of one section receive the same token.
            long token = tokensBySection.computeIfAbsent(section, this::internSection);
            // Example: block (17, -1, 35) lies in section (1, -1, 2) with local X 1, Y 15 and Z 3;
            // with token 5 the id is (5 << 12) | (1 << 8) | (15 << 4) | 3 = 20979.
            return (token << SECTION_TOKEN_SHIFT)
                    | ((long) SectionPos.sectionRelative(x) << LOCAL_X_SHIFT)
                    | ((long) SectionPos.sectionRelative(y) << LOCAL_Y_SHIFT)
                    | ((long) SectionPos.sectionRelative(z) << LOCAL_Z_SHIFT);
        }

        private long internSection(SectionAddress section) {
            long token = nextSectionToken();
            // The reverse mapping is stored before the token is published through tokensBySection.
            // An existing entry would make one token decode to two sections, so it fails rather
            // than overwrite.
            SectionAddress collision = sectionsByToken.putIfAbsent(token, section);
            if (collision != null) {
                throw new IllegalStateException("Duplicate cubic light-node section token " + token);
            }
            return token;
        }

        private SectionAddress sectionForUnlocked(long node) {
            // Rejects negatives and token 0 without a lookup.
            if (node < MIN_OPAQUE_NODE || node > MAX_OPAQUE_NODE) {
                throw unknownNode(node);
            }
            long token = node >>> SECTION_TOKEN_SHIFT;
            SectionAddress section = sectionsByToken.get(token);
            // A missing token means the node was cleared or issued by another scope.
            if (section == null) {
                throw unknownNode(node);
            }
            return section;
        }

        private void beginUse() {
            // Held across calls, unlike the other read-lock uses; the lock is reentrant, so the
            // bracketed thread can still call pack and the decoders.
            lifecycle.readLock().lock();
        }

        private void endUse() {
            lifecycle.readLock().unlock();
        }

        private boolean clearIfIdle(BooleanSupplier hasWork, boolean onlyIfOversized) {
            if (onlyIfOversized && tokensBySection.size() <= idleRetainedSectionLimit) {
                // Early exit without taking the write lock; rechecked under the lock below.
                return false;
            }
            lifecycle.writeLock().lock();
            try {
                // hasWork is evaluated while no reader holds the lock, so no node operation or
                // bracket runs between this check and the clear. The size is rechecked because
                // other threads may have packed or cleared since the early test.
                if (hasWork.getAsBoolean()
                        || (onlyIfOversized && tokensBySection.size() <= idleRetainedSectionLimit)) {
                    return false;
                }
                clearUnlocked();
                return true;
            } finally {
                lifecycle.writeLock().unlock();
            }
        }

        /**
         * Every id handed out earlier becomes unknown, and its token is never issued again.
         */
        private void clearUnlocked() {
            tokensBySection.clear();
            sectionsByToken.clear();
        }

        private static IllegalStateException unknownNode(long node) {
            // Unsigned rendering prints negative values as large positive numbers.
            return new IllegalStateException(
                    "Unknown, stale or foreign cubic light node " + Long.toUnsignedString(node));
        }
    }

    /**
     * Each local extractor yields 0-15, whatever the token bits above hold.
     */
    private static int localX(long node) {
        return ((int) (node >>> LOCAL_X_SHIFT)) & LOCAL_MASK;
    }

    private static int localY(long node) {
        return ((int) (node >>> LOCAL_Y_SHIFT)) & LOCAL_MASK;
    }

    private static int localZ(long node) {
        return ((int) (node >>> LOCAL_Z_SHIFT)) & LOCAL_MASK;
    }

    private static void requireDomain(int x, int y, int z) {
        if (!isInDomain(x, y, z)) {
            throw outsideDomain(x, y, z);
        }
    }

    /**
     * Long overload lets offset check sums computed in long, with the same bounds as isInDomain.
     */
    private static void requireDomain(long x, long y, long z) {
        if (x < MIN_HORIZONTAL || x > MAX_HORIZONTAL
                || y < MIN_Y || y > MAX_Y
                || z < MIN_HORIZONTAL || z > MAX_HORIZONTAL) {
            throw outsideDomain(x, y, z);
        }
    }

    private static IllegalArgumentException outsideDomain(long x, long y, long z) {
        return new IllegalArgumentException(
                "Cubic light node outside supported domain: (" + x + ", " + y + ", " + z + ")");
    }

    /**
     * Section coordinates, the block coordinates divided by 16 rounded down; equal records share
     * one token.
     */
    private record SectionAddress(int x, int y, int z) {
    }
}
