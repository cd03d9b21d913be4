/*
 * Each sendNextChunks call ends by asking CubeTracking.sendCubes to send cubes for the player, and
 * the CubeSender it returns is stored. Each client batch acknowledgement is first passed to that
 * sender's acknowledgeNextBatch. PlayerChunkSenderAccess exposes the vanilla sender's batch quota
 * and unacknowledged batch count, both readable and writable, plus the max unacknowledged batches
 * and the memory-connection flag. Cube sending can then spend and count against the same limits as
 * chunk sending.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubeSender;
import dev.mc3.server.CubeTracking;
import dev.mc3.server.PlayerChunkSenderAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cube batches share the chunk sender's flow control and its batch acknowledgements. */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin implements PlayerChunkSenderAccess {
    @Shadow
    private float batchQuota;
    @Shadow
    private int unacknowledgedBatches;
    @Shadow
    private int maxUnacknowledgedBatches;
    @Shadow
    @Final
    private boolean memoryConnection;
    /**
     * This is null until the first sendNextChunks returns, and null again whenever sendCubes
     * returns null.
     */
    @Unique
    private @Nullable CubeSender mc3$cubeSender;

    @Inject(method = "sendNextChunks", at = @At("RETURN"))
    private void mc3$sendCubes(ServerPlayer player, CallbackInfo ci) {
        // The sender is replaced on every call, so acknowledgements always go to the one from the
        // latest send.
        mc3$cubeSender = CubeTracking.sendCubes(player, this);
    }

    /**
     * At HEAD, the cube sender handles the acknowledgement before vanilla's own handling of it
     * runs.
     */
    @Inject(method = "onChunkBatchReceivedByClient", at = @At("HEAD"))
    private void mc3$acknowledgeCubes(float desiredChunksPerTick, CallbackInfo ci) {
        if (mc3$cubeSender != null) {
            mc3$cubeSender.acknowledgeNextBatch();
        }
    }

    @Override
    public float mc3$getBatchQuota() {
        return batchQuota;
    }

    @Override
    public void mc3$setBatchQuota(float batchQuota) {
        // Writing the quota back lets cube batches use up the budget that chunk sending would
        // otherwise get.
        this.batchQuota = batchQuota;
    }

    @Override
    public int mc3$getUnacknowledgedBatches() {
        return unacknowledgedBatches;
    }

    @Override
    public void mc3$setUnacknowledgedBatches(int unacknowledgedBatches) {
        // Cube batches raise this count so that vanilla's limit on unacknowledged batches covers
        // them too.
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
