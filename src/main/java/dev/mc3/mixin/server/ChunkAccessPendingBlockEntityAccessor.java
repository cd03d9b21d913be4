package dev.mc3.mixin.server;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The accessor hands out the field itself, so edits to the map change the chunk's pending block
 * entities.
 */
@Mixin(ChunkAccess.class)
public interface ChunkAccessPendingBlockEntityAccessor {
   /** The chunk's live map of block-entity tags not yet loaded. */
   @Accessor("pendingBlockEntities")
   Map<BlockPos, CompoundTag> mc3$pendingBlockEntities();
}
