package dev.mc3.net.payload;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The client's plugin-channel registration: the channels it can receive. */
public record RegisterChannelsPayload(List<Identifier> channels) implements CustomPacketPayload {
    public static final Type<RegisterChannelsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("minecraft", "register"));

    @Override
    public Type<RegisterChannelsPayload> type() {
        return TYPE;
    }
}
