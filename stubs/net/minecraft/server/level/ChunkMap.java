// Stand-in for Minecraft's ChunkMap: chunk holders and the synchronous generation pipeline.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * This stub generates synchronously and recursively on the calling thread and creates holders on
 * demand. Minecraft's ChunkMap schedules generation asynchronously and creates holders from ticket
 * levels.
 */
public class ChunkMap {
    final ServerLevel level;
    private final ServerChunkCache chunkSource;
    private final Long2ObjectOpenHashMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();

    ChunkMap(ServerLevel level, ServerChunkCache chunkSource) {
        this.level = level;
        this.chunkSource = chunkSource;
    }

    synchronized GenerationChunkHolder holder(long pos) {
        return holders.computeIfAbsent(pos, key -> new ChunkHolder(ChunkPos.unpack(key), chunkSource));
    }

    public synchronized ChunkHolder getVisibleChunkIfPresent(long pos) {
        return holders.get(pos);
    }

    public GenerationChunkHolder acquireGeneration(long pos) {
        GenerationChunkHolder holder = holder(pos);
        holder.generationRefCount++;
        return holder;
    }

    public void releaseGeneration(GenerationChunkHolder holder) {
        holder.generationRefCount--;
    }

    synchronized List<LevelChunk> loadedChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (GenerationChunkHolder holder : holders.values()) {
            if (holder.chunk instanceof LevelChunk chunk) chunks.add(chunk);
        }
        return chunks;
    }

    /** Advances the holder step by step to the target, first bringing neighbours to each step's dependencies. */
    ChunkAccess generate(GenerationChunkHolder holder, ChunkStatus target) {
        while (holder.status == null || holder.status.isBefore(target)) {
            ChunkStatus next = holder.status == null ? ChunkStatus.EMPTY
                    : ChunkStatus.getStatusList().get(holder.status.getIndex() + 1);
            ChunkStep step = ChunkPyramid.GENERATION_PYRAMID.getStepTo(next);
            ChunkDependencies dependencies = step.directDependencies();
            ChunkPos pos = holder.getPos();
            StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(pos.x(), pos.z(), Math.max(0, dependencies.size() - 1),
                    (x, z) -> {
                        GenerationChunkHolder neighbour = holder(ChunkPos.pack(x, z));
                        int distance = pos.getChessboardDistance(x, z);
                        if (distance > 0) generate(neighbour, dependencies.get(distance));
                        return neighbour;
                    });
            applyStep(holder, step, cache).join();
        }
        return holder.getChunkIfPresentUnchecked(target);
    }

    private CompletableFuture<ChunkAccess> applyStep(GenerationChunkHolder holder, ChunkStep step,
                                                     StaticCache2D<GenerationChunkHolder> cache) {
        ChunkStatus status = step.targetStatus();
        ChunkGenerator generator = chunkSource.getGenerator();
        ChunkAccess chunk = holder.chunk;
        StructureManager structures = level.structureManager();
        WorldGenRegion region = chunk == null ? null : new WorldGenRegion(level, cache, step, chunk);
        // Statuses without a branch here, such as structure starts, structure references and
        // spawn, only record the new status. Minecraft places structures and spawns the first mobs
        // at those steps.
        if (status == ChunkStatus.EMPTY) {
            // EMPTY always builds a fresh proto chunk here, whereas Minecraft first tries to load
            // the chunk from storage.
            chunk = chunkSource.protoChunkFactory.apply(level, holder.getPos());
        } else if (status == ChunkStatus.BIOMES) {
            generator.createBiomes(chunkSource.randomState(), Blender.empty(), structures, chunk).join();
        } else if (status == ChunkStatus.NOISE) {
            generator.fillFromNoise(Blender.of(region), chunkSource.randomState(), structures, chunk).join();
        } else if (status == ChunkStatus.SURFACE) {
            generator.buildSurface(region, structures.forWorldGenRegion(region), chunkSource.randomState(), chunk);
        } else if (status == ChunkStatus.CARVERS) {
            generator.applyCarvers(region, level.getSeed(), chunkSource.randomState(), level.getBiomeManager(),
                    structures.forWorldGenRegion(region), chunk);
        } else if (status == ChunkStatus.FEATURES) {
            generator.applyBiomeDecoration(region, chunk, structures.forWorldGenRegion(region));
        } else if (status == ChunkStatus.INITIALIZE_LIGHT) {
            chunk.initializeLightSources();
            chunkSource.getLightEngine().initializeLight(chunk, false).join();
        } else if (status == ChunkStatus.LIGHT) {
            chunkSource.getLightEngine().lightChunk(chunk, false).join();
        } else if (status == ChunkStatus.FULL) {
            LevelChunk full = chunkSource.chunkFactory.apply(level, (ProtoChunk) chunk);
            full.runPostLoad();
            chunk = full;
        }
        if (chunk instanceof ProtoChunk proto) proto.setPersistedStatus(status);
        holder.chunk = chunk;
        holder.status = status;
        return CompletableFuture.completedFuture(chunk);
    }
}
