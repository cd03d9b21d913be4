// Stand-in for Minecraft's RandomSupport (Stafford variant 13 mixer).
package net.minecraft.world.level.levelgen;

public final class RandomSupport {
    public static long mixStafford13(long seed) {
        seed = (seed ^ seed >>> 30) * -4658895280553007687L;
        seed = (seed ^ seed >>> 27) * -7723592293110705685L;
        return seed ^ seed >>> 31;
    }
}
