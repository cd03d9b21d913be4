// Stand-in for Minecraft's SurfaceRules (rules are only passed through).
package net.minecraft.world.level.levelgen;

public class SurfaceRules {
    public interface RuleSource {
    }
}
