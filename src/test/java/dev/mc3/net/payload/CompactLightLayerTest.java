/*
 * Checks the compact wire form of one light layer. A 2048-byte layer whose nibbles are all equal
 * shrinks to a single value, any other layer stays packed with its bytes, and an absent layer
 * carries only its kind. Each form must round-trip byte for byte and match its reported size.
 */
package dev.mc3.net.payload;

import dev.mc3.net.payload.CompactLightLayer.Kind;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CompactLightLayerTest {
    @Test
    void uniformLayersShrinkToOneValueAndOthersKeepTheirBytes() {
        byte[] full = new byte[2048];
        Arrays.fill(full, (byte) 0xFF);
        byte[] unevenNibbles = new byte[2048];
        // Every byte is equal here, but the two nibbles in each byte differ, so the layer is not
        // uniform.
        Arrays.fill(unevenNibbles, (byte) 0x0F);
        byte[] lastDiffers = full.clone();
        lastDiffers[2047] = 0x7F;
        List<CompactLightLayer> layers = List.of(CompactLightLayer.packed(full), CompactLightLayer.packed(unevenNibbles),
                CompactLightLayer.packed(lastDiffers), CompactLightLayer.ABSENT);

        assertEquals(List.of(Kind.UNIFORM, Kind.PACKED, Kind.PACKED, Kind.ABSENT),
                layers.stream().map(CompactLightLayer::kind).toList());
        // A packed layer costs one byte beyond its 2048 data bytes.
        assertEquals(List.of(2, 2049, 2049, 1), layers.stream().map(CompactLightLayer::encodedSize).toList());
        assertEquals(List.of(2050, 2050, 2050, 0), layers.stream().map(CompactLightLayer::legacyDataSize).toList());
        assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.packed(new byte[16]));

        for (CompactLightLayer layer : layers) {
            byte[] wire = wire(layer);
            assertEquals(layer.encodedSize(), wire.length);
            // Reading back and writing again must give the same bytes, whatever the kind.
            assertArrayEquals(wire, wire(CompactLightLayer.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(wire)))));
        }
    }

    private static byte[] wire(CompactLightLayer layer) {
        ByteBuf buffer = Unpooled.buffer();
        layer.write(new FriendlyByteBuf(buffer));
        return ByteBufUtil.getBytes(buffer);
    }
}
