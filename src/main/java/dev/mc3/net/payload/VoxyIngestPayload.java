/*
 * Carries one cube's far terrain as the mc3:voxy_ingest payload: the cube position, a section byte
 * array, then the sky light and block light layers. write and read handle these four fields in the
 * same order, and that order is the only framing the buffer has.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Far terrain of one cube for a client's Voxy level-of-detail store. */
public record VoxyIngestPayload(CubePos cube, byte[] sectionData, CompactLightLayer skyLight,
                                CompactLightLayer blockLight) implements CustomPacketPayload {
    public static final Type<VoxyIngestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "voxy_ingest"));

    public static final StreamCodec<FriendlyByteBuf, VoxyIngestPayload> STREAM_CODEC =
            CustomPacketPayload.codec(VoxyIngestPayload::write, VoxyIngestPayload::read);

    private static VoxyIngestPayload read(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the first CompactLightLayer.read
        // yields sky light and the second yields block light, matching write.
        return new VoxyIngestPayload(CubePos.read(buffer), buffer.readByteArray(),
                CompactLightLayer.read(buffer), CompactLightLayer.read(buffer));
    }

    private void write(FriendlyByteBuf buffer) {
        cube.write(buffer);
        // writeByteArray puts the length before the bytes, so readByteArray knows where the light
        // layers start.
        buffer.writeByteArray(sectionData);
        skyLight.write(buffer);
        blockLight.write(buffer);
    }

    @Override
    public Type<VoxyIngestPayload> type() {
        return TYPE;
    }
}
