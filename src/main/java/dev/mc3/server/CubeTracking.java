package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The per-tick cube tracking step and the cube send step of each player.
 *
 * <p>Every server tick each player of a cubic level gets a view centred on its cube, with the
 * server's view distance horizontally and the configured vertical distance. Cubes that left the
 * view are dropped (a forget is queued for cubes already sent), cubes that entered it are queued,
 * and a bounded heal scan requeues view cells that were lost. Entering another dimension clears
 * the sender: the client starts that level empty.</p>
 */
public final class CubeTracking {
    /**
     * The heal scan's per-tick budget for each player.
     */
    static final int HEAL_CELLS_PER_TICK = 256;

    private CubeTracking() {
    }

    /** Runs the tracking step for every player of every level. */
    public static void tick(MinecraftServer server) {
        int horizontalRadius = server.getPlayerList().getViewDistance();
        int verticalRadius = Mc3Config.get().verticalViewDistance;
        for (ServerLevel level : server.getAllLevels()) {
            boolean cubic = Cubic.isCubic(level);
            for (ServerPlayer player : level.players()) {
                CubeTrackingState state = ((CubeTrackedPlayer) player).mc3$getCubeTrackingState();
                if (cubic) {
                    tickPlayer(level, player, state, horizontalRadius, verticalRadius);
                } else if (state.lastDimension != null) {
                    leave(state);
                }
            }
        }
    }

    static void tickPlayer(ServerLevel level, ServerPlayer player, CubeTrackingState state,
                           int horizontalRadius, int verticalRadius) {
        // On a dimension change the sender is cleared and the view dropped first, so the diff
        // below treats every cube of the new view as entering.
        if (state.lastDimension != level.dimension()) {
            leave(state);
            state.lastDimension = level.dimension();
        }
        CubeSender sender = state.sender();
        CubeTrackingView previous = state.view;
        CubeTrackingView view = new CubeTrackingView(
                CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ()),
                horizontalRadius, verticalRadius);
        int minY = level.getMinSectionY();
        int maxY = level.getMaxSectionY();
        // An unchanged view (same centre cube and radii) skips the diff, while the heal scan still
        // runs every tick.
        if (!view.equals(previous)) {
            long started = Mc3Profiling.begin();
            boolean alive = player.isAlive();
            int changes = 0;
            // Drops run before marks. With no previous view nothing is dropped and every view cube
            // is marked pending.
            if (previous != null) {
                changes += forEachOutside(previous, view, minY, maxY, cube -> sender.dropCube(cube, alive));
            }
            changes += forEachOutside(view, previous, minY, maxY, sender::markCubePending);
            state.view = view;
            Mc3Profiling.record(Mc3Profiling.Metric.SERVER_VIEW_DIFF, started, changes, player.getUUID());
        }
        sender.healNextViewCells(view, HEAL_CELLS_PER_TICK, minY, maxY);
    }

    /**
     * Clearing lastDimension as well as the view makes the next cubic tick rebuild the view from
     * empty.
     */
    private static void leave(CubeTrackingState state) {
        state.sender().clearPending();
        state.view = null;
        state.lastDimension = null;
    }

    /**
     * Passes each cube of {@code from} within the section range {@code minY..maxY} that
     * {@code to} does not contain to {@code action}, and returns how many there were.
     */
    static int forEachOutside(CubeTrackingView from, @Nullable CubeTrackingView to, int minY, int maxY,
                              Consumer<CubePos> action) {
        // A negative radius means no view, so there is nothing to visit.
        if (from.horizontalRadius() < 0 || from.verticalRadius() < 0) {
            return 0;
        }
        CubePos c = from.center();
        int h = from.horizontalRadius();
        // Bounds clamp to the cube limits and, on Y, to the level's section range. For example,
        // centre y 0, vertical radius 8 and sections -4..19 give y -4..8.
        int x0 = Math.max(CubePos.MIN_CUBE, c.x() - h);
        int x1 = Math.min(CubePos.MAX_CUBE, c.x() + h);
        int y0 = Math.max(Math.max(CubePos.MIN_CUBE, minY), c.y() - from.verticalRadius());
        int y1 = Math.min(Math.min(CubePos.MAX_CUBE, maxY), c.y() + from.verticalRadius());
        int z0 = Math.max(CubePos.MIN_CUBE, c.z() - h);
        int z1 = Math.min(CubePos.MAX_CUBE, c.z() + h);
        int count = 0;
        // The whole box of from is walked. For example, h = 12 and v = 8 gives 25 * 25 * 17 =
        // 10625 cells per changed view.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    // With no target view, every cube of from is passed on.
                    if (to == null || !to.contains(x, y, z)) {
                        action.accept(CubePos.of(x, y, z));
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * A block of {@code level} changed (vanilla records it for its chunk's players): in a cubic
     * level the repository reads a cube it holds again from the live column, each player whose view
     * holds the cube is sent it again, and every other player's Voxy far terrain may take it again.
     */
    public static void blockChanged(ServerLevel level, BlockPos pos) {
        // Non-cubic levels keep only vanilla's block updates.
        if (!Cubic.isCubic(level)) {
            return;
        }
        CubePos cube = CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        // Recapture runs only when the level's repository exists. The player loop runs either way.
        if (repository != null) {
            repository.recaptureLive(cube);
        }
        for (ServerPlayer player : level.players()) {
            CubeTrackingState state = ((CubeTrackedPlayer) player).mc3$getCubeTrackingState();
            // A player whose view holds the cube gets a full resend; every other player only has
            // its far copy invalidated.
            if (viewHolds(state, cube)) {
                state.sender().markCubeRefreshPending(cube);
            } else {
                state.sender().invalidateVoxyFar(cube);
            }
        }
    }

    /** The player's client reports a cube as missing; a cube of its view is sent again. */
    public static void cubeMissingOnClient(ServerPlayer player, CubePos cube) {
        CubeTrackingState state = ((CubeTrackedPlayer) player).mc3$getCubeTrackingState();
        // A report for a cube outside the current view is ignored, so client reports never queue
        // cubes beyond the view.
        if (viewHolds(state, cube)) {
            state.sender().markCubeMissingOnClient(cube);
        }
    }

    private static boolean viewHolds(CubeTrackingState state, CubePos cube) {
        return state.view != null && state.view.contains(cube.x(), cube.y(), cube.z());
    }

    /**
     * The send step of a player's chunk sender: sends the player's pending cubes in a cubic
     * level. Returns the sender whose batches the connection now acknowledges.
     */
    public static CubeSender sendCubes(ServerPlayer player, PlayerChunkSenderAccess access) {
        CubeTrackingState state = ((CubeTrackedPlayer) player).mc3$getCubeTrackingState();
        ServerLevel level = player.level();
        // Nothing is sent until tickPlayer has bound the state to this level, so the gap after a
        // dimension change sends nothing. The sender is returned either way.
        if (state.lastDimension == level.dimension() && Cubic.isCubic(level)) {
            state.sender().sendPendingCubes(player, access);
        }
        return state.sender();
    }
}
