/*
 * Calls the CubicNaturalSpawning hooks directly on a host with a vertical view of 1.
 * randomPosition must give a position inside a cube that is resident and referenced by a player's
 * view, with a spawn envelope and authoritative light. When the chunk is outside every view, or no
 * player is present, it returns the level's lowest y instead. The fortress check is built up one
 * condition at a time until all hold: a structure registered under the fortress key, nether bricks
 * below the position, a fortress start whose piece covers it with a reference from the chunk, and
 * the MONSTER category.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.WovenServerPlayer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J12: natural spawn positions in a cubic level, as the NaturalSpawner hooks ask for them. */
class CubicSpawningTest {
    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void spawnPositionLandsInResidentCubeNearPlayerAndNowhereWithoutPlayers() {
        CubicHost.settings("verticalViewDistance=1\n");
        CubicHost host = new CubicHost();
        // The 27 cubes are the 3 × 3 × 3 view around cube (0, 1, 0).
        WovenServerPlayer player = host.joinAndReceive(27);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(host.level);
        // Column (1, 0) lies within the horizontal view radius of 1 around the player.
        LevelChunk chunk = (LevelChunk) host.level.getChunkSource().getChunk(1, 0, ChunkStatus.FULL, true);

        // The positions are random, so 64 draws are checked. Each must fall in the chunk's own
        // column, x 1 and z 0, and in a referenced resident cube with its envelope and light.
        for (int draw = 0; draw < 64; draw++) {
            BlockPos pos = CubicNaturalSpawning.randomPosition(host.level, chunk);
            CubeBlockAddress address = CubeBlockAddress.of(pos);
            assertEquals(1, address.cubePos().x());
            assertEquals(0, address.cubePos().z());
            assertTrue(repository.isReferencedResident(address.cubePos()), pos::toString);
            assertTrue(CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(host.level, pos), pos::toString);
            assertTrue(CubicNaturalSpawning.hasAuthoritativeCubeLight(host.level, pos));
        }
        // Outside the player's view: the lowest position, which vanilla rejects.
        LevelChunk farChunk = (LevelChunk) host.level.getChunkSource().getChunk(5, 0, ChunkStatus.FULL, true);
        // Column 5 is beyond the radius-1 view, so no cube there is referenced.
        assertEquals(host.level.getMinY(), CubicNaturalSpawning.randomPosition(host.level, farChunk).getY());

        // Removing the player from the level's list is enough, without another tick: the in-view
        // chunk now also yields the lowest y.
        host.level.players().remove(player);
        BlockPos alone = CubicNaturalSpawning.randomPosition(host.level, chunk);
        assertEquals(host.level.getMinY(), alone.getY());
        assertFalse(repository.isReferencedResident(CubePos.of(1, 1, 0)));
        // Block (20, 24, 8) lies in cube (1, 1, 0), whose reference went away with the player.
        assertFalse(CubicNaturalSpawning.hasAuthoritativeCubeLight(host.level, new BlockPos(20, 24, 8)));
    }

    @Test
    void fortressSpawnsNeedAMonsterOverNetherBricksInsideAFortressStart() {
        CubicHost.settings("verticalViewDistance=1\n");
        CubicHost host = new CubicHost();
        host.joinAndReceive(27);
        BlockPos pos = new BlockPos(8, 24, 8);
        assertFalse(inFortress(host, pos, MobCategory.MONSTER), "no fortress registered");

        // This structure never generates anything; it matters only once it is registered under the
        // fortress key.
        Structure fortress = new Structure() {
            @Override
            protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
                return Optional.empty();
            }

            @Override
            public Set<Holder<Biome>> biomes() {
                return Set.of();
            }
        };
        Registry.register(host.level.registryAccess().lookupOrThrow(Registries.STRUCTURE),
                BuiltinStructures.FORTRESS.identifier(), fortress);
        // Registration alone is not enough: the block under the position is the generated stone.
        assertFalse(inFortress(host, pos, MobCategory.MONSTER), "stone below");

        // Local (8, 7, 8) in cube (0, 1, 0) is block (8, 23, 8), one block below pos, changed here
        // in the resident's section.
        LevelCubeRepository.get(host.level).getReferencedResidentOrNull(CubePos.of(0, 1, 0)).lightScanSection()
                .setBlockState(8, 7, 8, Blocks.NETHER_BRICKS.defaultBlockState(), false);
        // The bricks are in place, but no start of the fortress exists yet.
        assertFalse(inFortress(host, pos, MobCategory.MONSTER), "no fortress start");

        // The piece's box covers blocks 0 to 15 in x and z and 16 to 31 in y, which is cube (0, 1,
        // 0) and contains pos.
        StructurePiece hall = new StructurePiece((context, tag) -> null, 0, new BoundingBox(0, 16, 0, 15, 31, 15)) {
            @Override
            protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            }

            @Override
            public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                    RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
            }
        };
        LevelChunk chunk = (LevelChunk) host.level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true);
        chunk.setAllStarts(Map.of(fortress, new StructureStart(fortress, 0, List.of(hall))));
        // Chunk (0, 0) references its own start, packed the same way as vanilla chunk keys.
        chunk.setAllReferences(Map.of(fortress, LongSet.of(ChunkPos.pack(0, 0))));
        assertTrue(inFortress(host, pos, MobCategory.MONSTER));
        // The same position fails for any category other than MONSTER; CREATURE is checked here.
        assertFalse(inFortress(host, pos, MobCategory.CREATURE));
        // At pos.above() the block below is pos itself, which is air, so the brick rule fails.
        assertFalse(inFortress(host, pos.above(), MobCategory.MONSTER), "air below");
    }

    /**
     * Passes the level's own structure manager and its generator, cast to LayeredChunkGenerator.
     */
    private static boolean inFortress(CubicHost host, BlockPos pos, MobCategory category) {
        return CubicNaturalSpawning.isInNetherFortressBoundsIfLoaded(pos, host.level, category,
                host.level.structureManager(), (LayeredChunkGenerator) host.level.getChunkSource().getGenerator());
    }
}
