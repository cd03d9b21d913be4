/*
 * Tests band generation in deferred_bands mode. LayerGenerationManager turns a demand for a cube
 * into the generation of a layer band through a GenerationBackend. It keeps the demanded layers
 * for each column, settles the returned futures on the server thread, and after close() cancels
 * new demands. Failing bands, quarantined here, fail their demands; withdrawn demands are dropped;
 * and a player's sender stops retrying a refused cube. The remaining tests call static helpers of
 * DeferredLayerGenerationBackend directly: the dependency plan for a band's square, the rule for
 * when post-processing may write, the check for pending futures, the relight timeout, and the
 * reconciling of block entities after a merge.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;

import dev.mc3.api.cube.CubePos;
import dev.mc3.example.WovenLevelChunk;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.LayerGenerationManager.GenerationResult;
import dev.mc3.server.LayerGenerationManager.LayerGenerationKey;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeferredBandGenerationTest {
    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void aCubeAskedOfTheRepositoryIsServedFromItsLiveColumnOnceItsBandIsReady() {
        // deferredHost sets the mode and registers the backend before building the host;
        // defaults() puts the settings back afterwards.
        CubicHost host = deferredHost();
        LayerGenerationManager manager = LayerGenerationManager.getOrCreate(host.level);
        Layer layer = ((LayeredChunkGenerator) host.level.getChunkSource().getGenerator()).layers().getFirst();
        CubePos cube = CubePos.of(0, 1, 0);
        LevelCubeRepository repository = LevelCubeRepository.get(host.level);
        CompletableFuture<ResidentCube> request = repository.getOrGenerate(cube);
        // A band demanded next to it overlaps its square and waits its turn.
        CompletableFuture<Void> neighbour = manager.demandCube(CubePos.of(3, 2, 0));
        // The neighbour's band also covers column (0, 0), so that column lists the first layer as
        // demanded.
        assertEquals(Set.of(LayerGenerationManager.LayerKey.of(layer)),
                LayerGenerationManager.demandedLayers(host.level, new ChunkPos(0, 0)));

        // The level's tick hook ticks the manager.
        host.tickUntil(() -> {
            manager.tick();
            return request.isDone() && neighbour.isDone();
        });
        neighbour.join();
        ResidentCube resident = request.join();
        LevelChunk column = host.level.getChunkSource().getChunkNow(0, 0);
        // The column's band state records FULL for this layer, keyed by the layer's fingerprint
        // for the level's registries.
        assertEquals(ChunkStatus.FULL, state(column).status(layer, layer.generationFingerprint(host.level.registryAccess())));
        assertFalse(column.getSection(1).hasOnlyAir(), "the band's terrain is merged");
        // Once served, the demand no longer appears for the column.
        assertTrue(LayerGenerationManager.demandedLayers(host.level, new ChunkPos(0, 0)).isEmpty());
        assertTrue(resident.isRuntimePublished());
        // The resident uses the live column's section object itself, as assertSame shows, rather
        // than a separate section.
        assertSame(column.getSection(1), resident.lightScanSection());
        assertEquals(column.isLightCorrect(), resident.hasAuthoritativeLight());
        assertSame(resident, repository.getIfLoaded(cube).orElseThrow());
        assertNull(repository.getReferencedResidentOrNull(cube), "no player's view holds it");
        // Decoration is ready only with a resident given and only for a cube whose band is done;
        // cube (9, 1, 9) was never demanded.
        assertTrue(manager.isCubeDecorationReadyForDelivery(cube, resident));
        assertFalse(manager.isCubeDecorationReadyForDelivery(cube, null));
        assertFalse(manager.isCubeDecorationReadyForDelivery(CubePos.of(9, 1, 9), resident));
        assertTrue(manager.demandCube(CubePos.of(0, 3, 0)).isDone(), "a READY band is served at once");

        // close() detaches the manager from the level, and any demand made afterwards completes
        // with a CancellationException.
        manager.close();
        assertNull(LayerGenerationManager.getIfPresentOrNull(host.level));
        assertThrows(CancellationException.class, () -> manager.demandCube(CubePos.of(5, 1, 5)).join());
    }

    @Test
    void quarantinedBandsFailAndWithdrawnDemandIsDropped() {
        CubicHost host = deferredHost();
        ServerLevel level = host.level;
        LayerGenerationManager manager = LayerGenerationManager.getOrCreate(level);
        Layer layer = ((LayeredChunkGenerator) level.getChunkSource().getGenerator()).layers().getFirst();
        LevelChunk column = (LevelChunk) level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true);
        // Quarantining the layer in column (0, 0) makes that column's band refuse to generate.
        state(column).quarantine(layer, layer.generationFingerprint(level.registryAccess()));
        CompletableFuture<Void> blocked = manager.demandCube(CubePos.of(0, 1, 0));
        manager.tick();
        // The demand fails on the next tick, with an IllegalStateException as the cause.
        CompletionException failure = assertThrows(CompletionException.class, blocked::join);
        assertInstanceOf(IllegalStateException.class, failure.getCause());

        CompletableFuture<Void> withdrawn = manager.demandCube(CubePos.of(8, 1, 0));
        // Cancelling the future withdraws the demand; runAllTasks lets the server thread apply
        // that change.
        withdrawn.cancel(false);
        level.getServer().runAllTasks();
        assertTrue(LayerGenerationManager.demandedLayers(level, new ChunkPos(8, 0)).isEmpty());
        // So is a demand made and cancelled off the server thread.
        CompletableFuture<Void> elsewhere = CompletableFuture.supplyAsync(() -> manager.demandCube(CubePos.of(16, 1, 0))).join();
        level.getServer().runAllTasks();
        assertFalse(LayerGenerationManager.demandedLayers(level, new ChunkPos(16, 0)).isEmpty());
        elsewhere.cancel(false);
        level.getServer().runAllTasks();
        assertTrue(LayerGenerationManager.demandedLayers(level, new ChunkPos(16, 0)).isEmpty());

        // A player's sender blocks a refused cube after its first failure and does not prepare it again.
        CubeSender sender = CubicHost.sender(host.join(8, 24, 8, CubeWithLightV2Payload.TYPE));
        CubePos refused = CubePos.of(0, 1, 0);
        host.tickUntil(() -> {
            manager.tick();
            return sender.debugCubeState(refused).failureBlocked();
        });
        // Twenty more ticks show the blocked cube is not queued or prepared again.
        for (int i = 0; i < 20; i++) {
            manager.tick();
            host.tick();
        }
        assertFalse(sender.debugCubeState(refused).pending() || sender.debugCubeState(refused).preparing());
        manager.close();
    }

    @Test
    void aBandFinishedOnAWorkerThreadIsSettledOnTheServerThread() {
        // This host is not in deferred mode; the manager is built directly around a backend the
        // test controls.
        ServerLevel level = new CubicHost().level;
        CompletableFuture<GenerationResult> generation = new CompletableFuture<>();
        LayerGenerationManager manager = new LayerGenerationManager(level,
                (LayeredChunkGenerator) level.getChunkSource().getGenerator(), new WorkerBackend(generation));
        List<Thread> settledOn = new ArrayList<>();
        // Records the thread on which the demand's future completes.
        manager.demandCube(CubePos.of(0, 1, 0)).whenComplete((ignored, failure) -> settledOn.add(Thread.currentThread()));
        manager.tick();
        // The band finishes on another thread, but the demand completes only when runAllTasks runs
        // on the calling test thread.
        CompletableFuture.runAsync(() -> generation.complete(GenerationResult.READY)).join();
        level.getServer().runAllTasks();
        assertEquals(List.of(Thread.currentThread()), settledOn);
    }

    @Test
    void onlyCubicLevelsInDeferredModeGetAManager() {
        ServerLevel level = new CubicHost().level;
        // Outside deferred mode getOrCreate throws, while demandedLayers still answers with an
        // empty set.
        assertThrows(IllegalStateException.class, () -> LayerGenerationManager.getOrCreate(level));
        assertTrue(LayerGenerationManager.demandedLayers(level, new ChunkPos(0, 0)).isEmpty());
    }

    @Test
    void bandWorkPlansItsSquareWritesOnlyWhereAllowedAndStopsWaitingForRelight() {
        // The plan for column (0, 0) covers a 21 × 21 square of radius 10. The required status
        // drops with distance: CARVERS at the centre and at (2, -2), BIOMES at (3, 0), and
        // STRUCTURE_STARTS at the corner (-10, 10).
        Map<Long, ChunkStatus> plan = DeferredLayerGenerationBackend.dependencyPlan(0, 0);
        assertEquals(21 * 21, plan.size());
        assertEquals(ChunkStatus.CARVERS, plan.get(ChunkPos.pack(0, 0)));
        assertEquals(ChunkStatus.CARVERS, plan.get(ChunkPos.pack(2, -2)), "the work square feeds feature origins");
        assertEquals(ChunkStatus.BIOMES, plan.get(ChunkPos.pack(3, 0)));
        assertEquals(ChunkStatus.STRUCTURE_STARTS, plan.get(ChunkPos.pack(-10, 10)));
        // At x = -1,875,000 only that column and the 10 to its east remain, so 11 × 21.
        assertEquals(11 * 21, DeferredLayerGenerationBackend.dependencyPlan(-1_875_000, 0).size(), "clipped at the rim");

        // At FEATURES, writing is allowed if either flag is true; at FULL it is refused even with
        // both flags true.
        assertTrue(DeferredLayerGenerationBackend.postProcessingWritable(ChunkStatus.FEATURES, true, false));
        assertTrue(DeferredLayerGenerationBackend.postProcessingWritable(ChunkStatus.FEATURES, false, true));
        assertFalse(DeferredLayerGenerationBackend.postProcessingWritable(ChunkStatus.FEATURES, false, false));
        assertFalse(DeferredLayerGenerationBackend.postProcessingWritable(ChunkStatus.FULL, true, true));

        // Null, failed and completed futures all count as not pending; one incomplete future makes
        // the answer false.
        List<Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>>> futures = new ArrayList<>();
        futures.add(Pair.of(ChunkStatus.BIOMES, null));
        futures.add(Pair.of(ChunkStatus.NOISE, CompletableFuture.failedFuture(new IllegalStateException())));
        futures.add(Pair.of(ChunkStatus.SURFACE, CompletableFuture.completedFuture(null)));
        assertTrue(DeferredLayerGenerationBackend.hasNoPendingGenerationFuture(futures));
        futures.add(Pair.of(ChunkStatus.CARVERS, new CompletableFuture<>()));
        assertFalse(DeferredLayerGenerationBackend.hasNoPendingGenerationFuture(futures));

        // With the wait started at 100, it expires once the elapsed time reaches the abandon time;
        // one nanosecond less is not enough.
        long abandon = DeferredLayerGenerationBackend.QUIESCE_RELIGHT_ABANDON_NANOS;
        assertFalse(DeferredLayerGenerationBackend.relightWaitExpired(100L, 100L + abandon - 1L));
        assertTrue(DeferredLayerGenerationBackend.relightWaitExpired(100L, 100L + abandon));
        assertTrue(DeferredGenerationSupport.needsRelight(false, false), "an unchanged neighbour whose light is not correct");
        // With the second argument true, no relight is needed.
        assertFalse(DeferredGenerationSupport.needsRelight(false, true));
    }

    @Test
    void mergedBlockEntitiesFollowTheReplacedStates() {
        ServerLevel level = new CubicHost().level;
        WovenLevelChunk live = (WovenLevelChunk) level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true);
        BlockState entityChest = new EntityChest().defaultBlockState();
        // Both copies are made from section 0, so editing them leaves the live column's blocks
        // unchanged.
        LevelChunkSection previous = live.getSection(0).copy();
        LevelChunkSection replacement = previous.copy();
        List<BlockPos> removed = new ArrayList<>();
        BlockPos kept = new BlockPos(1, 1, 1);
        BlockPos replaced = new BlockPos(2, 1, 1);
        BlockPos pendingOnly = new BlockPos(3, 1, 1);
        BlockPos above = new BlockPos(4, 20, 1);
        // In the previous section all three positions hold the entity chest. The replacement keeps
        // it at kept, puts stone at replaced and air at pendingOnly.
        for (BlockPos pos : List.of(kept, replaced, pendingOnly)) previous.setBlockState(pos.getX(), 1, 1, entityChest, false);
        replacement.setBlockState(1, 1, 1, entityChest, false);
        replacement.setBlockState(2, 1, 1, Blocks.STONE.defaultBlockState(), false);
        replacement.setBlockState(3, 1, 1, Blocks.AIR.defaultBlockState(), false);
        // Live block entities exist at kept, replaced and above. pendingOnly has only the pending
        // NBT added below.
        for (BlockPos pos : List.of(kept, replaced, above)) live.setBlockEntity(new TrackedEntity(pos, entityChest, removed));
        CompoundTag pending = new CompoundTag();
        pending.putInt("x", 3);
        pending.putInt("y", 1);
        pending.putInt("z", 1);
        live.setBlockEntityNbt(pending);

        DeferredLayerGenerationBackend.reconcileMergedBlockEntities(live, live.mc3$pendingBlockEntities(),
                previous, replacement, 0, 15);
        // kept still holds the chest and keeps its entity, and above, at y 20 outside section 0,
        // keeps its entity too. Only replaced's entity is removed.
        assertEquals(Set.of(kept, above), live.getBlockEntities().keySet());
        assertEquals(List.of(replaced), removed);
        // The pending NBT at pendingOnly is dropped because its state became air.
        assertTrue(live.mc3$pendingBlockEntities().isEmpty());
    }

    private static CubicHost deferredHost() {
        CubicHost.settings("generationMode=deferred_bands\n");
        DeferredLayerGenerationBackend.init();
        return new CubicHost();
    }

    private static BandGenerationState state(LevelChunk chunk) {
        return ((BandGenerationStateAccess) chunk).mc3$getBandGenerationState();
    }

    /** A backend whose one band generation completes when the test says, on whichever thread completes it. */
    private record WorkerBackend(CompletableFuture<GenerationResult> generation)
            implements LayerGenerationManager.GenerationBackend {
        @Override
        public boolean isBlocked(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        @Override
        public boolean isReady(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        @Override
        public CompletableFuture<GenerationResult> generate(ServerLevel level, LayerGenerationKey key) {
            // Every key gets the same future, so the test alone decides when and on which thread
            // generation finishes.
            return generation;
        }

        @Override
        public boolean isContended(ServerLevel level, LayerGenerationKey key) {
            return false;
        }

        @Override
        public boolean isColumnLoaded(ServerLevel level, LayerGenerationKey key) {
            return true;
        }

        @Override
        public CompletableFuture<?> probeColumn(ServerLevel level, LayerGenerationKey key) {
            return null;
        }

        @Override
        public void tick(ServerLevel level) {
        }

        @Override
        public void quiesceForSave(ServerLevel level) {
        }

        @Override
        public void close(ServerLevel level) {
        }
    }

    /**
     * A block that is an EntityBlock but creates no entity itself; the test places TrackedEntity
     * instances by hand.
     */
    private static final class EntityChest extends Block implements EntityBlock {
        EntityChest() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return null;
        }
    }

    /**
     * A block entity that records each setRemoved call in a shared list, so the test can see which
     * entities the merge removed.
     */
    private static final class TrackedEntity extends BlockEntity {
        private final List<BlockPos> removed;

        TrackedEntity(BlockPos pos, BlockState state, List<BlockPos> removed) {
            super(null, pos, state);
            this.removed = removed;
        }

        @Override
        public void setRemoved() {
            removed.add(getBlockPos());
        }
    }
}
