/*
 * Turns a block entity into its StoredBlockEntity form. The entity's full tag is saved and the
 * type id is read from it. The metadata keys are then stripped, and the result is kept together
 * with the cube-local packed position.
 */
package dev.mc3.server;

import dev.mc3.server.storage.StoredBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Conversion of block entities into their cube-storage form. */
public final class CubeBlockEntities {
    /**
     * Keys removed from the saved tag, since the stored record keeps the type and the position
     * beside the data.
     */
    private static final String[] METADATA = {"id", "x", "y", "z", "keepPacked"};

    private CubeBlockEntities() {
    }

    /** Saves {@code blockEntity} at the cube-local {@code localPosition}, typed by its registered id. */
    public static StoredBlockEntity save(short localPosition, BlockEntity blockEntity,
                                         HolderLookup.Provider registries) {
        CompoundTag data = blockEntity.saveWithFullMetadata(registries);
        // tryParse returns null for an id it cannot parse, so a tag without a usable id reaches
        // the throw below.
        Identifier type = Identifier.tryParse(data.getStringOr("id", ""));
        if (type == null) {
            throw new IllegalStateException("Block entity " + blockEntity + " saved without a type id");
        }
        // Stripping must come after the id is read, because "id" is one of the removed keys.
        for (String key : METADATA) {
            data.remove(key);
        }
        return new StoredBlockEntity(localPosition, type, data);
    }
}
