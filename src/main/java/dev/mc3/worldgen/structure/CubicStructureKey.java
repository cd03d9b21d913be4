/*
 * Identifies one generated structure start by its structure id, owning layer band and origin cube,
 * and serialises it through a record codec. The compact constructor rejects a null in any
 * component. compareTo sorts keys by origin cube first, so starts that share a cube sit together.
 */
package dev.mc3.worldgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * The identity of one generated start: its structure, owning layer and origin cube. Ordered by
 * origin cube, then structure id, then layer.
 */
public record CubicStructureKey(Identifier structure, LayerKey layer, CubePos originCube)
		implements Comparable<CubicStructureKey> {
	/**
	 * The origin cube is stored under the key "origin", not under the component name originCube,
	 * so saved data must use that field name.
	 */
	public static final Codec<CubicStructureKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("structure").forGetter(CubicStructureKey::structure),
			LayerKey.CODEC.fieldOf("layer").forGetter(CubicStructureKey::layer),
			CubePos.CODEC.fieldOf("origin").forGetter(CubicStructureKey::originCube)
	).apply(instance, CubicStructureKey::new));

	public CubicStructureKey {
		Objects.requireNonNull(structure, "structure");
		Objects.requireNonNull(layer, "layer");
		Objects.requireNonNull(originCube, "originCube");
	}

	@Override
	public int compareTo(CubicStructureKey other) {
		// Structure ids are compared by their full namespace:path string, so a tie on cube is
		// broken alphabetically by id before the layer band decides.
		int order = originCube.compareTo(other.originCube);
		if (order == 0)
			order = structure.toString().compareTo(other.structure.toString());
		return order != 0 ? order : layer.compareTo(other.layer);
	}
}
