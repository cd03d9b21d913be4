/*
 * Supplies the mixin configuration's apply decision: each mixin is applied or skipped as
 * C2MECompat rules for the detected environment. Every other hook is empty or returns null, so
 * there is no refmap override and there are no extra mixins.
 */
package dev.mc3.compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies exactly one of the aquifer mixins, as the C2ME gate decides; every other mixin applies. */
public class Mc3MixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null keeps the refmap named in the mixin configuration.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Detection is asked again for each mixin; the target class name plays no part in the
        // decision.
        return C2MECompat.shouldApplyMixin(C2MECompat.detect(), mixinClassName);
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the configuration.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
                         final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
                          final IMixinInfo mixinInfo) {
    }
}
