// Stand-in for Minecraft's CanyonWorldCarver: a straight canyon of round cross-section from the
// source chunk, within the context's generation range, carved where it crosses the target column;
// the aquifer decides what fills it.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

public class CanyonWorldCarver extends WorldCarver<CanyonCarverConfiguration> {
    @Override
    public boolean carve(CarvingContext context, CanyonCarverConfiguration config, ChunkAccess chunk,
                         Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random, Aquifer aquifer,
                         ChunkPos sourceChunkPos, CarvingMask mask) {
        double x = sourceChunkPos.getMinBlockX() + random.nextInt(16);
        double z = sourceChunkPos.getMinBlockZ() + random.nextInt(16);
        double yaw = random.nextFloat() * Math.PI * 2.0;
        int r = (int) Math.ceil(config.radius);
        int minY = Math.max(config.y - r, context.getMinGenY());
        int maxY = Math.min(config.y + r, context.getMinGenY() + context.getGenDepth() - 1);
        ChunkPos target = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean carved = false;
        for (int step = 0; step < config.length; step++, x += Math.cos(yaw), z += Math.sin(yaw)) {
            for (int bx = Math.max((int) x - r, target.getMinBlockX()); bx <= Math.min((int) x + r, target.getMaxBlockX()); bx++) {
                for (int bz = Math.max((int) z - r, target.getMinBlockZ()); bz <= Math.min((int) z + r, target.getMaxBlockZ()); bz++) {
                    for (int by = minY; by <= maxY; by++) {
                        double dx = bx - x;
                        double dy = by - config.y;
                        double dz = bz - z;
                        if (dx * dx + dy * dy + dz * dz > config.radius * config.radius || chunk.isOutsideBuildHeight(by)
                                || mask.get(bx, by, bz)) continue;
                        BlockState fill = aquifer.computeSubstance(new DensityFunction.SinglePointContext(bx, by, bz), 0.0);
                        mask.set(bx, by, bz);
                        // Replaces whatever block is there; vanilla only carves blocks in the
                        // configuration's replaceable set.
                        chunk.setBlockState(pos.set(bx, by, bz), fill == null ? Blocks.AIR.defaultBlockState() : fill, 0);
                        carved = true;
                    }
                }
            }
        }
        return carved;
    }
}
