// Stand-in for Minecraft's ChunkHolder: its ticket level comes from the chunk source's tickets.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder extends GenerationChunkHolder {
    private final ServerChunkCache chunkSource;

    public ChunkHolder(ChunkPos pos, ServerChunkCache chunkSource) {
        super(pos);
        this.chunkSource = chunkSource;
    }

    public int getTicketLevel() {
        return chunkSource.ticketLevel(getPos());
    }
}
