// Stand-in for Minecraft's CanyonCarverConfiguration (a straight-line canyon shape).
package net.minecraft.world.level.levelgen.carver;

public class CanyonCarverConfiguration extends CarverConfiguration {
    public final int length;
    public final float radius;

    public CanyonCarverConfiguration(float probability, int y, int length, float radius) {
        super(probability, y);
        this.length = length;
        this.radius = radius;
    }
}
