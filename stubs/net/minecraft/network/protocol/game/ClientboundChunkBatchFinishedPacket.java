// Stand-in for Minecraft's ClientboundChunkBatchFinishedPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundChunkBatchFinishedPacket(int batchSize) implements Packet<Object> {
}
