package dev.mc3.net.payload;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CompactLightLayerTest {
    @Test
    void uniformLayersShrinkToOneValueAndOthersKeepTheirBytes() {
        byte[] full = new byte[2048];
        Arrays.fill(full, (byte) 0xFF);
        CompactLightLayer uniform = CompactLightLayer.packed(full);
        assertEquals(CompactLightLayer.Kind.UNIFORM, uniform.kind());
        assertEquals(2, uniform.encodedSize());
        assertEquals(2050, uniform.legacyDataSize());

        byte[] mixedNibbles = new byte[2048];
        Arrays.fill(mixedNibbles, (byte) 0x0F);
        CompactLightLayer packed = CompactLightLayer.packed(mixedNibbles);
        assertEquals(CompactLightLayer.Kind.PACKED, packed.kind());
        assertEquals(2049, packed.encodedSize());
        assertEquals(2050, packed.legacyDataSize());

        assertEquals(1, CompactLightLayer.ABSENT.encodedSize());
        assertEquals(0, CompactLightLayer.ABSENT.legacyDataSize());
        assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.packed(new byte[16]));
    }
}
