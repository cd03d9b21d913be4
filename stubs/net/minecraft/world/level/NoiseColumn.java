// Stand-in for Minecraft's NoiseColumn: the block states of one column from its minimum Y.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        // Out of range this throws; Minecraft gives air.
        return column[y - minY];
    }
}
