/*
 * Save path: copyOf takes a copy of the chunk's band state onto the new record, and write stores
 * it into the tag. Load path: parse loads the state from the tag onto the record, and read puts it
 * on the chunk that comes back. The field is the only link between these steps, so each record
 * carries one column's state from its first step to its last.
 */
package dev.mc3.mixin.server;

import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Carries a chunk's band state through its serialised form: copied on save, written, parsed, read back. */
@Mixin(targets = "net.minecraft.world.level.chunk.storage.SerializableChunkData")
public abstract class SerializableChunkDataBandStateMixin implements BandGenerationStateAccess {
   /**
    * This is null when the column had no state at copy time, or when it was never set.
    */
   @Unique private @Nullable BandGenerationState mc3$bandState;

   @Override
   public @Nullable BandGenerationState mc3$getBandGenerationState() {
      return this.mc3$bandState;
   }

   @Override
   public void mc3$setBandGenerationState(final @Nullable BandGenerationState state) {
      this.mc3$bandState = state;
   }

   /**
    * The record gets the result of BandGenerationState.copy(), not the chunk's live object.
    */
   @Inject(method = "copyOf", at = @At("RETURN"))
   private static void mc3$copyBandState(final ServerLevel level, final ChunkAccess chunk,
                                         final CallbackInfoReturnable<Object> cir) {
      // An imposter's getter answers null, so reading the imposter itself would lose the state.
      // The wrapped chunk is read instead.
      final ChunkAccess holder = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
      // A null state stays null, and copy() is not called.
      final BandGenerationState state = ((BandGenerationStateAccess) holder).mc3$getBandGenerationState();
      ((BandGenerationStateAccess) cir.getReturnValue()).mc3$setBandGenerationState(state == null ? null : state.copy());
   }

   @Inject(method = "write", at = @At("RETURN"))
   private void mc3$writeBandState(final CallbackInfoReturnable<CompoundTag> cir) {
      // The state is saved into the same tag that write returns, possibly null.
      BandGenerationState.save(this.mc3$bandState, cir.getReturnValue());
   }

   @Inject(method = "parse", at = @At("RETURN"))
   private static void mc3$parseBandState(final LevelHeightAccessor height, final PalettedContainerFactory containers,
                                          final CompoundTag tag, final CallbackInfoReturnable<Object> cir) {
      // Nothing is set when parse yields no record.
      if (cir.getReturnValue() != null) {
         ((BandGenerationStateAccess) cir.getReturnValue()).mc3$setBandGenerationState(BandGenerationState.load(tag));
      }
   }

   @Inject(method = "read", at = @At("RETURN"))
   private void mc3$readBandState(final CallbackInfoReturnable<ChunkAccess> cir) {
      ChunkAccess chunk = cir.getReturnValue();
      // When read yields an imposter, the state goes onto the wrapped chunk, because that is where
      // the getter looks; set on the imposter, it would never be read.
      if (chunk instanceof ImposterProtoChunk imposter) chunk = imposter.getWrapped();
      // A column saved without band state reads back without one.
      ((BandGenerationStateAccess) chunk).mc3$setBandGenerationState(this.mc3$bandState);
   }
}
