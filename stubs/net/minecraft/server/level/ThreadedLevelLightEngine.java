// Stand-in for Minecraft's ThreadedLevelLightEngine: accepts light work, records queued section data,
// and completes chunk lighting at once.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final Map<LightLayer, Long2ObjectOpenHashMap<DataLayer>> queued = new EnumMap<>(LightLayer.class);

    public ThreadedLevelLightEngine() {
        for (LightLayer layer : LightLayer.values()) queued.put(layer, new Long2ObjectOpenHashMap<>());
    }

    /**
     * This is empty here; vanilla hands its queued light tasks to its worker.
     */
    public synchronized void tryScheduleUpdate() {
    }

    /**
     * The status change is ignored in this stub.
     */
    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }

    public synchronized void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        if (data == null) queued.get(layer).remove(pos.asLong());
        else queued.get(layer).put(pos.asLong(), data);
    }

    @Override
    public synchronized DataLayer getDataLayerData(LightLayer layer, SectionPos pos) {
        return queued.get(layer).get(pos.asLong());
    }

    /** Forgets the column's queued data, as vanilla does when a column's light is reset. */
    public synchronized void updateChunkStatus(ChunkPos pos) {
        for (Long2ObjectOpenHashMap<DataLayer> data : queued.values()) {
            data.keySet().removeIf(section -> SectionPos.x(section) == pos.x() && SectionPos.z(section) == pos.z());
        }
    }

    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lightEnabled) {
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        // Marks the chunk lit without computing any light; vanilla completes later, after lighting
        // the chunk.
        chunk.setLightCorrect(true);
        return CompletableFuture.completedFuture(chunk);
    }
}
