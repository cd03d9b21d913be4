package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnifiedClosureDecorationTest {
    private static final BlockState MARKER = Blocks.NETHER_BRICKS.defaultBlockState();

    @TempDir
    Path config;

    @Test
    void aDecoratedColumnIsHarvestedIntoTheMasterColumn() throws IOException {
        Files.writeString(config.resolve(Mc3Config.FILE_NAME), "");
        Mc3Config.load(config);
        // Each origin's feature marks the block above its corner at the bottom of its view.
        PlacedFeature marker = (level, generator, random, origin) -> level.setBlock(origin.offset(1, 0, 1), MARKER, 2);
        LayeredChunkGenerator generator = generator(marker);
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD,
                new DimensionType(0, 128, true), generator, 7L);
        ProtoChunk master = new ProtoChunk(new ChunkPos(2, 3), UpgradeData.EMPTY, level,
                level.palettedContainerFactory(), null);

        UnifiedClosureDecoration.forLevel(level, generator).run(level, master, 0, 7);

        List<BlockPos> markers = new ArrayList<>();
        for (int y = 0; y < 128; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = master.getBlockState(new BlockPos(32 + x, y, 48 + z));
                    if (state == MARKER) markers.add(new BlockPos(x, y, z));
                    else assertSame(y < 64 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), state,
                            "pristine layer terrain below 64, the gap above stays air, at " + x + "," + y + "," + z);
                }
            }
        }
        assertEquals(List.of(new BlockPos(1, 0, 1)), markers, "only the column's own origin writes into it");
        assertTrue(master.tryMarkSaved(), "the master column is marked for saving");
    }

    @Test
    void admissionNeverPassesItsLimit() throws Exception {
        assertEquals(3, UnifiedClosureDecoration.admissionLimit(262_144, 100));
        assertEquals(1, UnifiedClosureDecoration.admissionLimit(250, 100), "one footprint stays free for the cache");
        assertEquals(1, UnifiedClosureDecoration.admissionLimit(99, 100));
        assertThrows(IllegalArgumentException.class, () -> UnifiedClosureDecoration.admissionLimit(0, 100));

        LayeredChunkGenerator generator = generator((level, gen, random, origin) -> true);
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD,
                new DimensionType(0, 64, true), generator, 7L);
        UnifiedClosureDecoration decoration = UnifiedClosureDecoration.forLevel(level, generator);
        int limit = decoration.admissionMetrics().limit();
        assertEquals(3, limit, "four sections of read width 5 fit the default cache many times over");
        AtomicInteger maxActive = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> closures = new ArrayList<>();
        for (int i = 0; i < limit + 2; i++) {
            Thread thread = new Thread(() -> decoration.withAdmission(() -> {
                maxActive.accumulateAndGet(decoration.admissionMetrics().active(), Math::max);
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            thread.start();
            closures.add(thread);
        }
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (decoration.admissionMetrics().queued() < 2 && System.nanoTime() < deadline) Thread.onSpinWait();
        assertEquals(limit, decoration.admissionMetrics().active());
        assertEquals(2, decoration.admissionMetrics().queued());
        release.countDown();
        for (Thread thread : closures) thread.join(10_000L);
        assertEquals(limit, maxActive.get());
        assertEquals(0, decoration.admissionMetrics().active());
    }

    private static LayeredChunkGenerator generator(PlacedFeature feature) {
        Holder<NoiseGeneratorSettings> settings = Holder.direct(NoiseGeneratorSettings.dummy());
        Biome biome = new Biome(new BiomeGenerationSettings(List.of(), List.of(List.of(Holder.direct(feature)))));
        NoiseBasedChunkGenerator noise = new NoiseBasedChunkGenerator(new FixedBiomeSource(Holder.direct(biome)), settings);
        return new LayeredChunkGenerator(List.of(new Layer(0, 63, -64, 64, noise, settings)));
    }
}
