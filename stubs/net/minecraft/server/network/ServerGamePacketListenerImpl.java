// Stand-in for Minecraft's ServerGamePacketListenerImpl: owns the chunk sender (public and
// replaceable, so a host can install a woven PlayerChunkSender subclass).
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;
    public PlayerChunkSender chunkSender;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        this.chunkSender = new PlayerChunkSender(false);
    }
}
