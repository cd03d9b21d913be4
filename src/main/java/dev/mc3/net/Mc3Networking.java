package dev.mc3.net;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.RegisterChannelsPayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Cube payloads to players, as custom payload packets over the player's connection.
 *
 * <p>What a client can take is what it registered: a modded client announces the channels it
 * can receive with a {@code minecraft:register} payload, and a channel it did not announce is
 * treated as unsupported. Registrations are kept per connection, so they outlive a respawn.</p>
 */
public final class Mc3Networking {
    private static final Map<ServerGamePacketListenerImpl, Set<Identifier>> CLIENT_CHANNELS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Mc3Networking() {
    }

    /** Handles a custom payload the player's client sent; may run off the server thread. */
    public static void handleClientPayload(ServerPlayer player, CustomPacketPayload payload) {
        if (payload instanceof RegisterChannelsPayload register) {
            CLIENT_CHANNELS.computeIfAbsent(player.connection, ignored -> ConcurrentHashMap.newKeySet())
                    .addAll(register.channels());
        }
    }

    /** A client that takes version-2 cube payloads decodes compact light layers. */
    public static boolean supportsCompactLight(ServerPlayer player) {
        return canReceive(player, CubeWithLightV2Payload.TYPE);
    }

    public static boolean supportsVoxyIngest(ServerPlayer player) {
        return canReceive(player, VoxyIngestPayload.TYPE);
    }

    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightV2Payload payload) {
        send(player, payload);
    }

    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        send(player, payload);
    }

    public static void sendForgetCube(ServerPlayer player, CubePos cube) {
        send(player, new ForgetCubePayload(cube));
    }

    private static boolean canReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Set<Identifier> channels = CLIENT_CHANNELS.get(player.connection);
        return channels != null && channels.contains(type.id());
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }
}
