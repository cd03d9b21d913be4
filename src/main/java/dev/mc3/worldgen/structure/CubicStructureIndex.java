package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import net.minecraft.world.level.ChunkPos;

/**
 * Spatial index of generated starts, bucketed by every column their bounds cross. Mutation and
 * queries run under the owner's lock; {@link #size()} may be read without it.
 */
final class CubicStructureIndex<T> {
	/**
	 * A concurrent map, so size() can be read without the owner's lock.
	 */
	private final Map<CubicStructureKey, CubicStructureStart<T>> starts = new ConcurrentHashMap<>();
	/**
	 * Buckets keyed by packed cube x and z. A start appears in every column its bounds cross.
	 */
	private final Map<Long, List<CubicStructureStart<T>>> columns = new HashMap<>();

	/** Adds the start, replacing a live start of the same key. */
	void add(CubicStructureStart<T> start) {
		Objects.requireNonNull(start, "start");
		// Removing first clears the old start's buckets, which may differ from the new start's
		// bounds.
		remove(start.key());
		starts.put(start.key(), start);
		// Bounds spanning cube x 0..2 and z 0..1 put the start in 6 buckets.
		forEachColumn(start, column -> columns.computeIfAbsent(column, ignored -> new ArrayList<>()).add(start));
	}

	/** Every live start whose bounds intersect the cube. */
	Iterable<CubicStructureStart<T>> intersecting(CubePos cube) {
		// The bucket narrows the search to the column; the bounds check below also tests Y.
		List<CubicStructureStart<T>> bucket = columns.get(ChunkPos.pack(cube.x(), cube.z()));
		if (bucket == null)
			return List.of();
		// A fresh list, so callers are unaffected by later adds or removals.
		List<CubicStructureStart<T>> result = new ArrayList<>();
		for (CubicStructureStart<T> start : bucket)
			if (start.bounds().intersects(cube))
				result.add(start);
		return result;
	}

	/** Drops the start with this key from every bucket; false when none was live. */
	boolean remove(CubicStructureKey key) {
		CubicStructureStart<T> removed = starts.remove(key);
		if (removed == null)
			return false;
		// Walks the same bounds as add, so every bucket visited here exists.
		forEachColumn(removed, column -> {
			List<CubicStructureStart<T>> bucket = columns.get(column);
			bucket.remove(removed);
			// Empty buckets are dropped so the map does not keep lists for columns with no starts.
			if (bucket.isEmpty())
				columns.remove(column);
		});
		return true;
	}

	int size() {
		return starts.size();
	}

	private static void forEachColumn(CubicStructureStart<?> start, LongConsumer action) {
		CubePos min = start.bounds().minCube();
		CubePos max = start.bounds().maxCube();
		// Both corners are inclusive.
		for (int x = min.x(); x <= max.x(); x++)
			for (int z = min.z(); z <= max.z(); z++)
				action.accept(ChunkPos.pack(x, z));
	}
}
