/*
 * Checks how C2ME detection chooses between the vanilla and C2ME aquifer mixins and whether
 * startup is refused. With C2ME absent, or with its aquifer optimisation switched off, only the
 * vanilla mixin applies. With the supported version and the optimisation on, only the C2ME mixin
 * applies. Any other version, or an unverified state, applies neither and makes enforce throw,
 * while mixins unrelated to aquifers apply in every state.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ishland.c2me.opts.worldgen.vanilla.common.Config;

import dev.mc3.compat.C2MECompat.AquiferMode;
import dev.mc3.compat.C2MECompat.Detection;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class C2MECompatTest {
    private static final String VANILLA_MIXIN = "dev.mc3.mixin.worldgen.AquiferMixin";
    private static final String C2ME_MIXIN = "dev.mc3.mixin.worldgen.C2MEAquiferMixin";
    private static final String OTHER_MIXIN = "dev.mc3.mixin.lighting.LightEngineCubicNodesMixin";
    private static final String AQUIFER = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer";

    @AfterEach
    void unloadC2me() {
        // The fake mod entry and Config.optimizeAquifer are shared static state, so both are put
        // back after each test.
        FabricLoaderImpl.removeMod(C2MECompat.MODULE_ID);
        Config.optimizeAquifer = true;
    }

    @Test
    void startupWithoutC2meAppliesTheVanillaAquiferMixin() {
        assertDoesNotThrow(C2MECompat::init);
        assertEquals(AquiferMode.NO_C2ME, C2MECompat.detect().mode());
        final Mc3MixinPlugin plugin = new Mc3MixinPlugin();
        assertTrue(plugin.shouldApplyMixin(AQUIFER, VANILLA_MIXIN));
        assertFalse(plugin.shouldApplyMixin(AQUIFER, C2ME_MIXIN));
    }

    @Test
    void eachC2meStateGatesStartupAndExactlyOneAquiferMixin() throws ReflectiveOperationException {
        FabricLoaderImpl.addMod(C2MECompat.MODULE_ID, C2MECompat.SUPPORTED_VERSION);
        Config.optimizeAquifer = false;
        // With the supported version but optimizeAquifer off, the vanilla mixin stays and startup
        // proceeds.
        assertGate(detectLive(), AquiferMode.C2ME_DISABLED, true, false, false);

        Config.optimizeAquifer = true;
        assertGate(detectLive(), AquiferMode.C2ME_SUPPORTED, false, true, false);

        // Replacing the mod entry with another version makes detection report it as unsupported
        // and keep the version string.
        FabricLoaderImpl.addMod(C2MECompat.MODULE_ID, "0.4.1-alpha.0.40+26.1");
        final Detection other = detectLive();
        assertGate(other, AquiferMode.C2ME_UNSUPPORTED, false, false, true);
        assertEquals("0.4.1-alpha.0.40+26.1", other.version());

        // classify is given its inputs directly; a null middle argument with the supported version
        // still yields C2ME_UNVERIFIED and fails closed.
        assertGate(C2MECompat.classify(true, null, C2MECompat.SUPPORTED_VERSION),
                AquiferMode.C2ME_UNVERIFIED, false, false, true);
    }

    /** The loader-facing detection, without the process-wide memo. */
    private static Detection detectLive() throws ReflectiveOperationException {
        final Method detect = C2MECompat.class.getDeclaredMethod("detect", FabricLoader.class);
        // The method found by getDeclaredMethod may not be public, so access is forced before the
        // static invoke with a null receiver.
        detect.setAccessible(true);
        return (Detection) detect.invoke(null, FabricLoader.getInstance());
    }

    private static void assertGate(final Detection detection, final AquiferMode mode, final boolean vanillaMixin,
                                   final boolean c2meMixin, final boolean failsClosed) {
        assertEquals(mode, detection.mode());
        assertEquals(vanillaMixin, C2MECompat.shouldApplyMixin(detection, VANILLA_MIXIN));
        assertEquals(c2meMixin, C2MECompat.shouldApplyMixin(detection, C2ME_MIXIN));
        assertTrue(C2MECompat.shouldApplyMixin(detection, OTHER_MIXIN));
        if (failsClosed) {
            // A refused start must throw with a message naming the optimizeAquifer = false
            // setting.
            final RuntimeException error = assertThrows(RuntimeException.class, () -> C2MECompat.enforce(detection));
            assertTrue(error.getMessage().contains("optimizeAquifer = false"));
        } else {
            assertDoesNotThrow(() -> C2MECompat.enforce(detection));
        }
    }
}
