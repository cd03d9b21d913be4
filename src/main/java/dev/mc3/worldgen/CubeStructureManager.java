/*
 * Restricts structure-start lookups to one chunk column and one cube-Y window, both fixed at
 * construction, so one instance serves one request. Each `startsForStructure` overload returns an
 * empty list for any position outside the target column. Otherwise it delegates to `matching`,
 * which asks the provider for starts intersecting the window, keeps those passing the caller's
 * test, and maps each survivor through the provider's `freshCopy`.
 */
package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * StructureManager scoped to the live cube request. Only starts for the target
 * column that intersect the requested cube-Y window are exposed, each as a
 * fresh copy.
 */
public final class CubeStructureManager extends StructureManager {
    private final CubicStructureStartProvider provider;
    private final ChunkPos targetColumn;
    private final int windowMinCubeY;
    private final int windowMaxCubeY;

    public CubeStructureManager(final LevelAccessor level,
                                final WorldOptions worldOptions,
                                final @Nullable StructureCheck structureCheck,
                                final CubicStructureStartProvider provider,
                                final ChunkPos targetColumn,
                                final int windowMinCubeY,
                                final int windowMaxCubeY) {
        super(level, worldOptions, structureCheck);
        this.provider = Objects.requireNonNull(provider, "provider");
        this.targetColumn = Objects.requireNonNull(targetColumn, "targetColumn");
        this.windowMinCubeY = windowMinCubeY;
        this.windowMaxCubeY = windowMaxCubeY;
    }

    @Override
    public List<StructureStart> startsForStructure(final SectionPos position,
                                                   final Structure structure) {
        // Only X and Z are compared; the section's Y is ignored, because the stored window rather
        // than the queried section decides which vertical starts are visible.
        if (position.x() != targetColumn.x() || position.z() != targetColumn.z()) {
            return List.of();
        }
        // Matching is by identity, so a start qualifies only when it holds the very same
        // `Structure` instance that was passed in.
        return matching(start -> start.getStructure() == structure);
    }

    /**
     * Column-level lookup: `ChunkPos` equality covers both coordinates, and the caller's matcher
     * sees each start's structure rather than the start itself.
     */
    public List<StructureStart> startsForStructure(final ChunkPos position,
                                                   final Predicate<Structure> matcher) {
        if (!position.equals(targetColumn)) {
            return List.of();
        }
        return matching(start -> matcher.test(start.getStructure()));
    }

    private List<StructureStart> matching(final Predicate<StructureStart> matcher) {
        // The provider returns entries wrapping a start; the filter tests `payload().start()`, but
        // the mapping hands the whole entry to `freshCopy`, so callers receive what `freshCopy`
        // builds rather than the entries themselves. The window bounds pass through unchanged.
        return provider.startsIntersecting(targetColumn, windowMinCubeY, windowMaxCubeY).stream()
            .filter(start -> matcher.test(start.payload().start()))
            .map(provider::freshCopy)
            .toList();
    }
}
