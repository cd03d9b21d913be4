// Stand-in for Minecraft's ServerCommonPacketListenerImpl: keeps every packet sent to the client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        synchronized (sent) {
            // The packet is only recorded and never reaches a connection.
            sent.add(packet);
        }
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
