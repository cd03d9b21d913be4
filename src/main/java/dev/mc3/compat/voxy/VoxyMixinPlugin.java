package dev.mc3.compat.voxy;

import dev.mc3.compat.Mc3MixinPlugin;

import net.fabricmc.loader.api.FabricLoader;

/** Applies the Voxy mixins only where Voxy is loaded. */
public final class VoxyMixinPlugin extends Mc3MixinPlugin {
    static final String VOXY_MOD_ID = "voxy";

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Replaces the parent's rule entirely. Voxy mixins never consult the C2ME gate.
        return FabricLoader.getInstance().isModLoaded(VOXY_MOD_ID);
    }
}
