package dev.mc3.server;

/** Vanilla chunk-batch flow control of a player's connection, shared by cube batches. */
public interface PlayerChunkSenderAccess {
    float mc3$getBatchQuota();

    void mc3$setBatchQuota(float batchQuota);

    /**
     * Cube batches read and write this count, so they share the unacknowledged-batch limit with
     * vanilla chunk batches.
     */
    int mc3$getUnacknowledgedBatches();

    void mc3$setUnacknowledgedBatches(int unacknowledgedBatches);

    int mc3$getMaxUnacknowledgedBatches();

    boolean mc3$isMemoryConnection();
}
