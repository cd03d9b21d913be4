/*
 * Exposes the light-node codec an implementing object uses for propagation.
 */
package dev.mc3.lighting;

public interface CubicLightNodeAccess {
    CubicLightNodes.Codec mc3$lightNodeCodec();
}
