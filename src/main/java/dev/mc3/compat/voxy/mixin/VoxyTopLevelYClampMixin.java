/*
 * Mixin into Voxy's VoxyRenderSystem that rewrites single arguments it passes to
 * RenderDistanceTracker. The minimum and maximum top-level Y given to the tracker's constructor
 * are clamped into the -8..7 band from VoxySectionYBounds. In a cubic client level, the ring
 * radius passed to setRenderDistance is capped at MAX_SAFE_RING_RADIUS. Each handler replaces one
 * argument at its call site and leaves the rest of the call unchanged.
 */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.Mc3;
import dev.mc3.client.CubicClientState;
import dev.mc3.compat.voxy.VoxySectionYBounds;

import me.cortex.voxy.client.core.VoxyRenderSystem;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(VoxyRenderSystem.class)
public abstract class VoxyTopLevelYClampMixin {

    /**
     * Index 1 is the second int of the tracker constructor; -20 becomes -8, while a value already
     * in -8..7 passes through.
     */
    @ModifyArg(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;<init>(IIILjava/util/function/LongConsumer;Ljava/util/function/LongConsumer;)V"),
            index = 1
    )
    private int mc3$clampMinTopLevelY(int minTopLevelY) {
        return VoxySectionYBounds.clampTopLevelY(minTopLevelY);
    }

    /**
     * Index 2 is the third int of the same call; 30 becomes 7.
     */
    @ModifyArg(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;<init>(IIILjava/util/function/LongConsumer;Ljava/util/function/LongConsumer;)V"),
            index = 2
    )
    private int mc3$clampMaxTopLevelY(int maxTopLevelY) {
        return VoxySectionYBounds.clampTopLevelY(maxTopLevelY);
    }

    @ModifyArg(
            method = "setRenderDistance",
            at = @At(
                    value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/rendering/RenderDistanceTracker;setRenderDistance(I)V"
            ),
            index = 0
    )
    private int mc3$clampCubicTopLevelCapacity(int requestedRadius) {
        // The current client level is read on every call, so the cap follows whichever level is
        // loaded; in a non-cubic level the radius is returned unchanged.
        int effectiveRadius = VoxySectionYBounds.effectiveRingRadius(
                requestedRadius,
                CubicClientState.isCubic(Minecraft.getInstance().level)
        );
        // Only true in a cubic level when the request exceeds MAX_SAFE_RING_RADIUS, so unchanged
        // radii log nothing.
        if (effectiveRadius != requestedRadius) {
            Mc3.LOGGER.warn(
                    "MC³ capped Voxy's cubic top-level ring radius from {} to {} to fit {} Y rows within its {}-node capacity",
                    requestedRadius,
                    effectiveRadius,
                    VoxySectionYBounds.TOP_LEVEL_ROW_COUNT,
                    VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY
            );
        }
        return effectiveRadius;
    }
}
