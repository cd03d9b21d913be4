package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Scopes halo columns to the primary band when the per-cube generation mode is active.
 */
public final class HaloColumnScoping {
    /** Latch not decided yet. */
    public static final int LATCH_UNDECIDED = 0;
    /** Column keeps its full-depth pipeline. */
    public static final int LATCH_FULL_DEPTH = 1;
    /** Column is scoped to the primary band only. */
    public static final int LATCH_PRIMARY_ONLY = 2;

    private HaloColumnScoping() {
    }

    /**
     * The {@link Access} view of a chunk. An {@link ImposterProtoChunk} resolves to its
     * wrapped {@link LevelChunk}.
     */
    public static Access access(ChunkAccess chunk) {
        // The casts require the chunk classes to implement Access; any other chunk type throws
        // ClassCastException.
        if (chunk instanceof ImposterProtoChunk imposter) {
            return (Access) imposter.getWrapped();
        }
        return (Access) chunk;
    }

    public static boolean isEnabled(Mc3Config config) {
        return config.haloColumnsPrimaryBandOnly
                && "per_cube".equals(config.generationMode());
    }

    /**
     * Full depth when the server is ready and the ticket level is within the residency
     * ticket level; primary-only otherwise.
     */
    public static int decideLatch(boolean serverReady, int ticketLevel) {
        // A ticket level at or below the residency level keeps full depth. A server that is not
        // ready always gets primary-only.
        return serverReady && ticketLevel <= CubeColumnResidency.RESIDENCY_TICKET_LEVEL
                ? LATCH_FULL_DEPTH : LATCH_PRIMARY_ONLY;
    }

    /**
     * Queues the resident cube's stored sky and block light into the native light engine when
     * its column is latched primary-only.
     */
    public static void attachResidentLight(ServerLevel level, CubePos cube, ResidentCube resident) {
        // Does nothing unless the halo option is on, the generation mode is per_cube, and the
        // level is cubic.
        if (!isEnabled(Mc3Config.get()) || !Cubic.isCubic(level)) {
            return;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(cube.x(), cube.z());
        // Only columns that are already loaded and latched primary-only take stored light.
        // Undecided or full-depth columns are skipped.
        if (chunk == null || ((Access) chunk).mc3$getHaloScopeLatch() != LATCH_PRIMARY_ONLY) {
            return;
        }
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        SectionPos sectionPos = SectionPos.of(new ChunkPos(cube.x(), cube.z()), cube.y());
        // Marks the section non-empty before its light data is queued.
        lightEngine.updateSectionStatus(sectionPos, false);
        byte[] skyLight = resident.skyLightSnapshot();
        // Each layer is queued on its own, and a null snapshot leaves that layer untouched.
        if (skyLight != null) {
            lightEngine.queueSectionData(LightLayer.SKY, sectionPos, new DataLayer(skyLight));
        }
        byte[] blockLight = resident.blockLightSnapshot();
        if (blockLight != null) {
            lightEngine.queueSectionData(LightLayer.BLOCK, sectionPos, new DataLayer(blockLight));
        }
    }

    /** Per-column halo scope latch state. */
    public interface Access {
        int mc3$getHaloScopeLatch();

        void mc3$setHaloScopeLatch(int latch);
    }
}
