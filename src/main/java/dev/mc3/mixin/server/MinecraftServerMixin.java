package dev.mc3.mixin.server;

import dev.mc3.server.CubeTracking;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the cube tracking step at the start of every server tick's level work. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    /**
     * At the head of tickChildren, so cube tracking runs before that tick's level work.
     */
    @Inject(method = "tickChildren", at = @At("HEAD"))
    private void mc3$trackCubes(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        CubeTracking.tick((MinecraftServer) (Object) this);
    }
}
