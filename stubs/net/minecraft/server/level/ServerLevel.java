// Stand-in for Minecraft's ServerLevel: plain, flat engine. Host builds it with
// new ServerLevel(server, dimension, new DimensionType(minY, height, skylit), generator, seed) and server.addLevel(level).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final BiomeManager biomeManager;
    private final PalettedContainerFactory palettedContainerFactory;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final AtomicLong subTickCount = new AtomicLong();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, long seed) {
        super(dimension, dimensionType, RandomSource.create(seed));
        this.server = server;
        this.seed = seed;
        this.palettedContainerFactory = PalettedContainerFactory.create(server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, generator);
        this.structureManager = new StructureManager(this, server.getWorldGenSettings().options(), null);
        this.biomeManager = new BiomeManager((x, y, z) -> generator.getBiomeSource()
                .getNoiseBiome(x, y, z, chunkSource.randomState().sampler()), BiomeManager.obfuscateSeed(seed));
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        // Only the game time and the chunk cache advance here, and hasTimeLeft is ignored;
        // vanilla's level tick also runs weather, scheduled block ticks and entities.
        gameTime++;
        chunkSource.tick();
    }

    /** Nothing is written to disk here; saving only marks the loaded chunks saved. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        for (ChunkAccess chunk : chunkSource.loadedChunks()) chunk.tryMarkSaved();
    }

    /** The stand-in holds no files or threads, so closing releases nothing. */
    public void close() {
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // This only forwards to blockChanged, which is empty here; vanilla also updates the paths
        // of mobs that are navigating near the change.
        chunkSource.blockChanged(pos);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        // Unlike vanilla, where the player list adds players itself, this stub also puts the
        // player into the server's player list if it is absent.
        players.add(player);
        if (!server.getPlayerList().getPlayers().contains(player)) server.getPlayerList().getPlayers().add(player);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean loadOrGenerate) {
        return chunkSource.getChunk(x, z, status, loadOrGenerate);
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount.getAndIncrement();
    }

    @Override
    public <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay, TickPriority priority) {
        return new ScheduledTick<>(type, pos, getGameTime() + delay, priority, nextSubTickCount());
    }
}
