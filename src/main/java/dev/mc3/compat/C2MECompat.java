package dev.mc3.compat;

import dev.mc3.Mc3;

import java.lang.reflect.Field;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Version-gated compatibility with C2ME's vanilla worldgen optimisations.
 *
 * <p>MC3 supports C2ME's aquifer optimisation only for one exact module version. When the
 * optimisation is enabled on any other version, or its setting cannot be read, startup fails
 * closed instead of applying MC3's anchor re-keying to C2ME's alternate aquifer paths.</p>
 */
public final class C2MECompat {
    static final String MODULE_ID = "c2me-opts-worldgen-vanilla";
    /**
     * Matched by exact string equality, so any other build string, including one that differs only
     * in metadata, is unsupported.
     */
    static final String SUPPORTED_VERSION = "0.4.2-alpha.0.43+26.2";

    private static final String CONFIG_CLASS = "com.ishland.c2me.opts.worldgen.vanilla.common.Config";
    private static final String VANILLA_MIXIN = "dev.mc3.mixin.worldgen.AquiferMixin";
    private static final String C2ME_MIXIN = "dev.mc3.mixin.worldgen.C2MEAquiferMixin";

    /**
     * Volatile so the unlocked fast path in detect() sees a fully built Detection.
     */
    private static volatile Detection detection;

    private C2MECompat() {
    }

    public enum AquiferMode {
        /** C2ME-vanilla-worldgen is not installed. */
        NO_C2ME,
        /** C2ME is installed but its aquifer optimisation setting is disabled. */
        C2ME_DISABLED,
        /** The supported C2ME version with its aquifer optimisation enabled. */
        C2ME_SUPPORTED,
        /** The installed C2ME module is not the supported version. */
        C2ME_UNSUPPORTED,
        /** C2ME's aquifer setting could not be read. */
        C2ME_UNVERIFIED
    }

    /** Immutable detection result. */
    public record Detection(AquiferMode mode, String version, String detail) {
    }

    /**
     * Runs detection and fails closed on unsupported or unverifiable C2ME. The detection result
     * is cached, so repeated calls reuse it.
     */
    public static void init() {
        enforce(detect());
    }

    /** Memoised detection against the live Fabric loader. */
    public static Detection detect() {
        // Read once into a local so the null check and the return use the same value.
        Detection result = detection;
        if (result != null) {
            return result;
        }
        synchronized (C2MECompat.class) {
            // Checked again under the lock so only one thread runs detection and every caller gets
            // the same result.
            result = detection;
            if (result == null) {
                result = detect(FabricLoader.getInstance());
                detection = result;
            }
            return result;
        }
    }

    private static Detection detect(final FabricLoader loader) {
        final ModContainer module = loader.getModContainer(MODULE_ID).orElse(null);
        if (module == null) {
            return new Detection(AquiferMode.NO_C2ME, "", "");
        }
        final String version = module.getMetadata().getVersion().getFriendlyString();
        final Boolean enabled;
        try {
            // Initialising the class runs its static initialisers before the flag is read.
            final Class<?> config = Class.forName(CONFIG_CLASS, true, C2MECompat.class.getClassLoader());
            // getField finds only public fields. The field is read with a null instance, so it
            // must be static.
            final Field field = config.getField("optimizeAquifer");
            enabled = field.getBoolean(null);
        } catch (final ReflectiveOperationException | LinkageError | SecurityException e) {
            return new Detection(AquiferMode.C2ME_UNVERIFIED, version, e.getClass().getSimpleName());
        } catch (final IllegalArgumentException e) {
            return new Detection(AquiferMode.C2ME_UNVERIFIED, version, e.getClass().getSimpleName());
        }
        // enabled is never null on this path. The null branch in classify exists for direct
        // callers.
        return classify(true, enabled, version);
    }

    /** Pure classification, independent of Fabric and reflection. */
    static Detection classify(final boolean moduleLoaded, final Boolean optimisationEnabled, final String version) {
        if (!moduleLoaded) {
            return new Detection(AquiferMode.NO_C2ME, "", "");
        }
        if (optimisationEnabled == null) {
            return new Detection(AquiferMode.C2ME_UNVERIFIED, version, "unreadable flag");
        }
        if (!optimisationEnabled) {
            return new Detection(AquiferMode.C2ME_DISABLED, version, "");
        }
        // The version only matters once the optimisation is on. A disabled flag is accepted on any
        // version.
        final AquiferMode mode = SUPPORTED_VERSION.equals(version)
                ? AquiferMode.C2ME_SUPPORTED
                : AquiferMode.C2ME_UNSUPPORTED;
        return new Detection(mode, version, "");
    }

    /**
     * The Mixin filter decision. MC3's vanilla anchor code applies only when C2ME-vanilla-worldgen
     * is absent or its aquifer optimisation is disabled. The C2ME anchor code applies only for the
     * supported version, so an unsupported or unverified build never receives MC3's anchor
     * re-keying. Any other mixin applies in every state.
     */
    static boolean shouldApplyMixin(final Detection result, final String mixinClassName) {
        // With C2ME_UNSUPPORTED or C2ME_UNVERIFIED neither aquifer mixin applies, and enforce then
        // stops startup.
        if (VANILLA_MIXIN.equals(mixinClassName)) {
            return result.mode() == AquiferMode.NO_C2ME || result.mode() == AquiferMode.C2ME_DISABLED;
        }
        if (C2ME_MIXIN.equals(mixinClassName)) {
            return result.mode() == AquiferMode.C2ME_SUPPORTED;
        }
        return true;
    }

    /** Logs the supported state or fails startup with an actionable message otherwise. */
    static void enforce(final Detection result) {
        // This enum switch statement is not exhaustive-checked, so a new mode without a case would
        // pass silently.
        switch (result.mode()) {
            case NO_C2ME -> {
            }
            case C2ME_DISABLED -> Mc3.LOGGER.info(
                    "C2ME detected with its aquifer optimisation disabled (optimizeAquifer=false); "
                            + "vanilla aquifer code paths remain, MC3 anchor re-keying applies normally.");
            case C2ME_SUPPORTED -> Mc3.LOGGER.info(
                    "C2ME {} aquifer optimisation detected; MC3's deep-Y anchor compatibility is active.",
                    result.version());
            case C2ME_UNSUPPORTED -> throw incompatible("installed module version "
                    + result.version() + " is not the validated " + SUPPORTED_VERSION);
            case C2ME_UNVERIFIED -> throw incompatible("its live optimizeAquifer setting could not "
                    + "be verified (" + result.detail() + ")");
        }
    }

    /**
     * Returned rather than thrown so the callers can write "throw incompatible(...)" inside the
     * switch arms.
     */
    private static RuntimeException incompatible(final String reason) {
        return new RuntimeException(
                "MC3 cannot safely use C2ME's vanilla-worldgen aquifer optimisation: " + reason + ". "
                        + "Set optimizeAquifer = false under [vanillaWorldGenOptimizations] in "
                        + "config/c2me.toml (or remove C2ME) and restart. MC3 fails closed here instead "
                        + "of risking deep-Y aquifer corruption or a 'Loading terrain' wedge.");
    }
}
