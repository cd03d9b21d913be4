// Stand-in for Minecraft's ClientLevel (a type only: the client's level, with its dimension's height range).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class ClientLevel extends Level {
    protected ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RandomSource random) {
        super(dimension, dimensionType, random);
    }
}
