/*
 * Tests the per-chunk record of how far each layer band has been generated and the guard that
 * limits live level writes. Band state is keyed by layer and by a configuration fingerprint. It
 * moves only forward, can be frozen by quarantine, and round-trips through a chunk's NBT tag. The
 * guard opens nested scopes that decide whether a block write to the level is admitted and record
 * which chunks it changed.
 */
package dev.mc3.worldgen.band;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.example.HostExample;
import dev.mc3.worldgen.Layer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

class BandGenerationStateTest {
    private static final Layer LOW = HostExample.layers().getFirst();
    /**
     * `HIGH` reuses `LOW`'s generator and settings but covers a different band, which shows that
     * state is tracked per band rather than per generator.
     */
    private static final Layer HIGH = new Layer(128, 255, 0, 64, LOW.generator(), LOW.settings());

    @Test
    void bandsAdvanceOnlyForwardPerLayerAndFingerprint() {
        BandGenerationState state = new BandGenerationState();
        assertEquals(ChunkStatus.EMPTY, state.status(LOW, "a"));
        assertTrue(state.advance(LOW, "a", ChunkStatus.NOISE));
        // `advance` returns false for an earlier status or the same status and leaves the stored
        // status unchanged.
        assertFalse(state.advance(LOW, "a", ChunkStatus.BIOMES), "a band never goes back");
        assertFalse(state.advance(LOW, "a", ChunkStatus.NOISE));
        assertTrue(state.isOrAfter(LOW, "a", ChunkStatus.NOISE));
        assertFalse(state.isOrAfter(LOW, "a", ChunkStatus.SURFACE));
        assertEquals(ChunkStatus.EMPTY, state.status(HIGH, "a"), "layers are independent");

        // Another fingerprint is another configuration: the band starts over and replaces the old one.
        assertEquals(ChunkStatus.EMPTY, state.status(LOW, "b"));
        assertTrue(state.advance(LOW, "b", ChunkStatus.BIOMES));
        assertEquals(ChunkStatus.EMPTY, state.status(LOW, "a"));
    }

    @Test
    void quarantineHoldsTheBandAtItsStatus() {
        BandGenerationState state = new BandGenerationState();
        state.advance(LOW, "a", ChunkStatus.CARVERS);
        // `quarantine` returns true only on the call that freezes the band; a repeat returns
        // false.
        assertTrue(state.quarantine(LOW, "a"));
        assertFalse(state.quarantine(LOW, "a"));
        assertTrue(state.isQuarantined(LOW, "a"));
        assertEquals(ChunkStatus.CARVERS, state.status(LOW, "a"));
        // A quarantined band keeps its status and refuses any further `advance` with an exception.
        assertThrows(IllegalStateException.class, () -> state.advance(LOW, "a", ChunkStatus.FEATURES));
        assertFalse(state.isQuarantined(HIGH, "a"));
        assertFalse(state.isQuarantined(LOW, "b"), "a new configuration is not quarantined");
    }

    @Test
    void stateRoundTripsThroughTheChunkTag() {
        BandGenerationState state = new BandGenerationState();
        // A tag with no band data loads as null, while a saved empty state loads as a real state
        // with every band at `EMPTY`.
        assertNull(BandGenerationState.load(new CompoundTag()), "a chunk saved without band state has none");
        CompoundTag empty = new CompoundTag();
        BandGenerationState.save(state, empty);
        assertEquals(ChunkStatus.EMPTY, BandGenerationState.load(empty).status(LOW, "a"));

        state.advance(LOW, "a", ChunkStatus.FULL);
        state.advance(HIGH, "a", ChunkStatus.SURFACE);
        state.quarantine(HIGH, "a");
        CompoundTag tag = new CompoundTag();
        // Saving a copy shows that the copy carries both statuses and the quarantine flag.
        BandGenerationState.save(state.copy(), tag);
        BandGenerationState loaded = BandGenerationState.load(tag);
        assertEquals(ChunkStatus.FULL, loaded.status(LOW, "a"));
        assertEquals(ChunkStatus.SURFACE, loaded.status(HIGH, "a"));
        assertTrue(loaded.isQuarantined(HIGH, "a"));
        assertFalse(loaded.isQuarantined(LOW, "a"));
    }

    @Test
    void mutationScopesGuardLiveLevelWrites() {
        BlockPos inside = new BlockPos(5, 70, 5);
        // Outside any scope every write is admitted.
        assertTrue(BandGenerationMutationGuard.admitsLevelWrite(inside), "no scope, no guard");
        LongSet writable = new LongOpenHashSet(new long[] {ChunkPos.pack(0, 0)});
        LongSet changed = new LongOpenHashSet();
        // This scope admits writes only inside Y 64 to 127 and only in chunk (0, 0). Block X 16
        // belongs to chunk (1, 0).
        try (var compatibility = BandGenerationMutationGuard.enterCompatibilityLevelAccess(64, 127, writable, changed)) {
            assertTrue(BandGenerationMutationGuard.admitsLevelWrite(inside));
            assertFalse(BandGenerationMutationGuard.admitsLevelWrite(new BlockPos(5, 128, 5)), "above the band");
            assertFalse(BandGenerationMutationGuard.admitsLevelWrite(new BlockPos(16, 70, 5)), "column not writable");
            // An inner band scope refuses even a write the enclosing scope would admit.
            try (var band = BandGenerationMutationGuard.enter()) {
                assertFalse(BandGenerationMutationGuard.admitsLevelWrite(inside), "band work writes its own chunks only");
            }
            assertTrue(BandGenerationMutationGuard.admitsLevelWrite(inside), "closing restores the enclosing scope");
        }
        // Only the chunk of admitted writes is recorded. Both admitted checks were in chunk (0,
        // 0), and the refused column (1, 0) is absent.
        assertEquals(LongSet.of(ChunkPos.pack(0, 0)), changed);
        // Once the scope is closed, no guard applies, whatever the position.
        assertTrue(BandGenerationMutationGuard.admitsLevelWrite(new BlockPos(16, 500, 5)));
    }
}
