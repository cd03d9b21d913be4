// Stand-in for Minecraft's StructureTemplateManager (a type only; no templates exist here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
