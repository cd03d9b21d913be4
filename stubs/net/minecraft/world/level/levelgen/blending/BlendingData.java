// Stand-in for Minecraft's BlendingData (a type only).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
