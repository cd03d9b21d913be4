/*
 * Tests three parts of unified closure decoration. Decorating a master proto column harvests only
 * the writes that land in that column. An admission limit lets only a bounded number of closures
 * run at once and queues the rest. CanonicalChunkSections gives a second chunk its own copy of a
 * section it shares with another chunk. The first test uses a plain ServerLevel, and the admission
 * test uses a cubic level so that the limit comes from its cache.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.example.HostExample;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.LayeredWorlds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;

class UnifiedClosureDecorationTest {
    /**
     * Nether bricks never appear in the layer's terrain, so any occurrence was written by the
     * feature.
     */
    private static final BlockState MARKER = Blocks.NETHER_BRICKS.defaultBlockState();

    @Test
    void aDecoratedColumnIsHarvestedIntoTheMasterColumn() {
        // Each origin's feature marks the block above its corner at the bottom of its view.
        PlacedFeature marker = (level, generator, random, origin) -> level.setBlock(origin.offset(1, 0, 1), MARKER, 2);
        LayeredChunkGenerator generator = generator(marker);
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD,
                new DimensionType(0, 128, true), generator, 7L);
        // Master column (2, 3) covers world x 32 to 47 and z 48 to 63, the ranges scanned below.
        ProtoChunk master = new ProtoChunk(new ChunkPos(2, 3), UpgradeData.EMPTY, level,
                level.palettedContainerFactory(), null);

        UnifiedClosureDecoration.forLevel(level, generator).run(level, master, 0, 7);

        List<BlockPos> markers = new ArrayList<>();
        for (int y = 0; y < 128; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = master.getBlockState(new BlockPos(32 + x, y, 48 + z));
                    // Markers are recorded relative to the column's corner. Every other block must
                    // be the layer's own terrain.
                    if (state == MARKER) markers.add(new BlockPos(x, y, z));
                    else assertSame(y < 64 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), state,
                            "pristine layer terrain below 64, the gap above stays air, at " + x + "," + y + "," + z);
                }
            }
        }
        // Neighbouring origins write markers into their own columns, so only this column's marker
        // is harvested.
        assertEquals(List.of(new BlockPos(1, 0, 1)), markers, "only the column's own origin writes into it");
        // tryMarkSaved returns true only when the column has unsaved changes, which decoration
        // left behind.
        assertTrue(master.tryMarkSaved(), "the master column is marked for saving");
    }

    @Test
    void admissionNeverPassesItsLimit() throws Exception {
        // With a large budget the limit is 3. At 250 per 100-unit footprint, the message's
        // reserved footprint leaves room for only one closure.
        assertEquals(3, UnifiedClosureDecoration.admissionLimit(262_144, 100));
        assertEquals(1, UnifiedClosureDecoration.admissionLimit(250, 100), "one footprint stays free for the cache");
        // Even a budget smaller than one footprint admits one closure.
        assertEquals(1, UnifiedClosureDecoration.admissionLimit(99, 100));
        assertThrows(IllegalArgumentException.class, () -> UnifiedClosureDecoration.admissionLimit(0, 100));

        LayeredChunkGenerator generator = generator((level, gen, random, origin) -> true);
        ServerLevel level = HostExample.cubicLevel(new MinecraftServer(), generator);
        UnifiedClosureDecoration decoration = UnifiedClosureDecoration.forLevel(level, generator);
        int limit = decoration.admissionMetrics().limit();
        assertEquals(3, limit, "four sections of read width 5 fit the default cache many times over");
        AtomicInteger maxActive = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> closures = new ArrayList<>();
        // Starts two threads more than the limit, so exactly two must wait in the queue.
        for (int i = 0; i < limit + 2; i++) {
            Thread thread = new Thread(() -> decoration.withAdmission(() -> {
                // Each admitted body records the active count it sees, so maxActive is the highest
                // concurrency observed.
                maxActive.accumulateAndGet(decoration.admissionMetrics().active(), Math::max);
                try {
                    // Admitted bodies block here, holding their admission while the other threads
                    // queue.
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            thread.start();
            closures.add(thread);
        }
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (decoration.admissionMetrics().queued() < 2 && System.nanoTime() < deadline) Thread.sleep(1);
        assertEquals(limit, decoration.admissionMetrics().active());
        assertEquals(2, decoration.admissionMetrics().queued());
        // Releasing lets the active bodies finish, and the queued ones are then admitted.
        release.countDown();
        for (Thread thread : closures) thread.join(60_000L);
        assertEquals(limit, maxActive.get());
        // Every admission is returned once all threads have joined.
        assertEquals(0, decoration.admissionMetrics().active());
    }

    @Test
    void aSectionHeldByTwoChunksIsCopiedForTheSecondWriter() {
        ProtoChunk first = LayeredWorlds.column(0, 32);
        ProtoChunk second = LayeredWorlds.column(0, 32);
        LevelChunkSection shared = first.getSections()[1];
        // The second column's section 1 is made to point at the first column's instance.
        second.getSections()[1] = shared;

        assertFalse(CanonicalChunkSections.detachIfShared(first, 1), "the first writer owns the instance");
        assertSame(shared, first.getSections()[1]);
        // The second writer gets a copy in place of the shared section.
        assertTrue(CanonicalChunkSections.detachIfShared(second, 1));
        assertNotSame(shared, second.getSections()[1]);
        assertFalse(CanonicalChunkSections.detachIfShared(second, 1), "its copy is its own");
        second.getSections()[1].setBlockState(0, 0, 0, MARKER, false);
        // The write to the copy does not show up in the instance the first column still holds.
        assertTrue(shared.getBlockState(0, 0, 0).isAir());
    }

    /** Stone over Y 0..63, from a generator running over its Y -64..-1, with {@code feature} in its biome. */
    private static LayeredChunkGenerator generator(PlacedFeature feature) {
        return new LayeredChunkGenerator(List.of(LayeredWorlds.layer(0, 63, -64, 64, 0,
                new BiomeGenerationSettings(List.of(), List.of(List.of(Holder.direct(feature)))))));
    }
}
