package dev.mc3.worldgen.band;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Thread-local scopes of band generation. Inside a plain scope the band is written only through its
 * own chunks and regions, so direct writes to the live level are refused. Inside a compatibility scope
 * live-level writes are admitted within a Y range and a set of writable columns, and every column
 * written is recorded as changed.
 */
public final class BandGenerationMutationGuard {
    /**
     * Each thread has its own scope; no frame means generation is not in progress on this thread.
     */
    private static final ThreadLocal<@Nullable Frame> CURRENT = new ThreadLocal<>();

    private BandGenerationMutationGuard() {
    }

    /** A scope; closing it restores the enclosing one. */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private record Frame(int minY, int maxY, @Nullable LongSet writableColumns,
                         @Nullable LongSet changedColumns) {
    }

    /** Marks band-generation mutation on this thread. */
    public static Scope enter() {
        // A plain scope has no writable columns, so every live-level write is refused.
        return push(new Frame(0, -1, null, null));
    }

    /** Admits live-level writes within {@code [minY, maxY]} and the writable columns. */
    public static Scope enterCompatibilityLevelAccess(final int minY, final int maxY,
                                                      final LongSet writableColumns,
                                                      final LongSet changedColumns) {
        return push(new Frame(minY, maxY, writableColumns, changedColumns));
    }

    /**
     * Scopes nest and must close in reverse order. Each close reinstates the frame that was
     * current when it opened.
     */
    private static Scope push(final Frame frame) {
        final Frame previous = CURRENT.get();
        CURRENT.set(frame);
        return () -> {
            // Closing the outermost scope removes the value so nothing lingers on a pooled thread.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        };
    }

    /**
     * Whether this thread may write the live level at {@code pos}; an admitted write marks its column
     * changed.
     */
    public static boolean admitsLevelWrite(final BlockPos pos) {
        final Frame frame = CURRENT.get();
        // Outside any band scope this guard imposes no limit.
        if (frame == null) return true;
        if (frame.writableColumns() == null) return false;
        // Columns are keyed by chunk coordinates, so any block in an admitted chunk column passes
        // this check.
        final long column = ChunkPos.pack(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        if (pos.getY() < frame.minY() || pos.getY() > frame.maxY()
                || !frame.writableColumns().contains(column)) {
            return false;
        }
        // The column is recorded only after the Y and column checks pass. The set absorbs repeated
        // writes to the same column.
        frame.changedColumns().add(column);
        return true;
    }
}
