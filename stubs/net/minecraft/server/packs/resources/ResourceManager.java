// Stand-in for Minecraft's ResourceManager (a type only).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
