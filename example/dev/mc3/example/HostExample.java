/*
 * Runs the mod end to end outside a game client: it writes a temporary config with small limits,
 * initializes the mod, and builds a server with one cubic level and one player. It then ticks
 * three phases in turn: the initial load, the load after a block change, and the load after the
 * player moves three cubes east. Each call to run ticks until the player's cube sender is idle,
 * acknowledging chunk batches as a client would. Afterwards it sorts the packets recorded on the
 * player's connection, across all three phases, into counts and prints them with the profiling
 * metrics gathered over the whole run.
 */
package dev.mc3.example;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.server.CubeSender;
import dev.mc3.server.CubeTracking;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * The host's part: starts the mod as Fabric would, runs a stand-in server with one cubic level and
 * one player, calls every hook the mod's mixins would call, and prints what the player was sent.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Path config = Files.createTempDirectory("mc3-example");
        // These three keys override the defaults 64, 8 and 16. The missing keys
        // haloColumnsPrimaryBandOnly and generationMode keep their defaults, true and per_cube.
        Files.writeString(config.resolve("mc3.properties"),
                "maxCubeUpdatesPerTick=16\nverticalViewDistance=2\nvoxyViewDistance=4\n");
        // This must come before onInitialize, which loads mc3.properties from the loader's config
        // folder.
        FabricLoaderImpl.setConfigDir(config);
        new Mc3().onInitialize();

        MinecraftServer server = new MinecraftServer();
        // The horizontal view distance is 2 chunks. The vertical distance of 2 cubes comes from
        // the config written above.
        server.getPlayerList().setViewDistance(2);
        // cubicLevel swaps in the woven chunk factory and light engine before the level is added
        // to the server.
        ServerLevel level = cubicLevel(server, new LayeredChunkGenerator(layers()));
        server.addLevel(level);
        WovenServerPlayer player = new WovenServerPlayer(server, level, UUID.randomUUID());
        // Block Y 24 lies in cube Y 1 (24 >> 4), so the player starts in cube (0, 1, 0).
        player.setPos(8.5, 24.0, 8.5);
        level.addNewPlayer(player);
        // The player's client announces the channels it can receive.
        ServerPlayNetworking.registerClientChannels(player, List.of(
                CubeWithLightV2Payload.TYPE.id(), ForgetCubePayload.TYPE.id(), VoxyIngestPayload.TYPE.id()));

        // Profiling spans all three runs and is stopped only once they are over.
        Mc3Profiling.start();
        // run returns the running total, so ticks counts every tick from all three phases.
        int ticks = run(server, player, 0);
        // A block set in a delivered cube; the ServerChunkCache mixin hands the change on.
        BlockPos changed = new BlockPos(8, 30, 8);
        // Flag 3 is vanilla's update-neighbours flag (1) combined with its send-to-clients flag
        // (2). Y 30 lies in cube Y 1, the player's own cube.
        level.setBlock(changed, Blocks.STONE.defaultBlockState(), 3);
        // The mixin is not present here, so the change is reported to cube tracking by hand.
        CubeTracking.blockChanged(level, changed);
        ticks = run(server, player, ticks);
        // This moves the player 48 blocks along +X, from cube X 0 to cube X 3. The next run shows
        // the sends and forgets that result.
        player.setPos(8.5 + 16 * 3, 24.0, 8.5);
        ticks = run(server, player, ticks);
        Mc3Profiling.Snapshot profile = Mc3Profiling.stop();

        // Each cube named in a forget payload is kept in the order it was sent.
        List<String> forgets = new ArrayList<>();
        int cubes = 0;
        // For block (8, 30, 8) this gives cube (0, 1, 0).
        CubePos changedCube = CubePos.ofBlock(changed.getX(), changed.getY(), changed.getZ());
        int changedCubeSends = 0;
        int voxy = 0;
        int batches = 0;
        // sentPackets holds the whole history of the connection, so these totals cover all three
        // phases.
        for (Packet<?> packet : player.connection.sentPackets()) {
            if (packet instanceof ClientboundChunkBatchFinishedPacket) {
                batches++;
            } else if (packet instanceof ClientboundCustomPayloadPacket(CubeWithLightV2Payload payload)) {
                cubes++;
                // A count above one shows the cube was sent again after its first delivery.
                changedCubeSends += payload.cubePos().equals(changedCube) ? 1 : 0;
            } else if (packet instanceof ClientboundCustomPayloadPacket(VoxyIngestPayload payload)) {
                voxy++;
            } else if (packet instanceof ClientboundCustomPayloadPacket(ForgetCubePayload forget)) {
                forgets.add(forget.cube().toString());
            }
        }
        System.out.printf("%d ticks: %d cube payloads in %d batches, %d forgets, %d Voxy ingests%n",
                ticks, cubes, batches, forgets.size(), voxy);
        System.out.println("the cube of the changed block was sent " + changedCubeSends + " times");
        // The list is capped at six entries; with no forgets it prints an empty list.
        System.out.println("first forgets, farthest first: " + forgets.subList(0, Math.min(6, forgets.size())));
        for (Mc3Profiling.MetricStats stats : profile.metrics()) {
            System.out.printf("  %-36s %6d calls %8d %s %9.2f ms%n",
                    stats.id(), stats.count(), stats.units(), stats.unit(), stats.totalMillis());
        }
    }

    /** The layer configuration: one band of the flat noise generator, stone below Y 20, over Y 0..63. */
    public static List<Layer> layers() {
        Holder<NoiseGeneratorSettings> settings = Holder.direct(new NoiseGeneratorSettings(
                new NoiseSettings(0, 64), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                new NoiseRouter(), new SurfaceRules.RuleSource() {}, 20));
        NoiseBasedChunkGenerator noise = new NoiseBasedChunkGenerator(
                new FixedBiomeSource(Holder.direct(new Biome(BiomeGenerationSettings.EMPTY))), settings);
        return List.of(new Layer(0, 63, 0, 64, noise, settings));
    }

    /** A skylit cubic level 64 blocks high (cubes Y 0..3) with {@code generator}, its chunks and light engine woven. */
    public static ServerLevel cubicLevel(MinecraftServer server, LayeredChunkGenerator generator) {
        // The dimension has minimum Y 0, height 64 and a skylight flag of true. The seed is 1.
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new DimensionType(0, 64, true), generator, 1L);
        // Chunks must be WovenLevelChunk so that the mod's casts to its band-state and halo-latch
        // interfaces succeed.
        level.getChunkSource().chunkFactory = WovenLevelChunk::new;
        level.getChunkSource().lightEngine = new WovenThreadedLevelLightEngine();
        return level;
    }

    /** Ticks until the player's sender is idle (at most 30 seconds), acknowledging batches as a client does. */
    private static int run(MinecraftServer server, WovenServerPlayer player, int ticks) throws InterruptedException {
        // The sender is fetched once and reused for the idle check on every tick.
        CubeSender sender = player.mc3$getCubeTrackingState().sender();
        // The deadline is 30 seconds, expressed in nanoseconds.
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Counting starts at the current size, so packets from earlier phases are not acknowledged
        // a second time.
        int acknowledged = player.connection.sentPackets().size();
        int idleTicks = 0;
        // The loop stops after 40 idle ticks in a row or at the deadline, whichever comes first.
        while (idleTicks < 40 && System.nanoTime() < deadline) {
            CubeTracking.tick(server);
            server.tickServer(() -> true);
            // The woven chunk sender sends cubes after vanilla's chunks, so this call produces
            // both kinds of packet.
            player.connection.chunkSender.sendNextChunks(player);
            List<Packet<?>> sent = player.connection.sentPackets();
            // Only packets added during this tick are scanned. Each batch-finished packet gets one
            // acknowledgement, reporting 9 desired chunks per tick.
            for (Packet<?> packet : sent.subList(acknowledged, sent.size())) {
                if (packet instanceof ClientboundChunkBatchFinishedPacket) {
                    player.connection.chunkSender.onChunkBatchReceivedByClient(9.0F);
                }
            }
            // A tick is idle only when nothing new was sent and the sender has nothing pending.
            // Any new packet resets the streak, so 39 idle ticks followed by one send starts the
            // count again from 0.
            idleTicks = sent.size() == acknowledged && sender.debugSnapshot().pending() == 0 ? idleTicks + 1 : 0;
            acknowledged = sent.size();
            ticks++;
            Thread.sleep(1);
        }
        return ticks;
    }
}
