// Stand-in for Minecraft's Tag: the compound and list tags hold nested data.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
