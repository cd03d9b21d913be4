// Stand-in for Minecraft's Aquifer. NoiseBasedAquifer keeps vanilla's grid, caches and anchor
// packing (mixin targets); the fluid choice is the global picker's, without vanilla's noise barriers.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }

    class NoiseBasedAquifer implements Aquifer {
        private final PositionalRandomFactory positionalRandomFactory;
        private final Aquifer.FluidStatus[] aquiferCache;
        private final long[] aquiferLocationCache;
        private final Aquifer.FluidPicker globalFluidPicker;
        private final int minGridX;
        private final int minGridY;
        private final int minGridZ;
        private final int gridSizeX;
        private final int gridSizeZ;

        /**
         * The noiseChunk and router arguments are ignored here; vanilla takes its barrier,
         * fluid-level floodedness, fluid-level spread and lava noises from the router.
         */
        NoiseBasedAquifer(NoiseChunk noiseChunk, ChunkPos pos, NoiseRouter router,
                          PositionalRandomFactory positionalRandomFactory, int minBlockY, int yBlockSize,
                          Aquifer.FluidPicker globalFluidPicker) {
            this.positionalRandomFactory = positionalRandomFactory;
            this.globalFluidPicker = globalFluidPicker;
            this.minGridX = gridX(pos.getMinBlockX() - 5);
            this.gridSizeX = gridX(pos.getMaxBlockX() - 5) + 1 - minGridX + 1;
            this.minGridY = gridY(minBlockY + 1) - 1;
            int gridSizeY = gridY(minBlockY + yBlockSize + 1) + 1 - minGridY + 1;
            this.minGridZ = gridX(pos.getMinBlockZ() - 5);
            this.gridSizeZ = gridX(pos.getMaxBlockZ() - 5) + 1 - minGridZ + 1;
            int size = gridSizeX * gridSizeY * gridSizeZ;
            this.aquiferCache = new Aquifer.FluidStatus[size];
            this.aquiferLocationCache = new long[size];
            Arrays.fill(aquiferLocationCache, Long.MAX_VALUE);
        }

        private static int gridX(int block) {
            return block >> 4;
        }

        private static int gridY(int block) {
            return Math.floorDiv(block, 12);
        }

        private int getIndex(int gridX, int gridY, int gridZ) {
            return ((gridY - minGridY) * gridSizeZ + gridZ - minGridZ) * gridSizeX + gridX - minGridX;
        }

        /** Solid where the density is positive; otherwise the fluid of the nearest aquifer anchor. */
        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            if (density > 0.0) return null;
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            int anchorX = gridX(x - 5);
            int anchorY = gridY(y + 1);
            int anchorZ = gridX(z - 5);
            int closest = Integer.MAX_VALUE;
            int closestIndex = 0;
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        int gridX = anchorX + dx;
                        int gridY = anchorY + dy;
                        int gridZ = anchorZ + dz;
                        int index = getIndex(gridX, gridY, gridZ);
                        long location = aquiferLocationCache[index];
                        if (location == Long.MAX_VALUE) {
                            RandomSource random = positionalRandomFactory.at(gridX, gridY, gridZ);
                            location = BlockPos.asLong(gridX * 16 + random.nextInt(10), gridY * 12 + random.nextInt(9),
                                    gridZ * 16 + random.nextInt(10));
                            aquiferLocationCache[index] = location;
                        }
                        int ox = BlockPos.getX(location) - x;
                        int oy = BlockPos.getY(location) - y;
                        int oz = BlockPos.getZ(location) - z;
                        int distance = ox * ox + oy * oy + oz * oz;
                        // Only the single nearest anchor is kept; vanilla tracks the three nearest
                        // and uses the gaps between them to place barriers and blend levels.
                        if (distance < closest) {
                            closest = distance;
                            closestIndex = index;
                        }
                    }
                }
            }
            return getAquiferStatus(closestIndex).at(y);
        }

        private Aquifer.FluidStatus getAquiferStatus(int index) {
            Aquifer.FluidStatus cached = aquiferCache[index];
            if (cached != null) return cached;
            long location = aquiferLocationCache[index];
            Aquifer.FluidStatus status = computeFluid(BlockPos.getX(location), BlockPos.getY(location), BlockPos.getZ(location));
            aquiferCache[index] = status;
            return status;
        }

        private Aquifer.FluidStatus computeFluid(int x, int y, int z) {
            // Vanilla adjusts the picker's answer using surface height and floodedness noise; here
            // it is returned unchanged, so each anchor gets exactly the global picker's status for
            // its position.
            return globalFluidPicker.computeFluid(x, y, z);
        }
    }
}
