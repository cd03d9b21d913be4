package dev.mc3.client;

import dev.mc3.api.Cubic;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/** The client's view of whether its level is cubic. */
public final class CubicClientState {
    private CubicClientState() {
    }

    /** The client cannot see the server's generator; a cubic level shows itself by its build range. */
    public static boolean isCubic(final @Nullable ClientLevel level) {
        // No level means not cubic.
        return level != null && Cubic.hasCubicBuildRange(level);
    }
}
