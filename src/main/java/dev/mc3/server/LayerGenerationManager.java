package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Schedules deferred band generation for one cubic level: keeps the bands that cubes demand, asks the
 * backend to generate them until they are READY, and hands the level's tick, save and unload to it.
 * Everything but {@link #demandCube} runs on the server thread.
 */
public final class LayerGenerationManager {
    /**
     * A concurrent map because demandCube can look managers up from any thread; all other state is
     * server-thread only.
     */
    private static final Map<ServerLevel, LayerGenerationManager> MANAGERS = new ConcurrentHashMap<>();

    private final ServerLevel level;
    private final LayeredChunkGenerator generator;
    private final GenerationBackend backend;
    /**
     * Keyed by packed column, then layer. A column entry is removed with its last demand, so an
     * empty inner map is never kept.
     */
    private final Map<Long, Map<LayerKey, Demand>> demands = new HashMap<>();
    private boolean closed;

    LayerGenerationManager(final ServerLevel level, final LayeredChunkGenerator generator,
                           final GenerationBackend backend) {
        this.level = level;
        this.generator = generator;
        this.backend = backend;
    }

    public static @Nullable LayerGenerationManager getIfPresentOrNull(final ServerLevel level) {
        return MANAGERS.get(level);
    }

    /** The level's manager, created on first use; only cubic levels in deferred-bands mode have one. */
    public static LayerGenerationManager getOrCreate(final ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, ignored -> {
            if (!Mc3Config.get().usesDeferredBands() || !Cubic.isCubic(level)) {
                throw new IllegalStateException("Deferred band generation is not in use for " + level.dimension());
            }
            final LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
            return new LayerGenerationManager(level, generator, new DeferredLayerGenerationBackend(level, generator));
        });
    }

    /** The layers demanded in a column of the level; empty without a manager. */
    public static Set<LayerKey> demandedLayers(final ServerLevel level, final ChunkPos column) {
        final LayerGenerationManager manager = getIfPresentOrNull(level);
        if (manager == null) return Set.of();
        final Map<LayerKey, Demand> layers = manager.demands.get(column.pack());
        return layers == null ? Set.of() : Collections.unmodifiableSet(layers.keySet());
    }

    /**
     * Completes when every band covering the cube is READY in the live column. Cancelling the returned
     * future withdraws this demand.
     */
    public CompletableFuture<Void> demandCube(final CubePos cube) {
        // Off-thread callers hop to the server thread, since demands and the backend are
        // server-thread only.
        if (!level.getServer().isSameThread()) {
            final CompletableFuture<CompletableFuture<Void>> demanded =
                    CompletableFuture.supplyAsync(() -> demandCube(cube), level.getServer()::execute);
            final CompletableFuture<Void> ready = demanded.thenCompose(inner -> inner);
            ready.whenComplete((ignored, failure) -> {
                // Cancelling the outer future cancels the inner one once it exists, and that
                // withdraws the demand.
                if (ready.isCancelled()) demanded.thenAccept(inner -> inner.cancel(false));
            });
            return ready;
        }
        // After close no demand is registered, and callers get a CancellationException.
        if (closed) return CompletableFuture.failedFuture(new CancellationException("Layer generation is closed"));
        final List<Demand> pending = new ArrayList<>();
        for (final LayerGenerationKey key : keys(cube)) {
            // A band that is already READY adds no demand.
            if (backend.isReady(level, key)) continue;
            final Demand demand = demands.computeIfAbsent(key.column(), column -> new HashMap<>())
                    .computeIfAbsent(key.layer(), layer -> {
                        Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_DEMAND, 1L, key);
                        return new Demand(key);
                    });
            // Each call counts as one waiter on every band it waits for, even when the Demand is
            // shared with other callers.
            demand.waiters++;
            pending.add(demand);
        }
        // Every band is already READY, so the result completes at once.
        if (pending.isEmpty()) return CompletableFuture.completedFuture(null);
        final CompletableFuture<Void> ready = CompletableFuture.allOf(
                pending.stream().map(demand -> demand.ready).toArray(CompletableFuture[]::new));
        ready.whenComplete((ignored, failure) -> {
            // Cancelling releases this call's waits. withdraw runs on the server thread because it
            // changes demands.
            if (ready.isCancelled()) level.getServer().execute(() -> withdraw(pending));
        });
        return ready;
    }

    /** True when every band covering the cube is READY, so its resident section carries its decoration. */
    public boolean isCubeDecorationReadyForDelivery(final CubePos cube, final @Nullable ResidentCube resident) {
        if (resident == null || closed) return false;
        for (final LayerGenerationKey key : keys(cube)) {
            if (!backend.isReady(level, key)) return false;
        }
        return true;
    }

    /** Runs every server tick: ticks the backend, then moves each demanded band on. */
    public void tick() {
        if (closed) return;
        backend.tick(level);
        // Copies are iterated because schedule can finish a demand and remove it from these maps
        // mid-loop.
        for (final Map<LayerKey, Demand> column : List.copyOf(demands.values())) {
            for (final Demand demand : List.copyOf(column.values())) schedule(demand);
        }
    }

    /** Before a save: the backend brings its jobs to a safe boundary; their bands are retried after. */
    public void quiesceForSave() {
        if (!closed) backend.quiesceForSave(level);
    }

    /** On unload: closes the backend and cancels every demand. */
    public void close() {
        if (closed) return;
        // Set first so that schedule and completions triggered by finish below do nothing further.
        closed = true;
        // The two-argument remove leaves a newer manager of the same level in place.
        MANAGERS.remove(level, this);
        backend.close(level);
        final CancellationException cancelled = new CancellationException("Level unloaded during layer generation");
        for (final Map<LayerKey, Demand> column : List.copyOf(demands.values())) {
            for (final Demand demand : List.copyOf(column.values())) finish(demand, cancelled);
        }
    }

    private void schedule(final Demand demand) {
        // At most one job or probe runs per demand at a time.
        if (demand.inFlight || closed) return;
        final LayerGenerationKey key = demand.key;
        // A quarantined band fails every waiter with the terminal QuarantinedBandException.
        if (backend.isBlocked(level, key)) {
            finish(demand, new QuarantinedBandException("Deferred band " + key + " is quarantined"));
            return;
        }
        if (!backend.isColumnLoaded(level, key)) {
            final CompletionStage<?> probe = backend.probeColumn(level, key);
            // With no probe, the demand waits for a later tick.
            if (probe == null) return;
            demand.inFlight = true;
            probe.whenComplete((loaded, failure) -> {
                demand.inFlight = false;
                if (failure != null) finish(demand, failure);
                else if (backend.isColumnLoaded(level, key)) schedule(demand);
            });
            return;
        }
        if (backend.isReady(level, key)) {
            finish(demand, null);
            return;
        }
        // A contended band waits for a later tick without starting a job.
        if (backend.isContended(level, key)) return;
        demand.inFlight = true;
        final long started = Mc3Profiling.begin();
        // Completion is handled on the server thread, the only thread allowed to touch demands.
        backend.generate(level, key).whenCompleteAsync((result, failure) -> {
            demand.inFlight = false;
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DEFERRED_JOB, started, 1L, key);
            final Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                    ? failure.getCause() : failure;
            // The demand finishes on a READY result, on any failure but cancellation, and on any
            // failure once closed.
            if (cause == null ? result == GenerationResult.READY : closed || !(cause instanceof CancellationException)) {
                finish(demand, cause);
            }
            // RETRY, CONTENTION and jobs cancelled by a save are tried again on a later tick.
        }, level.getServer()::execute);
    }

    private void finish(final Demand demand, final @Nullable Throwable failure) {
        forget(demand);
        if (failure == null) demand.ready.complete(null);
        else demand.ready.completeExceptionally(failure);
    }

    private void withdraw(final List<Demand> demanded) {
        for (final Demand demand : demanded) {
            // A demand is cancelled only when its last waiter leaves and it has not already
            // completed.
            if (--demand.waiters > 0 || demand.ready.isDone()) continue;
            forget(demand);
            demand.ready.cancel(false);
        }
    }

    private void forget(final Demand demand) {
        final Map<LayerKey, Demand> column = demands.get(demand.key.column());
        // remove(key, value) removes only this Demand, never a newer one registered for the same
        // layer after this one finished.
        if (column != null && column.remove(demand.key.layer(), demand) && column.isEmpty()) {
            demands.remove(demand.key.column());
        }
    }

    private List<LayerGenerationKey> keys(final CubePos cube) {
        final long column = ChunkPos.pack(cube.x(), cube.z());
        final List<LayerGenerationKey> keys = new ArrayList<>();
        for (final int index : generator.layerIndicesForCube(cube)) {
            keys.add(new LayerGenerationKey(column, LayerKey.of(generator.layers().get(index))));
        }
        return keys;
    }

    private static final class Demand {
        private final LayerGenerationKey key;
        private final CompletableFuture<Void> ready = new CompletableFuture<>();
        private int waiters;
        private boolean inFlight;

        private Demand(final LayerGenerationKey key) {
            this.key = key;
        }
    }

    /** A configured layer, identified by its world Y band. */
    public record LayerKey(int minY, int maxY) {
        public static LayerKey of(final Layer layer) {
            return new LayerKey(layer.minY(), layer.maxY());
        }
    }

    /** One band of one column: the packed column and the layer. */
    public record LayerGenerationKey(long column, LayerKey layer) {
        public int chunkX() {
            return ChunkPos.getX(column);
        }

        public int chunkZ() {
            return ChunkPos.getZ(column);
        }

        @Override
        public String toString() {
            return "[" + chunkX() + ", " + chunkZ() + "] " + layer;
        }
    }

    /**
     * READY finishes a demand; RETRY and CONTENTION leave it for a later tick.
     */
    public enum GenerationResult { READY, RETRY, CONTENTION }

    /** Refuses a demand of a quarantined band; the band stays quarantined, so the refusal is final. */
    static final class QuarantinedBandException extends IllegalStateException {
        QuarantinedBandException(final String message) {
            super(message);
        }
    }

    /** Generates bands of one level; every method but {@link #generate} answers on the server thread only. */
    public interface GenerationBackend {
        boolean isBlocked(ServerLevel level, LayerGenerationKey key);

        boolean isReady(ServerLevel level, LayerGenerationKey key);

        CompletionStage<GenerationResult> generate(ServerLevel level, LayerGenerationKey key);

        boolean isContended(ServerLevel level, LayerGenerationKey key);

        boolean isColumnLoaded(ServerLevel level, LayerGenerationKey key);

        /** Loads the column briefly; null when that does not apply. */
        @Nullable CompletionStage<?> probeColumn(ServerLevel level, LayerGenerationKey key);

        void tick(ServerLevel level);

        void quiesceForSave(@Nullable ServerLevel level);

        void close(@Nullable ServerLevel level);
    }
}
