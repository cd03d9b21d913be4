// Stand-in for Minecraft's DimensionType (only the height range and sky light).
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasSkyLight) {
}
