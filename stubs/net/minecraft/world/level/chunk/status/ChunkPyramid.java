// Stand-in for Minecraft's ChunkPyramid: vanilla's generation steps and their requirement radii.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record ChunkPyramid(List<ChunkStep> steps) {
    /**
     * Steps here carry no generation task and only direct dependencies; Minecraft's steps also run
     * their task and keep accumulated dependencies.
     */
    public static final ChunkPyramid GENERATION_PYRAMID = new Builder()
            .step(ChunkStatus.EMPTY, -1)
            .step(ChunkStatus.STRUCTURE_STARTS, -1)
            .step(ChunkStatus.STRUCTURE_REFERENCES, -1, ChunkStatus.STRUCTURE_STARTS, 8)
            .step(ChunkStatus.BIOMES, -1, ChunkStatus.STRUCTURE_STARTS, 8)
            .step(ChunkStatus.NOISE, 0, ChunkStatus.STRUCTURE_STARTS, 8, ChunkStatus.BIOMES, 1)
            .step(ChunkStatus.SURFACE, 0, ChunkStatus.STRUCTURE_STARTS, 8, ChunkStatus.BIOMES, 1)
            .step(ChunkStatus.CARVERS, 0, ChunkStatus.STRUCTURE_STARTS, 8)
            .step(ChunkStatus.FEATURES, 1, ChunkStatus.STRUCTURE_STARTS, 8, ChunkStatus.CARVERS, 1)
            .step(ChunkStatus.INITIALIZE_LIGHT, -1)
            .step(ChunkStatus.LIGHT, -1, ChunkStatus.INITIALIZE_LIGHT, 1)
            .step(ChunkStatus.SPAWN, -1, ChunkStatus.BIOMES, 1)
            .step(ChunkStatus.FULL, -1)
            .build();

    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.get(status.getIndex());
    }

    private static final class Builder {
        private final List<ChunkStep> steps = new ArrayList<>();

        /** Requirements come as (status, radius) pairs; index 0 holds the parent step's status. */
        Builder step(ChunkStatus status, int blockStateWriteRadius, Object... requirements) {
            ChunkStatus[] byRadius = steps.isEmpty() ? new ChunkStatus[0]
                    : new ChunkStatus[]{steps.getLast().targetStatus()};
            for (int i = 0; i < requirements.length; i += 2) {
                ChunkStatus required = (ChunkStatus) requirements[i];
                int length = (Integer) requirements[i + 1] + 1;
                ChunkStatus[] previous = byRadius;
                if (length > previous.length) {
                    byRadius = new ChunkStatus[length];
                    Arrays.fill(byRadius, required);
                }
                for (int r = 0; r < Math.min(length, previous.length); r++) {
                    byRadius[r] = ChunkStatus.max(previous[r], required);
                }
            }
            steps.add(new ChunkStep(status, new ChunkDependencies(Arrays.asList(byRadius)), blockStateWriteRadius));
            return this;
        }

        ChunkPyramid build() {
            return new ChunkPyramid(List.copyOf(steps));
        }
    }
}
