package dev.mc3.mixin.server;

import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Holds a column's band generation state (a new column starts with an empty one) and halo scope latch. */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessStateMixin implements BandGenerationStateAccess, HaloColumnScoping.Access {
   /**
    * Starts non-null for a new column. It can become null only through the setter, as when a
    * column saved without band state is read back.
    */
   @Unique private @Nullable BandGenerationState mc3$bandState = new BandGenerationState();
   /**
    * Stays undecided until something sets it through the access interface.
    */
   @Unique private int mc3$haloScopeLatch = HaloColumnScoping.LATCH_UNDECIDED;

   /**
    * Callers holding an imposter must unwrap it first, as the serialised-data mixin does.
    */
   @Override
   public @Nullable BandGenerationState mc3$getBandGenerationState() {
      // An imposter answers nothing; its wrapped chunk holds the state.
      return (Object) this instanceof ImposterProtoChunk ? null : this.mc3$bandState;
   }

   @Override
   public void mc3$setBandGenerationState(final @Nullable BandGenerationState state) {
      this.mc3$bandState = state;
   }

   @Override
   public int mc3$getHaloScopeLatch() {
      return this.mc3$haloScopeLatch;
   }

   @Override
   public void mc3$setHaloScopeLatch(final int latch) {
      this.mc3$haloScopeLatch = latch;
   }
}
