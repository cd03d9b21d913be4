/*
 * Picks natural-spawn heights for cubic levels and answers spawn-time checks against the level's
 * cube repository. randomPosition samples a column inside the given chunk and picks one eligible
 * player's tracked vertical window by reservoir sampling. It then picks a block Y uniformly among
 * runs inside referenced resident cubes, falling back to the level's minimum Y when no window or
 * no run exists. The envelope, light and fortress checks look up referenced resident cubes for
 * specific positions and return false when the repository is absent or the position is not a legal
 * cube address. Both sampling steps record their timing through the profiling hooks.
 */
package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jspecify.annotations.Nullable;

public final class CubicNaturalSpawning {
    /** Maximum vertical distance, in blocks, between a player and a sampled spawn position. */
    private static final int MAX_PLAYER_DISTANCE = 128;

    private CubicNaturalSpawning() {
    }

    /**
     * Returns null for non-cubic levels, leaving the choice to the caller; otherwise the result is
     * never null, and the timing is recorded even if sampling throws.
     */
    public static @Nullable BlockPos randomPosition(ServerLevel level, LevelChunk chunk) {
        if (!Cubic.isCubic(level)) {
            return null;
        }
        long profileStarted = Mc3Profiling.begin();
        try {
            return randomCubicPosition(level, chunk);
        } finally {
            Mc3Profiling.record(Mc3Profiling.Metric.SERVER_NATURAL_SPAWN_POSITION, profileStarted, 1L, null);
        }
    }

    private static BlockPos randomCubicPosition(ServerLevel level, LevelChunk chunk) {
        RandomSource random = level.getRandom();
        // x and z each fall within the chunk's 16 block columns and are drawn before any Y, so
        // they are drawn even when no player qualifies.
        int x = chunk.getPos().getMinBlockX() + random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            // Without a repository no cube can be resident, so the level's minimum Y is returned.
            return new BlockPos(x, level.getMinY(), z);
        }

        // selected holds one window picked by single-item reservoir sampling over the players that
        // have a window.
        VerticalWindow selected = null;
        int eligiblePlayers = 0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // The cast requires every non-spectator player in this level to implement
            // CubeTrackedPlayer; players whose last tracked cube dimension differs from this level
            // are skipped.
            CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
            if (tracked.mc3$getLastCubeDimension() != level.dimension()) {
                continue;
            }
            VerticalWindow candidate = verticalWindow(tracked.mc3$getCubeTrackingView(),
                    chunk.getPos().x(), chunk.getPos().z(), player.getBlockY(), level.getMinY(), level.getMaxY());
            // The k-th player with a window replaces the selection with probability 1/k, so each
            // of three such players ends selected with probability 1/3; nextInt is drawn only when
            // a window exists.
            if (candidate != null && random.nextInt(++eligiblePlayers) == 0) {
                selected = candidate;
            }
        }

        if (selected == null) {
            return new BlockPos(x, level.getMinY(), z);
        }
        int cubeX = chunk.getPos().x();
        int cubeZ = chunk.getPos().z();
        // Each cube layer in the window is tested against the repository at this chunk's column;
        // an empty result falls back to the minimum Y.
        OptionalInt selectedY = randomResidentY(random, selected.minBlockY(), selected.maxBlockY(),
                cubeY -> repository.isReferencedResident(CubePos.of(cubeX, cubeY, cubeZ)));
        return new BlockPos(x, selectedY.orElse(level.getMinY()), z);
    }

    /**
     * Requires the position and the blocks directly below and above it to lie in referenced
     * resident cubes.
     */
    public static boolean hasReferencedResidentSpawnEnvelope(ServerLevel level, BlockPos pos) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository != null
                && isReferencedResident(repository, pos)
                && isReferencedResident(repository, pos.below())
                && isReferencedResident(repository, pos.above());
    }

    /**
     * Positions outside the legal cube address range count as not resident rather than being
     * converted.
     */
    private static boolean isReferencedResident(LevelCubeRepository repository, BlockPos pos) {
        return CubeBlockAddress.isLegal(pos)
                && repository.isReferencedResident(CubeBlockAddress.of(pos).cubePos());
    }

    public static boolean hasAuthoritativeCubeLight(ServerLevel level, BlockPos pos) {
        if (!Cubic.isCubic(level)) {
            // Non-cubic levels keep their normal lighting, so the check passes.
            return true;
        }
        return hasAuthoritativeCubeLight(LevelCubeRepository.getIfPresentOrNull(level), pos);
    }

    static boolean hasAuthoritativeCubeLight(@Nullable LevelCubeRepository repository,
            BlockPos pos) {
        // A missing repository or an illegal address means no authoritative light, so the answer
        // is false.
        if (repository == null || !CubeBlockAddress.isLegal(pos)) {
            return false;
        }
        ResidentCube cube = repository.getReferencedResidentOrNull(
                CubeBlockAddress.of(pos).cubePos());
        return cube != null && cube.hasAuthoritativeLight();
    }

    public static boolean isInNetherFortressBoundsIfLoaded(BlockPos pos, ServerLevel level,
            MobCategory category, StructureManager structureManager,
            LayeredChunkGenerator generator) {
        // Only the monster category can pass; other categories return false before any registry or
        // structure lookup.
        if (category != MobCategory.MONSTER) {
            return false;
        }
        var registry = structureManager.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE);
        @Nullable Structure fortress = registry.getValue(BuiltinStructures.FORTRESS);
        // The generator decides by Y whether fortress spawns apply here; an unregistered fortress
        // structure also gives false.
        if (fortress == null || !generator.allowsNetherFortressSpawnsAt(pos.getY(), fortress)) {
            return false;
        }
        // The block below must be nether bricks inside a referenced resident cube; a cube that is
        // not resident counts as no bricks.
        BlockPos below = pos.below();
        if (!CubeBlockAddress.isLegal(below)) {
            return false;
        }
        CubeBlockAddress address = CubeBlockAddress.of(below);
        @Nullable LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        @Nullable ResidentCube cube = repository == null ? null
                : repository.getReferencedResidentOrNull(address.cubePos());
        boolean netherBricks = cube != null
                && cube.getBlockState(address.localX(), address.localY(), address.localZ())
                .is(Blocks.NETHER_BRICKS);
        // The structure lookup runs last, only after the cheaper block check has passed.
        return netherBricks && structureManager.getStructureAt(pos, fortress).isValid();
    }

    /**
     * Choose uniformly from the non-empty vertical runs inside the selected resident cubes.
     * Single-block reservoir sampling preserves the uniform block choice as the run size grows
     * without allocating or storing those sections.
     */
    static OptionalInt randomResidentY(RandomSource random, int minBlockY, int maxBlockY,
            IntPredicate retainedResidentCube) {
        long profileStarted = Mc3Profiling.begin();
        int inspectedCubes = 0;
        try {
        // An inverted window yields empty; the finally block still records zero inspected cubes.
        if (minBlockY > maxBlockY) {
            return OptionalInt.empty();
        }
        int selectedY = 0;
        int eligibleBlocks = 0;
        // blockToSectionCoord floors by 16, so minBlockY -20 and maxBlockY 40 make the loop cover
        // cube layers -2 to 2.
        int minCubeY = SectionPos.blockToSectionCoord(minBlockY);
        int maxCubeY = SectionPos.blockToSectionCoord(maxBlockY);
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            ++inspectedCubes;
            if (!isRetainedResidentCube(retainedResidentCube, cubeY)) {
                continue;
            }
            int cubeMinY = SectionPos.sectionToBlockCoord(cubeY);
            int cubeMaxY = SectionPos.sectionToBlockCoord(cubeY, 15);
            int rangeMinY = Math.max(minBlockY, cubeMinY);
            int rangeMaxY = Math.min(maxBlockY, cubeMaxY);
            // A run touching the bottom of its cube loses its lowest block when the cube below is
            // not retained, keeping the block beneath inside retained cubes; the long argument
            // keeps cubeY - 1 from wrapping.
            if (rangeMinY == cubeMinY
                    && !isRetainedResidentCube(retainedResidentCube, cubeY - 1L)) {
                ++rangeMinY;
            }
            // Likewise the top block is dropped when the cube above is not retained, so a lone
            // retained cube fully inside the window contributes 14 blocks.
            if (rangeMaxY == cubeMaxY
                    && !isRetainedResidentCube(retainedResidentCube, cubeY + 1L)) {
                --rangeMaxY;
            }
            if (rangeMinY <= rangeMaxY) {
                int rangeSize = rangeMaxY - rangeMinY + 1;
                int newEligibleBlocks = eligibleBlocks + rangeSize;
                // Reservoir step weighted by run size: a run of 14 after 20 earlier eligible
                // blocks replaces the choice with probability 14/34, then a uniform block inside
                // it is drawn, so every eligible block ends equally likely.
                if (random.nextInt(newEligibleBlocks) < rangeSize) {
                    selectedY = rangeMinY + random.nextInt(rangeSize);
                }
                eligibleBlocks = newEligibleBlocks;
            }
        }
        // selectedY only holds a chosen block once at least one block was eligible.
        return eligibleBlocks == 0 ? OptionalInt.empty() : OptionalInt.of(selectedY);
        } finally {
            Mc3Profiling.record(Mc3Profiling.Metric.SERVER_NATURAL_SPAWN_RESIDENT_Y,
                    profileStarted, inspectedCubes, null);
        }
    }

    /**
     * Takes a long so neighbour layers just past the cube limits are rejected instead of wrapping
     * before the predicate sees them.
     */
    private static boolean isRetainedResidentCube(IntPredicate retainedResidentCube, long cubeY) {
        return cubeY >= CubePos.MIN_CUBE && cubeY <= CubePos.MAX_CUBE
                && retainedResidentCube.test((int) cubeY);
    }

    /**
     * Inclusive block-Y range; verticalWindow only builds it with minBlockY no greater than
     * maxBlockY.
     */
    public record VerticalWindow(int minBlockY, int maxBlockY) {}

    public static @Nullable VerticalWindow verticalWindow(@Nullable CubeTrackingView view,
            int chunkX, int chunkZ, int playerBlockY, int levelMinY, int levelMaxY) {
        // A missing view or a negative radius yields no window.
        if (view == null || view.horizontalRadius() < 0 || view.verticalRadius() < 0) {
            return null;
        }
        // Differences are taken in long to avoid overflow; the horizontal test is a square of
        // horizontalRadius chunks around the view centre.
        long dx = (long) chunkX - view.center().x();
        long dz = (long) chunkZ - view.center().z();
        if (Math.max(Math.abs(dx), Math.abs(dz)) > view.horizontalRadius()) {
            return null;
        }
        int cubeDeltaY = view.verticalRadius();
        // The tracked span runs from the bottom block of the lowest cube to block 15 of the
        // highest; centre Y 4 with vertical radius 2 gives blocks 32 to 111.
        int cubeMinY = SectionPos.sectionToBlockCoord(view.center().y() - cubeDeltaY);
        int cubeMaxY = SectionPos.sectionToBlockCoord(view.center().y() + cubeDeltaY, 15);
        // The span is intersected with 128 blocks either side of the player and with the level
        // height minus its lowest block; a player at Y 64 keeps 32 to 111 from the example above.
        int minY = Math.max(levelMinY + 1, Math.max(
                cubeMinY, playerBlockY - MAX_PLAYER_DISTANCE));
        int maxY = Math.min(levelMaxY, Math.min(cubeMaxY, playerBlockY + MAX_PLAYER_DISTANCE));
        return minY <= maxY ? new VerticalWindow(minY, maxY) : null;
    }

}
