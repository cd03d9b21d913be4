package dev.mc3.server.storage;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * A block entity in cube storage: its cube-local position ({@code CubePos.packLocal}), its
 * registered type and its data without id, coordinates or keepPacked flag.
 */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {
    /**
     * A null type or null data fails here. The local position is not range-checked.
     */
    public StoredBlockEntity {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(data, "data");
    }
}
