// Stand-in for Minecraft's ServerChunkCache: columns are generated synchronously through the
// level's generator statuses when asked for. New columns are made by `protoChunkFactory` and promoted
// by `chunkFactory`; a host replaces them (and `lightEngine`) to supply the subclasses that mixins would weave.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ServerChunkCache implements LightChunkGetter {
    private static final int FULL_CHUNK_LEVEL = 33;
    private static final int MAX_LEVEL = 44;
    public final ChunkMap chunkMap;
    public BiFunction<ServerLevel, ChunkPos, ProtoChunk> protoChunkFactory = (level, pos) ->
            new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
    public BiFunction<ServerLevel, ProtoChunk, LevelChunk> chunkFactory = (level, proto) -> new LevelChunk(level, proto, null);
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    public ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = RandomState.create(generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy(), level.getSeed());
        List<Holder<StructureSet>> sets = new ArrayList<>();
        level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).forEach(set -> sets.add(Holder.direct(set)));
        this.generatorState = new ChunkGeneratorStructureState(randomState, level.getSeed(), List.copyOf(sets));
        this.chunkMap = new ChunkMap(level, this);
    }

    /**
     * Only nudges the light engine, whose update is empty here; vanilla's chunk cache tick also
     * processes tickets and ticks the loaded chunks.
     */
    void tick() {
        lightEngine.tryScheduleUpdate();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    List<LevelChunk> loadedChunks() {
        return chunkMap.loadedChunks();
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        return holder != null && holder.getChunkIfPresentUnchecked(ChunkStatus.FULL) instanceof LevelChunk chunk ? chunk : null;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean loadOrGenerate) {
        GenerationChunkHolder holder = chunkMap.holder(ChunkPos.pack(x, z));
        return loadOrGenerate ? chunkMap.generate(holder, status) : holder.getChunkIfPresentUnchecked(status);
    }

    /** Loads every column within the radius to FULL now; completes with them. */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Tickets never expire here: the type's timeout is ignored, and a ticket leaves only
        // through removeTicketWithRadius, while vanilla drops timed tickets once their timeout
        // passes.
        tickets.add(new Ticket(type, pos, radius));
        List<ChunkAccess> loaded = new ArrayList<>();
        try {
            for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
                for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                    loaded.add(getChunk(x, z, ChunkStatus.FULL, true));
                }
            }
        } catch (RuntimeException failure) {
            return CompletableFuture.completedFuture(ChunkResult.error(failure.toString()));
        }
        return CompletableFuture.completedFuture(ChunkResult.of(loaded));
    }

    /** Vanilla's level: 33 (FULL) minus the radius at a ticket, one more per chessboard step; MAX_LEVEL without one. */
    int ticketLevel(ChunkPos pos) {
        int level = MAX_LEVEL;
        for (Ticket ticket : tickets) {
            level = Math.min(level, FULL_CHUNK_LEVEL - ticket.radius() + ticket.pos().getChessboardDistance(pos.x(), pos.z()));
        }
        return level;
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    /** Vanilla records the change for the column's players; the stand-in sends them no chunk packets. */
    public void blockChanged(BlockPos pos) {
    }

    public void onSectionEmptinessChanged(int x, int sectionY, int z, boolean empty) {
        lightEngine.updateSectionStatus(SectionPos.of(x, sectionY, z), empty);
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
