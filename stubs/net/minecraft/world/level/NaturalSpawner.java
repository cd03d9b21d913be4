// Stand-in for Minecraft's NaturalSpawner: the two position rules the cubic spawning hooks mirror.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    public static BlockPos getRandomPosWithin(Level level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        int x = pos.getMinBlockX() + level.random.nextInt(16);
        int z = pos.getMinBlockZ() + level.random.nextInt(16);
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        return new BlockPos(x, Mth.randomBetweenInclusive(level.random, level.getMinY(), top), z);
    }

    public static boolean isRightDistanceToPlayerAndSpawnPoint(ServerLevel level, ChunkAccess chunk,
                                                               BlockPos.MutableBlockPos pos, double nearestPlayerDistanceSqr) {
        // 576 is 24 squared, so a player within 24 blocks rules the spot out. Minecraft also
        // rejects spots near the world spawn, and this stub does not.
        if (nearestPlayerDistanceSqr <= 576.0) return false;
        ChunkPos column = ChunkPos.containing(pos);
        return column.equals(chunk.getPos()) || level.getChunkSource().getChunkNow(column.x(), column.z()) != null;
    }

    public static boolean isInNetherFortressBounds(BlockPos pos, ServerLevel level, MobCategory category,
                                                   StructureManager structureManager) {
        if (category != MobCategory.MONSTER || !level.getBlockState(pos.below()).is(Blocks.NETHER_BRICKS)) return false;
        Structure fortress = structureManager.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        return fortress != null && structureManager.getStructureAt(pos, fortress).isValid();
    }
}
