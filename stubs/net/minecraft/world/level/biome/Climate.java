// Stand-in for Minecraft's Climate: the sampler is only passed through.
package net.minecraft.world.level.biome;

public class Climate {
    public record Sampler() {
    }
}
