// Stand-in for Fabric API's ServerPlayNetworking: payloads cross the wire through their registered codec
// (encoded, then decoded as the client reads them) into the player's connection. What a client can
// receive is what it registered; the host side stands for the client with registerClientChannels, and
// with sendFromClient, whose payload crosses the wire to the type's receiver, run on the server thread.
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
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Set<Identifier> channels = CLIENT_CHANNELS.get(player.connection);
        return channels != null && channels.contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(new ClientboundCustomPayloadPacket(crossWire(PayloadTypeRegistry.playS2C(), player, payload)));
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Host side: the player's client sends {@code payload} to the server. */
    @SuppressWarnings("unchecked")
    public static void sendFromClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = crossWire(PayloadTypeRegistry.playC2S(), player, payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            player.level().getServer().execute(() -> handler.receive(received, () -> player));
        }
    }

    private static CustomPacketPayload crossWire(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, ServerPlayer player,
                                                 CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry.codec(payload.type());
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        codec.encode(wire, payload);
        return codec.decode(wire);
    }

    /** Host side: the channels the player's client registered. */
    public static void registerClientChannels(ServerPlayer player, Collection<Identifier> channels) {
        CLIENT_CHANNELS.computeIfAbsent(player.connection, ignored -> ConcurrentHashMap.newKeySet()).addAll(channels);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();
    }
}
