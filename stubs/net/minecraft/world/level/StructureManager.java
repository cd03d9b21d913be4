// Stand-in for Minecraft's StructureManager: starts found through the chunks' structure references.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;
    private final StructureCheck structureCheck;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions, StructureCheck structureCheck) {
        this.level = level;
        this.worldOptions = worldOptions;
        this.structureCheck = structureCheck;
    }

    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        // Minecraft's version throws when the region belongs to a different level than this
        // manager, and this stub makes no such check.
        return new StructureManager(region, worldOptions, structureCheck);
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public boolean shouldGenerateStructures() {
        return worldOptions.generateStructures();
    }

    public List<StructureStart> startsForStructure(SectionPos pos, Structure structure) {
        LongSet references = level.getChunk(pos.x(), pos.z(), ChunkStatus.STRUCTURE_REFERENCES)
                .getAllReferences().get(structure);
        List<StructureStart> starts = new ArrayList<>();
        if (references != null) fillStarts(structure, references, starts);
        return starts;
    }

    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> matcher) {
        List<StructureStart> starts = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> entry : level.getChunk(pos.x(), pos.z(), ChunkStatus.STRUCTURE_REFERENCES)
                .getAllReferences().entrySet()) {
            if (matcher.test(entry.getKey())) fillStarts(entry.getKey(), entry.getValue(), starts);
        }
        return starts;
    }

    private void fillStarts(Structure structure, LongSet references, List<StructureStart> starts) {
        for (long reference : references) {
            ChunkAccess chunk = level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS);
            StructureStart start = chunk.getAllStarts().get(structure);
            if (start != null && start.isValid()) starts.add(start);
        }
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(SectionPos.of(pos), structure)) {
            if (start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }
}
