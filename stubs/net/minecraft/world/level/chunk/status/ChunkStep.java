// Stand-in for Minecraft's ChunkStep (target, direct dependencies, block-state write radius).
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies, int blockStateWriteRadius) {
}
