// Stand-in for Minecraft's GenerationChunkHolder: one column's chunk and the status it reached.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
    private final ChunkPos pos;
    ChunkAccess chunk;
    ChunkStatus status;
    int generationRefCount;
    private ImposterProtoChunk imposter;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    /** The chunk once it reached the status; a FULL chunk is seen below FULL through an imposter. */
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus wanted) {
        if (status == null || wanted.isAfter(status)) return null;
        if (chunk instanceof LevelChunk full && wanted != ChunkStatus.FULL) {
            if (imposter == null || imposter.getWrapped() != full) imposter = new ImposterProtoChunk(full, false);
            return imposter;
        }
        return chunk;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> scheduleChunkGenerationTask(ChunkStatus target, ChunkMap chunkMap) {
        try {
            // Generates at once on the calling thread, while vanilla only schedules the work and
            // returns a future that is still pending.
            return CompletableFuture.completedFuture(ChunkResult.of(chunkMap.generate(this, target)));
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /** One entry per status: a completed future up to the reached status, null after it. */
    public List<Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>>> getAllFutures() {
        List<Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>>> futures = new ArrayList<>();
        for (ChunkStatus each : ChunkStatus.getStatusList()) {
            ChunkAccess reached = getChunkIfPresentUnchecked(each);
            futures.add(Pair.of(each, reached == null ? null : CompletableFuture.completedFuture(ChunkResult.of(reached))));
        }
        return futures;
    }
}
