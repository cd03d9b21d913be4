// Stand-in for Minecraft's Level: dimension key, type, random, game time and block setting.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RandomSource random) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.random = random;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public long getGameTime() {
        return gameTime;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads outside the build height give plain air here, whereas Minecraft's Level gives void
        // air.
        return isOutsideBuildHeight(pos.getY()) ? Blocks.AIR.defaultBlockState() : getChunk(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {
        // Apart from flag 2, the flags and the update limit have no effect here, whereas
        // Minecraft's setBlock also runs neighbour and light updates.
        BlockState old = isOutsideBuildHeight(pos.getY()) ? null : getChunk(pos).setBlockState(pos, state, flags);
        // Flag 2 sends the change to clients.
        if (old != null && (flags & 2) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        return old != null;
    }

    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }
}
