/*
 * Wraps one cube position as the mc3:forget_cube payload, telling the client to drop that cube.
 * The stream codec writes the position with CubePos.write and reads it back with CubePos.read, so
 * the position is the whole wire form.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells the client to drop a cube it was sent. */
public record ForgetCubePayload(CubePos cube) implements CustomPacketPayload {
    public static final Type<ForgetCubePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "forget_cube"));

    public static final StreamCodec<FriendlyByteBuf, ForgetCubePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ForgetCubePayload::write, ForgetCubePayload::read);

    /**
     * read must take exactly what write puts in, so both hand the work to CubePos; changing one
     * side means changing the other.
     */
    private static ForgetCubePayload read(FriendlyByteBuf buffer) {
        return new ForgetCubePayload(CubePos.read(buffer));
    }

    private void write(FriendlyByteBuf buffer) {
        cube.write(buffer);
    }

    @Override
    public Type<ForgetCubePayload> type() {
        return TYPE;
    }
}
