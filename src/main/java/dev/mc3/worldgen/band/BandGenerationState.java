package dev.mc3.worldgen.band;

import dev.mc3.worldgen.Layer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Per-column progress of each configured band: the vanilla status the band has reached and whether it
 * is quarantined. Entries are keyed by the layer's stable key and remembered with the generation
 * fingerprint they were made under; under another fingerprint a band starts again from EMPTY.
 */
public final class BandGenerationState {
    static final String TAG = "mc3_bands";

    /**
     * Guarded by this object's monitor, including by save.
     */
    private final Map<String, Band> bands = new HashMap<>();

    private record Band(String fingerprint, ChunkStatus status, boolean quarantined) {
    }

    private @Nullable Band band(final Layer layer, final String fingerprint) {
        final Band band = bands.get(layer.stableKey());
        // An entry made under another fingerprint reads as absent. The band then reports EMPTY and
        // not quarantined.
        return band != null && band.fingerprint().equals(fingerprint) ? band : null;
    }

    public synchronized ChunkStatus status(final Layer layer, final String fingerprint) {
        final Band band = band(layer, fingerprint);
        return band == null ? ChunkStatus.EMPTY : band.status();
    }

    public boolean isOrAfter(final Layer layer, final String fingerprint, final ChunkStatus status) {
        return status(layer, fingerprint).isOrAfter(status);
    }

    public synchronized boolean isQuarantined(final Layer layer, final String fingerprint) {
        final Band band = band(layer, fingerprint);
        return band != null && band.quarantined();
    }

    /** Moves the band forward to {@code target}; true if it changed. A quarantined band cannot advance. */
    public synchronized boolean advance(final Layer layer, final String fingerprint, final ChunkStatus target) {
        final Band band = band(layer, fingerprint);
        // Quarantine blocks advancing only under the same fingerprint. A stale quarantined entry
        // is simply overwritten.
        if (band != null && band.quarantined()) {
            throw new IllegalStateException("Quarantined band " + layer.stableKey() + " cannot advance to "
                    + target.getName());
        }
        // A band only moves forward, so the same or an earlier status returns false. An absent
        // band accepts any target.
        if (band != null && !target.isAfter(band.status())) return false;
        bands.put(layer.stableKey(), new Band(fingerprint, target, false));
        return true;
    }

    /** Quarantines the band at its current status; true if it changed. */
    public synchronized boolean quarantine(final Layer layer, final String fingerprint) {
        final Band band = band(layer, fingerprint);
        if (band != null && band.quarantined()) return false;
        // An absent or stale band is quarantined at EMPTY under the new fingerprint.
        bands.put(layer.stableKey(), new Band(fingerprint, band == null ? ChunkStatus.EMPTY : band.status(), true));
        return true;
    }

    public synchronized BandGenerationState copy() {
        final BandGenerationState copy = new BandGenerationState();
        // Entries are immutable records that are replaced, never modified, so copying the map
        // fully separates the copy.
        copy.bands.putAll(bands);
        return copy;
    }

    /** Writes the state into a chunk tag, an empty one too; an absent state writes nothing. */
    public static void save(final @Nullable BandGenerationState state, final CompoundTag chunkTag) {
        // A null state writes no tag, while an empty state writes an empty compound. Load relies
        // on this to tell the two apart.
        if (state == null) return;
        final CompoundTag saved = new CompoundTag();
        synchronized (state) {
            state.bands.forEach((key, band) -> {
                final CompoundTag entry = new CompoundTag();
                entry.putString("fingerprint", band.fingerprint());
                entry.putString("status", band.status().getName());
                entry.putBoolean("quarantined", band.quarantined());
                saved.put(key, entry);
            });
        }
        chunkTag.put(TAG, saved);
    }

    /** Reads the state a chunk tag holds; null when it holds none. */
    public static @Nullable BandGenerationState load(final CompoundTag chunkTag) {
        // A missing tag yields null. A present but empty tag yields an empty state.
        final CompoundTag saved = chunkTag.getCompound(TAG).orElse(null);
        if (saved == null) return null;
        final BandGenerationState state = new BandGenerationState();
        for (final String key : saved.keySet()) {
            final CompoundTag entry = saved.getCompoundOrEmpty(key);
            // Missing fields fall back to defaults, and a band without a flag loads as not
            // quarantined.
            state.bands.put(key, new Band(entry.getStringOr("fingerprint", ""),
                    ChunkStatus.byName(entry.getStringOr("status", "")),
                    entry.getBooleanOr("quarantined", false)));
        }
        return state;
    }
}
