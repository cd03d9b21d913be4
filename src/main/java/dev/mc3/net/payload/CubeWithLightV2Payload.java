/*
 * A cube goes over the wire as its position, the section bytes with a length prefix, then sky
 * light and block light in CompactLightLayer's compact form. read takes these in exactly the order
 * write puts them.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A whole cube for the client: its serialised section and both light layers. */
public record CubeWithLightV2Payload(CubePos cubePos, byte[] sectionData, CompactLightLayer skyLight,
                                     CompactLightLayer blockLight) implements CustomPacketPayload {
    /**
     * Mc3Networking.supportsCompactLight checks this channel to decide whether the client can take
     * this payload.
     */
    public static final Type<CubeWithLightV2Payload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v2"));

    public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> STREAM_CODEC =
            CustomPacketPayload.codec(CubeWithLightV2Payload::write, CubeWithLightV2Payload::read);

    private static CubeWithLightV2Payload read(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so these reads follow the wire
        // order. Swapping the sky and block reads here or in write would swap the layers without
        // any error.
        return new CubeWithLightV2Payload(CubePos.read(buffer), buffer.readByteArray(),
                CompactLightLayer.read(buffer), CompactLightLayer.read(buffer));
    }

    private void write(FriendlyByteBuf buffer) {
        cubePos.write(buffer);
        buffer.writeByteArray(sectionData);
        // Sky light is written before block light, matching the order of the record components and
        // of read.
        skyLight.write(buffer);
        blockLight.write(buffer);
    }

    @Override
    public Type<CubeWithLightV2Payload> type() {
        return TYPE;
    }
}
