/*
 * Runs at the head of ChunkMap.applyStep, before the step's own work. It passes the level, the
 * holder's latest chunk and the holder's ticket level to HaloColumnLatch.onColumnScheduled.
 * Holders that have no chunk yet, or that are not ChunkHolders, are skipped and the step goes on
 * unchanged.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.HaloColumnLatch;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands each scheduled generation step of a column that exists to the halo latch. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapHaloLatchMixin {
   /**
    * The owning level is passed to the latch with each scheduled column.
    */
   @Shadow @Final ServerLevel level;

   @Inject(method = "applyStep", at = @At("HEAD"))
   private void mc3$latchHaloScope(final GenerationChunkHolder holder, final ChunkStep step,
                                   final StaticCache2D<GenerationChunkHolder> cache,
                                   final CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
      // This is null while the holder has not yet produced any chunk, and such a holder is not
      // reported.
      final ChunkAccess chunk = holder.getLatestChunk();
      // The pattern match both filters and casts, because getTicketLevel is read through
      // ChunkHolder, not GenerationChunkHolder.
      if (chunk != null && holder instanceof ChunkHolder chunkHolder) {
         HaloColumnLatch.onColumnScheduled(this.level, chunk, chunkHolder.getTicketLevel());
      }
   }
}
