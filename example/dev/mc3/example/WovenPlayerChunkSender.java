/*
 * Extends vanilla's chunk sender so that each sendNextChunks call also sends cubes through
 * CubeTracking. Each client batch acknowledgement is passed to the cube sender before vanilla
 * counts it. The accessors expose vanilla's protected batch quota and batch counters, so the mod's
 * cube code can read and set them.
 */
package dev.mc3.example;

import dev.mc3.server.CubeSender;
import dev.mc3.server.CubeTracking;
import dev.mc3.server.PlayerChunkSenderAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.jetbrains.annotations.Nullable;

/** A PlayerChunkSender as the mod's PlayerChunkSender mixin weaves it. */
public class WovenPlayerChunkSender extends PlayerChunkSender implements PlayerChunkSenderAccess {
    /**
     * This is null until the first sendNextChunks call, and each later call replaces it with that
     * call's result.
     */
    private @Nullable CubeSender cubeSender;

    public WovenPlayerChunkSender(boolean memoryConnection) {
        super(memoryConnection);
    }

    @Override
    public void sendNextChunks(ServerPlayer player) {
        super.sendNextChunks(player);
        // Cubes go out after vanilla has sent its chunks for this call.
        cubeSender = CubeTracking.sendCubes(player, this);
    }

    @Override
    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) {
        // An acknowledgement that arrives before any cube send, or after sendCubes returned null,
        // goes only to vanilla.
        if (cubeSender != null) {
            cubeSender.acknowledgeNextBatch();
        }
        // The cube sender is told first, then vanilla updates its own batch counters.
        super.onChunkBatchReceivedByClient(desiredChunksPerTick);
    }

    @Override
    public float mc3$getBatchQuota() {
        return batchQuota;
    }

    @Override
    public void mc3$setBatchQuota(float batchQuota) {
        this.batchQuota = batchQuota;
    }

    @Override
    public int mc3$getUnacknowledgedBatches() {
        return unacknowledgedBatches;
    }

    @Override
    public void mc3$setUnacknowledgedBatches(int unacknowledgedBatches) {
        this.unacknowledgedBatches = unacknowledgedBatches;
    }

    @Override
    public int mc3$getMaxUnacknowledgedBatches() {
        return maxUnacknowledgedBatches;
    }

    @Override
    public boolean mc3$isMemoryConnection() {
        return memoryConnection;
    }
}
