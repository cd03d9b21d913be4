package dev.mc3.worldgen.band;

import org.jspecify.annotations.Nullable;

/** Band generation progress attached to a chunk (and carried by its serialised form). */
public interface BandGenerationStateAccess {
    /** The chunk's band state; null where the state lives elsewhere (an imposter's wrapped chunk). */
    @Nullable BandGenerationState mc3$getBandGenerationState();

    /**
     * Replaces the state attached to the chunk; null leaves it with none.
     */
    void mc3$setBandGenerationState(@Nullable BandGenerationState state);
}
