// Stand-in for Minecraft's BuiltInRegistries (the static registries used).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /**
     * In these plain registries an unknown id gives null, whereas Minecraft's BLOCK and FLUID
     * registries are defaulted, to air and empty.
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = new MappedRegistry<>(Registries.TICKET_TYPE);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = new MappedRegistry<>(Registries.STRUCTURE_PIECE);
}
