// Stand-in for Minecraft's BlockState (flattened; states compare by identity).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.isAir;
    }

    public boolean canBeReplaced() {
        return block.replaceable;
    }

    public int getLightEmission() {
        return block.lightEmission;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean blocksMotion() {
        // Here any block that is not air and has no fluid blocks motion, whereas Minecraft decides
        // from the block's solidity, with a few named exceptions.
        return !block.isAir && getFluidState().isEmpty();
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
