/*
 * Names a configured layer by the inclusive block-Y band it covers. A key is built from a Layer
 * through of, or decoded with each bound limited to the cube grid's block range. Keys sort by
 * minY, then maxY, and contains tests whether a structure's vertical bounds fit inside the band.
 */
package dev.mc3.worldgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;

import java.util.Objects;

/** A configured layer identified by its inclusive world Y band. */
public record LayerKey(int minY, int maxY) implements Comparable<LayerKey> {
	private static final Codec<Integer> BLOCK_Y = Codec.intRange(CubePos.MIN_BLOCK, CubePos.MAX_BLOCK);
	public static final Codec<LayerKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			BLOCK_Y.fieldOf("min_y").forGetter(LayerKey::minY),
			BLOCK_Y.fieldOf("max_y").forGetter(LayerKey::maxY)
	).apply(instance, LayerKey::new));

	public static LayerKey of(Layer layer) {
		Objects.requireNonNull(layer, "layer");
		return new LayerKey(layer.minY(), layer.maxY());
	}

	/** Whether the bounds lie within this band vertically. */
	public boolean contains(CubicStructureBounds bounds) {
		// Both ends are inclusive: a band 0..63 holds bounds 10..63 but not 10..64.
		return minY <= bounds.minY() && bounds.maxY() <= maxY;
	}

	@Override
	public int compareTo(LayerKey other) {
		int byMin = Integer.compare(minY, other.minY);
		return byMin != 0 ? byMin : Integer.compare(maxY, other.maxY);
	}
}
