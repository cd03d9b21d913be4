package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.example.HostExample;
import dev.mc3.example.WovenServerPlayer;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.LayeredWorlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import static org.junit.jupiter.api.Assertions.fail;

/** A stand-in server (view distance 1) with one cubic level, ticked through the hooks the mod's mixins call. */
final class CubicHost {
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level;
    private final List<WovenServerPlayer> players = new ArrayList<>();
    /**
     * Per player, how many of its sent packets were already scanned for batch ends, so each batch
     * end is acknowledged once.
     */
    private final Map<WovenServerPlayer, Integer> acknowledgedPackets = new HashMap<>();
    /**
     * When false, batch ends go unanswered and the scan index stays put, so all of them are
     * answered once it is set again.
     */
    boolean acknowledge = true;

    CubicHost(LayeredChunkGenerator generator) {
        Mc3Networking.init();
        // A horizontal view of 1, 3 × 3 columns, is what the tests' cube counts assume.
        server.getPlayerList().setViewDistance(1);
        level = LayeredWorlds.level(server, generator);
    }

    CubicHost() {
        this(new LayeredChunkGenerator(HostExample.layers()));
    }

    /** Makes {@code properties} the mod's settings, read as from its file; "" restores the defaults. */
    static void settings(String properties) {
        try {
            // The file goes into a fresh temporary directory; load must read it before both are
            // deleted.
            Path directory = Files.createTempDirectory("mc3");
            Path file = Files.writeString(directory.resolve(Mc3Config.FILE_NAME), properties);
            Mc3Config.load(directory);
            Files.delete(file);
            Files.delete(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player at the block position whose client registered {@code channels}. */
    WovenServerPlayer join(double x, double y, double z, CustomPacketPayload.Type<?>... channels) {
        WovenServerPlayer player = new WovenServerPlayer(server, level, UUID.randomUUID());
        player.setPos(x, y, z);
        level.addNewPlayer(player);
        List<Identifier> ids = new ArrayList<>();
        for (CustomPacketPayload.Type<?> channel : channels) {
            ids.add(channel.id());
        }
        // The registered channels decide which payload types the server may send this player.
        ServerPlayNetworking.registerClientChannels(player, ids);
        players.add(player);
        acknowledgedPackets.put(player, 0);
        return player;
    }

    /** A player in cube (0, 1, 0) whose client takes cubes, once it was sent {@code cubes} of them. */
    WovenServerPlayer joinAndReceive(int cubes) {
        // Block (8, 24, 8) lies in cube (0, 1, 0).
        WovenServerPlayer player = join(8, 24, 8, CubeWithLightV2Payload.TYPE);
        tickUntil(() -> payloads(player, CubeWithLightV2Payload.class).size() == cubes);
        return player;
    }

    /** One server tick: the tracking step, the level tick, each player's send step, then the clients' acknowledgements. */
    void tick() {
        CubeTracking.tick(server);
        server.tickServer(() -> true);
        for (WovenServerPlayer player : players) {
            player.connection.chunkSender.sendNextChunks(player);
            List<Packet<?>> sent = player.connection.sentPackets();
            if (acknowledge) {
                // Only packets after the last scan, so a batch end from an earlier tick is not
                // acknowledged twice.
                for (Packet<?> packet : sent.subList(acknowledgedPackets.get(player), sent.size())) {
                    if (packet instanceof ClientboundChunkBatchFinishedPacket) {
                        player.connection.chunkSender.onChunkBatchReceivedByClient(9.0F);
                    }
                }
                acknowledgedPackets.put(player, sent.size());
            }
        }
    }

    /** Ticks until {@code done} holds (at most a minute); generation runs off the server thread meanwhile. */
    void tickUntil(BooleanSupplier done) {
        // Sixty seconds in nanoseconds.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not reached in time");
            }
            tick();
            try {
                // Gives the generation threads time to run between ticks.
                Thread.sleep(1);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    static CubeSender sender(WovenServerPlayer player) {
        return player.mc3$getCubeTrackingState().sender();
    }

    /** The payloads of {@code type} the player was sent, in order. */
    static <T extends CustomPacketPayload> List<T> payloads(WovenServerPlayer player, Class<T> type) {
        List<T> payloads = new ArrayList<>();
        for (Packet<?> packet : player.connection.sentPackets()) {
            // Only custom payload packets count; all other packets are skipped.
            if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload) && type.isInstance(payload)) {
                payloads.add(type.cast(payload));
            }
        }
        return payloads;
    }

    /** Every cube of the box, inclusive. */
    static List<CubePos> box(int x0, int x1, int y0, int y1, int z0, int z1) {
        // Ordered x, then y, then z; empty when a lower bound exceeds its upper one.
        List<CubePos> cubes = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cubes.add(CubePos.of(x, y, z));
                }
            }
        }
        return cubes;
    }
}
