// Stand-in for Minecraft's NoiseSettings (the generated height range).
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {
}
