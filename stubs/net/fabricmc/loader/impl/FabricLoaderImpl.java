// Stand-in for Fabric Loader's FabricLoaderImpl: the host's side adds and removes mods and sets the config folder.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Mods are kept in a map by id, and the config path starts as the relative "config" folder. The
 * static add, remove and set methods, which the library's loader lacks, change what the lookups
 * report.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private volatile Path configDir = Path.of("config");

    private FabricLoaderImpl() {
    }

    public static void addMod(String id, String version) {
        INSTANCE.mods.put(id, new LoadedMod(version));
    }

    public static void removeMod(String id) {
        INSTANCE.mods.remove(id);
    }

    public static void setConfigDir(Path configDir) {
        INSTANCE.configDir = configDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return this.mods.containsKey(id);
    }

    @Override
    public Path getConfigDir() {
        return this.configDir;
    }

    private record LoadedMod(String version) implements ModContainer, ModMetadata, Version {
        @Override
        public String getFriendlyString() {
            return this.version;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return this;
        }
    }
}
