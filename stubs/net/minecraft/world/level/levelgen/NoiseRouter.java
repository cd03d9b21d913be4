// Stand-in for Minecraft's NoiseRouter (the flat engine routes no noise).
package net.minecraft.world.level.levelgen;

public record NoiseRouter() {
}
