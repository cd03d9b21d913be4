/*
 * Generates one configured vertical layer of a chunk column by running the biomes, noise, surface,
 * carvers and features steps on detached copies, then merging each result into the live chunks on
 * the server thread. generate() claims a square of columns, loads it with a ticket, and starts a
 * chain of callbacks: acquire dependency holders, wait for them to settle, copy read templates,
 * run terrain off-thread, merge, decorate, replay post-processing, relight, and finally mark the
 * centre FULL. Every callback returns to the server thread and re-checks that the job is active
 * and still demanded. Server-thread work goes through a shared queue that tick() drains under a
 * stage and time budget. The shared reservations, quarantine cache and demand ticks tie concurrent
 * jobs together, and fail() chooses between deferring for relight, quarantining, and plain
 * cleanup.
 */
package dev.mc3.server;

import com.mojang.datafixers.util.Pair;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposureCache;
import dev.mc3.mixin.server.ChunkAccessPendingBlockEntityAccessor;
import dev.mc3.mixin.server.ThreadedLevelLightEngineAccessor;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.SparseHeightmapPrimer;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortListIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

/**
 * Advances one configured layer of a chunk column through the vanilla generation steps. Heavy steps
 * run on detached copies off the server thread; their results are merged back on the server thread in
 * small, bounded stages.
 */
public final class DeferredLayerGenerationBackend implements LayerGenerationManager.GenerationBackend {
    /**
     * tick() stops after this many queued stages even when the time budget is not used up; stages
     * of cleaned jobs still count toward the limit.
     */
    private static final int MAX_MAIN_THREAD_STAGES_PER_TICK = 16;
    /**
     * 4 ms of wall time per tick. The deadline is checked only after a stage finishes, so one slow
     * stage can overrun it.
     */
    private static final long MAIN_THREAD_BUDGET_NANOS = 4_000_000L;
    /**
     * 30 s into a shutdown relight drain, a warning is logged once. The drain keeps waiting after
     * the warning.
     */
    private static final long QUIESCE_RELIGHT_BUDGET_NANOS = 30_000_000_000L;
    /**
     * 120 s after a shutdown relight drain starts, relightWaitExpired() turns true and the wait is
     * abandoned. The time spent running reset stages counts toward this limit.
     */
    static final long QUIESCE_RELIGHT_ABANDON_NANOS = 120_000_000_000L;
    /**
     * The number of one-tick waits for dependency futures to settle before the job gives up with
     * RETRY.
     */
    private static final int MAX_READ_TEMPLATE_WAIT_TICKS = 200;
    /**
     * Columns changed by this job are widened by this many columns on each horizontal side when
     * the relight set is built.
     */
    private static final int RELIGHT_HORIZONTAL_HALO = 1;

    /**
     * The vanilla step objects give, for each step, the status needed at each chessboard distance
     * (directDependencies) and how far features may write (blockStateWriteRadius).
     */
    private static final ChunkStep BIOMES_STEP =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.BIOMES);
    private static final ChunkStep NOISE_STEP =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.NOISE);
    private static final ChunkStep SURFACE_STEP =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.SURFACE);
    private static final ChunkStep CARVERS_STEP =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.CARVERS);
    private static final ChunkStep FEATURES_STEP =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FEATURES);

    /**
     * Feature origins lie within this radius of the requested column. A negative write radius is
     * clamped to zero.
     */
    static final int FEATURE_ORIGIN_RADIUS =
            Math.max(0, FEATURES_STEP.blockStateWriteRadius());
    /**
     * Origins at the edge of the origin square can write up to FEATURE_ORIGIN_RADIUS further out,
     * so the work square needs twice that radius. If the write radius were 1, origins would form a
     * 3×3 square and the work square a 5×5 square.
     */
    static final int FULL_RADIUS = FEATURE_ORIGIN_RADIUS * 2;
    /**
     * Any work column may itself need neighbours at the largest direct-dependency radius of the
     * five steps, so the holder cache spans the work square plus that radius.
     */
    static final int DEPENDENCY_RADIUS = FULL_RADIUS + Math.max(
            Math.max(directRadius(BIOMES_STEP), directRadius(NOISE_STEP)),
            Math.max(directRadius(SURFACE_STEP), Math.max(directRadius(CARVERS_STEP), directRadius(FEATURES_STEP))));

    /**
     * All six types are primed before features run, so that feature placement sees heightmaps for
     * every column in the work square.
     */
    private static final EnumSet<Heightmap.Types> ALL_HEIGHTMAPS = EnumSet.of(
            Heightmap.Types.OCEAN_FLOOR_WG,
            Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    /**
     * The ticket types are registered when this holder class is first initialised, which the
     * language delays until one of its fields is first read.
     */
    private static final class Tickets {
        static final TicketType GENERATION = Registry.register(BuiltInRegistries.TICKET_TYPE,
                Identifier.fromNamespaceAndPath("mc3",
                        "deferred_layer_generation"), new TicketType(0L, 2));

        static final TicketType PROBE = Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.fromNamespaceAndPath("mc3",
                "deferred_layer_probe"), new TicketType(0L, 2));
    }

    /** Forces registration of both ticket types. */
    public static void init() {
        // Reading the fields forces the holder class to initialise, so registration happens when
        // init() is called rather than on first ticket use.
        Objects.requireNonNull(Tickets.GENERATION);
        Objects.requireNonNull(Tickets.PROBE);
    }

    private final ServerLevel level;
    private final LayeredChunkGenerator generator;
    private final Map<LayerGenerationManager.LayerKey, LayerSpec> layers;
    /**
     * Packed column keys reserved by active jobs: each job's work square plus a one-column ring. A
     * new claim that overlaps any of them is refused, and isContended() answers from this set.
     */
    private final LongSet reservations = new LongOpenHashSet();
    /**
     * Keys seen as quarantined, either from persisted band state or from failures here. Nothing in
     * this class removes entries, so a key stays blocked for the life of this backend.
     */
    private final Set<LayerGenerationManager.LayerGenerationKey> quarantinedKeys = new HashSet<>();
    /**
     * Jobs from a successful claim until cleanup(). Loops copy this set first because cleanup()
     * removes from it.
     */
    private final Set<Job> activeJobs = new HashSet<>();
    /**
     * FIFO of server-thread work. tick() polls from the front, while shutdown drains pull out one
     * job's stages with pollStage() and leave the order of the rest unchanged.
     */
    private final ArrayDeque<ServerStage> serverStages = new ArrayDeque<>();
    /**
     * The game tick at which demand for each key was last seen; isDemandedWithinGrace() measures
     * the grace period from it. cleanup() removes the job's entry.
     */
    private final Map<LayerGenerationManager.LayerGenerationKey, Long> lastDemandTicks = new HashMap<>();
    private boolean closed;
    /**
     * A game-time snapshot refreshed in tick(). It is used both for demand grace and for the
     * not-before tick of template waits.
     */
    private long currentTick;

    /** Resolves immutable layer specifications once. */
    public DeferredLayerGenerationBackend(final ServerLevel level, final LayeredChunkGenerator generator) {
        this.level = Objects.requireNonNull(level, "level");
        this.generator = Objects.requireNonNull(generator, "generator");
        // Chunk holders, tickets and band state all come from this level, so a generator taken
        // from another level is rejected up front.
        if (level.getChunkSource().getGenerator() != generator) {
            throw new IllegalArgumentException("Layer generator does not belong to the supplied level");
        }
        final Map<LayerGenerationManager.LayerKey, LayerSpec> indexed = new HashMap<>();
        // The index i is the layer's position in generator.layers(); selectLayers(new int[]
        // {index}) later limits generation to this single layer.
        for (int i = 0; i < generator.layers().size(); i++) {
            final Layer layer = generator.layers().get(i);
            final LayerGenerationManager.LayerKey key = LayerGenerationManager.LayerKey.of(layer);
            // Progress is stored per layer and fingerprint, so a layer whose generation inputs
            // change gets a new fingerprint and its own status track.
            final LayerSpec previous = indexed.put(key, new LayerSpec(i, layer, layer.generationFingerprint(level.registryAccess())));
            if (previous != null) throw new IllegalArgumentException("Duplicate configured layer range " + key);
        }
        this.layers = Map.copyOf(indexed);
        // Seeded from game time so that demand-grace checks made before the first tick() compare
        // against a real tick.
        this.currentTick = level.getGameTime();
    }

    @Override
    public boolean isBlocked(final ServerLevel level, final LayerGenerationManager.LayerGenerationKey key) {
        // Calls made from another thread or for another level answer "not blocked" instead of
        // throwing. The real check happens again on the server thread.
        if (level != this.level || !level.getServer().isSameThread()) return false;
        // A cache hit skips the chunk lookup; once a key is in the cache it is blocked for good.
        if (quarantinedKeys.contains(key)) return true;
        final LayerSpec layer = layers.get(key.layer());
        if (layer == null) return false;
        // getChunkNow returns only columns that are already loaded at FULL, so an unloaded column
        // is reported as not blocked.
        final LevelChunk chunk = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
        if (chunk == null) return false;
        final BandGenerationState state = bandState(chunk);
        // A quarantine found in persisted band state is copied into the in-memory cache, so later
        // checks for this key skip the lookup.
        if (state != null && state.isQuarantined(layer.layer(), layer.fingerprint())) {
            quarantinedKeys.add(key);
            return true;
        }
        return false;
    }

    @Override
    public boolean isReady(final ServerLevel level, final LayerGenerationManager.LayerGenerationKey key) {
        // A blocked key is never reported ready, even if its band state says FULL.
        if (level != this.level || !level.getServer().isSameThread() || isBlocked(level, key)) return false;
        final LayerSpec layer = layers.get(key.layer());
        if (layer == null) return false;
        final LevelChunk chunk = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
        if (chunk == null) return false;
        final BandGenerationState state = bandState(chunk);
        // Ready means the loaded column's band state for this layer and fingerprint is at FULL or
        // later; a missing band state counts as not ready.
        return state != null && state.isOrAfter(layer.layer(), layer.fingerprint(), ChunkStatus.FULL);
    }

    @Override
    public CompletionStage<LayerGenerationManager.GenerationResult> generate(final ServerLevel level,
                                                                            final LayerGenerationManager.LayerGenerationKey key) {
        // A key from another level gets an already-failed future instead of an exception.
        if (level != this.level) return CompletableFuture.failedFuture(new IllegalArgumentException("Generation key belongs to another level"));
        // Calls from other threads are posted to the server thread; the returned future completes
        // later from there. On the server thread itself, all checks and the claim run before this
        // method returns.
        if (!level.getServer().isSameThread()) {
            final CompletableFuture<LayerGenerationManager.GenerationResult> marshalled = new CompletableFuture<>();
            level.getServer().execute(() -> generateOnServerThread(key, marshalled));
            return marshalled;
        }
        final CompletableFuture<LayerGenerationManager.GenerationResult> result = new CompletableFuture<>();
        generateOnServerThread(key, result);
        return result;
    }

    @Override
    public boolean isContended(final ServerLevel level, final LayerGenerationManager.LayerGenerationKey key) {
        if (level != this.level || !level.getServer().isSameThread()) return false;
        if (reservations.isEmpty()) return false;
        // The radius matches the reserved square built in claim(), so a true answer means a claim
        // for this key would currently be refused with CONTENTION.
        return DeferredGenerationSupport.overlapsSquare(
                reservations, key.chunkX(), key.chunkZ(), FULL_RADIUS + 1);
    }

    @Override
    public boolean isColumnLoaded(final ServerLevel level, final LayerGenerationManager.LayerGenerationKey key) {
        if (level != this.level || !level.getServer().isSameThread()) return false;
        return level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ()) != null;
    }

    @Override
    public CompletionStage<?> probeColumn(final ServerLevel level,
                                          final LayerGenerationManager.LayerGenerationKey key) {
        // Returns null rather than a future when the level differs, the backend is closed, or the
        // call is off-thread; callers must handle null.
        if (level != this.level || closed || !level.getServer().isSameThread()) return null;
        final ChunkPos pos = new ChunkPos(key.chunkX(), key.chunkZ());
        final ServerChunkCache chunks = level.getChunkSource();
        final CompletableFuture<Object> settled = new CompletableFuture<>();
        final CompletableFuture<?> loading;
        try {
            // A radius-0 ticket loads just this column. The ticket is held only until loading
            // settles, so the probe does not keep the column loaded.
            loading = chunks.addTicketAndLoadWithRadius(Tickets.PROBE, pos, 0);
        } catch (final Throwable failure) {
            // The ticket is removed even when the add call throws, in case the add took effect
            // before the throw.
            releaseProbeTicket(key, pos);
            return CompletableFuture.failedFuture(failure);
        }
        // Release and completion both run on the server thread, and settled completes only after
        // the ticket has been removed.
        loading.whenComplete((loaded, failure) -> this.level.getServer().execute(() -> {
            releaseProbeTicket(key, pos);
            if (failure != null) settled.completeExceptionally(failure);
            else settled.complete(loaded);
        }));
        return settled;
    }

    private void releaseProbeTicket(final LayerGenerationManager.LayerGenerationKey key, final ChunkPos pos) {
        try {
            // A failed removal is logged and not rethrown, so the probe future still settles.
            level.getChunkSource().removeTicketWithRadius(Tickets.PROBE, pos, 0);
        } catch (final Throwable releaseFailure) {
            Mc3.LOGGER.error("Failed to release deferred readiness-probe ticket for {}", key, releaseFailure);
        }
    }

    private void generateOnServerThread(final LayerGenerationManager.LayerGenerationKey key,
                                        final CompletableFuture<LayerGenerationManager.GenerationResult> result) {
        // Checks run in a fixed order: closed fails the job, blocked or unknown layer gives RETRY,
        // already generated gives READY, and only after these is anything claimed or loaded.
        if (closed) {
            result.completeExceptionally(new CancellationException("Deferred layer generator is closed"));
            return;
        }
        if (isBlocked(level, key)) {
            result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        final LayerSpec layer = layers.get(key.layer());
        if (layer == null) {
            result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        if (isReady(level, key)) {
            result.complete(LayerGenerationManager.GenerationResult.READY);
            return;
        }
        final ChunkPos ticketCentre;
        try {
            // An IllegalArgumentException while computing the ticket centre fails the result
            // before any claim is made, so there is nothing to release.
            ticketCentre = DeferredGenerationSupport.inwardShiftedSquareCentre(
                    key.chunkX(), key.chunkZ(), FULL_RADIUS);
        } catch (final IllegalArgumentException invalidCentre) {
            result.completeExceptionally(invalidCentre);
            return;
        }
        final Claim claim = claim(key);
        // A refused claim allocates nothing and reserves nothing; the caller gets CONTENTION and
        // may try again later.
        if (claim == null) {
            result.complete(LayerGenerationManager.GenerationResult.CONTENTION);
            return;
        }

        final Job job = new Job(key, layer, claim.claimed(), claim.reserved(), ticketCentre, result);
        activeJobs.add(job);
        // Recording demand now starts the grace window from the job's start, even if demand is
        // lost before the first check.
        lastDemandTicks.put(key, currentTick);
        final ServerChunkCache chunks = level.getChunkSource();
        try {
            // The flag is set before the ticket is added, so cleanup() after a throw from the add
            // still tries to remove the ticket.
            job.ticketOwned = true;
            final CompletableFuture<?> loading = chunks.addTicketAndLoadWithRadius(
                    Tickets.GENERATION, job.ticketCentre, FULL_RADIUS);
            // Load callbacks can run on any thread; the follow-up work is posted back to the
            // server thread.
            loading.whenComplete((loaded, failure) -> level.getServer().execute(
                    () -> afterLoad(job, loaded, failure)));
        } catch (final Throwable failure) {
            fail(job, failure);
        }
    }

    /** Bounds both the number of queued stages run and the elapsed wall time per tick. */
    @Override
    public void tick(final ServerLevel level) {
        if (level != this.level || closed || !level.getServer().isSameThread()) return;
        // The tick is updated before cancellation so that grace checks use this tick's time.
        currentTick = level.getGameTime();
        cancelUndemandedJobs();
        // While jobs are active, the light engine is asked to schedule pending updates every tick,
        // because relight completions depend on it making progress.
        schedulePendingLightWork(!activeJobs.isEmpty(),
                () -> level.getChunkSource().getLightEngine().tryScheduleUpdate());

        final long deadline = System.nanoTime() + MAIN_THREAD_BUDGET_NANOS;
        int processed = 0;
        // Example: sixteen 0.1 ms stages end the loop at the count limit, while a single 5 ms
        // stage ends it after one stage because the deadline has passed.
        while (processed < MAX_MAIN_THREAD_STAGES_PER_TICK) {
            final ServerStage stage = serverStages.pollFirst();
            if (stage == null) return;
            // Stages left behind by cleaned jobs are dropped without running.
            if (!stage.job.cleaned) {
                final long started = Mc3Profiling.begin();
                try {
                    stage.action.run();
                } catch (final Throwable failure) {
                    // A throwing stage is routed through fail(), which may quarantine or defer
                    // instead of simply cleaning up.
                    fail(stage.job, failure);
                } finally {
                    Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DEFERRED_STAGE, started, 1L, stage.job.key);
                }
            }
            processed++;
            if (System.nanoTime() >= deadline) return;
        }
    }

    private void cancelUndemandedJobs() {
        // Iterates over a copy because cleanup() removes the job from activeJobs.
        for (final Job job : List.copyOf(activeJobs)) {
            // Whether live writes are under way is passed to the support check, so a job in the
            // middle of decoration or relight is treated differently from one that has not touched
            // live chunks.
            final boolean liveWorkStarted = job.liveDecorationStarted || job.liveRelightStarted;
            if (!DeferredGenerationSupport.shouldCancelForLostDemand(
                    isDemandedWithinGrace(job.key), liveWorkStarted)) {
                continue;
            }
            cleanup(job);
            // cleanup() runs before the result completes, so any caller reacting to RETRY finds
            // the reservation already released.
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
        }
    }

    /** Nudges the light engine while any job is active. */
    static void schedulePendingLightWork(final boolean hasActiveJobs, final Runnable scheduleUpdate) {
        if (hasActiveJobs) scheduleUpdate.run();
    }

    @Override
    public void quiesceForSave(@Nullable final ServerLevel level) {
        // Cancels the running jobs but leaves the backend open, so generation can resume after the
        // save.
        if (level != this.level || closed) return;
        cancelActiveJobs("Synchronous world save interrupted deferred layer generation");
    }

    @Override
    public void close(@Nullable final ServerLevel level) {
        if (level != this.level || closed) return;
        // closed is set only after cancellation because the drains run queued stages, and
        // enqueue() would fail any job that queues its next stage once closed is set.
        cancelActiveJobs("Level unloaded during deferred layer generation");
        closed = true;
        // After cancellation, any remaining stages belong to cleaned jobs or could not be queued
        // again anyway.
        serverStages.clear();
    }

    private void cancelActiveJobs(final String reason) {
        final CancellationException cancellation = new CancellationException(reason);
        for (final Job job : List.copyOf(activeJobs)) {
            // A job in the middle of decoration is first driven to a safe point. If the drain gets
            // there, the job takes the same path as any other job below: drain relight if started,
            // then cancel.
            if (job.liveDecorationStarted && !drainFeatureClosure(job)) {
                final List<ChunkWork> work = job.decorationWork;
                if (!job.cleaned) {
                    // The drain did not reach a safe boundary; partially written bands are quarantined.
                    final IllegalStateException unsafeCancellation = new IllegalStateException(
                            "Deferred feature closure could not reach a safe save boundary within 1000000 stages / 30000000000ns",
                            cancellation);
                    // When the work area is known, every incomplete band in it is quarantined;
                    // without it, the job simply fails.
                    if (work != null) quarantineAfterPartialFeature(job, work, unsafeCancellation);
                    else fail(job, unsafeCancellation);
                }
            } else {
                // Relight is drained before cancelling so that columns are not released while
                // light work posted for them is still pending.
                if (job.liveRelightStarted) drainRelight(job);
                if (!job.cleaned) fail(job, cancellation);
            }
        }
        // Jobs whose relight failure is deferred stay active, so only stages of cleaned jobs are
        // removed here.
        serverStages.removeIf(stage -> stage.job.cleaned);
    }

    private boolean drainFeatureClosure(final Job job) {
        // Runs this job's own queued stages one at a time, ahead of other jobs, while the job is
        // active and mid-decoration. The support loop applies the stage and time limits.
        return DeferredGenerationSupport.drainFeatureClosureToSafePoint(
                () -> !job.cleaned && job.liveDecorationStarted,
                () -> {
                    final ServerStage stage = pollStage(job);
                    // No queued stage means the closure cannot advance any further; false reports
                    // that to the support loop.
                    if (stage == null) return false;
                    final long started = Mc3Profiling.begin();
                    try {
                        stage.action.run();
                    } catch (final Throwable failure) {
                        fail(job, failure);
                        // A failing stage still counts as progress, because fail() has already
                        // moved the job to quarantine or cleanup.
                        return true;
                    } finally {
                        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DEFERRED_STAGE,
                                started, 1L, job.key);
                    }
                    return true;
                },
                System::nanoTime);
    }

    /** Runs the job's relight reset stages and then waits for the light engine to finish propagation. */
    private void drainRelight(final Job job) {
        // The first phase runs queued reset stages until relightCompletion exists. The second
        // phase waits for the light engine, with the 120 s abandon limit measured from
        // drainStarted.
        final long drainStarted = System.nanoTime();
        final long warningDeadline = drainStarted + QUIESCE_RELIGHT_BUDGET_NANOS;
        boolean warned = false;
        while (!job.cleaned && job.liveRelightStarted && job.relightCompletion == null) {
            if (!warned && System.nanoTime() >= warningDeadline) {
                Mc3.LOGGER.warn(
                        "Deferred relight reset for {} exceeded {}ns during shutdown; retaining ownership and continuing to a safe boundary",
                        job.key, QUIESCE_RELIGHT_BUDGET_NANOS);
                warned = true;
            }
            final ServerStage stage = pollStage(job);
            // A job in relight with no queued stage and no completion cannot finish its reset;
            // deferring the failure sets relightCompletion, which ends this loop.
            if (stage == null) {
                deferFailureUntilRelightSettles(job, new IllegalStateException(
                        "Deferred relight for " + job.key + " lost its reset stage during shutdown"));
                continue;
            }
            final long started = Mc3Profiling.begin();
            try {
                stage.action.run();
            } catch (final Throwable failure) {
                fail(job, failure);
            } finally {
                Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DEFERRED_STAGE, started, 1L, job.key);
            }
        }
        if (job.cleaned || !job.liveRelightStarted) return;
        final CompletableFuture<Void> completion = Objects.requireNonNull(job.relightCompletion, "relight completion");
        final ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        while (!completion.isDone()) {
            final long now = System.nanoTime();
            if (!warned && now >= warningDeadline) {
                Mc3.LOGGER.warn(
                        "Deferred relight propagation for {} exceeded {}ns during shutdown; retaining ownership and continuing to a safe boundary",
                        job.key, QUIESCE_RELIGHT_BUDGET_NANOS);
                warned = true;
            }
            // Abandoning checks elapsed time from drain start, so time spent in the reset phase
            // shortens the wait here.
            if (relightWaitExpired(drainStarted, now)) {
                abandonStalledRelight(job);
                return;
            }
            // Nudges the light engine and parks for 100 µs, so the server thread keeps driving
            // light work while it waits instead of spinning.
            lightEngine.tryScheduleUpdate();
            LockSupport.parkNanos(100_000L);
        }
        Throwable completionFailure = null;
        try {
            // The future is already done here, so join() returns at once; a failure is captured so
            // it can be merged with any deferred relight failure.
            completion.join();
        } catch (final CompletionException failure) {
            completionFailure = failure;
        }
        // On success the relight state is cleared and the job stays active. The caller then
        // cancels it if it is not cleaned.
        final Throwable terminalFailure = clearRelightState(job, completionFailure);
        if (terminalFailure != null) fail(job, terminalFailure);
    }

    static boolean relightWaitExpired(final long startedNanos, final long nowNanos) {
        // The subtraction form keeps the comparison correct across System.nanoTime wraparound.
        // Example: started 0 and now 120_000_000_000 gives true; one nanosecond less gives false.
        return nowNanos - startedNanos >= QUIESCE_RELIGHT_ABANDON_NANOS;
    }

    /** Gives up on a stalled relight; affected columns stay marked for relight on the next load. */
    private void abandonStalledRelight(final Job job) {
        Mc3.LOGGER.error(
                "Deferred relight propagation for {} never settled within {}ns during shutdown; abandoning the wait and leaving affected columns marked for relight on next load",
                job.key, QUIESCE_RELIGHT_ABANDON_NANOS);
        // Only columns that are loaded and still flagged light-correct are touched. Clearing the
        // flag and marking them unsaved persists the need to relight them.
        job.relightChunks.forEach(column -> {
            final LevelChunk chunk = level.getChunkSource().getChunkNow(
                    ChunkPos.getX(column), ChunkPos.getZ(column));
            if (chunk != null && chunk.isLightCorrect()) {
                chunk.setLightCorrect(false);
                chunk.markUnsaved();
            }
        });
        final Throwable terminalFailure = clearRelightState(job,
                new IllegalStateException("Deferred relight for " + job.key + " did not settle during shutdown"));
        // The non-null failure passed in guarantees a non-null result, which the check asserts.
        fail(job, Objects.requireNonNull(terminalFailure, "deferred relight abandon failure"));
    }

    /** Stops ordered progress but waits for already-posted engine work before releasing ownership. */
    private void deferFailureUntilRelightSettles(final Job job, final Throwable failure) {
        // The first failure is kept and later ones are suppressed onto it. The identity check
        // avoids adding a throwable to itself, which Throwable.addSuppressed forbids.
        if (job.relightFailure == null) job.relightFailure = failure;
        else if (job.relightFailure != failure) job.relightFailure.addSuppressed(failure);
        // If completion already exists, its own callback will pick up relightFailure through
        // clearRelightState.
        if (job.relightCompletion != null) return;
        final List<CompletableFuture<ChunkAccess>> preparations = job.relightPreparations;
        // Otherwise the job waits on the initializeLight futures posted so far, possibly none, in
        // which case allOf completes at once. Example: a reset that fails after two of five
        // columns waits on just those two.
        final CompletableFuture<Void> completion = CompletableFuture.allOf(preparations == null
                ? new CompletableFuture<?>[0] : preparations.toArray(CompletableFuture<?>[]::new));
        job.relightCompletion = completion;
        completion.whenComplete((ignored, completionFailure) -> level.getServer().execute(() -> {
            // A job already cleaned, for example by cancelActiveJobs, is not failed a second time.
            if (!isActive(job)) return;
            final Throwable terminalFailure = clearRelightState(job, completionFailure);
            fail(job, Objects.requireNonNull(terminalFailure, "deferred relight failure"));
        }));
    }

    /** Clears all relight state in one place and returns the combined failure, if any. */
    private static @Nullable Throwable clearRelightState(final Job job,
                                                         final @Nullable Throwable completionFailure) {
        Throwable terminalFailure = job.relightFailure;
        // A CompletionException wrapper is replaced by its cause. Example: a deferred failure X
        // plus CompletionException(Y) returns X with Y suppressed; with no deferred failure it
        // returns Y.
        final Throwable unwrapped = completionFailure instanceof CompletionException
                && completionFailure.getCause() != null
                ? completionFailure.getCause() : completionFailure;
        if (terminalFailure == null) terminalFailure = unwrapped;
        else if (unwrapped != null && unwrapped != terminalFailure) terminalFailure.addSuppressed(unwrapped);
        // Clearing liveRelightStarted means a later fail() takes the plain cleanup path instead of
        // deferring again.
        job.liveRelightStarted = false;
        job.relightCompletion = null;
        job.relightPreparations = null;
        job.relightFailure = null;
        return terminalFailure;
    }

    /** Removes and returns the next queued stage of the given job, if any. */
    private @Nullable ServerStage pollStage(final Job job) {
        // A linear scan that removes only the first stage of this job, leaving the order of every
        // other stage as it was.
        final Iterator<ServerStage> iterator = serverStages.iterator();
        while (iterator.hasNext()) {
            final ServerStage stage = iterator.next();
            if (stage.job == job) {
                iterator.remove();
                return stage;
            }
        }
        return null;
    }

    private void enqueue(final Job job, final Runnable action) {
        // fail() does nothing for a cleaned job, so this only matters when the backend closed
        // while the job was still active; the job is then failed instead of queued.
        if (closed || job.cleaned) {
            fail(job, new CancellationException("Deferred layer generation was cancelled"));
            return;
        }
        serverStages.addLast(new ServerStage(job, action));
    }

    private void afterLoad(final Job job, @Nullable final Object loaded, @Nullable final Throwable failure) {
        // Every async callback starts with this check, because cleanup or close may have happened
        // while it was pending.
        if (!isActive(job)) return;
        if (isBlocked(level, job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        if (failure != null) {
            fail(job, failure);
            return;
        }
        // The ticket load may yield a ChunkResult; an unsuccessful one fails the job with its
        // error text.
        if (loaded instanceof final ChunkResult<?> result && !result.isSuccess()) {
            fail(job, new IllegalStateException("Deferred layer dependency load failed: " + result.getError()));
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        // Another path may have finished this key while the area loaded; READY is then reported
        // without generating anything.
        if (isReady(level, job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.READY);
            return;
        }

        try {
            // Dependency generation may still be running, so the next step waits for every
            // scheduled dependency task.
            final CompletableFuture<Void> dependencies = acquireDependencyCache(job);
            dependencies.whenComplete((ignored, dependencyFailure) -> level.getServer().execute(
                    () -> afterDependenciesReady(job, dependencyFailure)));
        } catch (final Throwable setupFailure) {
            fail(job, setupFailure);
        }
    }

    private void afterDependenciesReady(final Job job, @Nullable final Throwable failure) {
        if (!isActive(job)) return;
        if (failure != null) {
            fail(job, failure);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        try {
            // Verification turns a missing dependency into a clear exception before templates are
            // copied, since prepareReadTemplates assumes each one is present.
            verifyDependencyCache(job);
            // The first check is allowed in the current tick, and the wait counter starts at zero.
            scheduleReadTemplatePreparation(job, currentTick, 0);
        } catch (final Throwable setupFailure) {
            fail(job, setupFailure);
        }
    }

    /** Waits for the dependencies' pending generation futures before copying read templates. */
    private void scheduleReadTemplatePreparation(final Job job, final long notBeforeTick,
                                                 final int waitedTicks) {
        enqueue(job, () -> {
            // A stage polled before its tick is queued again at the back, so it can be polled
            // several times in one tick, each time counting against the per-tick stage limit.
            if (currentTick < notBeforeTick) {
                scheduleReadTemplatePreparation(job, notBeforeTick, waitedTicks);
                return;
            }
            if (!isDemandedWithinGrace(job.key)) {
                cleanup(job);
                job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
                return;
            }
            if (!dependenciesQuiescent(job)) {
                // Example: after 200 one-tick waits, the next unsettled check gives RETRY, so
                // there are at most 201 checks.
                if (waitedTicks >= MAX_READ_TEMPLATE_WAIT_TICKS) {
                    cleanup(job);
                    job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
                    return;
                }
                scheduleReadTemplatePreparation(job, currentTick + 1L, waitedTicks + 1);
                return;
            }
            // The copies are made on the server thread inside this stage; only the biome fills run
            // in the background.
            final CompletableFuture<Map<Long, ProtoChunk>> templates = prepareReadTemplates(job);
            templates.whenComplete((prepared, templateFailure) -> level.getServer().execute(
                    () -> afterReadTemplatesReady(job, prepared, templateFailure)));
        });
    }

    /** True only when every tracked generation future of every dependency has completed. */
    private boolean dependenciesQuiescent(final Job job) {
        for (final Long column : job.requiredDependencies.keySet()) {
            // Each holder comes from the job's cache, which covers every planned dependency
            // column.
            final GenerationChunkHolder holder = job.cache().get(ChunkPos.getX(column), ChunkPos.getZ(column));
            if (!hasNoPendingGenerationFuture(holder.getAllFutures())) return false;
        }
        return true;
    }

    /** Exceptionally completed futures count as settled. */
    static boolean hasNoPendingGenerationFuture(
            final List<Pair<ChunkStatus, @Nullable CompletableFuture<ChunkResult<ChunkAccess>>>> futures) {
        for (final Pair<ChunkStatus, @Nullable CompletableFuture<ChunkResult<ChunkAccess>>> entry : futures) {
            // A null future and a future that completed exceptionally both count as settled; only
            // a future still running blocks.
            if (entry.getSecond() != null && !entry.getSecond().isDone()) return false;
        }
        return true;
    }

    private void afterReadTemplatesReady(final Job job, @Nullable final Map<Long, ProtoChunk> templates,
                                         @Nullable final Throwable failure) {
        if (!isActive(job)) return;
        if (failure != null) {
            fail(job, failure);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        try {
            // Templates are stored before the work area is collected, because regions built later
            // read job.readTemplates.
            job.readTemplates = Map.copyOf(Objects.requireNonNull(templates, "read templates"));
            final List<ChunkWork> work = collectWorkArea(job);
            // A quarantined column anywhere in the work square stops the job before any live chunk
            // is changed.
            if (blockOnQuarantinedDependency(job, work)) {
                cleanup(job);
                job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
                return;
            }
            final ChunkWork centre = centre(work);
            // The centre may have reached FULL through another job while templates were prepared.
            if (currentStatus(centre, job.layer).isOrAfter(ChunkStatus.FULL)) {
                cleanup(job);
                job.result.complete(LayerGenerationManager.GenerationResult.READY);
                return;
            }
            // Starts at the first work column with an empty list of async terrain tasks.
            scheduleDetachedTerrainPreparation(job, work, new ArrayList<>(), 0);
        } catch (final Throwable setupFailure) {
            fail(job, setupFailure);
        }
    }

    /** Retains every vanilla holder for the full worldgen closure until cleanup releases it. */
    private CompletableFuture<Void> acquireDependencyCache(final Job job) {
        final ServerChunkCache chunks = level.getChunkSource();
        // The plan maps each required column to the latest status any step needs there.
        final Map<Long, ChunkStatus> required = dependencyPlan(job.key.chunkX(), job.key.chunkZ());
        final ChunkPos cacheCentre = DeferredGenerationSupport.inwardShiftedSquareCentre(
                job.key.chunkX(), job.key.chunkZ(), DEPENDENCY_RADIUS);
        // Each holder the factory acquires is recorded in references so that cleanup() can release
        // it; the cache is centred on a square of DEPENDENCY_RADIUS.
        job.cache = StaticCache2D.create(cacheCentre.x(), cacheCentre.z(), DEPENDENCY_RADIUS, (x, z) -> {
            final GenerationChunkHolder acquired = chunks.chunkMap.acquireGeneration(ChunkPos.pack(x, z));
            job.references.add(acquired);
            return acquired;
        });

        final List<CompletableFuture<?>> missing = new ArrayList<>();
        for (final Map.Entry<Long, ChunkStatus> dependency : required.entrySet()) {
            final int x = ChunkPos.getX(dependency.getKey());
            final int z = ChunkPos.getZ(dependency.getKey());
            final GenerationChunkHolder holder = job.cache().get(x, z);
            final ChunkStatus status = dependency.getValue();
            // Generation is scheduled only where the required status is not yet present. Columns
            // that already have it add no future.
            if (holder.getChunkIfPresentUnchecked(status) == null) {
                missing.add(holder.scheduleChunkGenerationTask(status, chunks.chunkMap));
            }
        }
        job.requiredDependencies = required;
        // With nothing missing, allOf of an empty array is already complete, so the next step is
        // posted at once.
        return CompletableFuture.allOf(missing.toArray(CompletableFuture[]::new));
    }

    private void verifyDependencyCache(final Job job) {
        for (final Map.Entry<Long, ChunkStatus> dependency : job.requiredDependencies.entrySet()) {
            final int x = ChunkPos.getX(dependency.getKey());
            final int z = ChunkPos.getZ(dependency.getKey());
            final ChunkStatus status = dependency.getValue();
            final GenerationChunkHolder holder = job.cache().get(x, z);
            // Every planned column must now hold its required status; a gap fails the job with the
            // column and status named.
            if (holder.getChunkIfPresentUnchecked(status) == null) {
                throw new IllegalStateException("Missing " + status.getName() + " dependency at "
                        + new ChunkPos(x, z));
            }
        }
    }

    /**
     * Takes a structure snapshot of every dependency and a layer-sized read template of each unclaimed
     * dependency at BIOMES or later, then refills the templates' biomes off-thread.
     */
    private CompletableFuture<Map<Long, ProtoChunk>> prepareReadTemplates(final Job job) {
        final Map<Long, ProtoChunk> templates = new HashMap<>();
        final Map<Long, ProtoChunk> structureTemplates = new HashMap<>();
        for (final Map.Entry<Long, ChunkStatus> dependency : job.requiredDependencies.entrySet()) {
            final long column = dependency.getKey();
            final int x = ChunkPos.getX(column);
            final int z = ChunkPos.getZ(column);
            final ChunkAccess source = Objects.requireNonNull(
                    job.cache().get(x, z).getChunkIfPresentUnchecked(dependency.getValue()),
                    "verified dependency " + new ChunkPos(x, z));
            // An imposter is unwrapped so that copies are taken from the underlying chunk.
            final ChunkAccess readable = source instanceof ImposterProtoChunk imposter
                    ? imposter.getWrapped() : source;
            // Every dependency gets a structure-only snapshot, which regions use for dependencies
            // needed below BIOMES.
            structureTemplates.put(column, WritableWorldGenRegion.copyForStructures(level, readable));
            // Only columns outside the claimed square that are at BIOMES or later get a layer read
            // template; claimed columns are read live through the regions.
            if (!job.claimed.contains(column) && !dependency.getValue().isBefore(ChunkStatus.BIOMES)) {
                templates.put(column, WritableWorldGenRegion.copyForReading(level, readable, job.layer.layer()));
            }
        }
        job.structureTemplates = Map.copyOf(structureTemplates);
        // No templates means no background work; an empty map completes at once.
        if (templates.isEmpty()) return CompletableFuture.completedFuture(Map.of());

        final RandomState randomState = level.getChunkSource().randomState();
        final List<CompletableFuture<Void>> fills = new ArrayList<>(templates.size());
        for (final ProtoChunk template : templates.values()) {
            // Each template is filled on its own background task; the result map is built only
            // after every fill has finished.
            fills.add(CompletableFuture.runAsync(
                    () -> fillReadTemplateBiomes(template, job.layer.layer(), randomState),
                    Util.backgroundExecutor().forName("mc3_deferred_biome_halo")));
        }
        return CompletableFuture.allOf(fills.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> Map.copyOf(templates));
    }

    private void fillReadTemplateBiomes(final ProtoChunk template, final Layer layer,
                                        final RandomState randomState) {
        final ChunkPos pos = template.getPos();
        // Example: a column at chunk x 3 starts at block x 48, which is quart x 12.
        final int quartX = QuartPos.fromBlock(pos.getMinBlockX());
        final int quartZ = QuartPos.fromBlock(pos.getMinBlockZ());
        final int firstSectionY = SectionPos.blockToSectionCoord(layer.minY());
        final int lastSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        // Biomes are refilled from noise only for the sections spanned by the layer's generated
        // slice, from minY to generationMaxY.
        for (int sectionY = firstSectionY; sectionY <= lastSectionY; sectionY++) {
            final int sectionIndex = template.getSectionIndexFromSectionY(sectionY);
            template.getSection(sectionIndex).fillBiomesFromNoise(
                    generator.getBiomeSource(), randomState.sampler(),
                    quartX, QuartPos.fromSection(sectionY), quartZ);
        }
        final ChunkStatus status = template.getPersistedStatus();
        // The status is only ever raised to BIOMES, never lowered.
        if (status.isBefore(ChunkStatus.BIOMES)) template.setPersistedStatus(ChunkStatus.BIOMES);
    }

    /** Merges the direct dependencies of the work square and of the feature origins by maximum status. */
    static Map<Long, ChunkStatus> dependencyPlan(final int centreX, final int centreZ) {
        final Map<Long, ChunkStatus> required = new HashMap<>();
        final DeferredGenerationSupport.BoundedSquare work =
                DeferredGenerationSupport.boundedSquare(centreX, centreZ, FULL_RADIUS);
        // The biomes, noise, surface and carvers requirements apply to every column of the work
        // square, since each work column runs those steps.
        for (int x = work.minX(); x <= work.maxX(); x++) {
            for (int z = work.minZ(); z <= work.maxZ(); z++) {
                addDirectRequirements(required, x, z, BIOMES_STEP);
                addDirectRequirements(required, x, z, NOISE_STEP);
                addDirectRequirements(required, x, z, SURFACE_STEP);
                addDirectRequirements(required, x, z, CARVERS_STEP);
            }
        }

        final DeferredGenerationSupport.BoundedSquare origins =
                DeferredGenerationSupport.boundedSquare(centreX, centreZ, FEATURE_ORIGIN_RADIUS);
        // Features requirements apply only around origins, because only origins run the features
        // step.
        for (int x = origins.minX(); x <= origins.maxX(); x++) {
            for (int z = origins.minZ(); z <= origins.maxZ(); z++) {
                addDirectRequirements(required, x, z, FEATURES_STEP);
            }
        }
        return Map.copyOf(required);
    }

    private static void addDirectRequirements(
            final Map<Long, ChunkStatus> required, final int centreX, final int centreZ, final ChunkStep step) {
        final int radius = directRadius(step);
        final DeferredGenerationSupport.BoundedSquare dependencies =
                DeferredGenerationSupport.boundedSquare(centreX, centreZ, radius);
        for (int x = dependencies.minX(); x <= dependencies.maxX(); x++) {
            for (int z = dependencies.minZ(); z <= dependencies.maxZ(); z++) {
                final int distance = Math.max(Math.abs(x - centreX), Math.abs(z - centreZ));
                final ChunkStatus status = step.directDependencies().get(distance);
                // When two requirements hit one column, the later status wins. A column needed at
                // BIOMES by one step and at NOISE by another keeps NOISE.
                required.merge(ChunkPos.pack(x, z), status,
                        (previous, candidate) -> candidate.isAfter(previous) ? candidate : previous);
            }
        }
    }

    private static int directRadius(final ChunkStep step) {
        // A step that needs only its own column has a list of one entry and radius 0.
        return step.directDependencies().size() - 1;
    }

    /** Inspects only the fixed work square around the requested column. */
    private List<ChunkWork> collectWorkArea(final Job job) {
        final DeferredGenerationSupport.BoundedSquare bounds =
                DeferredGenerationSupport.boundedSquare(job.key.chunkX(), job.key.chunkZ(), FULL_RADIUS);
        // The list is sized from the square's area; toIntExact fails rather than wrapping if the
        // area were too large for an int.
        final List<ChunkWork> work = new ArrayList<>(Math.toIntExact(bounds.area()));
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                final LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                // The ticket should have loaded every column at FULL, so a missing one fails the
                // job instead of being skipped.
                if (chunk == null) throw new IllegalStateException("Loading ticket did not produce FULL chunk " + new ChunkPos(x, z));
                final BandGenerationState state = bandState(chunk);
                if (state == null) throw new IllegalStateException("FULL chunk has no persisted MC3 band state: " + chunk.getPos());
                // initialStatus snapshots the band status at collection time; mergeTerrain later
                // compares against it to detect changes made by other jobs.
                work.add(new ChunkWork(chunk, state,
                        state.status(job.layer.layer(), job.layer.fingerprint()),
                        x == job.key.chunkX() && z == job.key.chunkZ()));
            }
        }
        return List.copyOf(work);
    }

    private boolean blockOnQuarantinedDependency(final Job job, final List<ChunkWork> work) {
        final Set<LayerGenerationManager.LayerGenerationKey> blockedDependencies = new HashSet<>();
        for (final ChunkWork chunk : work) {
            // Each quarantined column is cached as blocked, and so is the requesting key, so later
            // attempts return RETRY quickly.
            if (!chunk.state().isQuarantined(job.layer.layer(), job.layer.fingerprint())) continue;
            final LayerGenerationManager.LayerGenerationKey blocked = new LayerGenerationManager.LayerGenerationKey(
                    chunk.chunk().getPos().pack(), job.key.layer());
            blockedDependencies.add(blocked);
            quarantinedKeys.add(blocked);
        }
        if (blockedDependencies.isEmpty()) return false;
        quarantinedKeys.add(job.key);
        Mc3.LOGGER.error("Deferred generation for {} is blocked by quarantined dependencies {}; no terrain was mutated",
                job.key, blockedDependencies);
        return true;
    }

    /** Launches one column per stage while the CPU-heavy terrain steps run independently off-thread. */
    private void scheduleDetachedTerrainPreparation(final Job job, final List<ChunkWork> work,
                                                    final List<AsyncTerrainWork> asynchronous, final int index) {
        if (index >= work.size()) {
            // When every column has been visited, allOf over all launched tasks decides the next
            // step; with none launched it completes at once.
            final List<AsyncTerrainWork> prepared = List.copyOf(asynchronous);
            final CompletableFuture<?> terrain = CompletableFuture.allOf(prepared.stream()
                    .map(AsyncTerrainWork::future).toArray(CompletableFuture[]::new));
            terrain.whenComplete((ignored, terrainFailure) -> level.getServer().execute(
                    () -> afterDetachedTerrain(job, work, prepared, terrainFailure)));
            return;
        }
        enqueue(job, () -> {
            final ChunkWork chunk = work.get(index);
            // Only columns whose band is still before NOISE get detached terrain; the rest are
            // already past this step.
            if (chunk.initialStatus().isBefore(ChunkStatus.NOISE)) {
                asynchronous.add(prepareDetachedTerrainChunk(job, chunk));
            }
            scheduleDetachedTerrainPreparation(job, work, asynchronous, index + 1);
        });
    }

    private AsyncTerrainWork prepareDetachedTerrainChunk(final Job job, final ChunkWork chunk) {
        // The noise copy starts with the generated slice cleared to air, so fillFromNoise writes
        // into an empty slice.
        final ProtoChunk detached = detachedNoiseCopy(chunk.chunk(), job.layer.layer());
        // Both regions are built here on the server thread with no writable columns, so their
        // constructors snapshot all dependencies before the off-thread steps read them.
        final WorldGenRegion biomesRegion = new WritableWorldGenRegion(level, job.cache(), BIOMES_STEP, detached,
                job.layer.layer(), job.readTemplates, job.structureTemplates, Set.of(), null);
        final WorldGenRegion noiseRegion = new WritableWorldGenRegion(level, job.cache(), NOISE_STEP, detached,
                job.layer.layer(), job.readTemplates, job.structureTemplates, Set.of(), null);
        final Blender biomesBlender = Blender.of(biomesRegion);
        final Blender noiseBlender = Blender.of(noiseRegion);
        final StructureManager biomeStructures = level.structureManager().forWorldGenRegion(biomesRegion);
        final StructureManager noiseStructures = level.structureManager().forWorldGenRegion(noiseRegion);

        final CompletableFuture<ChunkAccess> future;
        // The biomes step runs only for columns before BIOMES; otherwise the copy moves straight
        // to noise.
        if (chunk.initialStatus().isBefore(ChunkStatus.BIOMES)) {
            try (var mutation = BandGenerationMutationGuard.enter();
                 var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                future = generator.createBiomes(level.getChunkSource().randomState(), biomesBlender,
                        biomeStructures, detached);
            }
        } else {
            future = CompletableFuture.completedFuture(detached);
        }
        // Noise runs on the same detached copy after biomes complete; a biomes failure skips noise
        // and fails the combined future.
        final CompletableFuture<ChunkAccess> generated = future.thenCompose(biomed -> {
            try (var mutation = BandGenerationMutationGuard.enter();
                 var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                return generator.fillFromNoise(noiseBlender, level.getChunkSource().randomState(),
                        noiseStructures, detached);
            }
        });
        return new AsyncTerrainWork(chunk, detached, generated);
    }

    /** Copies the layer's sections of a live chunk into a detached ProtoChunk. */
    private ProtoChunk detachedCopy(final LevelChunk source, final Layer layer) {
        return detachedCopy(source, layer, false);
    }

    /** Like {@link #detachedCopy(LevelChunk, Layer)}, but with the generated block slice cleared to air. */
    private ProtoChunk detachedNoiseCopy(final LevelChunk source, final Layer layer) {
        return detachedCopy(source, layer, true);
    }

    private ProtoChunk detachedCopy(final LevelChunk source, final Layer layer,
                                    final boolean clearGeneratedBlocks) {
        // Only the sections that overlap the layer's generated slice are filled from the source.
        final LevelChunkSection[] sections = new LevelChunkSection[source.getSectionsCount()];
        final int firstSectionY = SectionPos.blockToSectionCoord(layer.minY());
        final int lastSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        final int firstStorageY = generatedStorageY(layer, layer.minY());
        final int lastStorageY = generatedStorageY(layer, generationMaxY(layer));
        for (int sectionY = firstSectionY; sectionY <= lastSectionY; sectionY++) {
            final int sectionIndex = source.getSectionIndexFromSectionY(sectionY);
            final LevelChunkSection sourceSection = source.getSection(sectionIndex);
            final int sectionMinY = SectionPos.sectionToBlockCoord(sectionY);
            // Example: if the generated storage range were 0..47, the sections starting at 0, 16
            // and 32 would each fit wholly inside it.
            final boolean wholeGeneratedSection = clearGeneratedBlocks
                    && firstStorageY <= sectionMinY && lastStorageY >= sectionMinY + 15;
            // A section that is wholly regenerated needs no block copy, but keeps its biomes.
            sections[sectionIndex] = wholeGeneratedSection
                    ? new LevelChunkSection(level.palettedContainerFactory().createForBlockStates(),
                    sourceSection.getBiomes().copy())
                    : sourceSection.copy();
        }
        // The copy takes its height from the source and gets fresh tick containers plus the
        // source's blending data.
        final ProtoChunk copy = new ProtoChunk(source.getPos(), UpgradeData.EMPTY, sections, new ProtoChunkTicks(),
                new ProtoChunkTicks(), source, level.palettedContainerFactory(), source.getBlendingData());
        // Structure references are copied into new sets, so changes to the copy's reference sets
        // do not reach the live chunk's sets.
        copy.setAllStarts(source.getAllStarts());
        final Map<Structure, LongSet> references = new HashMap<>();
        source.getAllReferences().forEach((structure, values) -> references.put(structure, new LongOpenHashSet(values)));
        copy.setAllReferences(references);
        // Clearing runs after the copy so that partly covered sections keep their blocks outside
        // the generated slice.
        if (clearGeneratedBlocks) clearGeneratedBlockSlice(copy, layer);
        return copy;
    }

    private void afterDetachedTerrain(final Job job, final List<ChunkWork> work,
                                      final List<AsyncTerrainWork> asynchronous,
                                      @Nullable final Throwable failure) {
        if (!isActive(job)) return;
        if (failure != null) {
            fail(job, failure);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        // Merge one column per server stage so the merges do not stall a single tick.
        scheduleTerrainMerges(job, work, asynchronous, 0);
    }

    private void scheduleTerrainMerges(final Job job, final List<ChunkWork> work,
                                       final List<AsyncTerrainWork> asynchronous, final int index) {
        // The index runs over only the columns that had detached terrain; once all are merged, the
        // surface step starts from the first work column.
        if (index >= asynchronous.size()) {
            scheduleSurface(job, work, 0);
            return;
        }
        enqueue(job, () -> {
            mergeTerrain(job, asynchronous.get(index));
            scheduleTerrainMerges(job, work, asynchronous, index + 1);
        });
    }

    private void mergeTerrain(final Job job, final AsyncTerrainWork terrain) {
        // If another job advanced this column after the work area was collected, the detached
        // result is dropped without merging.
        if (currentStatus(terrain.chunk(), job.layer) != terrain.chunk().initialStatus()) return;
        mergeDetachedNoiseLayer(terrain.chunk().chunk(), terrain.detached(), job.layer.layer());
        // Merged columns are recorded for the relight closure.
        job.relightChunks.add(terrain.chunk().chunk().getPos().pack());
        // A column that started before BIOMES passes through BIOMES first, so its band status
        // moves up one step at a time.
        if (terrain.chunk().initialStatus().isBefore(ChunkStatus.BIOMES)) {
            advance(terrain.chunk(), job.layer, ChunkStatus.BIOMES);
        }
        advance(terrain.chunk(), job.layer, ChunkStatus.NOISE);
    }

    /** Inclusive top block of the layer's generated slice. */
    static int generationMaxY(final Layer layer) {
        // Example: minY -64, generationHeight 128 and maxY 320 give -64 + 127 = 63. The long sum
        // avoids int overflow before toIntExact.
        return Math.toIntExact(Math.min(layer.maxY(),
                (long) layer.minY() + layer.generationHeight() - 1L));
    }

    private static boolean isSectionAlignedTranslation(final Layer layer) {
        // Example: shifts of 32 and -16 are aligned, while a shift of 8 is not.
        return (layer.shift() & 15) == 0;
    }

    private static int generatedStorageY(final Layer layer, final int worldY) {
        return DeferredLayerSlices.generatedStorageY(worldY, layer.minY(), layer.generationMinY(), layer.shift());
    }

    /** Clears the generated slice of a detached copy to air before it is regenerated. */
    private static void clearGeneratedBlockSlice(final ProtoChunk target, final Layer layer) {
        final BlockState air = Blocks.AIR.defaultBlockState();
        // Runs over world Y and maps each row to its storage Y in the copy; sections that are all
        // air need no clearing.
        for (int worldY = layer.minY(); worldY <= generationMaxY(layer); worldY++) {
            final int storageY = generatedStorageY(layer, worldY);
            final LevelChunkSection section = target.getSection(target.getSectionIndex(storageY));
            if (section.hasOnlyAir()) continue;
            final int localY = storageY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) section.setBlockState(x, localY, z, air, false);
            }
        }
    }

    /** Copies a generated slice that lies within one world section. */
    private static void copyGeneratedBlockSlice(final LevelChunkSection target, final ProtoChunk detached,
                                                final Layer layer, final DetachedStorageLayout storageLayout,
                                                final int minWorldY, final int maxWorldY,
                                                final boolean preserveNonAir) {
        // The slice must lie within one world section, because the fast path below copies between
        // a single pair of sections.
        if (minWorldY > maxWorldY
                || SectionPos.blockToSectionCoord(minWorldY) != SectionPos.blockToSectionCoord(maxWorldY)) {
            throw new IllegalArgumentException("Generated block slice must fit one world section: "
                    + minWorldY + ".." + maxWorldY);
        }
        // When storage matches world Y, or the shift is a multiple of 16, the source section is
        // picked by the world section coordinate and copied row by row with the same local Y.
        if (storageLayout == DetachedStorageLayout.WORLD || isSectionAlignedTranslation(layer)) {
            final LevelChunkSection source = detached.getSection(
                    detached.getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(minWorldY)));
            if (preserveNonAir) {
                DeferredLayerSlices.copyBlockSlicePreservingNonAir(target, source, minWorldY & 15, maxWorldY & 15);
            } else {
                DeferredLayerSlices.copyBlockSlice(target, source, minWorldY & 15, maxWorldY & 15);
            }
            return;
        }

        // Otherwise each row is mapped through the storage layout, so the source row can sit at a
        // different local Y or in a different section.
        for (int worldY = minWorldY; worldY <= maxWorldY; worldY++) {
            final int storageY = storageLayout.storageY(layer, worldY);
            final LevelChunkSection source = detached.getSection(detached.getSectionIndex(storageY));
            final int sourceLocalY = storageY & 15;
            final int targetLocalY = worldY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // With preserveNonAir set, only air cells of the target are filled, so blocks
                    // already in the live chunk stay.
                    if (!preserveNonAir || target.getBlockState(x, targetLocalY, z).isAir()) {
                        target.setBlockState(x, targetLocalY, z, source.getBlockState(x, sourceLocalY, z), false);
                    }
                }
            }
        }
    }

    private void scheduleSurface(final Job job, final List<ChunkWork> work, final int index) {
        // Columns are handled one after another: the next column is queued only from
        // finishSurface, so at most one surface task of this job runs at a time.
        if (index >= work.size()) {
            scheduleCarvers(job, work, 0);
            return;
        }
        enqueue(job, () -> startSurface(job, work, index));
    }

    private void startSurface(final Job job, final List<ChunkWork> work, final int index) {
        final ChunkWork chunk = work.get(index);
        final ChunkStatus expectedStatus = currentStatus(chunk, job.layer);
        // Columns already at SURFACE or later are skipped without a copy.
        if (!expectedStatus.isBefore(ChunkStatus.SURFACE)) {
            scheduleSurface(job, work, index + 1);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }

        // Surface and carvers use an uncleared copy, because they modify existing terrain.
        final ProtoChunk detached = detachedCopy(chunk.chunk(), job.layer.layer());
        // The copy is given the band's status rather than the live chunk's, so the generator sees
        // this layer's progress.
        detached.setPersistedStatus(expectedStatus);
        final WorldGenRegion region = new WritableWorldGenRegion(level, job.cache(), SURFACE_STEP, detached,
                job.layer.layer(), job.readTemplates, job.structureTemplates, Set.of(), null);
        final StructureManager structures = level.structureManager().forWorldGenRegion(region);
        final RandomState randomState = level.getChunkSource().randomState();
        final CompletableFuture<Void> generated = CompletableFuture.runAsync(() -> {
            try (var mutation = BandGenerationMutationGuard.enter();
                 var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                generator.buildSurface(region, structures, randomState, detached);
            }
        }, Util.backgroundExecutor().forName("mc3_deferred_surface"));
        // The result hops to the server thread and then into the stage queue, so the merge counts
        // against the tick budget.
        generated.whenComplete((ignored, failure) -> level.getServer().execute(() -> enqueue(job,
                () -> finishSurface(job, work, index, chunk, expectedStatus, detached, failure))));
    }

    private void finishSurface(final Job job, final List<ChunkWork> work, final int index,
                               final ChunkWork chunk, final ChunkStatus expectedStatus,
                               final ProtoChunk detached, @Nullable final Throwable failure) {
        if (!isActive(job)) return;
        if (failure != null) {
            fail(job, failure);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        // If the column changed while the task ran, the same index is scheduled again;
        // startSurface then skips it or redoes it from the new state.
        if (currentStatus(chunk, job.layer) != expectedStatus) {
            scheduleSurface(job, work, index);
            return;
        }
        // Surface and carvers merge with world-aligned storage and overwrite the slice, unlike the
        // noise merge.
        mergeDetachedLayer(chunk.chunk(), detached, job.layer.layer());
        job.relightChunks.add(chunk.chunk().getPos().pack());
        advance(chunk, job.layer, ChunkStatus.SURFACE);
        scheduleSurface(job, work, index + 1);
    }

    private void scheduleCarvers(final Job job, final List<ChunkWork> work, final int index) {
        if (index >= work.size()) {
            final ChunkWork centre = centre(work);
            // Heightmap priming and features run only if some origin is still before FEATURES;
            // otherwise the job goes straight to post-processing.
            if (featureOrigins(job, work).stream()
                    .anyMatch(chunk -> currentStatus(chunk, job.layer).isBefore(ChunkStatus.FEATURES))) {
                scheduleHeightmaps(job, work, centre, 0);
            } else {
                beginPostProcessing(job, work, centre);
            }
            return;
        }
        enqueue(job, () -> startCarvers(job, work, index));
    }

    private void startCarvers(final Job job, final List<ChunkWork> work, final int index) {
        final ChunkWork chunk = work.get(index);
        final ChunkStatus expectedStatus = currentStatus(chunk, job.layer);
        // Columns already at CARVERS or later are skipped.
        if (!expectedStatus.isBefore(ChunkStatus.CARVERS)) {
            scheduleCarvers(job, work, index + 1);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }

        final ProtoChunk detached = detachedCopy(chunk.chunk(), job.layer.layer());
        detached.setPersistedStatus(expectedStatus);
        final WorldGenRegion region = new WritableWorldGenRegion(level, job.cache(), CARVERS_STEP, detached,
                job.layer.layer(), job.readTemplates, job.structureTemplates, Set.of(), null);
        // Seed, random state, biome manager and structure manager are all captured on the server
        // thread before the background task starts.
        final long seed = level.getSeed();
        final RandomState randomState = level.getChunkSource().randomState();
        final BiomeManager biomeManager = level.getBiomeManager();
        final StructureManager structures = level.structureManager().forWorldGenRegion(region);
        final CompletableFuture<Void> generated = CompletableFuture.runAsync(() -> {
            try (var mutation = BandGenerationMutationGuard.enter();
                 var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                generator.applyCarvers(region, seed, randomState, biomeManager, structures, detached);
            }
        }, Util.backgroundExecutor().forName("mc3_deferred_carvers"));
        generated.whenComplete((ignored, failure) -> level.getServer().execute(() -> enqueue(job,
                () -> finishCarvers(job, work, index, chunk, expectedStatus, detached, failure))));
    }

    private void finishCarvers(final Job job, final List<ChunkWork> work, final int index,
                               final ChunkWork chunk, final ChunkStatus expectedStatus,
                               final ProtoChunk detached, @Nullable final Throwable failure) {
        if (!isActive(job)) return;
        if (failure != null) {
            fail(job, failure);
            return;
        }
        if (!isDemandedWithinGrace(job.key)) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        // A status change during the task restarts this index in the same way as for surface.
        if (currentStatus(chunk, job.layer) != expectedStatus) {
            scheduleCarvers(job, work, index);
            return;
        }
        mergeDetachedLayer(chunk.chunk(), detached, job.layer.layer());
        job.relightChunks.add(chunk.chunk().getPos().pack());
        advance(chunk, job.layer, ChunkStatus.CARVERS);
        scheduleCarvers(job, work, index + 1);
    }

    private void scheduleHeightmaps(final Job job, final List<ChunkWork> work,
                                    final ChunkWork centre, final int index) {
        if (index >= work.size()) {
            enqueue(job, () -> runFeatures(job, work, centre));
            return;
        }
        enqueue(job, () -> {
            // Priming happens one column per stage, because priming every column of the square in
            // one tick could stall it.
            SparseHeightmapPrimer.prime(work.get(index).chunk(), ALL_HEIGHTMAPS);
            scheduleHeightmaps(job, work, centre, index + 1);
        });
    }

    /** Runs features for every origin that has not yet reached FEATURES; heightmaps are primed beforehand. */
    private void runFeatures(final Job job, final List<ChunkWork> work, final ChunkWork centre) {
        // Recording the work area lets fail() quarantine it if a failure strikes in the middle of
        // decoration.
        job.decorationWork = work;
        final List<ChunkWork> origins = featureOrigins(job, work);
        final Set<Long> writableChunks = new HashSet<>();
        for (final ChunkWork chunk : work) {
            // The write set is every work column below FULL at this moment, fixed for the whole
            // feature pass; columns that later reach FULL are handled by featureWriteConflict.
            if (currentStatus(chunk, job.layer).isBefore(ChunkStatus.FULL)) {
                writableChunks.add(chunk.chunk().getPos().pack());
            }
        }
        scheduleFeatureOrigins(job, work, centre, origins, Set.copyOf(writableChunks), 0);
    }

    private void scheduleFeatureOrigins(final Job job, final List<ChunkWork> work,
                                        final ChunkWork centre, final List<ChunkWork> origins,
                                        final Set<Long> writableChunks, final int index) {
        if (index >= origins.size()) {
            // All origins must now be at FEATURES; if one is not, the job fails. The
            // live-decoration flag is false at this point, so fail() cleans up rather than
            // quarantining.
            if (!featureClosureComplete(job, origins)) {
                fail(job, new IllegalStateException("Deferred feature-origin closure did not reach FEATURES for " + job.key));
                return;
            }
            job.liveDecorationStarted = false;
            beginPostProcessing(job, work, centre);
            return;
        }
        enqueue(job, () -> {
            final ChunkWork origin = origins.get(index);
            // Origins that already reached FEATURES are skipped.
            if (!currentStatus(origin, job.layer).isBefore(ChunkStatus.FEATURES)) {
                scheduleFeatureOrigins(job, work, centre, origins, writableChunks, index + 1);
                return;
            }
            // The region writes straight into live chunks of the write set and adds every changed
            // column to relightChunks.
            final WorldGenRegion region = new WritableWorldGenRegion(level, job.cache(), FEATURES_STEP,
                    origin.chunk(), job.layer.layer(), job.readTemplates, job.structureTemplates, writableChunks,
                    job.relightChunks);
            final LayeredChunkGenerator.DecorationSession session;
            // The session is begun on the server thread under layer selection. A failure here
            // comes before any unit has run, so fail() takes the plain cleanup path.
            try (var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                session = generator.beginIncrementalBiomeDecoration(region, origin.chunk(),
                        level.structureManager().forWorldGenRegion(region));
            } catch (final Throwable failure) {
                fail(job, failure);
                return;
            }
            // Open sessions are tracked so that cleanup() can close any still open.
            job.decorationSessions.add(session);
            scheduleFeatureUnits(job, work, centre, origins, writableChunks, index, origin, session);
        });
    }

    /** Runs one decoration unit per stage instead of a whole origin in one tick. */
    private void scheduleFeatureUnits(final Job job, final List<ChunkWork> work,
                                      final ChunkWork centre, final List<ChunkWork> origins,
                                      final Set<Long> writableChunks, final int originIndex,
                                      final ChunkWork origin,
                                      final LayeredChunkGenerator.DecorationSession session) {
        enqueue(job, () -> {
            // The conflict check runs before every unit, so a column that becomes quarantined
            // stops decoration at the next unit.
            final Throwable writeConflict = featureWriteConflict(job, work, writableChunks);
            if (writeConflict != null) {
                fail(job, writeConflict);
                return;
            }
            // Retirement is allowed only while no origin is partly decorated, that is, before the
            // first unit of this origin has run.
            if (job.retireAtDurableBoundary && !job.liveDecorationStarted) {
                retireForRetry(job, session);
                return;
            }
            boolean finished;
            try {
                try (var mutation = BandGenerationMutationGuard.enter();
                     var ignored = generator.selectLayers(new int[] {job.layer.index()})) {
                    // runNextUnit returns true once the origin's decoration is finished; until
                    // then the flag records that live writes are under way.
                    finished = session.runNextUnit();
                    if (!finished) job.liveDecorationStarted = true;
                }
            } catch (final Throwable failure) {
                try {
                    // Any unit failure, even in the first unit, quarantines the work area, because
                    // a unit may have written live blocks before throwing. A close failure is kept
                    // as suppressed.
                    closeDecorationSession(job, session);
                } catch (final Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                quarantineAfterPartialFeature(job, work, failure);
                return;
            } finally {
                // Every unit marks the origin unsaved, whether it succeeds or fails, because it
                // may have written to the chunk.
                origin.chunk().markUnsaved();
            }
            if (!finished) {
                // Each further unit is a separate stage, so one origin's decoration is spread over
                // several ticks.
                scheduleFeatureUnits(job, work, centre, origins, writableChunks, originIndex, origin, session);
                return;
            }
            try {
                closeDecorationSession(job, session);
            } catch (final Throwable closeFailure) {
                quarantineAfterPartialFeature(job, work, closeFailure);
                return;
            }
            // The origin is advanced only after its session has closed cleanly; a close failure
            // leaves it below FEATURES and quarantined.
            advance(origin, job.layer, ChunkStatus.FEATURES);
            job.liveDecorationStarted = false;
            if (job.retireAtDurableBoundary) {
                // This origin reached FEATURES; retry instead of starting the next origin.
                cleanup(job);
                job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
                return;
            }
            // The next origin is scheduled only after this one is complete, so at most one session
            // per job makes progress at a time.
            scheduleFeatureOrigins(job, work, centre, origins, writableChunks, originIndex + 1);
        });
    }

    /** Closes the session and completes the job with RETRY before any live decoration started. */
    private void retireForRetry(final Job job, final LayeredChunkGenerator.DecorationSession session) {
        try {
            // A close failure goes through fail(). No unit of this origin has run yet, so that is
            // plain cleanup.
            closeDecorationSession(job, session);
        } catch (final Throwable closeFailure) {
            fail(job, closeFailure);
            return;
        }
        cleanup(job);
        job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
    }

    /** Checks the feature write set for quarantined or externally completed columns. */
    private @Nullable Throwable featureWriteConflict(
            final Job job, final List<ChunkWork> work, final Set<Long> writableChunks) {
        for (final ChunkWork chunk : work) {
            // Only columns the features may write are checked; read-only columns may reach FULL
            // freely.
            if (!writableChunks.contains(chunk.chunk().getPos().pack())) continue;
            if (chunk.state().isQuarantined(job.layer.layer(), job.layer.fingerprint())) {
                final LayerGenerationManager.LayerGenerationKey blocked = new LayerGenerationManager.LayerGenerationKey(
                        chunk.chunk().getPos().pack(), job.key.layer());
                quarantinedKeys.add(blocked);
                quarantinedKeys.add(job.key);
                return new IllegalStateException("Deferred feature write set gained quarantined dependency " + blocked);
            }
            // A writable column that reaches FULL through other means does not fail the job; it
            // sets retirement once, and the job stops at the next origin boundary.
            if (!job.retireAtDurableBoundary && currentStatus(chunk, job.layer).isOrAfter(ChunkStatus.FULL)) {
                job.retireAtDurableBoundary = true;
                Mc3.LOGGER.warn(
                        "Deferred feature write set was externally claimed FULL at {}; draining {} to its durable boundary before retrying",
                        chunk.chunk().getPos(), job.key);
            }
        }
        return null;
    }

    private static void closeDecorationSession(
            final Job job, final LayeredChunkGenerator.DecorationSession session) {
        // The session is removed before close, so cleanup() will not try to close it again, even
        // when close throws.
        job.decorationSessions.remove(session);
        session.close();
    }

    private static List<ChunkWork> featureOrigins(final Job job, final List<ChunkWork> work) {
        // Keeps work order, x-major then z, for every column within FEATURE_ORIGIN_RADIUS by
        // chessboard distance.
        return work.stream().filter(chunk -> chunk.chunk().getPos().getChessboardDistance(job.key.chunkX(),
                job.key.chunkZ()) <= FEATURE_ORIGIN_RADIUS).toList();
    }

    private static boolean featureClosureComplete(final Job job, final List<ChunkWork> origins) {
        return origins.stream().allMatch(origin -> currentStatus(origin, job.layer).isOrAfter(ChunkStatus.FEATURES));
    }

    private void beginPostProcessing(final Job job, final List<ChunkWork> work, final ChunkWork centre) {
        final LongSet writableColumns = new LongOpenHashSet();
        for (final ChunkWork chunk : work) {
            // Post-processing may write only into the centre and columns where this layer is
            // currently demanded.
            final boolean demanded = LayerGenerationManager.demandedLayers(level, chunk.chunk().getPos()).contains(job.key.layer());
            if (postProcessingWritable(currentStatus(chunk, job.layer), chunk.centre(), demanded)) {
                writableColumns.add(chunk.chunk().getPos().pack());
            }
        }
        // decorationWork is set again so that a failure during a replay, when the live flag is on,
        // quarantines this work area.
        job.decorationWork = work;
        schedulePostProcessing(job, work, centre, writableColumns, 0);
    }

    /** A column is writable during post-processing if it is below FULL and is the centre or demanded. */
    static boolean postProcessingWritable(final ChunkStatus status, final boolean centre,
                                          final boolean demanded) {
        // Examples: a column below FULL that is not the centre but is demanded gives true; a FULL
        // centre gives false.
        return status.isBefore(ChunkStatus.FULL) && (centre || demanded);
    }

    /** Replays the selected layer's recorded targets instead of invoking a chunk-wide full update. */
    private void schedulePostProcessing(final Job job, final List<ChunkWork> work,
                                        final ChunkWork centre, final LongSet writableColumns,
                                        final int index) {
        if (index >= work.size()) {
            // Clearing decorationWork after the last column means later failures no longer trigger
            // quarantine.
            job.decorationWork = null;
            scheduleLightingOrCompletion(job, work, centre);
            return;
        }
        enqueue(job, () -> {
            final ChunkWork chunk = work.get(index);
            // Columns that reached FULL meanwhile are no longer writable.
            for (final ChunkWork candidate : work) {
                // Columns are pruned on every stage, since any of them may have reached FULL
                // through another job since the last one.
                if (currentStatus(candidate, job.layer).isOrAfter(ChunkStatus.FULL)) {
                    writableColumns.remove(candidate.chunk().getPos().pack());
                }
            }
            if (currentStatus(chunk, job.layer).isBefore(ChunkStatus.FULL)
                    && writableColumns.contains(chunk.chunk().getPos().pack())) {
                // The flag stays on if the replay throws, so the stage failure reaches fail() on
                // the quarantine path.
                job.liveDecorationStarted = true;
                final boolean processed = replayGeneratedPostProcessing(
                        chunk.chunk(), job.layer.layer(), writableColumns, job.relightChunks);
                job.liveDecorationStarted = false;
                if (processed) {
                    job.relightChunks.add(chunk.chunk().getPos().pack());
                }
            }
            schedulePostProcessing(job, work, centre, writableColumns, index + 1);
        });
    }

    /**
     * Replays the post-processing entries that fall within the layer's generated slice: fluid ticks,
     * liquid block ticks, or a neighbour shape update, removing each replayed entry.
     */
    private boolean replayGeneratedPostProcessing(
            final LevelChunk chunk, final Layer layer, final LongSet writableColumns,
            final LongSet changedColumns) {
        final var postProcessing = chunk.getPostProcessing();
        // A chunk without a post-processing array has nothing to replay.
        if (postProcessing == null) return false;

        final int maxGeneratedY = generationMaxY(layer);
        boolean processed = false;
        // The guard limits writes made through the level to the generated Y range and the writable
        // columns, and records changed columns.
        try (var ignored = BandGenerationMutationGuard.enterCompatibilityLevelAccess(
                layer.minY(), maxGeneratedY, writableColumns, changedColumns)) {
            for (int sectionIndex = 0; sectionIndex < postProcessing.length; sectionIndex++) {
                final ShortList offsets = postProcessing[sectionIndex];
                if (offsets == null || offsets.isEmpty()) continue;
                final int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
                final ShortListIterator iterator = offsets.iterator();
                while (iterator.hasNext()) {
                    final short packed = iterator.nextShort();
                    // Entries outside this layer's generated slice are left in place for whoever
                    // owns them.
                    if (!DeferredGenerationSupport.ownsPostProcessingOffset(
                            packed, sectionY, layer.minY(), maxGeneratedY)) {
                        continue;
                    }
                    final BlockPos position = ProtoChunk.unpackOffsetCoordinates(packed, sectionY, chunk.getPos());
                    final BlockState state = chunk.getBlockState(position);
                    final FluidState fluid = state.getFluidState();
                    // A non-empty fluid is ticked first; then liquid blocks get a block tick,
                    // while other blocks get a neighbour-shape update that is written only if the
                    // state object changed.
                    if (!fluid.isEmpty()) fluid.tick(level, position, state);
                    if (state.getBlock() instanceof LiquidBlock) {
                        state.tick(level, position, level.getRandom());
                    } else {
                        final BlockState updated = Block.updateFromNeighbourShapes(state, level, position);
                        if (updated != state) {
                            level.setBlock(position, updated, 276);
                        }
                    }
                    // Each replayed entry is removed from the live list, so it is not replayed
                    // again.
                    iterator.remove();
                    processed = true;
                }
            }
        } finally {
            // The chunk is marked unsaved even if a later entry throws, as long as some entry was
            // already replayed.
            if (processed) chunk.markUnsaved();
        }
        return processed;
    }

    /** Relights the changed columns and their neighbours before the centre is published. */
    private void scheduleLightingOrCompletion(final Job job, final List<ChunkWork> work,
                                              final ChunkWork centre) {
        // A centre below LIGHT is always relit, even when nothing changed, since it must pass
        // through the lighting statuses.
        if (currentStatus(centre, job.layer).isBefore(ChunkStatus.LIGHT)) {
            job.relightChunks.add(centre.chunk().getPos().pack());
        }
        final List<LevelChunk> relightWork = collectRelightClosure(work, job.relightChunks);
        // With nothing to relight, the job moves straight to the final status stage.
        if (relightWork.isEmpty()) {
            enqueue(job, () -> finishSpawnAndFull(job, work, centre));
            return;
        }
        job.liveRelightStarted = true;
        final List<CompletableFuture<ChunkAccess>> preparations = new ArrayList<>();
        // Storing the preparation list on the job lets a deferred failure wait on whatever
        // initializeLight work has been posted.
        job.relightPreparations = preparations;
        scheduleRelightReset(job, relightWork, work, centre, preparations, 0);
    }

    /** Collects loaded chunks among the changed columns and their horizontal neighbours that need relight. */
    private List<LevelChunk> collectRelightClosure(final List<ChunkWork> work,
                                                   final LongSet changedColumns) {
        // The closure is the changed columns plus a one-column ring; needsRelight decides from the
        // changed flag and the light-correct flag.
        final LongSet closure = DeferredGenerationSupport.expandColumns(changedColumns, RELIGHT_HORIZONTAL_HALO);
        final Map<Long, LevelChunk> workByColumn = new HashMap<>();
        for (final ChunkWork chunk : work) workByColumn.put(chunk.chunk().getPos().pack(), chunk.chunk());
        final List<LevelChunk> loaded = new ArrayList<>(closure.size());
        for (final long column : closure) {
            final boolean changed = changedColumns.contains(column);
            // Work-area chunk objects are used first; other columns are looked up among loaded
            // chunks, and unloaded ones are skipped.
            LevelChunk chunk = workByColumn.get(column);
            if (chunk == null) chunk = level.getChunkSource().getChunkNow(
                    ChunkPos.getX(column), ChunkPos.getZ(column));
            if (chunk != null && DeferredGenerationSupport.needsRelight(changed, chunk.isLightCorrect())) {
                loaded.add(chunk);
            }
        }
        return List.copyOf(loaded);
    }

    /** Copies only the selected vertical band of a detached chunk into the live chunk. */
    private void mergeDetachedLayer(final LevelChunk live, final ProtoChunk detached, final Layer layer) {
        // Used by surface and carvers: the detached copy matches world Y and overwrites the slice.
        mergeDetachedLayer(live, detached, layer, DetachedStorageLayout.WORLD, false);
    }

    /** Merges a detached NOISE result, keeping existing non-air blocks of the live chunk. */
    private void mergeDetachedNoiseLayer(
            final LevelChunk live, final ProtoChunk detached, final Layer layer) {
        // Used by noise: the copy is in generator-section order, and blocks already in the live
        // chunk are kept.
        mergeDetachedLayer(live, detached, layer, DetachedStorageLayout.GENERATOR_SECTION_ORDINAL, true);
    }

    private void mergeDetachedLayer(final LevelChunk live, final ProtoChunk detached, final Layer layer,
                                    final DetachedStorageLayout storageLayout,
                                    final boolean preserveNonAir) {
        final LevelChunkSection[] liveSections = live.getSections();
        final int maxGeneratedY = generationMaxY(layer);
        final int firstSectionY = SectionPos.blockToSectionCoord(layer.minY());
        final int lastSectionY = SectionPos.blockToSectionCoord(maxGeneratedY);
        final int quartX = QuartPos.fromBlock(live.getPos().getMinBlockX());
        final int quartZ = QuartPos.fromBlock(live.getPos().getMinBlockZ());
        final RandomState randomState = level.getChunkSource().randomState();

        for (int sectionY = firstSectionY; sectionY <= lastSectionY; sectionY++) {
            final int sectionIndex = live.getSectionIndexFromSectionY(sectionY);
            final LevelChunkSection previous = liveSections[sectionIndex];
            final boolean wasEmpty = previous.hasOnlyAir();
            final int sectionMinY = SectionPos.sectionToBlockCoord(sectionY);
            // Example: minY 8 and a generated max of 40 give rows 8..15 in the section at 0, the
            // whole section at 16, and rows 32..40 in the section at 32.
            final int minWorldY = Math.max(layer.minY(), sectionMinY);
            final int maxWorldY = Math.min(maxGeneratedY, sectionMinY + 15);
            final LevelChunkSection replacement;
            // A section is taken over whole only when the slice covers it completely, storage
            // matches by section, and nothing live must be kept. The detached section object
            // itself is installed rather than a copy.
            if (minWorldY == sectionMinY && maxWorldY == sectionMinY + 15
                    && (storageLayout == DetachedStorageLayout.WORLD || isSectionAlignedTranslation(layer))
                    && (!preserveNonAir || previous.hasOnlyAir())) {
                // A wholly generated section can be taken over from the detached copy as is.
                replacement = detached.getSection(detached.getSectionIndexFromSectionY(sectionY));
            } else {
                // Otherwise the live section is copied and the generated rows are laid over the
                // copy, so the live section is never edited in place.
                replacement = previous.copy();
                copyGeneratedBlockSlice(replacement, detached, layer, storageLayout,
                        minWorldY, maxWorldY, preserveNonAir);
            }
            // Biomes of every merged section are refilled from noise, so detached biome results
            // never replace them directly.
            replacement.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler(),
                    quartX, QuartPos.fromSection(sectionY), quartZ);
            // Block entities are reconciled against the old and new sections before the new
            // section becomes visible.
            reconcileMergedBlockEntities(live, previous, replacement, minWorldY, maxWorldY);
            liveSections[sectionIndex] = replacement;
            DirectSkyExposureCache.rebindIfPresent(live, replacement, sectionY);
            final boolean isEmpty = replacement.hasOnlyAir();
            // Only a change between all-air and not all-air is reported to the light engine and
            // the chunk source.
            if (wasEmpty != isEmpty) {
                level.getChunkSource().getLightEngine()
                        .updateSectionStatus(SectionPos.of(live.getPos(), sectionY), isEmpty);
                level.getChunkSource().onSectionEmptinessChanged(
                        live.getPos().x(), sectionY, live.getPos().z(), isEmpty);
            }
        }
        // Post-processing entries of the detached result are carried over after all sections are
        // swapped.
        transferGeneratedPostProcessing(detached, live, layer, storageLayout);
        live.markUnsaved();
    }

    /**
     * Drops block entities in the merged slice whose block state was replaced, together with their
     * pending tags.
     */
    private void reconcileMergedBlockEntities(
            final LevelChunk live, final LevelChunkSection previous,
            final LevelChunkSection replacement, final int minWorldY, final int maxWorldY) {
        reconcileMergedBlockEntities(live,
                ((ChunkAccessPendingBlockEntityAccessor) live).mc3$pendingBlockEntities(),
                previous, replacement, minWorldY, maxWorldY);
    }

    static void reconcileMergedBlockEntities(
            final LevelChunk live, final Map<BlockPos, CompoundTag> pendingTags,
            final LevelChunkSection previous, final LevelChunkSection replacement,
            final int minWorldY, final int maxWorldY) {
        // Only block entities inside the merged rows are checked.
        for (final BlockPos position : live.getBlockEntitiesPos()) {
            final int worldY = position.getY();
            if (worldY < minWorldY || worldY > maxWorldY) continue;
            final int localX = position.getX() & 15;
            final int localY = worldY & 15;
            final int localZ = position.getZ() & 15;
            final BlockState liveState = previous.getBlockState(localX, localY, localZ);
            final BlockState replacementState = replacement.getBlockState(localX, localY, localZ);
            // A block entity survives only when the very same state object is still there and that
            // state has a block entity.
            if (replacementState == liveState && replacementState.hasBlockEntity()) continue;
            live.removeBlockEntity(position);
            // The map entry is removed as well and the orphan marked removed, so no stale block
            // entity stays reachable.
            final BlockEntity orphaned = live.getBlockEntities().remove(position);
            if (orphaned != null) orphaned.setRemoved();
            // Dropping the pending tag keeps a replaced block entity from being recreated from
            // saved data.
            pendingTags.remove(position);
            Mc3.LOGGER.debug("Dropped block entity at {} in {}: merge replaced {} with {}",
                    position, live.getPos(), liveState.getBlock(), replacementState.getBlock());
        }
    }

    /**
     * Moves the detached chunk's post-processing entries that fall within the layer's generated slice
     * to the live chunk, translating them to world Y for the given storage layout.
     */
    private static void transferGeneratedPostProcessing(
            final ProtoChunk detached, final LevelChunk live, final Layer layer,
            final DetachedStorageLayout storageLayout) {
        final var postProcessing = detached.getPostProcessing();
        // A detached chunk without post-processing has nothing to transfer.
        if (postProcessing == null) return;
        final int firstStorageSectionY = SectionPos.blockToSectionCoord(layer.minY());
        final int firstGeneratorSectionY = SectionPos.blockToSectionCoord(layer.generationMinY());
        final int maxGeneratedY = generationMaxY(layer);
        for (int sourceIndex = 0; sourceIndex < postProcessing.length; sourceIndex++) {
            final ShortList packedOffsets = postProcessing[sourceIndex];
            if (packedOffsets == null || packedOffsets.isEmpty()) continue;

            final int storageSectionY = detached.getSectionYFromSectionIndex(sourceIndex);
            for (int offsetIndex = 0; offsetIndex < packedOffsets.size(); offsetIndex++) {
                final short packed = DeferredLayerSlices.cubeLocalPostProcessing(packedOffsets.getShort(offsetIndex));
                final int storageY = Math.addExact(SectionPos.sectionToBlockCoord(storageSectionY),
                        CubePos.localY(packed));
                final int worldY;
                if (storageLayout == DetachedStorageLayout.WORLD) {
                    worldY = storageY;
                } else {
                    // The storage section's position within the layer picks the matching generator
                    // section, and the layer's shift moves the result to world Y. Example: minY
                    // 64, generationMinY -64 and shift 128 map local y 3 of storage section 5 to
                    // -45 + 128 = 83.
                    final int sectionOrdinal = storageSectionY - firstStorageSectionY;
                    final int generatorSectionY = firstGeneratorSectionY + sectionOrdinal;
                    final int generatorY = Math.addExact(SectionPos.sectionToBlockCoord(generatorSectionY),
                            CubePos.localY(packed));
                    // addExact throws rather than wrapping when the translation overflows.
                    worldY = Math.addExact(generatorY, layer.shift());
                }
                // Entries whose world Y lies outside the generated slice are dropped instead of
                // transferred.
                if (worldY >= layer.minY() && worldY <= maxGeneratedY) {
                    final short worldPacked = DeferredLayerSlices.vanillaPostProcessing(
                            CubePos.localX(packed), worldY, CubePos.localZ(packed));
                    ChunkAccess.getOrCreateOffsetList(live.getPostProcessing(), live.getSectionIndex(worldY))
                            .add(worldPacked);
                }
            }
        }
    }

    private enum DetachedStorageLayout {
        /**
         * Storage Y equals world Y.
         */
        WORLD {
            @Override
            int storageY(final Layer layer, final int worldY) {
                return worldY;
            }
        },
        /**
         * Storage follows the generator's section order, mapped through generatedStorageY.
         */
        GENERATOR_SECTION_ORDINAL {
            @Override
            int storageY(final Layer layer, final int worldY) {
                return generatedStorageY(layer, worldY);
            }
        };

        abstract int storageY(Layer layer, int worldY);
    }

    /** Resets lighting of each relight column, one server stage apiece, then lights them all. */
    private void scheduleRelightReset(final Job job, final List<LevelChunk> relightWork, final List<ChunkWork> completionWork,
                                      final ChunkWork centre, final List<CompletableFuture<ChunkAccess>> preparations,
                                      final int index) {
        if (index < relightWork.size()) {
            enqueue(job, () -> {
                final LevelChunk chunk = relightWork.get(index);
                final ThreadedLevelLightEngine lights = level.getChunkSource().getLightEngine();
                // Each column is flagged incorrect and unsaved before reset, so an interrupted
                // relight is redone when the column next loads.
                chunk.setLightCorrect(false);
                chunk.markUnsaved();
                chunk.initializeLightSources();
                ((ThreadedLevelLightEngineAccessor) lights).mc3$resetChunkStatus(chunk.getPos());
                // Each reset posts an initializeLight future; the final light pass waits for all
                // of them.
                preparations.add(lights.initializeLight(chunk, false));
                scheduleRelightReset(job, relightWork, completionWork, centre, preparations, index + 1);
            });
            return;
        }

        final ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
        // Columns are lit only after every initialisation has finished, so a column's light never
        // reads a neighbour that is still being reset.
        final CompletableFuture<Void> completion = CompletableFuture.allOf(preparations.toArray(CompletableFuture[]::new))
                .thenCompose(ignored -> {
                    final List<CompletableFuture<ChunkAccess>> lights = new ArrayList<>(relightWork.size());
                    for (final LevelChunk chunk : relightWork) {
                        lights.add(engine.lightChunk(chunk, false));
                    }
                    return CompletableFuture.allOf(lights.toArray(CompletableFuture[]::new));
                });
        job.relightCompletion = completion;
        completion.whenComplete((ignored, failure) -> level.getServer().execute(() -> {
            if (!isActive(job)) return;
            // Success also clears the relight state, so a later failure of this job takes the
            // ordinary path.
            final Throwable terminalFailure = clearRelightState(job, failure);
            if (terminalFailure != null) {
                fail(job, terminalFailure);
                return;
            }
            // Only the centre advances through the lighting statuses; neighbours are relit without
            // a status change.
            advance(centre, job.layer, ChunkStatus.INITIALIZE_LIGHT);
            advance(centre, job.layer, ChunkStatus.LIGHT);
            enqueue(job, () -> finishSpawnAndFull(job, completionWork, centre));
        }));
    }

    private void finishSpawnAndFull(final Job job, final List<ChunkWork> work, final ChunkWork centre) {
        if (!isActive(job)) return;
        // An origin that is somehow back below FEATURES makes the job report RETRY instead of
        // publishing the centre.
        if (!featureClosureComplete(job, featureOrigins(job, work))) {
            cleanup(job);
            job.result.complete(LayerGenerationManager.GenerationResult.RETRY);
            return;
        }
        // SPAWN is advanced only if the band has not yet reached it.
        if (currentStatus(centre, job.layer).isBefore(ChunkStatus.SPAWN)) {
            advance(centre, job.layer, ChunkStatus.SPAWN);
        }
        advance(centre, job.layer, ChunkStatus.FULL);
        // Readiness is read back from band state, so an advance that did not reach FULL gives
        // RETRY.
        final boolean ready = centre.state().isOrAfter(job.layer.layer(), job.layer.fingerprint(), ChunkStatus.FULL);
        cleanup(job);
        job.result.complete(ready ? LayerGenerationManager.GenerationResult.READY
                : LayerGenerationManager.GenerationResult.RETRY);
    }

    private static ChunkStatus currentStatus(final ChunkWork chunk, final LayerSpec layer) {
        return chunk.state().status(layer.layer(), layer.fingerprint());
    }

    private static void advance(final ChunkWork chunk, final LayerSpec layer, final ChunkStatus target) {
        // advance reports true only when the status actually moved, and only then is the chunk
        // marked unsaved.
        if (chunk.state().advance(layer.layer(), layer.fingerprint(), target)) {
            // Band progress must be saved even when no block storage changed.
            chunk.chunk().markUnsaved();
        }
    }

    /** Claims the work square and reserves it with a one-column halo, unless that overlaps a reservation. */
    private @Nullable Claim claim(final LayerGenerationManager.LayerGenerationKey centre) {
        // Example: with FULL_RADIUS 2, claimed is a 5×5 square of 25 columns and reserved a 7×7
        // square of 49. Reserved squares of running jobs never overlap, so their work squares are
        // at least two columns apart along some axis.
        final LongSet claimed = DeferredGenerationSupport.squareColumns(
                centre.chunkX(), centre.chunkZ(), FULL_RADIUS);
        final LongSet reserved = DeferredGenerationSupport.squareColumns(
                centre.chunkX(), centre.chunkZ(), FULL_RADIUS + 1);
        if (DeferredGenerationSupport.overlaps(reservations, reserved)) return null;
        reservations.addAll(reserved);
        return new Claim(claimed, reserved);
    }

    private boolean isDemanded(final LayerGenerationManager.LayerGenerationKey key) {
        if (closed) return false;
        // Demand comes from the manager's current demanded layers for this column; a closed
        // backend reports no demand.
        return LayerGenerationManager.demandedLayers(level, new ChunkPos(key.chunkX(), key.chunkZ()))
                .contains(key.layer());
    }

    /** Treats a key as still demanded for a grace period after demand was last observed. */
    private boolean isDemandedWithinGrace(final LayerGenerationManager.LayerGenerationKey key) {
        if (isDemanded(key)) {
            // Each observed demand refreshes the timestamp, so the grace period counts from the
            // last time demand was seen.
            lastDemandTicks.put(key, currentTick);
            return true;
        }
        final Long lastDemanded = lastDemandTicks.get(key);
        // A key never seen as demanded has no timestamp and is treated as undemanded.
        return lastDemanded != null
                && !DeferredGenerationSupport.demandLossGraceElapsed(currentTick, lastDemanded);
    }

    private boolean isActive(final Job job) {
        return !closed && !job.cleaned;
    }

    private static ChunkWork centre(final List<ChunkWork> work) {
        // orElseThrow turns a work list without its centre into an exception.
        return work.stream().filter(ChunkWork::centre).findFirst().orElseThrow();
    }

    /** A callback fault after live writes quarantines every incomplete band of the work area. */
    private void quarantineAfterPartialFeature(
            final Job job, final List<ChunkWork> work, final Throwable failure) {
        // The key set is sized for the whole square, since every column of it may be affected.
        final int diameter = FULL_RADIUS * 2 + 1;
        final Set<LayerGenerationManager.LayerGenerationKey> affectedKeys =
                HashSet.newHashSet(diameter * diameter);
        for (final ChunkWork chunk : work) {
            // Columns already at FULL are left alone; only incomplete bands are quarantined.
            if (currentStatus(chunk, job.layer).isOrAfter(ChunkStatus.FULL)) continue;
            final LayerGenerationManager.LayerGenerationKey affected = new LayerGenerationManager.LayerGenerationKey(
                    chunk.chunk().getPos().pack(), job.key.layer());
            affectedKeys.add(affected);
            quarantinedKeys.add(affected);
            // quarantine returns true only when the persisted flag is newly set, and only then is
            // the chunk marked unsaved.
            if (chunk.state().quarantine(job.layer.layer(), job.layer.fingerprint())) {
                chunk.chunk().markUnsaved();
            }
        }
        Mc3.LOGGER.error(
                "Deferred generated callback failed after live writes for {}; quarantined {} incomplete bands pending manual inspection: {}",
                job.key,
                affectedKeys.size(),
                affectedKeys,
                failure);
        // The job is released before its result fails, so callers see the reservation already
        // freed.
        cleanup(job);
        job.result.completeExceptionally(failure);
    }

    private void fail(final Job job, final Throwable failure) {
        // A second failure of a cleaned job is ignored.
        if (job.cleaned) return;
        // A job in relight waits for posted light work; a job in the middle of decoration
        // quarantines its area; any other job cleans up and fails.
        if (job.liveRelightStarted) {
            deferFailureUntilRelightSettles(job, failure);
        } else if (job.liveDecorationStarted && job.decorationWork != null) {
            quarantineAfterPartialFeature(job, job.decorationWork, failure);
        } else {
            cleanup(job);
            job.result.completeExceptionally(failure);
        }
    }

    private void cleanup(final Job job) {
        // cleanup() runs at most once per job; it never completes the result, which its callers do
        // afterwards.
        if (job.cleaned) return;
        job.cleaned = true;
        lastDemandTicks.remove(job.key);
        // Sessions are closed from a copy, and close failures are logged so the remaining releases
        // still run.
        for (final LayeredChunkGenerator.DecorationSession session : List.copyOf(job.decorationSessions)) {
            try {
                session.close();
            } catch (final Throwable closeFailure) {
                Mc3.LOGGER.error("Failed to close deferred decoration session", closeFailure);
            }
        }
        job.decorationSessions.clear();
        // Holders are released in reverse order of acquisition.
        for (int i = job.references.size() - 1; i >= 0; i--) {
            try {
                level.getChunkSource().chunkMap.releaseGeneration(job.references.get(i));
            } catch (final Throwable releaseFailure) {
                Mc3.LOGGER.error("Failed to release deferred-generation save reference", releaseFailure);
            }
        }
        job.references.clear();
        // Dropping the templates lets the copied chunks be collected even if the Job object lives
        // on.
        job.readTemplates = Map.of();
        job.structureTemplates = Map.of();
        if (job.ticketOwned) {
            try {
                // Removed with the same centre and radius used when the ticket was added.
                level.getChunkSource().removeTicketWithRadius(Tickets.GENERATION, job.ticketCentre, FULL_RADIUS);
            } catch (final Throwable releaseFailure) {
                Mc3.LOGGER.error("Failed to release deferred-generation loading ticket for {}", job.key, releaseFailure);
            }
            job.ticketOwned = false;
        }
        // Releasing the reservation lets overlapping keys claim again.
        reservations.removeAll(job.reserved);
        activeJobs.remove(job);
    }

    private static @Nullable BandGenerationState bandState(final ChunkAccess chunk) {
        BandGenerationState state = ((BandGenerationStateAccess) chunk).mc3$getBandGenerationState();
        // If an imposter has no band state of its own, the state of the chunk it wraps is used.
        if (state == null && chunk instanceof ImposterProtoChunk imposter) {
            state = ((BandGenerationStateAccess) imposter.getWrapped()).mc3$getBandGenerationState();
        }
        return state;
    }

    /**
     * index is the layer's position in the generator's list, passed to selectLayers; fingerprint
     * keys the band status.
     */
    private record LayerSpec(int index, Layer layer, String fingerprint) {}

    /**
     * state is the live band-state object, so currentStatus reflects later changes, while
     * initialStatus stays fixed at collection time.
     */
    private record ChunkWork(LevelChunk chunk, BandGenerationState state, ChunkStatus initialStatus,
                             boolean centre) {}

    private record AsyncTerrainWork(ChunkWork chunk, ProtoChunk detached,
                                    CompletableFuture<ChunkAccess> future) {}

    private record Claim(LongSet claimed, LongSet reserved) {}

    private final class Job {
        private final LayerGenerationManager.LayerGenerationKey key;
        private final LayerSpec layer;
        /**
         * claimed is the work square; reserved adds the one-column ring and is what cleanup()
         * removes from reservations.
         */
        private final LongSet claimed;
        private final LongSet reserved;
        private final ChunkPos ticketCentre;
        private final CompletableFuture<LayerGenerationManager.GenerationResult> result;
        /**
         * Every holder acquired for the dependency cache, in acquisition order.
         */
        private final List<GenerationChunkHolder> references = new ArrayList<>();
        private final List<LayeredChunkGenerator.DecorationSession> decorationSessions = new ArrayList<>();
        /**
         * Null until acquireDependencyCache runs; cache() fails fast when it is read earlier.
         */
        private @Nullable StaticCache2D<GenerationChunkHolder> cache;
        private Map<Long, ChunkStatus> requiredDependencies = Map.of();
        private Map<Long, ProtoChunk> readTemplates = Map.of();
        private Map<Long, ProtoChunk> structureTemplates = Map.of();
        private @Nullable List<ChunkWork> decorationWork;
        /**
         * Columns changed by merges, feature writes or post-processing, used to build the relight
         * closure.
         */
        private final LongSet relightChunks = new LongOpenHashSet();
        private @Nullable List<CompletableFuture<ChunkAccess>> relightPreparations;
        private @Nullable CompletableFuture<Void> relightCompletion;
        private @Nullable Throwable relightFailure;
        private boolean ticketOwned;
        private boolean cleaned;
        private boolean liveDecorationStarted;
        private boolean liveRelightStarted;
        /**
         * Set once a writable column reaches FULL elsewhere; the job then stops at its next
         * durable boundary with RETRY.
         */
        private boolean retireAtDurableBoundary;

        private Job(final LayerGenerationManager.LayerGenerationKey key, final LayerSpec layer,
                    final LongSet claimed, final LongSet reserved, final ChunkPos ticketCentre,
                    final CompletableFuture<LayerGenerationManager.GenerationResult> result) {
            this.key = key;
            this.layer = layer;
            this.claimed = claimed;
            this.reserved = reserved;
            this.ticketCentre = ticketCentre;
            this.result = result;
        }

        private StaticCache2D<GenerationChunkHolder> cache() {
            return Objects.requireNonNull(cache, "dependency cache");
        }
    }

    private final class ServerStage {
        private final Job job;
        private final Runnable action;

        private ServerStage(final Job job, final Runnable action) {
            this.job = job;
            this.action = action;
        }
    }

    /**
     * Restricts writes to the given writable chunks and serves detached read copies of all other
     * dependencies.
     */
    private static final class WritableWorldGenRegion extends WorldGenRegion {
        /**
         * A single 16-block section at Y 0 is enough for a snapshot that holds only structure
         * data.
         */
        private static final LevelHeightAccessor STRUCTURE_SNAPSHOT_HEIGHT = LevelHeightAccessor.create(0, 16);

        private final ServerLevel level;
        private final Layer layer;
        private final ChunkStep step;
        private final ChunkPos centre;
        private final Map<Long, ProtoChunk> readTemplates;
        private final Map<Long, ProtoChunk> structureTemplates;
        private final Set<Long> writableFullChunks;
        private final @Nullable LongSet changedLightChunks;
        /**
         * Copies handed out for non-writable columns, cached so repeated reads see the same
         * snapshot.
         */
        private final Map<Long, ProtoChunk> readCopies = new HashMap<>();
        private final Map<Long, ProtoChunk> outsideWorldColumns = new HashMap<>();
        /**
         * Once frozen, a request for a non-writable column that was not snapshotted throws instead
         * of touching live chunks off the server thread.
         */
        private boolean readSnapshotsFrozen;

        private WritableWorldGenRegion(final ServerLevel level, final StaticCache2D<GenerationChunkHolder> cache,
                                       final ChunkStep step, final ChunkAccess centre, final Layer layer,
                                       final Map<Long, ProtoChunk> readTemplates,
                                       final Map<Long, ProtoChunk> structureTemplates,
                                       final Set<Long> writableFullChunks,
                                       final @Nullable LongSet changedLightChunks) {
            super(level, cache, step, centre);
            this.level = level;
            this.layer = layer;
            this.step = step;
            this.centre = centre.getPos();
            this.readTemplates = readTemplates;
            this.structureTemplates = structureTemplates;
            this.writableFullChunks = writableFullChunks;
            this.changedLightChunks = changedLightChunks;
            // An empty writable set means the region is used off-thread, so all dependencies are
            // snapshotted on construction and then frozen.
            if (writableFullChunks.isEmpty()) {
                // Read-only regions are used off-thread, so all their dependencies are snapshotted here.
                snapshotReadDependencies();
                readSnapshotsFrozen = true;
            }
        }

        @Override
        @Nullable
        public ChunkAccess getChunk(final int chunkX, final int chunkZ, final ChunkStatus targetStatus,
                                    final boolean loadOrGenerate) {
            // Columns outside the horizontal world bounds get an empty air column instead of a
            // holder lookup.
            if (DeferredGenerationSupport.isOutsideHorizontalWorldBounds(chunkX, chunkZ)) {
                return outsideWorldColumn(chunkX, chunkZ);
            }
            final long key = ChunkPos.pack(chunkX, chunkZ);
            if (!writableFullChunks.contains(key)) {
                final ProtoChunk snapshot = readCopies.get(key);
                if (snapshot != null) return snapshot;
                if (readSnapshotsFrozen) {
                    throw new IllegalStateException("Async deferred region requested an unsnapshotted dependency at "
                            + new ChunkPos(chunkX, chunkZ));
                }
            }
            final int distance = centre.getChessboardDistance(chunkX, chunkZ);
            // A dependency needed below BIOMES at this distance is served from its structure
            // snapshot, which must exist; a missing snapshot throws.
            if (!writableFullChunks.contains(key)
                    && distance < step.directDependencies().size()
                    && step.directDependencies().get(distance).isBefore(ChunkStatus.BIOMES)) {
                // Dependencies required below BIOMES are served from their structure-only snapshot.
                final ProtoChunk structureSnapshot = Objects.requireNonNull(
                        structureTemplates.get(key), "structure dependency snapshot " + new ChunkPos(chunkX, chunkZ));
                readCopies.put(key, structureSnapshot);
                return structureSnapshot;
            }
            final ChunkAccess chunk = super.getChunk(chunkX, chunkZ, targetStatus, loadOrGenerate);
            if (chunk == null) return null;
            // Writable columns are returned live and unwrapped, and recorded as possibly written.
            if (writableFullChunks.contains(key)) {
                DeferredGenerationSupport.markPotentialDirectWrite(writableFullChunks, changedLightChunks, key);
                return chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
            }
            final ChunkAccess readable = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
            final ProtoChunk template = readTemplates.get(key);
            // Other columns are copied from their read template when one exists, otherwise from
            // the live chunk, and the copy is cached.
            final ChunkAccess copySource = template == null ? readable : template;
            return readCopies.computeIfAbsent(key, ignored ->
                    copyForReading(level, copySource, layer));
        }

        /** Snapshots this step's direct dependency columns. */
        private void snapshotReadDependencies() {
            // Snapshots read live holders, so they may only be taken on the server thread.
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Deferred dependency snapshots must be created on the server thread");
            }
            final int radius = directRadius(step);
            final DeferredGenerationSupport.BoundedSquare dependencies =
                    DeferredGenerationSupport.boundedSquare(centre.x(), centre.z(), radius);
            for (int x = dependencies.minX(); x <= dependencies.maxX(); x++) {
                for (int z = dependencies.minZ(); z <= dependencies.maxZ(); z++) {
                    final int distance = Math.max(Math.abs(x - centre.x()), Math.abs(z - centre.z()));
                    // Each direct dependency is requested at its required status, which fills
                    // readCopies before the region is frozen.
                    getChunk(x, z, step.directDependencies().get(distance), false);
                }
            }
        }

        /** Supplies an empty layer-height column for positions outside the horizontal world bounds. */
        private ProtoChunk outsideWorldColumn(final int chunkX, final int chunkZ) {
            final long key = ChunkPos.pack(chunkX, chunkZ);
            return outsideWorldColumns.computeIfAbsent(key, ignored -> {
                // The column spans the layer's height and is marked BIOMES; it is cached per
                // column.
                final LevelHeightAccessor layerHeight = LevelHeightAccessor.create(layer.minY(), layer.height());
                final ProtoChunk air = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY,
                        layerHeight, level.palettedContainerFactory(), null);
                air.setPersistedStatus(ChunkStatus.BIOMES);
                return air;
            });
        }

        @Override
        public boolean ensureCanWrite(final BlockPos pos) {
            final long key = ChunkPos.pack(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
            // Writes outside the writable set are refused before the base region's own check runs.
            return writableFullChunks.contains(key) && super.ensureCanWrite(pos);
        }

        @Override
        public boolean setBlock(final BlockPos pos, final BlockState state, final int updateFlags,
                                final int updateLimit) {
            if (!ensureCanWrite(pos)) return false;
            // The previous state is read first, so that only a real state change marks the column
            // for relight.
            final BlockState previous = getBlockState(pos);
            final boolean written = super.setBlock(pos, state, updateFlags, updateLimit);
            // Only real state changes mark the column for relight.
            if (written && previous != state && changedLightChunks != null) {
                changedLightChunks.add(ChunkPos.pack(SectionPos.blockToSectionCoord(pos.getX()),
                        SectionPos.blockToSectionCoord(pos.getZ())));
            }
            return written;
        }

        /** Copies the layer's sections and structure data of a chunk into a standalone ProtoChunk. */
        private static ProtoChunk copyForReading(final ServerLevel level, final ChunkAccess source, final Layer layer) {
            final LevelHeightAccessor layerHeight = LevelHeightAccessor.create(layer.minY(), layer.height());
            final LevelChunkSection[] sections = new LevelChunkSection[layerHeight.getSectionsCount()];
            // Copies layer-height sections starting at the source section that contains the
            // layer's minY.
            final int sourceFirstSection = source.getSectionIndex(layer.minY());
            for (int i = 0; i < sections.length; i++) {
                sections[i] = source.getSection(sourceFirstSection + i).copy();
            }
            final ProtoChunk copy = new ProtoChunk(source.getPos(), UpgradeData.EMPTY, sections, new ProtoChunkTicks(),
                    new ProtoChunkTicks(), layerHeight, level.palettedContainerFactory(), source.getBlendingData());
            copy.setAllStarts(source.getAllStarts());
            final Map<Structure, LongSet> references = new HashMap<>();
            source.getAllReferences().forEach((structure, values) -> references.put(structure, new LongOpenHashSet(values)));
            copy.setAllReferences(references);
            final ChunkStatus sourceStatus = source.getPersistedStatus();
            // The copy reports at least BIOMES, so generator steps may read its biomes.
            copy.setPersistedStatus(sourceStatus.isBefore(ChunkStatus.BIOMES) ? ChunkStatus.BIOMES : sourceStatus);
            return copy;
        }

        private static ProtoChunk copyForStructures(final ServerLevel level, final ChunkAccess source) {
            // Structure-only snapshot; a single section of height keeps it small.
            final ProtoChunk copy = new ProtoChunk(source.getPos(), UpgradeData.EMPTY,
                    STRUCTURE_SNAPSHOT_HEIGHT, level.palettedContainerFactory(), null);
            copy.setAllStarts(source.getAllStarts());
            final Map<Structure, LongSet> references = new HashMap<>();
            source.getAllReferences().forEach((structure, values) -> references.put(structure, new LongOpenHashSet(values)));
            copy.setAllReferences(references);
            // Marked STRUCTURE_STARTS so that readers treat it as a column that carries structure
            // data only.
            copy.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
            return copy;
        }
    }
}
