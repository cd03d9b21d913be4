package dev.mc3.net;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.MissingCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.server.CubeTracking;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Cube payloads to players, as custom payloads over the player's connection. A client can take a
 * payload when it registered that payload's channel. A client reports a cube it is missing.
 */
public final class Mc3Networking {
    /**
     * compareAndSet lets exactly one caller register, even when init is called again or from
     * several threads.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private Mc3Networking() {
    }

    /** Registers the payload types with their wire codecs, and the missing-cube receiver, once. */
    public static void init() {
        // Later calls do nothing, so types and the receiver are registered only once.
        if (REGISTERED.compareAndSet(false, true)) {
            PayloadTypeRegistry.playS2C().register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.STREAM_CODEC);
            PayloadTypeRegistry.playS2C().register(VoxyIngestPayload.TYPE, VoxyIngestPayload.STREAM_CODEC);
            PayloadTypeRegistry.playS2C().register(ForgetCubePayload.TYPE, ForgetCubePayload.STREAM_CODEC);
            PayloadTypeRegistry.playC2S().register(MissingCubePayload.TYPE, MissingCubePayload.STREAM_CODEC);
            // A missing-cube report from a client is handed to cube tracking with the reporting
            // player.
            ServerPlayNetworking.registerGlobalReceiver(MissingCubePayload.TYPE,
                    (payload, context) -> CubeTracking.cubeMissingOnClient(context.player(), payload.cube()));
        }
    }

    /** A client that takes version-2 cube payloads decodes compact light layers. */
    public static boolean supportsCompactLight(ServerPlayer player) {
        // True only once the client has registered this payload's channel.
        return ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE);
    }

    public static boolean supportsVoxyIngest(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, VoxyIngestPayload.TYPE);
    }

    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightV2Payload payload) {
        // Sends without checking canSend; callers are expected to test the matching supports
        // method first.
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendForgetCube(ServerPlayer player, CubePos cube) {
        ServerPlayNetworking.send(player, new ForgetCubePayload(cube));
    }
}
