// Stand-in for Minecraft's CarverConfiguration (start probability and start height).
package net.minecraft.world.level.levelgen.carver;

public class CarverConfiguration {
    public final float probability;
    public final int y;

    public CarverConfiguration(float probability, int y) {
        this.probability = probability;
        this.y = y;
    }
}
