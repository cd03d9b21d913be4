// Stand-in for Minecraft's BuiltinStructures (the fortress key).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface BuiltinStructures {
    /**
     * Minecraft's class holds a key for every built-in structure, not only this one.
     */
    ResourceKey<Structure> FORTRESS = ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("fortress"));
}
