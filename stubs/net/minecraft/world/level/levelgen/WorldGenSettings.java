// Stand-in for Minecraft's WorldGenSettings (the world options only).
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
