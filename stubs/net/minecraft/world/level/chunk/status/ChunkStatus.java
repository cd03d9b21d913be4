// Stand-in for Minecraft's ChunkStatus: the vanilla statuses in vanilla order.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Statuses here carry only a name and an index; Minecraft's also have a parent, a chunk type and
 * heightmaps, and are registry entries.
 */
public class ChunkStatus {
    private static final List<ChunkStatus> STATUS_BY_INDEX = new ArrayList<>();
    public static final ChunkStatus EMPTY = register("empty");
    public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = register("structure_references");
    public static final ChunkStatus BIOMES = register("biomes");
    public static final ChunkStatus NOISE = register("noise");
    public static final ChunkStatus SURFACE = register("surface");
    public static final ChunkStatus CARVERS = register("carvers");
    public static final ChunkStatus FEATURES = register("features");
    public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
    public static final ChunkStatus LIGHT = register("light");
    public static final ChunkStatus SPAWN = register("spawn");
    public static final ChunkStatus FULL = register("full");
    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    private static ChunkStatus register(String name) {
        ChunkStatus status = new ChunkStatus(name, STATUS_BY_INDEX.size());
        STATUS_BY_INDEX.add(status);
        return status;
    }

    public static List<ChunkStatus> getStatusList() {
        return List.copyOf(STATUS_BY_INDEX);
    }

    /** The status named by an id ("noise" or "minecraft:noise"); EMPTY when none is. */
    public static ChunkStatus byName(String name) {
        // Any string is accepted here, whereas Minecraft parses the id as a resource location and
        // throws on an invalid one.
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        for (ChunkStatus status : STATUS_BY_INDEX) {
            if (status.name.equals(path)) return status;
        }
        return EMPTY;
    }

    public static ChunkStatus max(ChunkStatus a, ChunkStatus b) {
        return a.isAfter(b) ? a : b;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isBefore(ChunkStatus other) {
        return index < other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
