/*
 * Tests per-cube generation from two entry points. Through the level cube repository it checks the
 * terrain and sky light of resident cubes in a two-band layered world. Through PerCubeFullAssembly
 * it checks how block entities and scheduled ticks written by a decoration feature are stored in
 * cube-local form. A test chest block and its block entity type are registered in the built-in
 * registries when the class loads, so the feature can place a block entity whose saved NBT is easy
 * to recognise.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.LayeredWorlds;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;

class PerCubeGenerationTest {
    private static final Identifier CHEST_ID = Identifier.fromNamespaceAndPath("mc3test", "chest");
    /**
     * Registered in a static field, so registration happens once for the class, before any test
     * places the block.
     */
    private static final Block CHEST = Registry.register(BuiltInRegistries.BLOCK, CHEST_ID, new Chest());
    /**
     * The entity type is valid only for the chest block.
     */
    private static final BlockEntityType<ChestEntity> CHEST_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, CHEST_ID, new BlockEntityType<>(ChestEntity::new, Set.of(CHEST)));

    @Test
    void repositoryGeneratesResidentCubesWithTerrainAndSkyLight() {
        CubicHost host = new CubicHost(LayeredWorlds.twoBands());
        LevelCubeRepository repository = LevelCubeRepository.get(host.level);
        CompletableFuture<ResidentCube> ground = repository.getOrGenerate(CubePos.of(0, 1, 0));
        CompletableFuture<ResidentCube> gap = repository.getOrGenerate(CubePos.of(0, 10, 0));
        // Generation finishes during server ticks, so the host is ticked until both futures
        // complete.
        host.tickUntil(() -> ground.isDone() && gap.isDone());

        // Cube 1 spans Y 16..31: stone up to the generator's sea level 20, open sky above it.
        ResidentCube resident = ground.join();
        assertTrue(resident.isRuntimePublished());
        // Local row 3 is world 16 + 3 = 19, stone. Local row 4 is world 20, the first air.
        assertTrue(resident.getBlockState(3, 3, 9).is(Blocks.STONE));
        assertTrue(resident.getBlockState(3, 4, 9).isAir());
        DataLayer sky = new DataLayer(resident.skyLightSnapshot());
        // Sky light is 15 from the top of the cube down to the first air row and 0 in the stone
        // below it.
        assertEquals(15, sky.get(3, 15, 9));
        assertEquals(15, sky.get(3, 4, 9));
        assertEquals(0, sky.get(3, 3, 9));
        // Nothing in the cube emits light, so block light stays 0.
        assertEquals(0, new DataLayer(resident.blockLightSnapshot()).get(3, 4, 9));

        // Cube 10 lies in the gap between the two bands: empty and fully lit.
        assertTrue(gap.join().lightScanSection().hasOnlyAir());
        DataLayer open = new DataLayer(gap.join().skyLightSnapshot());
        for (int index = 0; index < 4096; index++) {
            // The index splits as x in the low four bits, z in bits 4 to 7 and y in bits 8 to 11,
            // so the loop visits every block of the cube once.
            assertEquals(15, open.get(index & 15, index >> 8, index >> 4 & 15));
        }
    }

    @Test
    void decoratedBlockEntitiesAndTicksAreStoredCubeLocally() {
        // In cube (1, 1, 2) world X, Y, Z = 16, 16, 32 + local; only the target column's origin places.
        PlacedFeature feature = (level, generator, random, origin) -> {
            if (origin.getX() != 16 || origin.getZ() != 32) return false;
            // The first position is cube-local (2, 3, 4) and the second is (9, 5, 6), which are
            // the positions expected below.
            BlockPos typed = new BlockPos(18, 19, 36);
            BlockPos tagged = new BlockPos(25, 21, 38);
            level.setBlock(typed, CHEST.defaultBlockState(), 2);
            level.setBlock(tagged, CHEST.defaultBlockState(), 2);
            CompoundTag pending = loot();
            pending.putString("id", CHEST_ID.toString());
            pending.putInt("x", 25);
            pending.putInt("y", 21);
            pending.putInt("z", 38);
            pending.putBoolean("keepPacked", true);
            // The second chest is given raw NBT rather than a live entity, so what is stored for
            // it comes from this tag.
            level.getChunk(tagged).setBlockEntityNbt(pending);
            // A block tick with delay 7 and a fluid tick with delay 3. Their stored trigger times
            // are the level's time plus these delays.
            level.getBlockTicks().schedule(level.createTick(typed, CHEST, 7, TickPriority.NORMAL));
            level.getFluidTicks().schedule(level.createTick(tagged, Fluids.WATER, 3, TickPriority.HIGH));
            return true;
        };
        LayeredChunkGenerator generator = new LayeredChunkGenerator(List.of(LayeredWorlds.layer(0, 63, 0, 64, 20,
                new BiomeGenerationSettings(List.of(), List.of(List.of(Holder.direct(feature)))))));
        ServerLevel level = new CubicHost(generator).level;
        // After 40 ticks the expected trigger times become 40 + 7 and 40 + 3.
        for (int tick = 0; tick < 40; tick++) level.tick(() -> true);
        // The repository's inputs, with no resident neighbours.
        PerCubeFullAssembly.Inputs inputs = LevelCubeRepository.perCubeInputs(level, generator, cube -> Optional.empty());

        LayeredChunkGenerator.GeneratedFullCube cube = PerCubeFullAssembly.generate(inputs, CubePos.of(1, 1, 2));

        CompoundTag typedData = new CompoundTag();
        typedData.putString("Lock", "typed");
        // The typed entity's data comes from saveAdditional. The tagged one keeps the loot tag,
        // minus the keys the feature added.
        assertEquals(List.of(new StoredBlockEntity(CubePos.packLocal(2, 3, 4), CHEST_ID, typedData),
                new StoredBlockEntity(CubePos.packLocal(9, 5, 6), CHEST_ID, loot())), cube.blockEntities(),
                "sorted by local position; the registered NBT is kept as is, without id, coordinates or keepPacked");
        assertEquals(List.of(StoredTick.of(CHEST_ID, 2, 3, 4, 40 + 7, TickPriority.NORMAL, 0)), cube.blockTicks());
        assertEquals(List.of(StoredTick.of(BuiltInRegistries.FLUID.getKey(Fluids.WATER), 9, 5, 6, 40 + 3,
                TickPriority.HIGH, 1)), cube.fluidTicks());
    }

    /**
     * A fresh tag on each call, so the keys the feature adds to its copy never reach the expected
     * value.
     */
    private static CompoundTag loot() {
        CompoundTag tag = new CompoundTag();
        tag.putString("LootTable", "mc3test:chests/cube");
        return tag;
    }

    /**
     * A minimal block that implements EntityBlock, so placing it creates a ChestEntity.
     */
    private static final class Chest extends Block implements EntityBlock {
        Chest() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new ChestEntity(pos, state);
        }
    }

    /**
     * Saves only a fixed Lock entry, which makes its stored data distinguishable from the raw NBT
     * given to the other chest.
     */
    private static final class ChestEntity extends BlockEntity {
        ChestEntity(BlockPos pos, BlockState state) {
            super(CHEST_ENTITY, pos, state);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putString("Lock", "typed");
        }
    }
}
