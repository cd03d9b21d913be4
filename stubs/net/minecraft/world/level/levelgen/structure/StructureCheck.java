// Stand-in for Minecraft's StructureCheck (a type only).
package net.minecraft.world.level.levelgen.structure;

public class StructureCheck {
}
