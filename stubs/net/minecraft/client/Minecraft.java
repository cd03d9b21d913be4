// Stand-in for Minecraft's client singleton (only the current level).
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable ClientLevel level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
