/*
 * Keeps a per-thread nesting counter that switches `carve` between the cube-semantics path and the
 * plain configured carver. `enter` raises the counter and returns a `Scope` whose `close` restores
 * the value seen at that `enter`; closing the outermost scope removes the thread-local. `carve`
 * checks `active` at call time, so scopes must be closed in reverse order of entry, as
 * try-with-resources does.
 */
package dev.mc3.worldgen;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/** Thread-local marker that scopes real-cube callbacks for shared carvers. */
public final class LayerCarverContext {
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

    private LayerCarverContext() {}

    /** Enter the shared-carver cube-native callback context. */
    public static Scope enter() {
        final Integer previous = DEPTH.get();
        // The first entry on a thread stores 1, and each nested entry adds one to the current
        // depth.
        DEPTH.set(previous == null ? 1 : previous + 1);
        return () -> {
            // The outermost close removes the entry instead of storing zero, so the thread keeps
            // no leftover value.
            if (previous == null) {
                DEPTH.remove();
            } else {
                DEPTH.set(previous);
            }
        };
    }

    /** Whether the current thread is running a pattern-shared carver. */
    public static boolean active() {
        final Integer depth = DEPTH.get();
        return depth != null && depth > 0;
    }

    /**
     * Run a vanilla configured carver through the real-cube callback only while a
     * pattern-shared carver scope is active.
     */
    public static boolean carve(
        final ConfiguredWorldCarver<?> configured,
        final CarvingContext context,
        final ChunkAccess chunk,
        final Function<BlockPos, Holder<Biome>> biomeGetter,
        final RandomSource random,
        final Aquifer aquifer,
        final ChunkPos sourceChunkPos,
        final CarvingMask carvingMask) {
        // Both branches receive identical arguments; only the dispatch target depends on whether a
        // scope is open on this thread.
        return active()
            ? CubeCarver.carveWithCubeSemantics(configured, context, chunk, biomeGetter,
                random, aquifer, sourceChunkPos, carvingMask)
            : configured.carve(context, chunk, biomeGetter, random, aquifer,
                sourceChunkPos, carvingMask);
    }

    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        /**
         * `close` is narrowed to throw no checked exception, so try-with-resources around
         * `enter()` needs no catch block.
         */
        @Override
        void close();
    }
}
