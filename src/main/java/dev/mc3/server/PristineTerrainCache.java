package dev.mc3.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Cache of pristine carved noise sections.
 *
 * <p>The cache is single-flight (a miss inserts its future before the carve completes, so
 * concurrent requests join the same future) and LRU-bounded by {@code maxEntries}. A failed
 * or cancelled future is removed so a later request starts over.
 */
final class PristineTerrainCache {
    static final int DEFAULT_MAX_ENTRIES = 262_144;

    private final int maxEntries;
    private final Map<Long, CompletableFuture<LevelChunkSection>> sections;
    private int computedCount;

    PristineTerrainCache(int maxEntries) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // The map is in access order, so even get reorders it. Every compound operation therefore
        // holds the map's lock.
        this.sections = Collections.synchronizedMap(
            new LinkedHashMap<Long, CompletableFuture<LevelChunkSection>>(1024, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<LevelChunkSection>> eldest) {
                    // Eviction happens after each put and may drop a future that is still pending.
                    // A later request for that key then starts a new carve.
                    return size() > maxEntries;
                }
            }
        );
    }

    /**
     * Returns the section for {@code packedKey}, atomically inserting {@code starter()} on a
     * miss.
     */
    LevelChunkSection section(long packedKey, Supplier<CompletableFuture<LevelChunkSection>> starter) {
        Objects.requireNonNull(starter, "starter");
        CompletableFuture<LevelChunkSection> future;
        // starter.get() runs under the lock, so it must only start the work and not wait for it.
        synchronized (sections) {
            future = sections.computeIfAbsent(packedKey, ignored -> {
                computedCount++;
                return Objects.requireNonNull(starter.get(), "starter returned null");
            });
        }
        try {
            // The join happens outside the lock, so waiting on one key never blocks lookups of
            // others.
            return future.join();
        } catch (CompletionException | CancellationException failure) {
            // The two-argument remove deletes the entry only if it still maps to this future, so a
            // retry's newer future stays.
            sections.remove(packedKey, future);
            throw failure;
        }
    }

    /**
     * Returns the section for {@code packedKey}. On a miss one {@code batchStarter} carve is
     * started and a derived future is inserted for every key in {@code batchKeys}, which must
     * contain {@code packedKey}.
     */
    LevelChunkSection sectionBatch(
        long packedKey, long[] batchKeys,
        Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter
    ) {
        Objects.requireNonNull(batchKeys, "batchKeys");
        Objects.requireNonNull(batchStarter, "batchStarter");
        List<CompletableFuture<LevelChunkSection>> inserted = null;
        CompletableFuture<LevelChunkSection> future;
        synchronized (sections) {
            // Even a hit moves the entry to most-recently-used.
            future = sections.get(packedKey);
            if (future == null) {
                CompletableFuture<List<LevelChunkSection>> batch = Objects.requireNonNull(
                    batchStarter.get(), "batchStarter returned null"
                );
                inserted = new ArrayList<>(batchKeys.length);
                for (int i = 0; i < batchKeys.length; i++) {
                    int slot = i;
                    // The batch list must have at least batchKeys.length entries; a shorter list
                    // fails the derived futures with IndexOutOfBoundsException.
                    CompletableFuture<LevelChunkSection> derived = batch.thenApply(batchSections -> batchSections.get(slot));
                    // Sibling keys that are already cached are overwritten with this batch's
                    // derived futures, and each key counts once: four per miss.
                    sections.put(batchKeys[i], derived);
                    inserted.add(derived);
                    computedCount++;
                    if (batchKeys[i] == packedKey) {
                        future = derived;
                    }
                }
                // A key missing from batchKeys leaves future null, so this throws
                // NullPointerException.
                Objects.requireNonNull(future, "batchKeys must contain packedKey");
            }
        }
        try {
            return future.join();
        } catch (CompletionException | CancellationException failure) {
            // Only the caller that started the batch removes every sibling entry it inserted; a
            // caller that joined an existing future removes only its own key.
            if (inserted != null) {
                for (int i = 0; i < batchKeys.length; i++) {
                    sections.remove(batchKeys[i], inserted.get(i));
                }
            } else {
                sections.remove(packedKey, future);
            }
            throw failure;
        }
    }

    int computedCount() {
        // The counter is guarded by the map's lock, the same one held while it is incremented.
        synchronized (sections) {
            return computedCount;
        }
    }

    int maxEntries() {
        return maxEntries;
    }

    int size() {
        return sections.size();
    }
}
