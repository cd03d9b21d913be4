/*
 * Decides, for each column and structure set, whether a structure start originates there, and
 * caches every decision, negative ones included, in an access-ordered map capped at
 * maxCachedColumns. Each generated start is serialised into a snapshot and added to a spatial
 * index. Evicting a column also removes its starts from that index, which keeps the two in step.
 * startsIntersecting first resolves every column within STRUCTURE_ORIGIN_RADIUS and then reads the
 * index for the cubes of one column, while freshCopy rebuilds independent StructureStart objects
 * from the snapshots. Every cache and index update happens while holding lock.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Resolves structure starts per column, remembers the decisions in a bounded,
 * least-recently-used column cache and keeps the generated starts in a spatial
 * index keyed by their origin.
 */
public final class CubicStructureStartProvider {
	/** Radius in columns around a queried column whose origins are resolved. */
	public static final int STRUCTURE_ORIGIN_RADIUS = 8;
	public static final int DEFAULT_MAX_CACHED_COLUMNS = 4096;
	/**
	 * This is 17 × 17 = 289 columns, the full square of origins that startsIntersecting resolves
	 * for one query. A smaller cache would evict early columns of that square, and their index
	 * entries with them, before the index is read.
	 */
	private static final int MIN_CACHED_COLUMNS =
			(STRUCTURE_ORIGIN_RADIUS * 2 + 1) * (STRUCTURE_ORIGIN_RADIUS * 2 + 1);

	/**
	 * Pairs a generated start with a private copy of its serialised tag and the provider's owner
	 * token, which freshCopy checks before reloading.
	 */
	public static final class StructureSnapshot {
		private final Object owner;
		private final StructureStart start;
		private final CompoundTag serialized;

		private StructureSnapshot(Object owner, StructureStart start, CompoundTag serialized) {
			this.owner = Objects.requireNonNull(owner, "owner");
			this.start = Objects.requireNonNull(start, "start");
			// The tag is copied so that later changes to the caller's tag cannot alter what
			// freshCopy reloads.
			this.serialized = Objects.requireNonNull(serialized, "serialized").copy();
		}

		/** The start this snapshot was taken from. */
		public StructureStart start() {
			return start;
		}
	}

	private final LayeredChunkGenerator generator;
	private final RegistryAccess registryAccess;
	private final ChunkGeneratorStructureState structureState;
	private final @Nullable StructureTemplateManager structureTemplateManager;
	private final ResourceKey<Level> dimension;
	private final CubicStructureIndex<StructureSnapshot> index = new CubicStructureIndex<>();
	private final Object lock = new Object();
	/**
	 * Identity token stamped into every snapshot this instance creates; snapshots carrying any
	 * other object fail freshCopy's check.
	 */
	private final Object snapshotOwner = new Object();
	private final int maxCachedColumns;
	/**
	 * Access order (the third constructor argument is true) makes get move a column to the end, so
	 * iteration in evictEldestColumns starts at the least recently used column. Each value maps a
	 * structure set to its resolved start, or to empty when none starts there.
	 */
	private final LinkedHashMap<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>>>
			columnCache = new LinkedHashMap<>(16, 0.75F, true);

	public CubicStructureStartProvider(LayeredChunkGenerator generator, RegistryAccess registryAccess,
			ChunkGeneratorStructureState structureState, @Nullable StructureTemplateManager structureTemplateManager,
			ResourceKey<Level> dimension) {
		this(generator, registryAccess, structureState, structureTemplateManager, dimension, DEFAULT_MAX_CACHED_COLUMNS);
	}

	/**
	 * Package-private so that a smaller cache can be chosen, but never one below
	 * MIN_CACHED_COLUMNS.
	 */
	CubicStructureStartProvider(LayeredChunkGenerator generator, RegistryAccess registryAccess,
			ChunkGeneratorStructureState structureState, @Nullable StructureTemplateManager structureTemplateManager,
			ResourceKey<Level> dimension, int maxCachedColumns) {
		this.generator = Objects.requireNonNull(generator, "generator");
		this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
		this.structureState = Objects.requireNonNull(structureState, "structureState");
		this.structureTemplateManager = structureTemplateManager;
		this.dimension = Objects.requireNonNull(dimension, "dimension");
		if (maxCachedColumns < MIN_CACHED_COLUMNS)
			throw new IllegalArgumentException("maxCachedColumns must retain one complete structure-origin ring (at least "
					+ MIN_CACHED_COLUMNS + "), got " + maxCachedColumns);
		this.maxCachedColumns = maxCachedColumns;
	}

	public List<CubicStructureStart<StructureSnapshot>> startsForColumn(ChunkPos column) {
		Objects.requireNonNull(column, "column");
		requireWorldColumn(column);
		synchronized (lock) {
			long packed = column.pack();
			Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>> resolved =
					columnCache.get(packed);
			// The new column is inserted before eviction runs, so as the youngest entry it
			// survives, because the cap is at least 289.
			if (resolved == null) {
				resolved = new HashMap<>();
				columnCache.put(packed, resolved);
				evictEldestColumns();
			}

			List<CubicStructureStart<StructureSnapshot>> result = new ArrayList<>();
			// Identity set of the structures placed in this column so far during this call.
			Set<Structure> generatedStructures = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Holder<StructureSet> setHolder : structureState.possibleStructureSets()) {
				Optional<CubicStructureStart<StructureSnapshot>> start = resolved.get(setHolder);
				if (start == null) {
					// A set offering any structure that an earlier set already started here is
					// recorded as empty without being resolved, so sets earlier in
					// possibleStructureSets win.
					boolean overlapsGeneratedStructure = setHolder.value().structures().stream()
							.anyMatch(entry -> generatedStructures.contains(entry.structure().value()));
					start = overlapsGeneratedStructure ? Optional.empty() : resolve(column, setHolder);
					resolved.put(setHolder, start);
				}
				// Cached and newly resolved starts both feed generatedStructures, so the overlap
				// rule sees the same history on every call.
				start.ifPresent(value -> {
					result.add(value);
					generatedStructures.add(value.payload().start().getStructure());
				});
			}
			// Returns an immutable copy; the cached map itself is never handed out.
			return List.copyOf(result);
		}
	}

	public List<CubicStructureStart<StructureSnapshot>> startsIntersecting(ChunkPos column, int minCubeY, int maxCubeY) {
		Objects.requireNonNull(column, "column");
		requireWorldColumn(column);
		if (!CubePos.isCubeCoordinate(minCubeY) || !CubePos.isCubeCoordinate(maxCubeY) || minCubeY > maxCubeY)
			throw new IllegalArgumentException("Invalid cubic structure query range: " + minCubeY + ".." + maxCubeY);
		// startsForColumn re-enters this same monitor, which synchronized permits.
		synchronized (lock) {
			// Origins within the radius are clamped to the world. For example, column x = 5
			// resolves origin columns x from -3 to 13, 17 in all, unless a world edge is closer.
			int minOriginX = Math.max(CubePos.MIN_CUBE, column.x() - STRUCTURE_ORIGIN_RADIUS);
			int maxOriginX = Math.min(CubePos.MAX_CUBE, column.x() + STRUCTURE_ORIGIN_RADIUS);
			int minOriginZ = Math.max(CubePos.MIN_CUBE, column.z() - STRUCTURE_ORIGIN_RADIUS);
			int maxOriginZ = Math.min(CubePos.MAX_CUBE, column.z() + STRUCTURE_ORIGIN_RADIUS);
			for (int originX = minOriginX; originX <= maxOriginX; originX++)
				for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++)
					startsForColumn(new ChunkPos(originX, originZ));

			// A start spanning several cube levels of this column is found once per level. Keying
			// by CubicStructureKey keeps only the first hit and returns the results in the key's
			// natural order.
			Map<CubicStructureKey, CubicStructureStart<StructureSnapshot>> found = new TreeMap<>();
			for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++)
				for (CubicStructureStart<StructureSnapshot> start
						: index.intersecting(CubePos.of(column.x(), cubeY, column.z())))
					found.putIfAbsent(start.key(), start);
			return List.copyOf(found.values());
		}
	}

	public int knownStartCount() {
		return index.size();
	}

	public int knownColumnCount() {
		synchronized (lock) {
			return columnCache.size();
		}
	}

	public int knownResolutionCount() {
		synchronized (lock) {
			return columnCache.values().stream().mapToInt(Map::size).sum();
		}
	}

	/** Reloads a new start from the stored snapshot so callers never alias the stored data. */
	public StructureStart freshCopy(CubicStructureStart<StructureSnapshot> start) {
		Objects.requireNonNull(start, "start");
		StructureSnapshot snapshot = start.payload();
		// Snapshots made by another provider carry a different owner token and are refused here.
		if (snapshot.owner != snapshotOwner)
			throw new IllegalStateException("Start was not generated by this provider: " + start.key());
		// The stored tag is copied again so that loading cannot modify it, which lets each call
		// return a new, unshared start.
		StructureStart copy = StructureStart.loadStaticStart(new StructurePieceSerializationContext(
						null, registryAccess, structureTemplateManager),
				snapshot.serialized.copy(), structureState.getLevelSeed());
		// loadStaticStart can return null, and that case is raised as an exception rather than
		// returned.
		if (copy == null)
			throw new IllegalStateException("Start snapshot did not reload: " + start.key());
		return copy;
	}

	private Optional<CubicStructureStart<StructureSnapshot>> resolve(ChunkPos column,
			Holder<StructureSet> setHolder) {
		StructureSet set = setHolder.value();
		StructurePlacement placement = set.placement();
		// The set's placement decides whether this column can host the set at all; if not, none of
		// its structures is tried.
		if (!placement.isStructureChunk(structureState, column.x(), column.z()))
			return Optional.empty();
		List<StructureSet.StructureSelectionEntry> structures = set.structures();
		// A single option needs no random choice.
		if (structures.size() == 1)
			return generate(column, structures.getFirst());

		ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
		// The random source is seeded from the level seed and the column coordinates, so the same
		// column always tries its options in the same order.
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.setLargeFeatureSeed(structureState.getLevelSeed(), column.x(), column.z());
		int totalWeight = options.stream()
				.mapToInt(StructureSet.StructureSelectionEntry::weight)
				.sum();
		while (!options.isEmpty()) {
			// This is a weighted pick. With weights 3 and 1 (total 4), choices 0–2 drop below zero
			// at the first entry and 3 drops below zero at the second, so the first entry is
			// chosen three times in four.
			int choice = random.nextInt(totalWeight);
			int selectedIndex = 0;
			for (StructureSet.StructureSelectionEntry option : options) {
				choice -= option.weight();
				if (choice < 0)
					break;
				selectedIndex++;
			}
			StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
			Optional<CubicStructureStart<StructureSnapshot>> generated = generate(column, selected);
			if (generated.isPresent())
				return generated;
			// A failed option is dropped together with its weight and the draw repeats among the
			// rest, so the result is empty only after every option has failed.
			options.remove(selectedIndex);
			totalWeight -= selected.weight();
		}
		return Optional.empty();
	}

	private Optional<CubicStructureStart<StructureSnapshot>> generate(ChunkPos column,
			StructureSet.StructureSelectionEntry selected) {
		Optional<LayeredChunkGenerator.GeneratedLayeredStart> generated =
				generator.generateLayeredStart(selected, registryAccess, structureTemplateManager,
						structureState.getLevelSeed(), column, 0, dimension, structureState.randomState());
		if (generated.isEmpty())
			return Optional.empty();
		LayeredChunkGenerator.GeneratedLayeredStart result = generated.get();
		// The generator reports which of its layers the start belongs to, and the
		// CubicStructureStart constructor throws if the clipped bounds leave that layer.
		Layer layer = generator.layers().get(result.layerIndex());
		Optional<CubicStructureBounds> clippedBounds =
				CubicStructureBounds.fromClippedToWorld(result.start().getBoundingBox());
		if (clippedBounds.isEmpty())
			return Optional.empty();
		CubicStructureBounds bounds = clippedBounds.get();
		// The origin cube takes the column's x and z and takes its y from the clipped bottom. minY
		// >> 4 floors to 16-block steps, so minY -1 gives -1 and minY 40 gives 2.
		CubePos originCube = CubePos.of(column.x(), bounds.minY() >> 4, column.z());
		// Serialise the pieces so freshCopy can reload an independent start later.
		CompoundTag serialized = result.start().createTag(new StructurePieceSerializationContext(
				null, registryAccess, structureTemplateManager), column);
		CubicStructureStart<StructureSnapshot> start = new CubicStructureStart<>(
				new CubicStructureKey(result.structure(), LayerKey.of(layer), originCube), bounds,
				new StructureSnapshot(snapshotOwner, result.start(), serialized));
		// The start is indexed at once so startsIntersecting can find it; evictEldestColumns
		// removes it again when this column leaves the cache.
		index.add(start);
		return Optional.of(start);
	}

	private void evictEldestColumns() {
		Iterator<Map.Entry<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>>>>
				entries = columnCache.entrySet().iterator();
		// Eviction stops once the cache is back within the cap, and it starts from the least
		// recently accessed column.
		while (columnCache.size() > maxCachedColumns && entries.hasNext()) {
			Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureSnapshot>>> evicted =
					entries.next().getValue();
			entries.remove();
			// Empty decisions have nothing in the index; present starts are removed by their key.
			for (Optional<CubicStructureStart<StructureSnapshot>> start : evicted.values())
				start.ifPresent(value -> index.remove(value.key()));
		}
	}

	private static void requireWorldColumn(ChunkPos column) {
		// The column's x and z must both be valid cube coordinates.
		if (!CubePos.isCubeCoordinate(column.x()) || !CubePos.isCubeCoordinate(column.z()))
			throw new IllegalArgumentException("Structure column leaves the cubic world: " + column);
	}
}
