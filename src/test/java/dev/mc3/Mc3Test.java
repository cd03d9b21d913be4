/*
 * Checks that the mod entrypoint writes a settings file of defaults on first start and registers
 * the deferred layer generation ticket type. It then checks that a later start reads the edited
 * file back into the process-wide Mc3Config.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3Test {
    @TempDir
    Path configDir;

    @AfterEach
    void restoreDefaults() {
        // Mc3Config is global, so each test ends by loading from a path with no settings file,
        // which leaves defaults for whatever runs next.
        Mc3Config.load(this.configDir.resolve("defaults"));
    }

    @Test
    void entrypointWritesTheDefaultsThenReadsTheSettingsFile() throws IOException {
        // Points the loader's config directory at the temp folder so the entrypoint writes its
        // file there.
        FabricLoaderImpl.setConfigDir(this.configDir);
        new Mc3().onInitialize();

        final Path file = this.configDir.resolve(Mc3Config.FILE_NAME);
        final Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            written.load(reader);
        }
        assertEquals("per_cube", written.getProperty("generationMode"));
        assertEquals("64", written.getProperty("maxCubeUpdatesPerTick"));
        assertFalse(Mc3Config.get().usesDeferredBands());
        assertTrue(BuiltInRegistries.TICKET_TYPE.containsKey(
                Identifier.fromNamespaceAndPath("mc3", "deferred_layer_generation")));

        // Mixes valid values with unparsable ones and leaves verticalViewDistance out, to check
        // that each setting falls back on its own.
        Files.writeString(file, "generationMode=deferred_bands\nvoxyViewDistance=4\n"
                + "maxCubeUpdatesPerTick=many\nhaloColumnsPrimaryBandOnly=perhaps\n");
        new Mc3().onInitialize();

        final Mc3Config config = Mc3Config.get();
        assertTrue(config.usesDeferredBands());
        assertEquals("deferred_bands", config.generationMode());
        assertEquals(4, config.voxyViewDistance);
        // The unparsable count is not taken, so the cap stays at its default of 64; the halo flag
        // reads true despite "perhaps", and the absent view distance stays 8.
        assertEquals(64, config.maxCubeUpdatesPerTick);
        assertTrue(config.haloColumnsPrimaryBandOnly);
        assertEquals(8, config.verticalViewDistance);
    }
}
