package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Latches a column's halo scope when a generation step is first scheduled for it. */
public final class HaloColumnLatch {
    private HaloColumnLatch() {
    }

    /** Decides the latch of an undecided column from the server's readiness and the column's ticket level. */
    public static void onColumnScheduled(final ServerLevel level, final ChunkAccess chunk, final int ticketLevel) {
        // With scoping off or outside cubic levels, the latch stays undecided.
        if (!HaloColumnScoping.isEnabled(Mc3Config.get()) || !Cubic.isCubic(level)) return;
        final HaloColumnScoping.Access access = HaloColumnScoping.access(chunk);
        // Only the first schedule decides. Later schedules keep the latch whatever the ticket
        // level or server readiness is then.
        if (access.mc3$getHaloScopeLatch() == HaloColumnScoping.LATCH_UNDECIDED) {
            access.mc3$setHaloScopeLatch(HaloColumnScoping.decideLatch(level.getServer().isReady(), ticketLevel));
        }
    }
}
