// Stand-in for Minecraft's ServerPlayer. Host: new ServerPlayer(server, level, uuid), setPos(...),
// level.addNewPlayer(player); packets sent to it are kept in player.connection.sentPackets().
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid) {
        super(level, uuid);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }
}
