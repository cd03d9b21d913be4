/*
 * Tests when a column's halo latch is decided as it is scheduled, and which columns accept
 * resident light from outside. A column scheduled before the server's first tick is latched
 * primary-only whatever its ticket level. After that tick, the ticket level decides once, and
 * later scheduling cannot change the latch. Outside per-cube mode the latch stays undecided.
 * Settings are reset after each test so a mode set by one test does not reach the next.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.mc3.api.cube.CubePos;

import java.util.Arrays;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HaloColumnScopingTest {
    /**
     * A ticket type used only by load.
     */
    private static final TicketType TICKET = new TicketType(0L, 2);

    @AfterEach
    void defaults() {
        CubicHost.settings("");
    }

    @Test
    void haloColumnsLatchPrimaryOnlyAndOnlyThoseGetResidentLight() {
        CubicHost host = new CubicHost();
        ServerLevel level = host.level;
        LevelChunk early = load(level, new ChunkPos(0, 0));
        // Level 33 would be full depth once the server is ready, so here readiness alone makes the
        // column a halo.
        HaloColumnLatch.onColumnScheduled(level, early, 33);
        assertEquals(HaloColumnScoping.LATCH_PRIMARY_ONLY, latch(early), "before the server is ready every column is a halo");

        // A single tick is enough to count the server as ready for every later call.
        host.server.tickServer(() -> true);
        LevelChunk resident = load(level, new ChunkPos(4, 0));
        // Column 6 is requested directly at FULL status, with no ticket of its own, so it sits at
        // the outer ticket level checked below.
        LevelChunk halo = (LevelChunk) level.getChunkSource().getChunk(6, 0, ChunkStatus.FULL, true);
        HaloColumnLatch.onColumnScheduled(level, resident, ticketLevel(level, resident));
        HaloColumnLatch.onColumnScheduled(level, halo, ticketLevel(level, halo));
        assertEquals(HaloColumnScoping.LATCH_FULL_DEPTH, latch(resident));
        assertEquals(HaloColumnScoping.LATCH_PRIMARY_ONLY, latch(halo), "ticket level 35 is beyond residency");
        // Rescheduling at the resident level 33 leaves the already decided latch unchanged.
        HaloColumnLatch.onColumnScheduled(level, halo, 33);
        assertEquals(HaloColumnScoping.LATCH_PRIMARY_ONLY, latch(halo), "the latch is decided once");

        // Nibble arrays of 2048 bytes, one half-byte per block of a 4096-block section. Sky is all
        // set, and block light has one marked byte so the two layers can be told apart.
        byte[] sky = new byte[2048];
        byte[] block = new byte[2048];
        Arrays.fill(sky, (byte) 0xFF);
        block[0] = 7;
        LevelChunkSection section = new LevelChunkSection(PalettedContainerFactory.create(level.registryAccess()));
        // The same cube data is offered to the halo column 6 and to the full-depth column 4.
        HaloColumnScoping.attachResidentLight(level, CubePos.of(6, 1, 0), new ResidentCube(section, sky, block, true));
        HaloColumnScoping.attachResidentLight(level, CubePos.of(4, 1, 0), new ResidentCube(section, sky, block, true));
        var light = level.getChunkSource().getLightEngine();
        assertArrayEquals(sky, light.getDataLayerData(LightLayer.SKY, SectionPos.of(6, 1, 0)).getData());
        assertArrayEquals(block, light.getDataLayerData(LightLayer.BLOCK, SectionPos.of(6, 1, 0)).getData());
        assertNull(light.getDataLayerData(LightLayer.SKY, SectionPos.of(4, 1, 0)), "a full-depth column lights itself");
    }

    @Test
    void noLatchOutsidePerCubeModeAndResidencyEndsAtTicketLevel33() {
        // deferred_bands mode, where scheduling does not decide a latch even at level 40.
        CubicHost.settings("generationMode=deferred_bands\n");
        CubicHost host = new CubicHost();
        host.server.tickServer(() -> true);
        ServerLevel level = host.level;
        LevelChunk chunk = load(level, new ChunkPos(0, 0));
        HaloColumnLatch.onColumnScheduled(level, chunk, 40);
        assertEquals(HaloColumnScoping.LATCH_UNDECIDED, latch(chunk));
        // Level 33 is the last resident level and 34 the first halo level.
        assertEquals(HaloColumnScoping.LATCH_FULL_DEPTH, HaloColumnScoping.decideLatch(true, 33));
        assertEquals(HaloColumnScoping.LATCH_PRIMARY_ONLY, HaloColumnScoping.decideLatch(true, 34));
    }

    private static int latch(LevelChunk chunk) {
        // Reads the latch through the accessor that the chunk exposes.
        return HaloColumnScoping.access(chunk).mc3$getHaloScopeLatch();
    }

    private static int ticketLevel(ServerLevel level, LevelChunk chunk) {
        // Finds the ticket level on the chunk map's holder, keyed by the packed column position.
        return level.getChunkSource().chunkMap.getVisibleChunkIfPresent(chunk.getPos().pack()).getTicketLevel();
    }

    private static LevelChunk load(ServerLevel level, ChunkPos pos) {
        // The join waits for loading to finish, so getChunkNow finds the column.
        level.getChunkSource().addTicketAndLoadWithRadius(TICKET, pos, 0).join();
        return level.getChunkSource().getChunkNow(pos.x(), pos.z());
    }
}
