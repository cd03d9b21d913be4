// Stand-in for Minecraft's ChunkGeneratorStructureState: the level's structure sets and seeds.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Only stores its arguments; Minecraft's version also computes structure placements and ring
 * positions.
 */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed,
                                        List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
