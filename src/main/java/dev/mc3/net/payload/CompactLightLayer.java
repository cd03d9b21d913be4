package dev.mc3.net.payload;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The wire form of one cube light layer (a 2048-byte nibble array).
 *
 * <p>Compact encoding: a kind byte, then nothing for an absent layer, one nibble value for a
 * layer whose 4096 nibbles are all equal, or the 2048 bytes. The legacy encoding sends a present
 * layer as a length-prefixed 2048-byte array and an absent one as nothing.</p>
 */
public final class CompactLightLayer {
    public static final int LAYER_BYTES = 2048;
    /** VarInt length prefix of a 2048-byte array. */
    private static final int LEGACY_LENGTH_PREFIX = 2;
    /**
     * Shared instance; its data is null and write never touches it.
     */
    public static final CompactLightLayer ABSENT = new CompactLightLayer(Kind.ABSENT, 0, null);

    public enum Kind {
        /**
         * Ordinals are the wire kind byte, so reordering these constants breaks decoding.
         */
        ABSENT,
        UNIFORM,
        PACKED
    }

    private final Kind kind;
    private final int uniformValue;
    private final byte[] data;

    private CompactLightLayer(Kind kind, int uniformValue, byte[] data) {
        this.kind = kind;
        this.uniformValue = uniformValue;
        this.data = data;
    }

    /** Encodes a present layer, uniform when every nibble holds the same value. */
    public static CompactLightLayer packed(byte[] layer) {
        if (layer.length != LAYER_BYTES) {
            throw new IllegalArgumentException("Light layer must hold " + LAYER_BYTES + " bytes, got " + layer.length);
        }
        byte first = layer[0];
        // A uniform layer needs both nibbles of the first byte equal and every byte equal to it.
        // For example, 0x77 everywhere gives UNIFORM 7; 0x70 is never uniform.
        boolean uniform = (first & 15) == (first >> 4 & 15);
        for (int i = 1; uniform && i < layer.length; i++) {
            uniform = layer[i] == first;
        }
        // Cloned, so later changes to the caller's array do not alter the encoded layer.
        return uniform ? new CompactLightLayer(Kind.UNIFORM, first & 15, null)
                : new CompactLightLayer(Kind.PACKED, 0, layer.clone());
    }

    public Kind kind() {
        return kind;
    }

    /** Bytes of the compact encoding. */
    public int encodedSize() {
        // For a full layer: ABSENT 1 byte, UNIFORM 2, PACKED 2049, against 2050 in the legacy
        // form.
        return switch (kind) {
            case ABSENT -> 1;
            case UNIFORM -> 2;
            case PACKED -> 1 + LAYER_BYTES;
        };
    }

    /** Bytes of the legacy encoding. */
    public int legacyDataSize() {
        // For example, 2 + 2048 = 2050 for any present layer, uniform or not.
        return kind == Kind.ABSENT ? 0 : LEGACY_LENGTH_PREFIX + LAYER_BYTES;
    }

    /** Writes the compact encoding. */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeByte(kind.ordinal());
        switch (kind) {
            case ABSENT -> {
            }
            case UNIFORM -> buffer.writeByte(uniformValue);
            case PACKED -> buffer.writeBytes(data);
        }
    }

    public static CompactLightLayer read(FriendlyByteBuf buffer) {
        // The kind byte indexes Kind.values(); a value outside 0 to 2, negative bytes included,
        // throws.
        return switch (Kind.values()[buffer.readByte()]) {
            case ABSENT -> ABSENT;
            // Only the low nibble is kept, so the value is always in 0 to 15.
            case UNIFORM -> new CompactLightLayer(Kind.UNIFORM, buffer.readByte() & 15, null);
            case PACKED -> {
                byte[] layer = new byte[LAYER_BYTES];
                buffer.readBytes(layer);
                yield new CompactLightLayer(Kind.PACKED, 0, layer);
            }
        };
    }

    @Override
    public String toString() {
        return kind == Kind.UNIFORM ? "UNIFORM(" + uniformValue + ")" : kind.name();
    }
}
