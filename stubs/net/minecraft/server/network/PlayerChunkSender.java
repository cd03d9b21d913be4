// Stand-in for Minecraft's PlayerChunkSender: vanilla's batch quota and acknowledgement rules (no
// vanilla columns are queued here). Fields are protected so a host subclass can stand in for the mixin.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public class PlayerChunkSender {
    protected final boolean memoryConnection;
    protected float desiredChunksPerTick = 9.0F;
    protected float batchQuota;
    protected int unacknowledgedBatches;
    protected int maxUnacknowledgedBatches = 1;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void sendNextChunks(ServerPlayer player) {
        // Only refills the quota, while vanilla also sends the queued columns as a batch.
        if (unacknowledgedBatches < maxUnacknowledgedBatches) {
            batchQuota = Math.min(batchQuota + desiredChunksPerTick, Math.max(1.0F, desiredChunksPerTick));
        }
    }

    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) {
        unacknowledgedBatches--;
        this.desiredChunksPerTick = Double.isNaN(desiredChunksPerTick) ? 0.01F : Mth.clamp(desiredChunksPerTick, 0.01F, 64.0F);
        if (unacknowledgedBatches == 0) batchQuota = 1.0F;
        maxUnacknowledgedBatches = 10;
    }
}
