// Stand-in for Minecraft's LightEngine: checked blocks and queued increases/decreases over packed block
// nodes, light falling by one per block; no block emits or blocks light here.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LightEngine<M, S extends LayerLightSectionStorage<M>> {
    protected static final Direction[] PROPAGATION_DIRECTIONS = Direction.values();
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet blockNodesToCheck = new LongOpenHashSet();
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    public void checkBlock(BlockPos pos) {
        this.blockNodesToCheck.add(pos.asLong());
    }

    public int getLightValue(BlockPos pos) {
        return this.storage.getLightValue(pos.asLong());
    }

    public boolean hasLightWork() {
        return !this.blockNodesToCheck.isEmpty() || !this.decreaseQueue.isEmpty() || !this.increaseQueue.isEmpty();
    }

    public int runLightUpdates() {
        for (LongIterator nodes = this.blockNodesToCheck.iterator(); nodes.hasNext(); ) {
            this.checkNode(nodes.nextLong());
        }
        this.blockNodesToCheck.clear();
        int count = 0;
        for (; !this.decreaseQueue.isEmpty(); count++) {
            this.propagateDecrease(this.decreaseQueue.dequeueLong(), this.decreaseQueue.dequeueLong());
        }
        for (; !this.increaseQueue.isEmpty(); count++) {
            long node = this.increaseQueue.dequeueLong();
            // Each entry spreads from the node's current stored level; Minecraft's engine skips an
            // entry whose queued level no longer matches the stored one.
            this.propagateIncrease(node, this.increaseQueue.dequeueLong(), this.storage.getStoredLevel(node));
        }
        return count;
    }

    protected abstract void checkNode(long blockNode);

    protected abstract void propagateIncrease(long fromNode, long increaseData, int fromLevel);

    protected abstract void propagateDecrease(long fromNode, long decreaseData);

    protected void enqueueDecrease(long fromNode, long decreaseData) {
        this.decreaseQueue.enqueue(fromNode);
        this.decreaseQueue.enqueue(decreaseData);
    }

    protected void enqueueIncrease(long fromNode, long increaseData) {
        this.increaseQueue.enqueue(fromNode);
        this.increaseQueue.enqueue(increaseData);
    }
}
