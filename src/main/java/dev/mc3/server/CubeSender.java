/*
 * Keeps one player's cube delivery state and advances it each time sendPendingCubes runs. A call
 * first sends queued forgets, farthest first. If the connection's flow control is open, it then
 * ranks pending cubes with preparationCandidates, starts asynchronous generation for cubes that
 * are not yet published, and sends the ready payloads between a chunk batch start packet and a
 * finished packet. DeliveryAcknowledgements records each batch and uses generation tokens, so
 * acknowledgeNextBatch marks only the newest send of a cube usable. Any update budget left over
 * goes to a resumable, byte-rate-limited scan that sends far cubes outside the view as ingest
 * payloads. The completion callback of a generation future changes the two concurrent collections
 * directly and posts refillPreparationSlots to the server executor.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.Mc3Profiling;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CubeSender {
    /**
     * Upper bound on preparations in flight per repository, fixed at class load. With 4 processors
     * it is max(8, min(64, 8)) = 8; with 16 processors it is 32.
     */
    static final int PREPARATION_LOOKAHEAD = preparationLookahead(Runtime.getRuntime().availableProcessors());
    /**
     * Counted down once per sendPendingCubes call by consumeJoinShellElevation, not by game time,
     * and restored by rearmShellElevation.
     */
    static final long JOIN_SHELL_ELEVATION_TICKS = 600;
    private static final int MAX_VOXY_SENDS_PER_TICK = 8;
    /**
     * Bounds the cells a far scan inspects per call, even when nearly every inspected cell lies
     * inside the near view and is skipped.
     */
    private static final int MAX_VOXY_CHECKS_PER_TICK = 512;
    /**
     * Clamp for the configured far distance. A radius of 128 gives a 257-wide box of 16,974,593
     * cells, so one full pass takes over 33,000 calls at 512 checks each.
     */
    private static final int MAX_VOXY_VIEW_DISTANCE = 128;
    /**
     * Delay before the next pass after a complete pass that sent nothing. The delay is measured in
     * level game time.
     */
    private static final long VOXY_EMPTY_SCAN_COOLDOWN_TICKS = 20L;
    /**
     * Token refill rate for far ingest bytes: 65,536 per elapsed tick.
     */
    static final long VOXY_BYTES_PER_TICK = 64L * 1024L;
    /**
     * Token bucket ceiling. 1,064,960 bytes is 16.25 ticks of refill, which refillVoxyByteTokens
     * rounds up to 17 ticks.
     */
    static final long VOXY_BYTE_CAPACITY = 1_064_960L;
    /**
     * Fixed per-payload cost that voxyPayloadBytes adds on top of the section and light sizes.
     */
    private static final int VOXY_WIRE_OVERHEAD_BYTES = 32;
    /**
     * Cubes queued for sending. collect removes a cube only once it has been placed in a batch.
     */
    private final ObjectSet<CubePos> pendingCubes = new ObjectOpenHashSet<>();
    /**
     * Cubes that were already sent and have a resend queued. Each of them is also in pendingCubes
     * until the resend goes out.
     */
    private final ObjectSet<CubePos> refreshPendingCubes = new ObjectOpenHashSet<>();
    /**
     * Cubes whose payload bytes went out, acknowledged or not. A cube with a queued forget stays
     * here until drainPendingForgets handles it.
     */
    private final ObjectSet<CubePos> sentCubes = new ObjectOpenHashSet<>();
    /**
     * Far cubes already sent as ingest payloads. A scan skips them until they are invalidated or
     * fall out of the far shell.
     */
    private final ObjectSet<CubePos> voxySent = new ObjectOpenHashSet<>();
    /**
     * The null centre and the -1 radii below never match a real view, so the first far scan always
     * resets the cursor.
     */
    private @Nullable CubePos voxyScanCenter;
    private int voxyScanHorizontalRadius = -1;
    private int voxyScanVerticalRadius = -1;
    private int voxyScanFarRadius = -1;
    /**
     * Linear index into the (2r+1)^3 far box, laid out y-major, then x, then z.
     */
    private long voxyScanCursor;
    private boolean voxyScanFoundPayload;
    /**
     * Long.MIN_VALUE lets shouldRunVoxyScan pass for any tick.
     */
    private long voxyScanNotBeforeTick = Long.MIN_VALUE;
    private long voxyByteTokens = VOXY_BYTE_CAPACITY;
    /**
     * Long.MIN_VALUE makes the next refill return full capacity.
     */
    private long voxyByteTokenTick = Long.MIN_VALUE;
    /**
     * View of the previous heal call. Only its radii are compared, to decide whether
     * healScanCursor restarts.
     */
    private @Nullable CubeTrackingView healScanView;
    private long healScanCursor;
    /**
     * Sent cubes awaiting a forget packet. A later markCubePending or markCubeRefreshPending
     * cancels the forget.
     */
    private final ObjectSet<CubePos> pendingForgets = new ObjectOpenHashSet<>();
    private final DeliveryAcknowledgements deliveryAcknowledgements = new DeliveryAcknowledgements();
    /**
     * The value is a fresh Object per prepare call, so the completion callback's remove(key,
     * value) can only remove the entry it registered.
     */
    private final ConcurrentMap<PreparationKey, Object> preparingCubes = new ConcurrentHashMap<>();
    /**
     * Cubes dropped while a preparation for them runs. Their keys stay in preparingCubes but are
     * excluded from the slot count.
     */
    private final Set<CubePos> staleInFlightPreparations = ConcurrentHashMap.newKeySet();
    /**
     * Cubes from the last collect that found no free preparation slot. refillPreparationSlots
     * drains it when a preparation completes.
     */
    private final Deque<CubePos> deferredPreparations = new ArrayDeque<>();
    private final CubePreparationFailures preparationFailures = new CubePreparationFailures();
    /**
     * Epoch and terminal count seen at the last prune, used to skip pruning when neither has
     * changed.
     */
    private long prunedFailureEpoch = Long.MIN_VALUE;
    private int prunedTerminalCount;
    // Join-critical shell cubes are prioritised only for a limited number of send calls;
    // afterwards the ordinary ordering applies again.
    private long joinShellElevationRemaining = JOIN_SHELL_ELEVATION_TICKS;
    /**
     * Atomic because reportPreparationFailure increments it from inside a future's completion
     * callback.
     */
    private final AtomicLong repeatedTerminalFailureCount = new AtomicLong();

    /**
     * Queues a cube for first delivery. A cube that was already sent and has no resend queued is
     * left alone, so dirtying a delivered cube does not resend it. A cube with a queued forget has
     * that forget cancelled and its sent state erased, so it goes out again from scratch.
     */
    public void markCubePending(CubePos cube) {
        if (preparationFailures.blocks(cube)) {
            return;
        }
        // Re-dirtying a cube makes an earlier in-flight preparation count again.
        staleInFlightPreparations.remove(cube);
        // A new update supersedes an earlier queued forget for the same cube.
        if (pendingForgets.remove(cube)) {
            sentCubes.remove(cube);
            refreshPendingCubes.remove(cube);
            deliveryAcknowledgements.supersede(cube);
        }
        // A sent cube with a queued refresh falls through and is added again, which keeps its
        // resend queued.
        if (sentCubes.contains(cube) && !refreshPendingCubes.contains(cube)) {
            return;
        }
        // Adding to a hash set makes repeated calls harmless.
        pendingCubes.add(cube);
    }

    /** Queues a cube for resend, keeping an already delivered payload usable until the new one is acknowledged. */
    public void markCubeRefreshPending(CubePos cube) {
        // A cube blocked by a recorded preparation failure is never queued.
        if (preparationFailures.blocks(cube)) {
            return;
        }
        staleInFlightPreparations.remove(cube);
        // A cancelled forget does not supersede the token here, because the branch below does so
        // once the cube is no longer in sentCubes.
        if (pendingForgets.remove(cube)) {
            sentCubes.remove(cube);
            refreshPendingCubes.remove(cube);
        }
        // A cube the client holds loses its current token but stays usable, so hasSent remains
        // true until the resend is acknowledged. Any other cube loses all of its delivery state.
        if (sentCubes.contains(cube)) {
            deliveryAcknowledgements.supersedeForRefresh(cube);
            refreshPendingCubes.add(cube);
        } else {
            deliveryAcknowledgements.supersede(cube);
        }
        // Unlike markCubePending, this queues a cube even when it was already sent.
        pendingCubes.add(cube);
        // A refreshed cube must also be resent to Voxy.
        voxySent.remove(cube);
        wakeVoxyScan();
    }

    /**
     * Requeues a cube the client reports as missing.
     *
     * <p>If the server believed the payload was delivered, its delivery state is reset so the cube
     * is sent again from scratch. Returns whether such a mismatch was repaired.</p>
     */
    public boolean markCubeMissingOnClient(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        // A cube awaiting a forget is being removed from the client, and a blocked cube cannot be
        // prepared, so neither case is requeued.
        if (pendingForgets.contains(cube) || preparationFailures.blocks(cube)) {
            return false;
        }
        // The server never believed this cube was delivered, so it is queued normally and no
        // mismatch is reported.
        if (!sentCubes.contains(cube)) {
            markCubePending(cube);
            return false;
        }
        // The sent state is cleared first; otherwise markCubePending would return early for a cube
        // that was already sent.
        sentCubes.remove(cube);
        refreshPendingCubes.remove(cube);
        deliveryAcknowledgements.supersede(cube);
        markCubePending(cube);
        return true;
    }

    /**
     * Queues a bounded slice of the view's cells.
     *
     * <p>At most {@code cellBudget} cells are inspected per call; a retained cursor resumes the scan
     * on the next call and restarts when the view radii change. Cells are queued through
     * {@link #markCubePending(CubePos)}.</p>
     */
    void healNextViewCells(CubeTrackingView view, int cellBudget) {
        // Scans the full cube coordinate range vertically.
        healNextViewCells(view, cellBudget, CubePos.MIN_CUBE, CubePos.MAX_CUBE);
    }

    void healNextViewCells(CubeTrackingView view, int cellBudget, int minSectionY, int maxSectionY) {
        // A negative radius means there is no view. A budget of zero or less inspects nothing and
        // leaves the cursor as it is.
        if (view.horizontalRadius() < 0 || view.verticalRadius() < 0 || cellBudget <= 0) {
            return;
        }
        // Only radius changes reset the cursor, because the box size depends on the radii. A move
        // of the centre keeps the cursor, and the heal resumes at the same relative index.
        CubeTrackingView previous = healScanView;
        healScanView = view;
        if (previous == null || previous.horizontalRadius() != view.horizontalRadius()
                || previous.verticalRadius() != view.verticalRadius()) {
            healScanCursor = 0;
        }

        // Clip the scanned box to the cube coordinate bounds and the given section range.
        int minX = Math.max(CubePos.MIN_CUBE, view.center().x() - view.horizontalRadius());
        int maxX = Math.min(CubePos.MAX_CUBE, view.center().x() + view.horizontalRadius());
        int minY = Math.max(minSectionY, Math.max(CubePos.MIN_CUBE, view.center().y() - view.verticalRadius()));
        int maxY = Math.min(maxSectionY, Math.min(CubePos.MAX_CUBE, view.center().y() + view.verticalRadius()));
        // The section range lies entirely outside the view's vertical extent, so there is nothing
        // to scan and the next heal starts afresh.
        if (minY > maxY) {
            healScanCursor = 0;
            return;
        }
        int minZ = Math.max(CubePos.MIN_CUBE, view.center().z() - view.horizontalRadius());
        int maxZ = Math.min(CubePos.MAX_CUBE, view.center().z() + view.horizontalRadius());
        // The index is x-major, then y, then z. With both radii 1 and no clipping, sizeZ is 3,
        // plane is 9 and volume is 27; cursor 13 maps to x+1, y+1, z+1 from the minimum, which is
        // the centre.
        long sizeZ = (long) maxZ - minZ + 1L;
        long plane = ((long) maxY - minY + 1L) * sizeZ;
        long volume = ((long) maxX - minX + 1L) * plane;
        // Clipping at the world bounds can shrink the box after a centre move, so a cursor past
        // the new volume restarts at 0.
        long cursor = healScanCursor >= volume ? 0 : healScanCursor;
        // The end is capped at the volume, so a pass never wraps within one call. The next call
        // starts at 0.
        long end = Math.min(volume, cursor + cellBudget);
        while (cursor < end) {
            int x = minX + (int) (cursor / plane);
            long withinPlane = cursor % plane;
            int y = minY + (int) (withinPlane / sizeZ);
            int z = minZ + (int) (withinPlane % sizeZ);
            // The view's own contains test removes the box corners that lie outside the view
            // shape.
            if (view.contains(x, y, z)) {
                markCubePending(CubePos.of(x, y, z));
            }
            cursor++;
        }
        // Once the whole box has been covered, the next call begins a new pass.
        healScanCursor = cursor >= volume ? 0 : cursor;
    }

    public void dropCube(ServerPlayer player, CubePos cube) {
        // A dead player gets no forget packet. dropCube clears the cube's sent state directly
        // instead.
        dropCube(cube, player.isAlive());
    }

    void dropCube(CubePos cube, boolean playerAlive) {
        // Captured before any state changes, because the pending removal below depends on it.
        boolean heldPayload = sentCubes.contains(cube);
        // A dropped cube loses its delivery token, so a late acknowledgement cannot revive it.
        deliveryAcknowledgements.supersede(cube);
        // In-flight preparation for this cube no longer counts against the preparation slots.
        markPreparationStale(cube);
        // A cube still pending and never sent is simply dequeued; no forget is needed.
        // A cube whose payload was sent gets a forget queued while the player is alive.
        if (pendingCubes.remove(cube) && !heldPayload) {
            // A cube that was pending and never sent only needs to be dequeued. A sent cube is
            // dequeued by the same pendingCubes.remove call and then falls through, which also
            // drops its queued refresh.
            refreshPendingCubes.remove(cube);
            return;
        }
        refreshPendingCubes.remove(cube);
        // For a dead player no packet is sent, so the forget and sent markers are dropped at once.
        if (!playerAlive) {
            pendingForgets.remove(cube);
            sentCubes.remove(cube);
        } else if (heldPayload) {
            // The cube stays in sentCubes until drainPendingForgets sends the forget.
            pendingForgets.add(cube);
        }
    }

    /**
     * Scans every in-flight key because the key also includes the repository. A match in any
     * repository marks the cube stale, so it stops counting toward preparation slots until its
     * future completes or it is dirtied again.
     */
    private void markPreparationStale(CubePos cube) {
        for (PreparationKey key : preparingCubes.keySet()) {
            if (key.cube().equals(cube)) {
                staleInFlightPreparations.add(cube);
                return;
            }
        }
    }

    /**
     * Resets all delivery, far-scan, heal and failure state and rearms the join shell elevation.
     * Entries in preparingCubes are kept and release their slots when their futures complete.
     */
    public void clearPending() {
        pendingCubes.clear();
        refreshPendingCubes.clear();
        sentCubes.clear();
        voxySent.clear();
        voxyScanCenter = null;
        voxyScanHorizontalRadius = -1;
        voxyScanVerticalRadius = -1;
        voxyScanFarRadius = -1;
        voxyScanCursor = 0L;
        voxyScanFoundPayload = false;
        voxyScanNotBeforeTick = Long.MIN_VALUE;
        voxyByteTokens = VOXY_BYTE_CAPACITY;
        voxyByteTokenTick = Long.MIN_VALUE;
        healScanView = null;
        healScanCursor = 0;
        pendingForgets.clear();
        deliveryAcknowledgements.clear();
        staleInFlightPreparations.clear();
        deferredPreparations.clear();
        rearmShellElevation();
        preparationFailures.clear();
    }

    /**
     * Requires both the sent marker and a usable acknowledgement. A cube being refreshed stays
     * usable from its earlier acknowledged send.
     */
    public boolean hasSent(CubePos cube) {
        return sentCubes.contains(cube) && deliveryAcknowledgements.isUsable(cube);
    }

    /** Reports whether cube-with-light bytes have been sent, independent of acknowledgement. */
    public boolean hasPayload(CubePos cube) {
        return sentCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    /**
     * Reports only the queue; a cube can be pending while a preparation for it runs.
     */
    public boolean isPending(CubePos cube) {
        return pendingCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    /** Reports whether a resend of an already sent cube is queued. */
    public boolean isRefreshPending(CubePos cube) {
        return refreshPendingCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    /** Snapshot of every sender state which can explain a currently missing or stale column. */
    public CubeDebugState debugCubeState(CubePos cube) {
        // preparing is true for a matching key in any repository, including a key marked stale.
        Objects.requireNonNull(cube, "cube");
        boolean preparing = false;
        for (PreparationKey key : preparingCubes.keySet()) {
            if (key.cube().equals(cube)) {
                preparing = true;
                break;
            }
        }
        // deferred reflects only the deque built by the most recent collect, minus the entries
        // refillPreparationSlots has already polled.
        return new CubeDebugState(
                pendingCubes.contains(cube),
                refreshPendingCubes.contains(cube),
                sentCubes.contains(cube),
                pendingForgets.contains(cube),
                preparing,
                staleInFlightPreparations.contains(cube),
                deferredPreparations.contains(cube),
                preparationFailures.blocks(cube),
                deliveryAcknowledgements.isCurrentAcknowledged(cube),
                deliveryAcknowledgements.isUsable(cube)
        );
    }

    /** One cube's delivery-state snapshot, for diagnostics only. */
    public record CubeDebugState(boolean pending,
                                 boolean refreshPending,
                                 boolean sent,
                                 boolean forgetPending,
                                 boolean preparing,
                                 boolean staleInFlight,
                                 boolean deferred,
                                 boolean failureBlocked,
                                 boolean currentAcknowledged,
                                 boolean acknowledgedUsable) {
    }

    /** Internal sender counters for debugging. */
    public SenderSnapshot debugSnapshot() {
        // preparing counts every key in preparingCubes, across repositories and including stale
        // ones, unlike the slot count used for scheduling.
        return new SenderSnapshot(
                pendingCubes.size(),
                refreshPendingCubes.size(),
                sentCubes.size(),
                deliveryAcknowledgements.usableCubeCount(),
                pendingForgets.size(),
                preparingCubes.size(),
                preparationFailures.terminalCount(),
                repeatedTerminalFailureCount.get(),
                deliveryAcknowledgements.inFlightBatchCount()
        );
    }

    /** Immutable sender counters. */
    public record SenderSnapshot(int pending,
                                 int refreshPending,
                                 int sent,
                                 int delivered,
                                 int pendingForgets,
                                 int preparing,
                                 int terminalPreparationFailures,
                                 long repeatedTerminalFailures,
                                 int unacknowledgedBatches) {
    }

    /**
     * Pops the oldest recorded batch. Each call must match exactly one batch in send order, or the
     * wrong tokens are confirmed.
     */
    public void acknowledgeNextBatch() {
        deliveryAcknowledgements.acknowledgeNextBatch();
    }

    /**
     * Order matters: the elevation counter and forgets run on every call, flow control then gates
     * the near batch, and the far ingest gets only the budget that is left. Forgets are sent even
     * when flow control is closed.
     */
    public void sendPendingCubes(ServerPlayer player, PlayerChunkSenderAccess access) {
        if (Mc3Profiling.isActive()) {
            Mc3Profiling.count(Mc3Profiling.Metric.SERVER_PENDING_SEND_HIGH_WATER, pendingCubes.size(), null);
            Mc3Profiling.count(Mc3Profiling.Metric.SERVER_PENDING_FORGET_HIGH_WATER, pendingForgets.size(), null);
        }
        // Consumed on every call, including calls that end up sending nothing.
        boolean joinShellElevated = consumeJoinShellElevation();
        int updateLimit = updateLimit(Mc3Config.get().maxCubeUpdatesPerTick);
        boolean hasPendingSends = !pendingCubes.isEmpty();
        float batchQuota = access.mc3$getBatchQuota();
        boolean flowOpen = flowControlOpen(
                access.mc3$getUnacknowledgedBatches(),
                access.mc3$getMaxUnacknowledgedBatches(),
                batchQuota
        );
        // When sends are pending and flow is open, forgets get half the limit and leave the rest
        // for payloads. With a limit of 64 that is 32 forgets; otherwise all 64 may be used.
        int forgetCount = drainPendingForgets(player, forgetBudget(updateLimit, hasPendingSends && flowOpen));
        if (!flowOpen) {
            return;
        }

        ServerLevel level = player.level();
        boolean compactLight = Mc3Networking.supportsCompactLight(player);
        int nearSent = 0;
        // With a limit of 64, 10 forgets and a quota of 20.7 on a remote connection, the budget is
        // min(54, 20) = 20.
        int nearBudget = connectionUpdateBudget(
                updateLimit,
                forgetCount,
                batchQuota,
                access.mc3$isMemoryConnection()
        );
        if (hasPendingSends && nearBudget > 0) {
            long batchStarted = Mc3Profiling.begin();
            List<CubeSend> batch = collect(level, player, nearBudget, updateLimit, compactLight, joinShellElevated);
            if (!batch.isEmpty()) {
                List<CubeWithLightV2Payload> payloads = new ArrayList<>(batch.size());
                for (CubeSend send : batch) {
                    payloads.add(send.payload());
                }
                // The count is read before the increment and handed to recordSentBatch, so the
                // acknowledgement queue places this batch behind exactly that many earlier
                // batches.
                int precedingUnacknowledgedBatches = access.mc3$getUnacknowledgedBatches();
                access.mc3$setUnacknowledgedBatches(precedingUnacknowledgedBatches + 1);
                ServerGamePacketListenerImpl connection = player.connection;
                // The start and finished packets bracket the payloads. The finished packet carries
                // the number of cubes in the batch.
                connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
                for (CubeWithLightV2Payload payload : payloads) {
                    Mc3Networking.sendCubeWithLight(player, payload);
                }
                // Runs after the payloads are queued. It issues fresh tokens and marks the cubes
                // sent, which also clears their refresh flags.
                recordSentBatch(payloads.stream()
                        .map(CubeWithLightV2Payload::cubePos)
                        .toList(), precedingUnacknowledgedBatches);
                connection.send(new ClientboundChunkBatchFinishedPacket(payloads.size()));
                nearSent = payloads.size();
                // Each sent cube consumes one unit of the connection's batch quota.
                batchQuota -= nearSent;
                // The reduced quota is stored on the connection, and the far budget below also
                // sees it.
                access.mc3$setBatchQuota(batchQuota);
                Mc3Profiling.record(Mc3Profiling.Metric.SERVER_SEND_BATCH, batchStarted, nearSent, player.getUUID());
            }
        }

        // Voxy ingest uses whatever update budget remains after forgets and near sends.
        int voxyBudget = connectionUpdateBudget(updateLimit, forgetCount + nearSent, batchQuota,
                access.mc3$isMemoryConnection());
        // Continuing the example, 30 updates are consumed and the quota drops to 0.7. A remote
        // connection then gets a far budget of 0, while a memory connection would get 34.
        sendVoxyIngestBatch(level, player, voxyBudget);
    }

    /**
     * Sends a bounded amount of far terrain to Voxy.
     *
     * <p>Each call performs at most {@link #MAX_VOXY_SENDS_PER_TICK} sends and a bounded number of
     * candidate checks, resuming from a retained cursor until the far volume has been covered.</p>
     */
    private int sendVoxyIngestBatch(ServerLevel level, ServerPlayer player, int sendBudget) {
        // Cap the generic update budget to Voxy's own per-tick limit.
        int sendLimit = Math.min(MAX_VOXY_SENDS_PER_TICK, Math.max(sendBudget, 0));
        // The far scan has its own ceiling of 8 sends, however much budget is left.
        if (sendLimit == 0) return 0;
        if (!Mc3Networking.supportsVoxyIngest(player)) return 0;
        CubeTrackingView view = ((CubeTrackedPlayer) player).mc3$getCubeTrackingView();
        if (view == null) return 0;
        int hRadius = view.horizontalRadius();
        int vRadius = view.verticalRadius();
        // A far radius of 0 disables the scan, and values above 128 are capped.
        int farRadius = Mth.clamp(Mc3Config.get().voxyViewDistance, 0, MAX_VOXY_VIEW_DISTANCE);
        if (hRadius < 0 || vRadius < 0 || farRadius <= 0) return 0;
        // Uses only an existing repository and never creates one, unlike collect.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return 0;
        }
        LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        // Without deferred bands, decoration counts as merged when the cube is created, and the
        // readiness check is skipped.
        boolean decorationMergedAtBirth = !Mc3Config.get().usesDeferredBands();
        int cx = view.center().x();
        int cy = view.center().y();
        int cz = view.center().z();
        CubePos centre = CubePos.of(cx, cy, cz);
        // Restart the scan when the centre or any radius changes, and forget sent markers for cubes
        // that are no longer far candidates.
        if (!centre.equals(voxyScanCenter)
                || hRadius != voxyScanHorizontalRadius
                || vRadius != voxyScanVerticalRadius
                || farRadius != voxyScanFarRadius) {
            // Any change of centre or radius restarts the pass from index 0 and clears the
            // cooldown.
            voxyScanCenter = centre;
            voxyScanHorizontalRadius = hRadius;
            voxyScanVerticalRadius = vRadius;
            voxyScanFarRadius = farRadius;
            voxyScanCursor = 0L;
            voxyScanFoundPayload = false;
            wakeVoxyScan();
            // Offsets are taken from the new centre. A marker that is now inside the near view or
            // beyond the far radius is dropped, so the cube is sent again if it later becomes a
            // far candidate.
            voxySent.removeIf(voxyCube -> !isVoxyFarCandidate(voxyCube.x() - cx, voxyCube.y() - cy, voxyCube.z() - cz,
                    hRadius, vRadius, farRadius));
        }
        // Game time drives both the cooldown and the token refill.
        long currentTick = level.getGameTime();
        // A cooling scan also skips the token refill, so the elapsed ticks are counted in full on
        // the next run.
        if (!shouldRunVoxyScan(currentTick, voxyScanNotBeforeTick)) {
            // The scan is cooling down after a full pass that found nothing to send.
            return 0;
        }
        // Refill the byte budget for the ticks elapsed since the last scan, up to its capacity.
        voxyByteTokens = refillVoxyByteTokens(voxyByteTokens, voxyByteTokenTick, currentTick);
        // Updated on every run, so the next refill counts only the ticks since this one.
        voxyByteTokenTick = currentTick;
        // With farRadius 2 the side is 5, the plane 25 and the volume 125. Index 62 gives dy = 0,
        // withinPlane 12, dx = 0 and dz = 0, which is the centre; it lies inside the near view and
        // is skipped.
        int side = farRadius * 2 + 1;
        long plane = (long) side * side;
        long volume = plane * side;
        int sent = 0;
        int inspected = 0;
        // Bound the candidate checks per call; the retained cursor resumes on the next call.
        while (sent < sendLimit && inspected < MAX_VOXY_CHECKS_PER_TICK && voxyScanCursor < volume) {
            // The cursor advances before the checks, so a cube skipped here is not looked at again
            // until the next pass.
            long index = voxyScanCursor++;
            inspected++;
            int dy = (int) (index / plane) - farRadius;
            long withinPlane = index % plane;
            int dx = (int) (withinPlane / side) - farRadius;
            int dz = (int) (withinPlane % side) - farRadius;
            // Cells inside the near view or outside the far shell are skipped without a repository
            // lookup.
            if (!isVoxyFarCandidate(dx, dy, dz, hRadius, vRadius, farRadius)) continue;
            Optional<CubePos> boundedCandidate = voxyScanPosition(centre, dx, dy, dz,
                    level.getMinSectionY(), level.getMaxSectionY());
            // Offsets that leave the coordinate range or the level's section range are skipped.
            if (boundedCandidate.isEmpty()) continue;
            CubePos cube = boundedCandidate.orElseThrow();
            if (voxySent.contains(cube)) {
                continue;
            }
            Optional<ResidentCube> loaded = repository.getIfLoaded(cube);
            // An unloaded, unpublished or undecorated cube is skipped for this pass. Only
            // invalidation or a fresh pass brings it back.
            if (loaded.isEmpty()
                    || !loaded.orElseThrow().isRuntimePublished()
                    || !decorationMergedAtBirth && !decorationReadyForDelivery(generation, cube, loaded.orElseThrow())) {
                continue;
            }
            // Only already loaded payload snapshots are sent to Voxy.
            Optional<CubeWithLightV2Payload> snapshot = repository.loadedPayloadSnapshot(cube);
            // Only a payload that is already built is used; the far scan never starts generation.
            if (snapshot.isEmpty()) {
                continue;
            }
            CubeWithLightV2Payload payload = snapshot.orElseThrow();
            // In skylit levels the sky layer is derived freshly rather than taken from the stored
            // payload.
            boolean skylit = level.dimensionType().hasSkyLight();
            CompactLightLayer skyLight = voxyFarSkyLight(skylit, repository, cube,
                    level.getMaxSectionY(), payload.skyLight());
            // A cube whose light cannot be derived, or which lacks the layer its dimension needs,
            // is skipped like an unready cube.
            if (skyLight == null || failsVoxyLightPolicy(skylit, skyLight, payload.blockLight())) {
                continue;
            }
            // The cost uses the sky layer actually being sent, which may differ from the stored
            // one.
            long payloadBytes = voxyPayloadBytes(payload.sectionData(), skyLight, payload.blockLight());
            // Stop at the first payload that exceeds the byte budget instead of skipping to later
            // ones; rewinding the cursor retries the same cube once enough tokens have refilled.
            if (payloadBytes > voxyByteTokens) {
                // The cursor was already advanced for this cube, so stepping back one makes the
                // next call inspect it first.
                voxyScanCursor -= 1L;
                break;
            }
            Mc3Networking.sendVoxyIngest(player, new VoxyIngestPayload(
                    cube,
                    payload.sectionData(),
                    skyLight,
                    payload.blockLight()
            ));
            // Cannot go negative, because the payload was checked against the available tokens
            // just before.
            voxyByteTokens -= payloadBytes;
            voxySent.add(cube);
            // Recorded so that the end of the pass knows whether to schedule a cooldown.
            voxyScanFoundPayload = true;
            sent++;
        }
        // The pass is complete. The cursor restarts, and the next run waits 20 ticks only if the
        // whole pass sent nothing. A pass cut short by budget or byte limits never reaches here.
        if (volume > 0L && voxyScanCursor >= volume) {
            voxyScanNotBeforeTick = nextVoxyScanTick(currentTick, voxyScanFoundPayload);
            voxyScanCursor = 0L;
            voxyScanFoundPayload = false;
        }
        return sent;
    }

    /**
     * Skylit dimensions need a present sky layer for Voxy; other dimensions need a present block
     * layer. Returns true when the required layer is absent.
     */
    static boolean failsVoxyLightPolicy(boolean skylit,
                                        CompactLightLayer skyLight,
                                        CompactLightLayer blockLight) {
        // A missing block layer in a skylit dimension, or a missing sky layer elsewhere, does not
        // fail the check.
        boolean skyAbsent = skyLight.kind() == CompactLightLayer.Kind.ABSENT;
        boolean blockAbsent = blockLight.kind() == CompactLightLayer.Kind.ABSENT;
        return skylit ? skyAbsent : blockAbsent;
    }

    /**
     * Returns the sky layer to send to Voxy. In skylit dimensions it is derived from the repository
     * and packed; if it cannot be derived, null is returned and the cube is skipped. Otherwise the
     * stored sky layer is used unchanged.
     */
    @Nullable
    static CompactLightLayer voxyFarSkyLight(boolean skylit,
                                             LevelCubeRepository repository,
                                             CubePos cube,
                                             int maxCubeY,
                                             CompactLightLayer storedSkyLight) {
        // Outside skylit dimensions the stored layer is returned as it is, possibly ABSENT; the
        // light policy then checks only the block layer.
        if (!skylit) {
            return storedSkyLight;
        }
        // The derived layer is packed before sending. An empty derivation becomes null, which
        // sendVoxyIngestBatch treats as a skip.
        return VoxyFarLight.deriveSkyLayer(repository, cube, maxCubeY)
                .map(CompactLightLayer::packed)
                .orElse(null);
    }

    /** Lets a changed cube be sent to Voxy again and wakes the scan if it had already been sent. */
    public void invalidateVoxyFar(CubePos cube) {
        // A cube that was never sent needs no wake-up, because the scan has not yet passed over it
        // as sent.
        if (voxySent.remove(cube)) {
            wakeVoxyScan();
        }
    }

    /**
     * Clears only the cooldown and keeps the cursor. A cube behind the cursor is reached again on
     * the next pass.
     */
    private void wakeVoxyScan() {
        voxyScanNotBeforeTick = Long.MIN_VALUE;
    }

    static boolean shouldRunVoxyScan(long currentTick, long notBeforeTick) {
        return currentTick >= notBeforeTick;
    }

    /**
     * At tick 1,000 an empty pass gives 1,020 and a productive pass gives 1,000. Near
     * Long.MAX_VALUE the result saturates instead of overflowing.
     */
    static long nextVoxyScanTick(long currentTick, boolean foundPayload) {
        if (foundPayload) {
            return currentTick;
        }
        return currentTick > Long.MAX_VALUE - VOXY_EMPTY_SCAN_COOLDOWN_TICKS ? Long.MAX_VALUE
                : currentTick + VOXY_EMPTY_SCAN_COOLDOWN_TICKS;
    }

    /**
     * The first call, or a clock that moved backwards, yields a full bucket.
     */
    static long refillVoxyByteTokens(long currentTokens, long previousTick, long currentTick) {
        if (previousTick == Long.MIN_VALUE || currentTick < previousTick) {
            return VOXY_BYTE_CAPACITY;
        }
        long elapsedTicks = currentTick - previousTick;
        // Elapsed ticks are capped at 17, enough to refill from empty, so the multiplication below
        // cannot overflow on large gaps.
        long ticksToCapacity = (VOXY_BYTE_CAPACITY + VOXY_BYTES_PER_TICK - 1L) / VOXY_BYTES_PER_TICK;
        // With 100,000 tokens and 3 elapsed ticks the refill is 196,608, giving 296,608.
        long refill = Math.min(elapsedTicks, ticksToCapacity) * VOXY_BYTES_PER_TICK;
        // Stored tokens outside 0 to capacity are clamped before adding.
        long boundedTokens = Math.min(VOXY_BYTE_CAPACITY, Math.max(0L, currentTokens));
        return Math.min(VOXY_BYTE_CAPACITY, boundedTokens + refill);
    }

    /**
     * This overload uses the stored sky layer. The send path instead uses the layer from
     * voxyFarSkyLight.
     */
    static long voxyPayloadBytes(CubeWithLightV2Payload payload) {
        Objects.requireNonNull(payload, "payload");
        return voxyPayloadBytes(payload.sectionData(), payload.skyLight(), payload.blockLight());
    }

    static long voxyPayloadBytes(byte[] sectionData,
                                 CompactLightLayer skyLight,
                                 CompactLightLayer blockLight) {
        // With 5,000 section bytes and layers encoding to 2,049 and 1 bytes, the cost is 32 +
        // 5,000 + 2,049 + 1 = 7,082.
        return VOXY_WIRE_OVERHEAD_BYTES + sectionData.length
                + skyLight.encodedSize()
                + blockLight.encodedSize();
    }

    /**
     * Returns true for offsets outside the normal send view but within the far radius, measured
     * per axis.
     */
    static boolean isVoxyFarCandidate(int dx,
                                      int dy,
                                      int dz,
                                      int horizontalRadius,
                                      int verticalRadius,
                                      int farRadius) {
        // Example with h=8, v=4 and far=16: offset (10,0,0) qualifies because 10 > 8; (3,6,0)
        // qualifies because 6 > 4; (3,2,1) is inside the near view; (17,0,0) is beyond the far
        // radius.
        if (farRadius <= 0) return false;
        // The horizontal distance is the larger axis offset, computed in long so that Math.abs
        // cannot overflow.
        long rim = Math.max(Math.abs((long) dx), Math.abs((long) dz));
        if (rim > farRadius || Math.abs(dy) > farRadius) return false;
        return rim > horizontalRadius || Math.abs(dy) > verticalRadius;
    }

    /**
     * Offsets the centre by the given delta, returning empty when the result leaves the cube
     * coordinate range or the given section range.
     */
    static Optional<CubePos> voxyScanPosition(CubePos centre, int dx, int dy, int dz) {
        // Uses the whole cube coordinate range as the vertical bound.
        return voxyScanPosition(centre, dx, dy, dz, CubePos.MIN_CUBE, CubePos.MAX_CUBE);
    }

    static Optional<CubePos> voxyScanPosition(CubePos centre,
                                              int dx,
                                              int dy,
                                              int dz,
                                              int minCubeY,
                                              int maxCubeY) {
        // Both bounds must be valid cube coordinates and ordered; otherwise the call throws
        // instead of returning empty.
        if (!CubePos.isCubeCoordinate(minCubeY)
                || !CubePos.isCubeCoordinate(maxCubeY)
                || minCubeY > maxCubeY) {
            // An invalid section range is rejected rather than scanning an unbounded height.
            throw new IllegalArgumentException("Invalid Voxy scan section range "
                    + minCubeY + ".." + maxCubeY);
        }
        // tryOffset's Optional is narrowed to the inclusive vertical range.
        return centre.tryOffset(dx, dy, dz).filter(candidate ->
                candidate.y() >= minCubeY && candidate.y() <= maxCubeY);
    }

    static boolean decorationReadyForDelivery(@Nullable LayerGenerationManager generation,
                                              CubePos cube,
                                              @Nullable ResidentCube resident) {
        // Without a generation manager nothing counts as ready, so with deferred bands no cube is
        // delivered until a manager exists.
        return generation != null && generation.isCubeDecorationReadyForDelivery(cube, resident);
    }

    private List<CubeSend> collect(ServerLevel level,
                                   ServerPlayer player,
                                   int maxBatchSize,
                                   int preparationLimit,
                                   boolean compactLight,
                                   boolean joinShellElevated) {
        // A zero or negative budget returns before any pruning or preparation starts.
        if (maxBatchSize <= 0) {
            return List.of();
        }
        // Runs before candidate ranking, so failures that are already recorded are pruned against
        // the pending set first.
        pruneTerminalFailuresIfChanged();
        CubePos playerCube = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        CubeTrackingView view = ((CubeTrackedPlayer) player).mc3$getCubeTrackingView();
        // The candidate window exceeds the batch so that preparations are started ahead. With
        // batch 20, limit 64 and lookahead 8 the window is max(8, min(64, 40)) = 40.
        List<CubePos> selected = preparationCandidates(
                pendingCubes,
                playerCube,
                sentCubes,
                refreshPendingCubes,
                preparationWindow(maxBatchSize, preparationLimit),
                player.getLookAngle(),
                behindViewPenalty(view),
                joinShellElevated ? joinShellVerticalRadius(view) : -1
        );
        List<CubePos> ready = new ArrayList<>(maxBatchSize);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            // Unlike the far scan, a send creates the repository if none exists yet.
            repository = LevelCubeRepository.get(level);
        }
        LayerGenerationManager generation = LayerGenerationManager.getIfPresentOrNull(level);
        boolean decorationMergedAtBirth = !Mc3Config.get().usesDeferredBands();
        // Rebuilt from this call's selection alone. Cubes deferred earlier but no longer selected
        // stay pending and are simply not deferred now.
        deferredPreparations.clear();
        for (CubePos cube : selected) {
            ResidentCube resident = repository.getReferencedResidentOrNull(cube);
            // A published resident is a delivery candidate; anything else needs preparation.
            if (resident != null && resident.isRuntimePublished()) {
                if (decorationMergedAtBirth) {
                    ready.add(cube);
                    continue;
                }
                // With deferred bands, a cube is sent only once its decoration is ready.
                if (decorationReadyForDelivery(generation, cube, resident)) {
                    ready.add(cube);
                }
                continue;
            }

            // Start preparation while slots are free; the rest is deferred and picked up when a
            // running preparation completes.
            if (availablePreparationSlots(preparationCountFor(preparingCubes.keySet(), repository, staleInFlightPreparations)) > 0) {
                // The slot count is recomputed for every cube because prepare may have just added
                // a key. With lookahead 8, 6 keys and 1 of them stale, 5 count and 3 slots remain.
                prepare(repository, cube, player);
            } else {
                // The cube stays in pendingCubes while it is deferred.
                deferredPreparations.addLast(cube);
            }
        }

        // The ready list keeps the candidate order, so the anchor rule sees same-slab cubes before
        // others of equal rank.
        List<CubePos> deliverable = nearestDeliverable(ready, maxBatchSize, Function.identity(), playerCube, sentCubes);
        List<CubeSend> batch = new ArrayList<>(deliverable.size());
        for (CubePos cube : deliverable) {
            long payloadStarted = Mc3Profiling.begin();
            Optional<CubeWithLightV2Payload> payload = repository.loadedPayloadSnapshot(cube);
            // A cube without a payload snapshot stays pending and is tried on a later call.
            if (payload.isEmpty()) {
                continue;
            }
            CubeWithLightV2Payload snapshot = payload.orElseThrow();
            Mc3Profiling.record(
                    Mc3Profiling.Metric.SERVER_PAYLOAD_BUILD,
                    payloadStarted,
                    payloadBytes(snapshot, compactLight),
                    cube
            );
            batch.add(new CubeSend(cube, snapshot));
        }
        // Only cubes placed in the batch leave the pending set. Ready cubes cut by the batch size
        // or by the anchor rule stay queued.
        for (CubeSend send : batch) {
            pendingCubes.remove(send.cube());
        }
        return batch;
    }

    /**
     * Prunes terminal failures against the pending set only when the failure epoch or terminal
     * count changed since the last prune. Returns whether a prune ran.
     */
    boolean pruneTerminalFailuresIfChanged() {
        long epoch = preparationFailures.epoch();
        int terminalCount = preparationFailures.terminalCount();
        // With no terminal failures the check exits without updating the memo.
        if (terminalCount == 0) {
            return false;
        }
        if (epoch == prunedFailureEpoch && terminalCount == prunedTerminalCount) {
            return false;
        }
        // Hands the current pending set to preparationFailures.prune.
        preparationFailures.prune(pendingCubes);
        prunedFailureEpoch = epoch;
        prunedTerminalCount = terminalCount;
        return true;
    }

    private void prepare(LevelCubeRepository repository,
                         CubePos cube,
                         ServerPlayer player) {
        // Captured before the future starts, so a failure is recorded against the epoch in force
        // when this preparation began.
        long preparationEpoch = preparationFailures.epoch();
        PreparationKey key = new PreparationKey(repository, cube);
        Object preparation = new Object();
        // Another preparation of this cube in the same repository already holds the slot, so this
        // call does nothing.
        if (preparingCubes.putIfAbsent(key, preparation) != null) {
            return;
        }

        CubePos playerCube = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        CubeTrackingView view = ((CubeTrackedPlayer) player).mc3$getCubeTrackingView();
        // Shell cubes are prepared urgently before any payload is sent, and afterwards while
        // elevation calls remain. The counter is read here, not consumed.
        boolean shellCritical = isShellCriticalPreparation(
                cube,
                playerCube,
                !sentCubes.isEmpty(),
                joinShellElevationRemaining > 0,
                joinShellVerticalRadius(view)
        );
        try {
            (shellCritical ? repository.getOrGenerateUrgently(cube) : repository.getOrGenerate(cube))
                    .whenComplete((ignored, completionFailure) -> {
                        // Release the preparation slot as soon as the future completes.
                        preparingCubes.remove(key, preparation);
                        // Completion also clears any stale mark, because the key that caused it is
                        // gone.
                        staleInFlightPreparations.remove(cube);
                        // A cancellation anywhere in the cause chain records and logs nothing.
                        if (completionFailure != null && !isExpectedCancellation(completionFailure)) {
                            CubePreparationFailures.Disposition disposition = preparationFailures.record(
                                    cube,
                                    completionFailure,
                                    preparationEpoch
                            );
                            reportPreparationFailure(cube, player.getUUID(), disposition, completionFailure);
                        }
                        // Start deferred preparations on the server thread without waiting for the
                        // next send.
                        player.level().getServer().execute(() -> refillPreparationSlots(repository, player));
                    });
        } catch (RuntimeException failure) {
            // The future could not be started, so the key and stale mark are rolled back before
            // rethrowing; otherwise the slot would stay held.
            preparingCubes.remove(key, preparation);
            staleInFlightPreparations.remove(cube);
            throw failure;
        }
    }

    /** Shell cubes around the player are critical until the first payload has been sent. */
    static boolean isJoinCriticalPreparation(CubePos cube,
                                             CubePos playerCube,
                                             boolean anyPayloadSent,
                                             int verticalRadius) {
        // Once any payload has been sent, this is always false.
        return !anyPayloadSent && isJoinShellCube(cube, playerCube, verticalRadius);
    }

    /**
     * Shell cubes are prepared urgently before the first payload is sent, and afterwards while the
     * join shell elevation is still open.
     */
    static boolean isShellCriticalPreparation(CubePos cube,
                                              CubePos playerCube,
                                              boolean anyPayloadSent,
                                              boolean shellElevationOpen,
                                              int verticalRadius) {
        return isJoinCriticalPreparation(cube, playerCube, anyPayloadSent, verticalRadius)
                || shellElevationOpen && isJoinShellCube(cube, playerCube, verticalRadius);
    }

    /**
     * The 3x3 columns around the player, one cube up and down; the player's own column extends
     * to the vertical radius.
     */
    static boolean isJoinShellCube(CubePos cube, CubePos playerCube, int verticalRadius) {
        // With verticalRadius 3, (0,±3,0) and (1,1,1) relative to the player are shell cubes,
        // while (1,2,0) is not. A radius of 0 still covers ±1 in the player's column.
        int dx = Math.abs(cube.x() - playerCube.x());
        int dz = Math.abs(cube.z() - playerCube.z());
        if (dx > 1 || dz > 1) {
            return false;
        }
        int dy = Math.abs(cube.y() - playerCube.y());
        return dx == 0 && dz == 0 ? dy <= Math.max(1, verticalRadius) : dy <= 1;
    }

    static int joinShellVerticalRadius(@Nullable CubeTrackingView view) {
        // Without a view the shell extends one cube up and down.
        return view == null ? 1 : Math.max(1, view.verticalRadius());
    }

    /**
     * After a rearm, returns true for 600 calls and then false.
     */
    boolean consumeJoinShellElevation() {
        if (joinShellElevationRemaining <= 0) {
            return false;
        }
        joinShellElevationRemaining--;
        return true;
    }

    void rearmShellElevation() {
        joinShellElevationRemaining = JOIN_SHELL_ELEVATION_TICKS;
    }

    private void refillPreparationSlots(LevelCubeRepository repository, ServerPlayer player) {
        // Runs until the slots are full or nothing deferred is left. The slot count is recomputed
        // each round because prepare may or may not add a key.
        while (availablePreparationSlots(preparationCountFor(preparingCubes.keySet(), repository, staleInFlightPreparations)) > 0) {
            // Entries that are no longer pending are discarded while searching.
            CubePos cube = nextDeferredPreparation(deferredPreparations, pendingCubes);
            if (cube == null) {
                return;
            }
            // Blocked and already published cubes are dropped from the deque and not retried.
            if (preparationFailures.blocks(cube)) {
                continue;
            }
            ResidentCube resident = repository.getReferencedResidentOrNull(cube);
            if (resident != null && resident.isRuntimePublished()) {
                continue;
            }
            // If the key already exists, prepare adds nothing and the loop moves on. The loop ends
            // because each round removes one entry from the deque.
            prepare(repository, cube, player);
        }
    }

    static @Nullable CubePos nextDeferredPreparation(Deque<CubePos> deferred,
                                                     ObjectSet<CubePos> pending) {
        CubePos cube;
        // Discards entries that were sent or dropped since they were deferred, until a pending one
        // is found.
        while ((cube = deferred.pollFirst()) != null) {
            if (pending.contains(cube)) {
                return cube;
            }
        }
        return null;
    }

    void reportPreparationFailure(CubePos cube,
                                  UUID player,
                                  CubePreparationFailures.Disposition disposition,
                                  Throwable failure) {
        // Dispositions other than the three handled here are not logged.
        if (disposition == CubePreparationFailures.Disposition.TRANSIENT) {
            Mc3.LOGGER.error("Failed to prepare cube {} for player {}", cube, player, failure);
        } else if (disposition == CubePreparationFailures.Disposition.TERMINAL_FIRST) {
            Mc3.LOGGER.error("Cube {} is permanently undeliverable for player {}; it will not be prepared again", cube, player, failure);
        } else if (disposition == CubePreparationFailures.Disposition.TERMINAL_REPEATED) {
            // The counter is cumulative across cubes and is not reset by clearPending.
            long repeats = repeatedTerminalFailureCount.incrementAndGet();
            // Repeated terminal failures are logged only when the repeat count is a power of two.
            if (logsRepeatedTerminalFailure(repeats)) {
                Mc3.LOGGER.warn("Cube {} failed preparation again after a permanent failure for player {} (repeat {}); further repeats are logged sparsely", cube, player, repeats, failure);
            }
        }
    }

    long repeatedTerminalFailureCount() {
        return repeatedTerminalFailureCount.get();
    }

    static boolean logsRepeatedTerminalFailure(long repeats) {
        // Powers of two pass: 1, 2, 4 and 8 are logged, while 6 is not, since 6 & 5 = 4.
        return repeats > 0L && (repeats & (repeats - 1L)) == 0L;
    }

    static List<CubePos> preparationCandidates(Iterable<CubePos> pending,
                                               CubePos playerCube,
                                               ObjectSet<CubePos> sent,
                                               int limit) {
        // No refreshes to reserve, no look direction and no shell priority.
        return preparationCandidates(pending, playerCube, sent, ObjectSet.of(), limit);
    }

    static List<CubePos> preparationCandidates(Iterable<CubePos> pending,
                                               CubePos playerCube,
                                               ObjectSet<CubePos> sent,
                                               ObjectSet<CubePos> refreshPending,
                                               int limit) {
        return preparationCandidates(pending, playerCube, sent, refreshPending, limit, null, 0L);
    }

    static List<CubePos> preparationCandidates(Iterable<CubePos> pending,
                                               CubePos playerCube,
                                               ObjectSet<CubePos> sent,
                                               ObjectSet<CubePos> refreshPending,
                                               int limit,
                                               @Nullable Vec3 lookAngle,
                                               long behindViewPenalty) {
        // Passing -1 disables join shell ranking.
        return preparationCandidates(pending, playerCube, sent, refreshPending, limit,
                lookAngle, behindViewPenalty, -1);
    }

    static List<CubePos> preparationCandidates(Iterable<CubePos> pending,
                                               CubePos playerCube,
                                               ObjectSet<CubePos> sent,
                                               ObjectSet<CubePos> refreshPending,
                                               int limit,
                                               @Nullable Vec3 lookAngle,
                                               long behindViewPenalty,
                                               int joinShellVerticalRadius) {
        if (limit <= 0) {
            return List.of();
        }

        // The reversed comparator makes the head the worst kept candidate, so the heap holds the
        // best limit entries in O(n log limit).
        PriorityQueue<Candidate> nearest = new PriorityQueue<>(limit, CANDIDATE_NEAREST_FIRST.reversed());
        Candidate reservedRefresh = null;
        for (CubePos cube : pending) {
            // Every pending cube is scored, including cubes that are blocked or already being
            // prepared.
            Candidate candidate = new Candidate(
                    cube,
                    joinShellVerticalRadius >= 0 && isJoinShellCube(cube, playerCube, joinShellVerticalRadius),
                    canDeliver(cube, playerCube, sent),
                    refreshPending.contains(cube),
                    viewWeightedDistSqr(cube, playerCube, lookAngle, behindViewPenalty),
                    verticalDistance(cube, playerCube)
            );
            // The refresh is tracked alongside the heap, because first loads might push it out of
            // the heap.
            addNearest(nearest, candidate, limit);
            // Track the best deliverable refresh so one slot can be reserved for it even when
            // first-load cubes fill the window.
            if (candidate.deliverable() && candidate.refresh()
                    && (reservedRefresh == null || CANDIDATE_NEAREST_FIRST.compare(candidate, reservedRefresh) < 0)) {
                reservedRefresh = candidate;
            }
        }

        // The heap iterates in no useful order, so the list is sorted best first.
        List<Candidate> ordered = new ArrayList<>(nearest);
        ordered.sort(CANDIDATE_NEAREST_FIRST);
        return List.copyOf(reserveRefreshSlot(ordered, reservedRefresh, limit));
    }

    private record Candidate(CubePos cube, boolean joinShell, boolean deliverable, boolean refresh, long weightedDistSqr, int verticalDistance) {
    }

    /**
     * Ranking: join shell cubes first, then deliverable ones, then first loads before refreshes,
     * then view-weighted distance, then vertical distance. Cube order breaks ties, so the result
     * is deterministic.
     */
    private static final Comparator<Candidate> CANDIDATE_NEAREST_FIRST = Comparator
            .comparingInt((Candidate candidate) -> candidate.joinShell() ? 0 : 1)
            .thenComparingInt(candidate -> candidate.deliverable() ? 0 : 1)
            // Refreshes rank after first loads of the same shell and deliverability tier.
            .thenComparingInt(candidate -> candidate.refresh() ? 1 : 0)
            .thenComparingLong(Candidate::weightedDistSqr)
            .thenComparingInt(Candidate::verticalDistance)
            .thenComparing(Candidate::cube, Comparator.naturalOrder());

    /**
     * Horizontal radius, as the larger axis offset, within which a cube off the player's slab
     * waits for its anchor cube.
     */
    private static final int PLAYER_REACH_ANCHOR_RADIUS = 2;

    /**
     * With a limit of 4, four first loads and one deliverable refresh outside them, the last entry
     * becomes that refresh. A limit below 2, or a selection that already holds a refresh, is left
     * unchanged.
     */
    private static List<CubePos> reserveRefreshSlot(List<Candidate> selected, @Nullable Candidate reservedRefresh, int limit) {
        List<CubePos> result = new ArrayList<>(selected.size() + 1);
        boolean hasRefresh = false;
        for (Candidate candidate : selected) {
            result.add(candidate.cube());
            hasRefresh |= candidate.refresh();
        }
        if (limit < 2 || hasRefresh || reservedRefresh == null) {
            return result;
        }
        // A full window loses its worst entry; a short window gains one.
        if (result.size() >= limit) {
            result.set(result.size() - 1, reservedRefresh.cube());
        } else {
            result.add(reservedRefresh.cube());
        }
        return result;
    }

    private static void addNearest(PriorityQueue<Candidate> nearest, Candidate candidate, int limit) {
        // Fills the heap up to the limit, then replaces the head only when the new candidate ranks
        // strictly better.
        if (nearest.size() < limit) {
            nearest.add(candidate);
        } else if (CANDIDATE_NEAREST_FIRST.compare(candidate, nearest.element()) < 0) {
            nearest.remove();
            nearest.add(candidate);
        }
    }

    static boolean canDeliver(CubePos cube, CubePos playerCube, ObjectSet<CubePos> sent) {
        // Without batch anchors, only cubes already sent can act as anchors.
        return canDeliver(cube, playerCube, sent, ObjectSet.of());
    }

    private static boolean canDeliver(CubePos cube,
                                      CubePos playerCube,
                                      ObjectSet<CubePos> sent,
                                      ObjectSet<CubePos> batchAnchors) {
        // With the player at (0,5,0), (1,6,2) is 2 away horizontally and waits for (1,5,2);
        // (3,6,0) is 3 away and is deliverable at once.
        if (cube.y() == playerCube.y()) {
            return true;
        }
        int horizontalDistance = Math.max(
                Math.abs(cube.x() - playerCube.x()),
                Math.abs(cube.z() - playerCube.z())
        );
        if (horizontalDistance > PLAYER_REACH_ANCHOR_RADIUS) {
            return true;
        }

        // Near the player, a cube off the player's slab waits until the cube of the same column on
        // the player's slab has been sent or is part of this batch.
        CubePos playerSlabAnchor = CubePos.of(cube.x(), playerCube.y(), cube.z());
        // The anchor may be in sentCubes without being acknowledged.
        return sent.contains(playerSlabAnchor) || batchAnchors.contains(playerSlabAnchor);
    }

    /**
     * Picks up to {@code limit} deliverable entries in the given order. Entries on the player's
     * slab become anchors for later entries of the same batch.
     */
    static <T> List<T> nearestDeliverable(List<T> nearestReady,
                                          int limit,
                                          Function<T, CubePos> position,
                                          CubePos playerCube,
                                          ObjectSet<CubePos> sent) {
        // If ready holds (0,6,0) before (0,5,0) and neither was sent, the first is skipped and
        // only (0,5,0) is taken; (0,6,0) stays pending for a later call.
        List<T> entries = new ArrayList<>(Math.max(0, limit));
        ObjectSet<CubePos> batchAnchors = new ObjectOpenHashSet<>();
        for (T entry : nearestReady) {
            if (entries.size() >= limit) {
                break;
            }
            CubePos cube = position.apply(entry);
            if (!canDeliver(cube, playerCube, sent, batchAnchors)) {
                continue;
            }
            entries.add(entry);
            // Only same-slab cubes are added to the anchors, and only after they are accepted.
            if (cube.y() == playerCube.y()) {
                batchAnchors.add(cube);
            }
        }
        return List.copyOf(entries);
    }

    static int verticalDistance(CubePos cube, CubePos playerCube) {
        return Math.abs(cube.y() - playerCube.y());
    }

    /**
     * Returns the squared distance, plus the penalty for cubes behind the look direction.
     */
    static long viewWeightedDistSqr(CubePos cube,
                                    CubePos playerCube,
                                    @Nullable Vec3 lookAngle,
                                    long behindViewPenalty) {
        long distSqr = cube.distSqr(playerCube);
        if (lookAngle != null && behindViewPenalty > 0L) {
            double dot = (cube.x() - playerCube.x()) * lookAngle.x
                    + (cube.y() - playerCube.y()) * lookAngle.y
                    + (cube.z() - playerCube.z()) * lookAngle.z;
            // Only strictly negative dot products are penalised, so the player's own cube and
            // cubes at right angles to the look direction are not.
            if (dot < 0.0) {
                return distSqr + behindViewPenalty;
            }
        }
        return distSqr;
    }

    /** Distance penalty for cubes behind the look direction: the squared view diameter. */
    static long behindViewPenalty(@Nullable CubeTrackingView view) {
        if (view == null || view.horizontalRadius() < 0) {
            return 0L;
        }
        // With radii 8 and 4 the diameter is 17 and the penalty 289, so a cube behind at squared
        // distance 9 ranks as 298.
        long diameter = 2L * Math.max(view.horizontalRadius(), view.verticalRadius()) + 1L;
        return diameter * diameter;
    }

    /** Two preparations per available processor, clamped to between 8 and 64. */
    static int preparationLookahead(int availableProcessors) {
        // A processor count of 0 or 1 still yields 8.
        return Math.max(8, Math.min(64, availableProcessors * 2));
    }

    static int preparationWindow(int maxBatchSize, int updateLimit) {
        return preparationWindow(maxBatchSize, updateLimit, PREPARATION_LOOKAHEAD);
    }

    static int preparationWindow(int maxBatchSize, int updateLimit, int lookahead) {
        // The doubled batch saturates at Integer.MAX_VALUE, and a negative batch counts as 0.
        int doubledBatch = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, maxBatchSize) * 2L);
        // The window is never smaller than the lookahead, however small the batch or limit.
        return Math.max(lookahead, Math.min(updateLimit, doubledBatch));
    }

    static int availablePreparationSlots(int inFlight) {
        return availablePreparationSlots(inFlight, PREPARATION_LOOKAHEAD);
    }

    static int availablePreparationSlots(int inFlight, int lookahead) {
        // Negative in-flight counts are treated as 0, and a full or overfull lookahead yields 0
        // slots.
        return Math.max(0, lookahead - Math.max(0, inFlight));
    }

    static int preparationCountFor(Iterable<PreparationKey> preparations,
                                   LevelCubeRepository repository) {
        return preparationCountFor(preparations, repository, Set.of());
    }

    static int preparationCountFor(Iterable<PreparationKey> preparations,
                                   LevelCubeRepository repository,
                                   Set<CubePos> staleCubes) {
        int count = 0;
        for (PreparationKey preparation : preparations) {
            // Repositories are compared by identity, matching PreparationKey. Stale cubes are
            // skipped so that dropped work does not hold slots.
            if (preparation.repository() == repository && !staleCubes.contains(preparation.cube())) {
                count++;
            }
        }
        return count;
    }

    static boolean isExpectedCancellation(Throwable failure) {
        // Follows the cause chain, so a cancellation wrapped in another exception still counts.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof CancellationException) {
                return true;
            }
            // A throwable that is its own cause ends the walk.
            if (current.getCause() == current) {
                return false;
            }
        }
        return false;
    }

    private int drainPendingForgets(ServerPlayer player, int limit) {
        // Skipping empty calls also avoids a profiling record with zero forgets.
        if (limit <= 0 || pendingForgets.isEmpty()) {
            return 0;
        }
        long batchStarted = Mc3Profiling.begin();
        int sent = 0;
        CubePos playerCube = CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ());
        // Each selected cube loses all of its delivery state before the packet is sent.
        for (CubePos cube : farthestFirstForgets(pendingForgets, playerCube, limit)) {
            pendingForgets.remove(cube);
            refreshPendingCubes.remove(cube);
            sentCubes.remove(cube);
            deliveryAcknowledgements.supersede(cube);
            // A dead player gets no packet, but the cube is still counted against the update
            // budget.
            if (player.isAlive()) Mc3Networking.sendForgetCube(player, cube);
            sent++;
        }
        Mc3Profiling.record(Mc3Profiling.Metric.SERVER_FORGET_BATCH, batchStarted, sent, player.getUUID());
        return sent;
    }

    /** Selects up to {@code limit} pending forgets, farthest from the player first. */
    static List<CubePos> farthestFirstForgets(ObjectSet<CubePos> forgets,
                                              CubePos playerCube,
                                              int limit) {
        if (limit <= 0 || forgets.isEmpty()) {
            return List.of();
        }
        // With a limit of 2 and squared distances 4, 9 and 1, the result is the cubes at 9 and 4.
        int selectedLimit = Math.min(limit, forgets.size());
        Comparator<CubePos> farthestFirst = Comparator
                .comparingLong((CubePos candidate) -> candidate.distSqr(playerCube))
                .reversed()
                .thenComparing(Comparator.naturalOrder());
        // Keep only the requested farthest records instead of copying and sorting the entire
        // forget set every tick.
        PriorityQueue<CubePos> selected = new PriorityQueue<>(selectedLimit, farthestFirst.reversed());
        // The heap's reversed order puts the nearest kept cube at its head, which is the one
        // replaced when a farther cube arrives.
        for (CubePos cube : forgets) {
            if (selected.size() < selectedLimit) {
                selected.add(cube);
            } else if (farthestFirst.compare(cube, selected.peek()) < 0) {
                selected.poll();
                selected.add(cube);
            }
        }
        List<CubePos> ordered = new ArrayList<>(selected);
        // The heap iterates in no useful order, so the result is sorted farthest first, ties by
        // cube order.
        ordered.sort(farthestFirst);
        return List.copyOf(ordered);
    }

    void recordSentBatch(List<CubePos> cubes, int precedingUnacknowledgedBatches) {
        // Tokens are issued before the sets are updated. Any earlier acknowledgement of these
        // cubes is voided.
        deliveryAcknowledgements.recordBatch(cubes, precedingUnacknowledgedBatches);
        for (CubePos cube : cubes) {
            sentCubes.add(cube);
            // The resend has gone out, so the cube no longer counts as refresh pending.
            refreshPendingCubes.remove(cube);
        }
    }

    /**
     * Used only for profiling. It counts the light layers at their compact or legacy size,
     * depending on what the client supports.
     */
    private static long payloadBytes(CubeWithLightV2Payload payload, boolean compactLight) {
        long bytes = payload.sectionData().length;
        bytes += compactLight
                ? payload.skyLight().encodedSize()
                : payload.skyLight().legacyDataSize();
        bytes += compactLight
                ? payload.blockLight().encodedSize()
                : payload.blockLight().legacyDataSize();
        return bytes;
    }

    static int updateLimit(int configuredLimit) {
        // A configured 0 becomes 1, and values above 4096 are capped.
        return Mth.clamp(configuredLimit, 1, 4096);
    }

    static boolean flowControlOpen(int unacknowledgedBatches,
                                   int maxUnacknowledgedBatches,
                                   float batchQuota) {
        // Both limits must allow a send; a quota of 0.9 closes flow even with no batches
        // outstanding.
        return unacknowledgedBatches < maxUnacknowledgedBatches && batchQuota >= 1.0F;
    }

    static int connectionUpdateBudget(int updateLimit,
                                      int consumedUpdates,
                                      float batchQuota) {
        return connectionUpdateBudget(updateLimit, consumedUpdates, batchQuota, false);
    }

    static int connectionUpdateBudget(int updateLimit,
                                      int consumedUpdates,
                                      float batchQuota,
                                      boolean memoryConnection) {
        // Consumption is clamped to the limit, so over-consumption gives 0, never a negative
        // budget.
        int boundedConsumed = Mth.clamp(consumedUpdates, 0, updateLimit);
        int remainingUpdates = updateLimit - boundedConsumed;
        // Memory connections ignore the batch quota.
        if (memoryConnection) {
            return remainingUpdates;
        }
        // Remote connections are additionally bounded by the client's batch quota.
        return Math.min(remainingUpdates, Math.max(Mth.floor(batchQuota), 0));
    }

    private static int forgetBudget(int updateLimit, boolean canSend) {
        // Forgets get half the limit when payloads will also be sent, otherwise all of it. A limit
        // of 1 gives 0 forgets while sending.
        return canSend ? updateLimit / 2 : updateLimit;
    }

    private record CubeSend(CubePos cube, CubeWithLightV2Payload payload) {
    }

    /**
     * Tracks a fresh generation token for every sent cube. When a batch is acknowledged, only cubes
     * whose current token still matches the one sent in that batch become usable, so a late
     * acknowledgement of an older send cannot be mistaken for one of a newer send.
     */
    static final class DeliveryAcknowledgements {
        /**
         * Latest token issued per cube. A missing entry means there is no live send.
         */
        private final Map<CubePos, Long> currentTokens = new HashMap<>();
        /**
         * Token value at acknowledgement. isCurrentAcknowledged compares it with currentTokens.
         */
        private final Map<CubePos, Long> acknowledgedTokens = new HashMap<>();
        /**
         * Survives supersedeForRefresh, so a refreshing cube stays usable from its earlier
         * acknowledged send.
         */
        private final ObjectSet<CubePos> usableCubes = new ObjectOpenHashSet<>();
        /**
         * Batches in send order. acknowledgeNextBatch consumes them oldest first.
         */
        private final Deque<List<PayloadToken>> inFlightBatches = new ArrayDeque<>();
        /**
         * Starts at 0, so the first token issued is 1.
         */
        private long nextToken;

        void recordBatch(List<CubePos> cubes, int precedingUnacknowledgedBatches) {
            Objects.requireNonNull(cubes, "cubes");
            if (precedingUnacknowledgedBatches < 0) {
                throw new IllegalArgumentException("precedingUnacknowledgedBatches must be non-negative");
            }
            // Pad with empty batches so this batch lines up with the connection's count of
            // outstanding batches.
            while (inFlightBatches.size() < precedingUnacknowledgedBatches) {
                // If the connection reports two outstanding batches while this queue is empty, for
                // example after clear, two empty lists go in first. The third acknowledgement then
                // confirms this batch.
                inFlightBatches.addLast(List.of());
            }
            List<PayloadToken> tokens = new ArrayList<>(cubes.size());
            for (CubePos cube : cubes) {
                Objects.requireNonNull(cube, "cube");
                // A cube listed twice in one batch gets two tokens, and only the second matches.
                long token = nextToken();
                currentTokens.put(cube, token);
                // A new token voids any acknowledgement of an earlier send.
                acknowledgedTokens.remove(cube);
                tokens.add(new PayloadToken(cube, token));
            }
            // Stored as an immutable copy, one entry per batch even when the list is empty.
            inFlightBatches.addLast(List.copyOf(tokens));
        }

        void acknowledgeNextBatch() {
            List<PayloadToken> batch = inFlightBatches.pollFirst();
            if (batch == null) {
                return;
            }
            // Only tokens that still match are confirmed. A cube resent or superseded since this
            // batch keeps its earlier usable state.
            for (PayloadToken token : batch) {
                Long current = currentTokens.get(token.cube());
                // The Long is unboxed against the primitive generation, so the values are
                // compared, not references.
                if (current != null && current == token.generation()) {
                    acknowledgedTokens.put(token.cube(), token.generation());
                    usableCubes.add(token.cube());
                }
            }
        }

        boolean isUsable(CubePos cube) {
            return usableCubes.contains(Objects.requireNonNull(cube, "cube"));
        }

        /** Reports whether the cube's current token has been acknowledged. */
        boolean isCurrentAcknowledged(CubePos cube) {
            // False when the cube has no live token, as happens during a refresh or after a
            // supersede.
            Long current = currentTokens.get(Objects.requireNonNull(cube, "cube"));
            Long acknowledged = acknowledgedTokens.get(cube);
            return current != null && current.equals(acknowledged);
        }

        /**
         * Drops the token, the acknowledgement and usability, so a late acknowledgement of the old
         * send cannot mark the cube usable again.
         */
        void supersede(CubePos cube) {
            currentTokens.remove(Objects.requireNonNull(cube, "cube"));
            acknowledgedTokens.remove(cube);
            usableCubes.remove(cube);
        }

        /** Retires the current token but keeps the cube usable while its replacement is in flight. */
        void supersedeForRefresh(CubePos cube) {
            // Unlike supersede, usableCubes is left as it is.
            currentTokens.remove(Objects.requireNonNull(cube, "cube"));
            acknowledgedTokens.remove(cube);
        }

        void clear() {
            currentTokens.clear();
            acknowledgedTokens.clear();
            usableCubes.clear();
            // The next token value is kept, so tokens issued before the clear are never reused.
            inFlightBatches.clear();
        }

        int inFlightBatchCount() {
            return inFlightBatches.size();
        }

        int usableCubeCount() {
            return usableCubes.size();
        }

        private long nextToken() {
            // The check runs before the increment, so Long.MAX_VALUE is the last token handed out.
            if (nextToken == Long.MAX_VALUE) {
                // Fail rather than reuse a token.
                throw new IllegalStateException("cube payload generation token exhausted");
            }
            return ++nextToken;
        }
    }

    /**
     * One cube's token as sent in a particular batch.
     */
    private record PayloadToken(CubePos cube, long generation) {
    }

    /**
     * Per-repository and per-cube deduplication key for preparations. The repository is compared
     * by identity, so a replaced repository is not mistaken for the old one.
     */
    static final class PreparationKey {
        private final LevelCubeRepository repository;
        private final CubePos cube;

        PreparationKey(LevelCubeRepository repository, CubePos cube) {
            this.repository = Objects.requireNonNull(repository, "repository");
            this.cube = Objects.requireNonNull(cube, "cube");
        }

        LevelCubeRepository repository() {
            return repository;
        }

        CubePos cube() {
            return cube;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof PreparationKey key
                    && repository == key.repository
                    && cube.equals(key.cube);
        }

        @Override
        public int hashCode() {
            // Uses identity hashing for the repository to stay consistent with the == comparison
            // in equals.
            return 31 * System.identityHashCode(repository) + cube.hashCode();
        }
    }
}
