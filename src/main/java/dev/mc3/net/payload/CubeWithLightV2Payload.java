package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A whole cube for the client: its serialised section and both light layers. */
public record CubeWithLightV2Payload(CubePos cubePos, byte[] sectionData, CompactLightLayer skyLight,
                                     CompactLightLayer blockLight) implements CustomPacketPayload {
    public static final Type<CubeWithLightV2Payload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v2"));

    @Override
    public Type<CubeWithLightV2Payload> type() {
        return TYPE;
    }
}
