/*
 * After the LevelChunk constructor that takes a ProtoChunk returns, the proto's band generation
 * state and halo scope latch are carried onto the new chunk. The state goes over as a reference
 * through the setter, and the latch as an int value.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A column promoted to a LevelChunk keeps the band state and latch of its ProtoChunk. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkPromotionMixin {
   /**
    * Running at RETURN lets this copy replace whatever the constructor and the field initialisers
    * left in the new chunk's band state.
    */
   @Inject(method = "<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ProtoChunk;Lnet/minecraft/world/level/chunk/LevelChunk$PostLoadProcessor;)V",
         at = @At("RETURN"))
   private void mc3$keepColumnState(final ServerLevel level, final ProtoChunk proto, final LevelChunk.PostLoadProcessor postLoad,
                                    final CallbackInfo ci) {
      ((BandGenerationStateAccess) this).mc3$setBandGenerationState(
            ((BandGenerationStateAccess) proto).mc3$getBandGenerationState());
      // A latch already decided on the proto stays decided, instead of going back to
      // LATCH_UNDECIDED on the new LevelChunk.
      HaloColumnScoping.access((LevelChunk) (Object) this)
            .mc3$setHaloScopeLatch(HaloColumnScoping.access(proto).mc3$getHaloScopeLatch());
   }
}
