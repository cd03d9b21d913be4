package dev.mc3.worldgen;

import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;

/**
 * The canyon carver both drivers use in layered terrain. It carves against the carving
 * context's logical height (the layer's generation range), never the chunk's, so its random
 * draws and width table are the same for a cube batch and a full column; rows outside a cube
 * batch are skipped through the batch's {@link CubeCarvingMask}.
 */
final class CubeCanyonWorldCarver extends CanyonWorldCarver {
    /**
     * The single shared instance; the private constructor leaves this as the only way to get one.
     */
    static final CubeCanyonWorldCarver INSTANCE = new CubeCanyonWorldCarver();

    private CubeCanyonWorldCarver() {
    }
}
