// Stand-in for Minecraft's ChunkDependencies: the status required at each distance.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public final class ChunkDependencies {
    private final List<ChunkStatus> dependencyByRadius;

    public ChunkDependencies(List<ChunkStatus> dependencyByRadius) {
        this.dependencyByRadius = List.copyOf(dependencyByRadius);
    }

    public ChunkStatus get(int distance) {
        return dependencyByRadius.get(distance);
    }

    public int size() {
        return dependencyByRadius.size();
    }

}
