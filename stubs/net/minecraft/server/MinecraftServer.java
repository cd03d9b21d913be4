// Stand-in for Minecraft's MinecraftServer. Host: new MinecraftServer() on the thread that will tick it;
// addLevel(level); tickServer(() -> true) runs queued tasks, then ticks every level.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final WorldGenSettings worldGenSettings = new WorldGenSettings(new WorldOptions(true));
    /**
     * The worldgen registries start empty here, unlike Minecraft's, which hold the entries loaded
     * from data packs.
     */
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(
            new MappedRegistry<>(Registries.STRUCTURE), new MappedRegistry<>(Registries.STRUCTURE_SET),
            new MappedRegistry<>(Registries.NOISE_SETTINGS), new MappedRegistry<>(Registries.BIOME),
            new MappedRegistry<>(Registries.PLACED_FEATURE),
            BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID, BuiltInRegistries.BLOCK_ENTITY_TYPE));
    private volatile boolean isReady;

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        // This stub always queues the task, even on the server thread. Minecraft's event loop runs
        // a task submitted from its own thread at once unless it is already running a task.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** The server is ready once its tick loop runs. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        isReady = true;
        // Here queued tasks run at the start of each tick, whereas Minecraft drains them between
        // ticks outside tickServer.
        runAllTasks();
        tickChildren(hasTimeLeft);
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        // Only the levels tick here; Minecraft's tickChildren also ticks connections, the player
        // list and other server systems.
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
    }

    public boolean isReady() {
        return isReady;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
