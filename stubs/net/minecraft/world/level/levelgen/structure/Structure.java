// Stand-in for Minecraft's Structure: a subclass finds the generation point and pieces; its biome must pass the check.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    public StructureStart generate(Holder<Structure> selected, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                                   ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
                                   StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                   int references, LevelHeightAccessor heightAccessor,
                                   Predicate<Holder<Biome>> validBiome) {
        // Only the chunk position and height accessor reach the context here, and the other
        // arguments go unused; Minecraft's context also carries the generator, biome source,
        // random state, template manager, registries and a random seeded from the seed.
        Optional<GenerationStub> stub = findGenerationPoint(new GenerationContext(chunkPos, heightAccessor));
        if (stub.isPresent() && validBiome.test(biomeSource.getNoiseBiome(QuartPos.fromBlock(stub.get().position().getX()),
                QuartPos.fromBlock(stub.get().position().getY()), QuartPos.fromBlock(stub.get().position().getZ()),
                randomState.sampler()))) {
            StructureStart start = new StructureStart(this, references, stub.get().pieces());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The biomes a start may stand in. */
    public abstract Set<Holder<Biome>> biomes();

    public record GenerationContext(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position, List<StructurePiece> pieces) {
    }
}
