// Stand-in for Minecraft's ClientboundChunkBatchStartPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ClientboundChunkBatchStartPacket implements Packet<Object> {
    public static final ClientboundChunkBatchStartPacket INSTANCE = new ClientboundChunkBatchStartPacket();

    private ClientboundChunkBatchStartPacket() {
    }
}
