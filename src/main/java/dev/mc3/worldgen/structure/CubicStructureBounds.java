/*
 * Holds an inclusive, axis-aligned block box whose corners must lie inside the cubic world
 * boundary and be ordered on each axis, which the compact constructor enforces. Factories build
 * the box from a Minecraft BoundingBox, either as it is or clipped to the world. Queries test
 * blocks, cubes and other bounds with inclusive edges, and can list every cube the box covers.
 * CODEC reads six range-checked integers into the private Encoded record, then turns axis-order
 * violations into DataResult errors instead of exceptions.
 */
package dev.mc3.worldgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Inclusive block bounds of a structure and their mapping onto cubes. */
public record CubicStructureBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	/**
	 * Decoding first range-checks each coordinate through Encoded.COORDINATE, then decode checks
	 * that min does not exceed max. Encoding copies the six components back out, and an existing
	 * instance has already passed the constructor's checks.
	 */
	public static final Codec<CubicStructureBounds> CODEC = RecordCodecBuilder.<Encoded>create(instance -> instance.group(
			Encoded.COORDINATE.fieldOf("min_x").forGetter(Encoded::minX),
			Encoded.COORDINATE.fieldOf("min_y").forGetter(Encoded::minY),
			Encoded.COORDINATE.fieldOf("min_z").forGetter(Encoded::minZ),
			Encoded.COORDINATE.fieldOf("max_x").forGetter(Encoded::maxX),
			Encoded.COORDINATE.fieldOf("max_y").forGetter(Encoded::maxY),
			Encoded.COORDINATE.fieldOf("max_z").forGetter(Encoded::maxZ)
	).apply(instance, Encoded::new)).comapFlatMap(CubicStructureBounds::decode, bounds -> new Encoded(
			bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()));

	/**
	 * Every range check runs before any order check, so a box that is both out of range and
	 * reversed reports the range problem first.
	 */
	public CubicStructureBounds {
		requireCoordinate(minX, "minX");
		requireCoordinate(minY, "minY");
		requireCoordinate(minZ, "minZ");
		requireCoordinate(maxX, "maxX");
		requireCoordinate(maxY, "maxY");
		requireCoordinate(maxZ, "maxZ");
		requireOrdered(minX, maxX, "x");
		requireOrdered(minY, maxY, "y");
		requireOrdered(minZ, maxZ, "z");
	}

	/** Copies a Minecraft structure bounding box without clipping. */
	public static CubicStructureBounds from(BoundingBox bounds) {
		Objects.requireNonNull(bounds, "bounds");
		// The constructor throws IllegalArgumentException when the box reaches past the world
		// boundary; fromClippedToWorld is the variant that tolerates that.
		return new CubicStructureBounds(
				bounds.minX(), bounds.minY(), bounds.minZ(),
				bounds.maxX(), bounds.maxY(), bounds.maxZ());
	}

	/** Clips the bounding box at the world boundary; empty when nothing of it lies inside. */
	public static Optional<CubicStructureBounds> fromClippedToWorld(BoundingBox bounds) {
		Objects.requireNonNull(bounds, "bounds");
		int minX = Math.max(bounds.minX(), CubePos.MIN_BLOCK);
		int minY = Math.max(bounds.minY(), CubePos.MIN_BLOCK);
		int minZ = Math.max(bounds.minZ(), CubePos.MIN_BLOCK);
		int maxX = Math.min(bounds.maxX(), CubePos.MAX_BLOCK);
		int maxY = Math.min(bounds.maxY(), CubePos.MAX_BLOCK);
		int maxZ = Math.min(bounds.maxZ(), CubePos.MAX_BLOCK);
		// A box lying wholly outside on some axis ends up inverted. For example, a maxY below
		// MIN_BLOCK stays below it while minY is raised to MIN_BLOCK, so minY > maxY and the
		// result is empty.
		if (minX > maxX || minY > maxY || minZ > maxZ)
			return Optional.empty();
		return Optional.of(new CubicStructureBounds(minX, minY, minZ, maxX, maxY, maxZ));
	}

	public BoundingBox toBoundingBox() {
		return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
	}

	public CubePos minCube() {
		return CubePos.ofBlock(minX, minY, minZ);
	}

	public CubePos maxCube() {
		return CubePos.ofBlock(maxX, maxY, maxZ);
	}

	/** Containment is inclusive on both edges. */
	public boolean containsBlock(int x, int y, int z) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
	}

	public boolean intersects(CubePos cube) {
		Objects.requireNonNull(cube, "cube");
		// Per axis, each side's minimum must not exceed the other's maximum, so sharing a single
		// block plane counts. For example, maxX 15 against a cube whose minBlockX is 15
		// intersects.
		return minX <= cube.maxBlockX() && maxX >= cube.minBlockX()
				&& minY <= cube.maxBlockY() && maxY >= cube.minBlockY()
				&& minZ <= cube.maxBlockZ() && maxZ >= cube.minBlockZ();
	}

	public boolean intersects(CubicStructureBounds other) {
		Objects.requireNonNull(other, "other");
		// This uses the same inclusive per-axis test as the cube overload, so two bounds meeting
		// on one block overlap.
		return minX <= other.maxX && maxX >= other.minX
				&& minY <= other.maxY && maxY >= other.minY
				&& minZ <= other.maxZ && maxZ >= other.minZ;
	}

	/** Visits every cube these bounds intersect. */
	public void forEachIntersectingCube(Consumer<CubePos> consumer) {
		Objects.requireNonNull(consumer, "consumer");
		CubePos min = minCube();
		CubePos max = maxCube();
		// Z varies fastest, then Y, then X, and the consumer runs once per cube in the min-to-max
		// cube box. That is a single call when both corners fall in the same cube.
		for (int cubeX = min.x(); cubeX <= max.x(); cubeX++)
			for (int cubeY = min.y(); cubeY <= max.y(); cubeY++)
				for (int cubeZ = min.z(); cubeZ <= max.z(); cubeZ++)
					consumer.accept(CubePos.of(cubeX, cubeY, cubeZ));
	}

	private static DataResult<CubicStructureBounds> decode(Encoded encoded) {
		// Order is checked here so that a reversed axis becomes a DataResult error rather than the
		// constructor's IllegalArgumentException. Only the first reversed axis, in x, y, z order,
		// is reported.
		if (encoded.minX > encoded.maxX) return reversed("x", encoded.minX, encoded.maxX);
		if (encoded.minY > encoded.maxY) return reversed("y", encoded.minY, encoded.maxY);
		if (encoded.minZ > encoded.maxZ) return reversed("z", encoded.minZ, encoded.maxZ);

		return DataResult.success(new CubicStructureBounds(
				encoded.minX, encoded.minY, encoded.minZ,
				encoded.maxX, encoded.maxY, encoded.maxZ));
	}

	private static DataResult<CubicStructureBounds> reversed(String axis, int min, int max) {
		return DataResult.error(() -> "Structure minimum " + axis + " must not exceed maximum "
				+ axis + ", got " + min + ".." + max);
	}

	private static void requireCoordinate(int value, String label) {
		if (!CubePos.isBlockCoordinate(value))
			throw new IllegalArgumentException(label + " is outside the cubic world boundary: " + value);
	}

	private static void requireOrdered(int min, int max, String axis) {
		if (min > max)
			throw new IllegalArgumentException("Structure minimum " + axis + " must not exceed maximum "
					+ axis + ", got " + min + ".." + max);
	}

	private record Encoded(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		/**
		 * Limits each encoded coordinate to MIN_BLOCK..MAX_BLOCK, the same limits
		 * fromClippedToWorld clips to.
		 */
		private static final Codec<Integer> COORDINATE =
				Codec.intRange(CubePos.MIN_BLOCK, CubePos.MAX_BLOCK);
		private static final Codec<Encoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				COORDINATE.fieldOf("min_x").forGetter(Encoded::minX),
				COORDINATE.fieldOf("min_y").forGetter(Encoded::minY),
				COORDINATE.fieldOf("min_z").forGetter(Encoded::minZ),
				COORDINATE.fieldOf("max_x").forGetter(Encoded::maxX),
				COORDINATE.fieldOf("max_y").forGetter(Encoded::maxY),
				COORDINATE.fieldOf("max_z").forGetter(Encoded::maxZ)
		).apply(instance, Encoded::new));
	}
}
