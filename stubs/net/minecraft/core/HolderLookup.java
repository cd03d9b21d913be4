// Stand-in for Minecraft's HolderLookup: a provider looks registries up by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    interface Provider {
        <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);
    }
}
