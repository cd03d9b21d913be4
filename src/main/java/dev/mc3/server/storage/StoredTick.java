package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/**
 * A scheduled block or fluid tick in cube storage: the ticked type, the cube-local position
 * ({@code CubePos.packLocal}) and the absolute game time it fires at.
 */
public record StoredTick(Identifier type, short localPosition, long triggerGameTime,
                         TickPriority priority, long subTickOrder) {
    /**
     * Only type and priority are checked; the trigger time and sub-tick order are taken as given.
     */
    public StoredTick {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(priority, "priority");
    }

    public static StoredTick of(Identifier type, int localX, int localY, int localZ,
                                long triggerGameTime, TickPriority priority, long subTickOrder) {
        // Packs the local coordinates into the same short form the record stores.
        return new StoredTick(type, CubePos.packLocal(localX, localY, localZ), triggerGameTime,
                priority, subTickOrder);
    }
}
