package dev.mc3.mixin.server;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private updateChunkStatus under an mc3 name.
 */
@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineAccessor {
   /** Drops the column's retained light data and disables its light until it is initialised again. */
   @Invoker("updateChunkStatus")
   void mc3$resetChunkStatus(ChunkPos pos);
}
