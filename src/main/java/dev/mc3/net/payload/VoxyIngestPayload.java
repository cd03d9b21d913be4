package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Far terrain of one cube for a client's Voxy level-of-detail store. */
public record VoxyIngestPayload(CubePos cube, byte[] sectionData, CompactLightLayer skyLight,
                                CompactLightLayer blockLight) implements CustomPacketPayload {
    public static final Type<VoxyIngestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "voxy_ingest"));

    @Override
    public Type<VoxyIngestPayload> type() {
        return TYPE;
    }
}
