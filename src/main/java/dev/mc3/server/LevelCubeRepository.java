package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * The cubes of one cubic server level.
 *
 * <p>A cube is loaded once it is resident here; it is referenced while a player's view in this
 * level holds it. Missing cubes come from per-cube generation off the server thread, or in
 * deferred-bands mode from the live column once the level's band manager has readied it. A
 * new resident cube is published on the server thread. Requests of the urgent lane start
 * before any waiting ordinary request. Unreferenced cubes are dropped when the store grows
 * past its bound.</p>
 */
public final class LevelCubeRepository {
    /**
     * Past this many loaded cubes, publishing drops every cube that no player view holds. Held
     * cubes are never dropped, so the store can stay above this bound.
     */
    static final int MAX_LOADED_CUBES = 16_384;
    /**
     * One repository per level. The synchronized map's computeIfAbsent runs under its lock, so at
     * most one repository is built for each level.
     */
    private static final Map<ServerLevel, LevelCubeRepository> REPOSITORIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final ServerLevel level;
    private final boolean deferredBands;
    /**
     * Null exactly in deferred-bands mode, where requests never reach generateNext.
     */
    private final PerCubeFullAssembly.@Nullable Inputs inputs;
    private final Executor generationExecutor = Util.backgroundExecutor().forName("mc3_cube_generation");
    /**
     * A cube is loaded exactly when it has an entry here.
     */
    private final Map<CubePos, ResidentCube> loaded = new ConcurrentHashMap<>();
    /**
     * Holds at most one live request per cube. The entry is removed when that request's future
     * completes.
     */
    private final Map<CubePos, Request> requests = new ConcurrentHashMap<>();
    /**
     * The same request may sit in both lanes after an urgent repeat. Request.claim lets only the
     * first poll run it.
     */
    private final Deque<Request> urgentLane = new ConcurrentLinkedDeque<>();
    private final Deque<Request> ordinaryLane = new ConcurrentLinkedDeque<>();

    private LevelCubeRepository(ServerLevel level) {
        // A non-cubic level throws here, so get stores no repository for it.
        if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
            throw new IllegalArgumentException("Level " + level.dimension() + " is not cubic");
        }
        this.level = level;
        this.deferredBands = Mc3Config.get().usesDeferredBands();
        // Per-cube generation can read cubes that are already resident through getIfLoaded.
        this.inputs = deferredBands ? null : perCubeInputs(level, generator, this::getIfLoaded);
    }

    public static @Nullable LevelCubeRepository getIfPresentOrNull(ServerLevel level) {
        return REPOSITORIES.get(level);
    }

    public static LevelCubeRepository get(ServerLevel level) {
        return REPOSITORIES.computeIfAbsent(level, LevelCubeRepository::new);
    }

    /** On unload: drops the level's repository, which holds the level, so both can be collected. */
    public static void close(ServerLevel level) {
        REPOSITORIES.remove(level);
    }

    /** The per-cube generation inputs of {@code level}, gathered as column decoration gathers its own. */
    static PerCubeFullAssembly.Inputs perCubeInputs(ServerLevel level, LayeredChunkGenerator generator,
                                                    PerCubeFullAssembly.ResidentSource residents) {
        CubicStructureStartProvider structures = new CubicStructureStartProvider(
                generator, level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
        return new PerCubeFullAssembly.Inputs(
                level, generator, level.getChunkSource().randomState(),
                level.structureManager(), BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                PalettedContainerFactory.create(level.registryAccess()), level.registryAccess(),
                (targetColumn, windowMinCubeY, windowMaxCubeY) -> new CubeStructureManager(
                        level, worldOptions, null, structures, targetColumn, windowMinCubeY, windowMaxCubeY),
                residents, level.dimensionType().hasSkyLight(), level::getGameTime,
                new PristineTerrainCache(PristineTerrainCache.DEFAULT_MAX_ENTRIES));
    }

    /** The loaded cube, without loading anything. */
    public Optional<ResidentCube> getIfLoaded(CubePos cube) {
        return Optional.ofNullable(loaded.get(cube));
    }

    public @Nullable ResidentCube getReferencedResidentOrNull(CubePos cube) {
        ResidentCube resident = loaded.get(cube);
        // A resident cube that no player view holds counts as absent.
        return resident != null && isReferenced(cube) ? resident : null;
    }

    public boolean isReferencedResident(CubePos cube) {
        return getReferencedResidentOrNull(cube) != null;
    }

    private boolean isReferenced(CubePos cube) {
        for (CubeTrackingView view : views()) {
            if (view.contains(cube.x(), cube.y(), cube.z())) {
                return true;
            }
        }
        return false;
    }

    /** The views of this level's players that belong to this level. */
    private List<CubeTrackingView> views() {
        List<CubeTrackingView> views = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            // Every server player is cast to CubeTrackedPlayer; a player that does not implement
            // it throws here.
            CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
            CubeTrackingView view = tracked.mc3$getCubeTrackingView();
            // A view left over from another dimension is skipped: the player's last cube dimension
            // must be this level's.
            if (view != null && tracked.mc3$getLastCubeDimension() == level.dimension()) {
                views.add(view);
            }
        }
        return views;
    }

    /** The client payload of a loaded, published cube. */
    public Optional<CubeWithLightV2Payload> loadedPayloadSnapshot(CubePos cube) {
        ResidentCube resident = loaded.get(cube);
        // A cube that is resident but not yet published yields nothing, so it is not delivered
        // early.
        if (resident == null || !resident.isRuntimePublished()) {
            return Optional.empty();
        }
        return Optional.of(new CubeWithLightV2Payload(cube, sectionBytes(resident.lightScanSection()),
                lightLayer(resident.skyLightSnapshot()), lightLayer(resident.blockLightSnapshot())));
    }

    private static byte[] sectionBytes(LevelChunkSection section) {
        // The buffer is sized to the serialized section, and getBytes copies only the readable
        // bytes written.
        ByteBuf buffer = Unpooled.buffer(section.getSerializedSize());
        section.write(new FriendlyByteBuf(buffer));
        return ByteBufUtil.getBytes(buffer);
    }

    private static CompactLightLayer lightLayer(byte @Nullable [] layer) {
        return layer == null ? CompactLightLayer.ABSENT : CompactLightLayer.packed(layer);
    }

    public CompletableFuture<ResidentCube> getOrGenerate(CubePos cube) {
        return request(cube, false);
    }

    /** As {@link #getOrGenerate}, started before every waiting ordinary request. */
    public CompletableFuture<ResidentCube> getOrGenerateUrgently(CubePos cube) {
        return request(cube, true);
    }

    private CompletableFuture<ResidentCube> request(CubePos cube, boolean urgent) {
        ResidentCube resident = loaded.get(cube);
        if (resident != null) {
            return CompletableFuture.completedFuture(resident);
        }
        Request created = new Request(cube);
        // A failed or cancelled request still awaiting removal is replaced: this request starts over.
        Request request = requests.compute(cube, (key, current) ->
                current == null || current.future.isCompletedExceptionally() ? created : current);
        // Null when this call installed its own request; otherwise the call joins the live one.
        Request existing = request == created ? null : request;
        if (existing == null) {
            // Removes only this request, so a replacement installed after a failure is kept.
            created.future.whenComplete((ignored, failure) -> requests.remove(cube, created));
        }
        if (deferredBands) {
            if (existing == null) {
                CompletableFuture<Void> demand = LayerGenerationManager.getOrCreate(level).demandCube(cube);
                // A cancelled request withdraws its demand.
                created.future.whenComplete((ignored, failure) -> {
                    if (created.future.isCancelled()) {
                        demand.cancel(false);
                    }
                });
                // Both capture and publish run on the server thread once the band manager has
                // readied the column. If capture throws, for example because the column is
                // unloaded, the request fails.
                demand.thenRunAsync(() -> publish(created, captureLive(cube)), level.getServer()::execute)
                        .whenComplete((ignored, failure) -> {
                            // This covers a failed or cancelled demand as well as a failed capture
                            // or publish.
                            if (failure != null) {
                                created.future.completeExceptionally(failure);
                            }
                        });
            }
        } else if (existing == null || urgent) {
            // An urgent request of a waiting cube joins the urgent lane as well; it runs once.
            (urgent ? urgentLane : ordinaryLane).addLast(request);
            // Each enqueue adds one task, and each task runs at most one request. Tasks that find
            // only claimed or cancelled entries return.
            generationExecutor.execute(this::generateNext);
        }
        return request.future;
    }

    /** Claims the next request, urgent lane first, and assembles its cube. */
    private void generateNext() {
        Request request;
        while ((request = urgentLane.pollFirst()) != null || (request = ordinaryLane.pollFirst()) != null) {
            // Requests that were cancelled, failed or already claimed are skipped.
            if (request.claim()) {
                break;
            }
        }
        if (request == null) {
            return;
        }
        Request claimed = request;
        try {
            // Assembly runs off the server thread. Only making the cube resident is moved to the
            // server thread.
            ResidentCube resident = new ResidentCube(PerCubeFullAssembly.generate(inputs, claimed.cube));
            level.getServer().execute(() -> publish(claimed, resident));
        } catch (Throwable failure) {
            claimed.future.completeExceptionally(failure);
        }
    }

    /** Reads a held cube again from its live column after one of its blocks changed; on the server thread. */
    public void recaptureLive(CubePos cube) {
        // Cubes that are not held stay unloaded; only held cubes are read again.
        if (loaded.containsKey(cube)) {
            ResidentCube resident = captureLive(cube);
            // This runs on the server thread and replaces a cube that was already published, so it
            // is published at once.
            resident.markRuntimePublished();
            loaded.put(cube, resident);
        }
    }

    /** Reads a cube from its live column; on the server thread. */
    private ResidentCube captureLive(CubePos cube) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(cube.x(), cube.z());
        if (chunk == null) {
            throw new IllegalStateException("Column of " + cube + " is no longer loaded");
        }
        int index = level.getSectionIndexFromSectionY(cube.y());
        // Example: with 24 sections, indexes 0 to 23 are valid, and a cube above or below them
        // throws.
        if (index < 0 || index >= chunk.getSections().length) {
            throw new IllegalArgumentException(cube + " lies outside the height of " + level.dimension());
        }
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        SectionPos section = SectionPos.of(cube.x(), cube.y(), cube.z());
        // The light counts as authoritative only when the column reports its light as correct.
        return new ResidentCube(chunk.getSection(index),
                lightData(light.getLayerListener(LightLayer.SKY).getDataLayerData(section)),
                lightData(light.getLayerListener(LightLayer.BLOCK).getDataLayerData(section)),
                chunk.isLightCorrect());
    }

    private static byte @Nullable [] lightData(@Nullable DataLayer layer) {
        // The copy keeps later light-engine changes out of the snapshot.
        return layer == null ? null : layer.getData().clone();
    }

    /** Makes a cube resident, on the server thread, and completes its request. */
    private void publish(Request request, ResidentCube generated) {
        ResidentCube resident = loaded.get(request.cube);
        // If a cube became resident in the meantime, that cube wins. The generated one is
        // discarded, and the request completes with the resident cube.
        if (resident == null) {
            resident = generated;
            resident.markRuntimePublished();
            loaded.put(request.cube, resident);
            HaloColumnScoping.attachResidentLight(level, request.cube, resident);
            // The bound is checked only when a cube is inserted. A cube just published that no
            // view holds can be dropped at once, yet its request still completes with it.
            if (loaded.size() > MAX_LOADED_CUBES) {
                dropUnreferenced();
            }
        }
        request.future.complete(resident);
    }

    private void dropUnreferenced() {
        List<CubeTrackingView> views = views();
        loaded.keySet().removeIf(cube -> views.stream().noneMatch(view -> view.contains(cube.x(), cube.y(), cube.z())));
    }

    private static final class Request {
        final CubePos cube;
        final CompletableFuture<ResidentCube> future = new CompletableFuture<>();
        private final AtomicBoolean started = new AtomicBoolean();

        Request(CubePos cube) {
            this.cube = cube;
        }

        /** True once for a request nobody cancelled. */
        boolean claim() {
            // False once the future is done (cancelled or failed) or once another poll has claimed
            // the request.
            return !future.isDone() && started.compareAndSet(false, true);
        }
    }
}
