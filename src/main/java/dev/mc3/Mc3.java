/*
 * Runs the mod's startup steps in a fixed order: settings first, then the C2ME compat gate,
 * generation ticket types, and network payloads.
 */
package dev.mc3;

import dev.mc3.compat.C2MECompat;
import dev.mc3.net.Mc3Networking;
import dev.mc3.server.DeferredLayerGenerationBackend;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Fabric main entrypoint. */
public final class Mc3 implements ModInitializer {
    /**
     * This is the shared logger that Mc3Config uses for its read and write warnings.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("mc3");

    @Override
    public void onInitialize() {
        // Loading first means Mc3Config.get() holds the file's values before any later step runs.
        Mc3Config.load(FabricLoader.getInstance().getConfigDir());
        C2MECompat.init();
        // Ticket types must be registered before the registries freeze.
        DeferredLayerGenerationBackend.init();
        Mc3Networking.init();
    }
}
