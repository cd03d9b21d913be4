/*
 * Gives each player a cube tracking state of its own and swaps the connection's chunk sender for
 * the woven one, so cube sending runs whenever vanilla sends chunks.
 */
package dev.mc3.example;

import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.CubeTrackingState;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A ServerPlayer as the mod's ServerPlayer mixin weaves it, with its connection's woven chunk sender. */
public class WovenServerPlayer extends ServerPlayer implements CubeTrackedPlayer {
    /**
     * Each player gets exactly one state, created with the player and never replaced.
     */
    private final CubeTrackingState cubeTrackingState = new CubeTrackingState();

    public WovenServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid) {
        super(server, level, uuid);
        // This replaces the sender the connection already holds; false marks it as not a memory
        // connection.
        connection.chunkSender = new WovenPlayerChunkSender(false);
    }

    @Override
    public CubeTrackingState mc3$getCubeTrackingState() {
        return cubeTrackingState;
    }
}
