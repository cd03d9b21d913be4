package dev.mc3.worldgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/**
 * A structure start keyed by its origin layer and origin cube, with inclusive
 * block bounds and an opaque payload. The bounds must stay inside the owning
 * layer.
 */
public record CubicStructureStart<T>(
		CubicStructureKey key,
		CubicStructureBounds bounds,
		T payload
) {
	/**
	 * Checked on every construction, including decoding through codec(). Bounds outside the key's
	 * layer therefore throw instead of yielding a DataResult error.
	 */
	public CubicStructureStart {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(bounds, "bounds");
		Objects.requireNonNull(payload, "payload");
		if (!key.layer().contains(bounds))
			throw new IllegalArgumentException("Structure bounds " + bounds + " leave owning " + key.layer());
	}

	/** Encodes the key and bounds together with the payload using the given payload codec. */
	public static <T> Codec<CubicStructureStart<T>> codec(Codec<T> payloadCodec) {
		// The key and bounds fields use their own codecs, so their range and order rules apply to
		// decoded data.
		Objects.requireNonNull(payloadCodec, "payloadCodec");
		return RecordCodecBuilder.create(instance -> instance.group(
				CubicStructureKey.CODEC.fieldOf("key").forGetter(CubicStructureStart::key),
				CubicStructureBounds.CODEC.fieldOf("bounds").forGetter(CubicStructureStart::bounds),
				payloadCodec.fieldOf("payload").forGetter(CubicStructureStart::payload)
		).apply(instance, CubicStructureStart::new));
	}
}
