package dev.mc3.server;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Copy-on-write for section instances that more than one chunk holds. The first chunk that detaches a
 * section owns that instance; any other chunk holding the same instance gets a private copy instead.
 */
public final class CanonicalChunkSections {
    /**
     * Weak keys let sections that nothing else references drop out. Weak values let an unloaded
     * owner lose its claim, so the next chunk that detaches takes the instance over.
     */
    private static final Map<LevelChunkSection, WeakReference<ChunkAccess>> OWNERS = new WeakHashMap<>();

    private CanonicalChunkSections() {
    }

    /** Makes the chunk's section at {@code sectionIndex} its own before a write; true if a copy was installed. */
    public static boolean detachIfShared(final ChunkAccess chunk, final int sectionIndex) {
        final LevelChunkSection[] sections = chunk.getSections();
        final LevelChunkSection current = sections[sectionIndex];
        // Lookup, copy and claim run under one lock so that two chunks can never both claim the
        // same instance.
        synchronized (OWNERS) {
            final WeakReference<ChunkAccess> claim = OWNERS.get(current);
            final @Nullable ChunkAccess owner = claim == null ? null : claim.get();
            if (owner == null || owner == chunk) {
                OWNERS.put(current, new WeakReference<>(chunk));
                return false;
            }
            // Another live chunk owns this instance. Only this chunk's array gets the copy, and
            // the copy is claimed for this chunk.
            final LevelChunkSection copy = current.copy();
            sections[sectionIndex] = copy;
            OWNERS.put(copy, new WeakReference<>(chunk));
            return true;
        }
    }
}
