// Stand-in for Fabric API's ServerPlayNetworking: payloads cross the wire through their registered codec
// (encoded, then decoded as the client reads them) into the player's connection. What a client can
// receive is what it registered; the host side stands for the client with registerClientChannels.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<ServerGamePacketListenerImpl, Set<Identifier>> CLIENT_CHANNELS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Set<Identifier> channels = CLIENT_CHANNELS.get(player.connection);
        return channels != null && channels.contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                PayloadTypeRegistry.playS2C().codec(payload.type());
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        codec.encode(wire, payload);
        player.connection.send(new ClientboundCustomPayloadPacket(codec.decode(wire)));
    }

    /** Host side: the channels the player's client registered. */
    public static void registerClientChannels(ServerPlayer player, Collection<Identifier> channels) {
        CLIENT_CHANNELS.computeIfAbsent(player.connection, ignored -> ConcurrentHashMap.newKeySet()).addAll(channels);
    }
}
