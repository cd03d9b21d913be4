/*
 * Wraps one cube position as the mc3:missing_cube payload, sent from the client when a cube it
 * should hold is missing. Encoding and decoding both go through CubePos, so the position is the
 * whole wire form.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** From the client: a cube it should hold is missing. */
public record MissingCubePayload(CubePos cube) implements CustomPacketPayload {
    public static final Type<MissingCubePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "missing_cube"));

    /**
     * The codec joins write and read by method reference, and type() returns TYPE, which ties the
     * registered id to this codec.
     */
    public static final StreamCodec<FriendlyByteBuf, MissingCubePayload> STREAM_CODEC =
            CustomPacketPayload.codec(MissingCubePayload::write, MissingCubePayload::read);

    private static MissingCubePayload read(FriendlyByteBuf buffer) {
        return new MissingCubePayload(CubePos.read(buffer));
    }

    private void write(FriendlyByteBuf buffer) {
        cube.write(buffer);
    }

    @Override
    public Type<MissingCubePayload> type() {
        return TYPE;
    }
}
