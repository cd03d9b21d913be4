package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.core.BlockPos;

/** A block position split into its cube and the local coordinates 0..15 inside it. */
public record CubeBlockAddress(CubePos cubePos, int localX, int localY, int localZ) {
    /** Whether every axis of {@code pos} lies within the cube world's block bounds. */
    public static boolean isLegal(BlockPos pos) {
        return CubePos.isBlockCoordinate(pos.getX())
                && CubePos.isBlockCoordinate(pos.getY())
                && CubePos.isBlockCoordinate(pos.getZ());
    }

    public static CubeBlockAddress of(BlockPos pos) {
        // Masking keeps the low bits, so negative coordinates still land in 0..15; for example, x
        // = -1 gives local 15.
        return new CubeBlockAddress(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()),
                pos.getX() & CubePos.SIZE_MASK, pos.getY() & CubePos.SIZE_MASK, pos.getZ() & CubePos.SIZE_MASK);
    }
}
