/*
 * Every ServerPlayer gets its own CubeTrackingState, created with the player and reached through
 * CubeTrackedPlayer.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.CubeTrackingState;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin implements CubeTrackedPlayer {
    /**
     * The field is final, so one state object lasts for the whole life of the player object.
     */
    @Unique
    private final CubeTrackingState mc3$cubeTrackingState = new CubeTrackingState();

    @Override
    public CubeTrackingState mc3$getCubeTrackingState() {
        return mc3$cubeTrackingState;
    }
}
