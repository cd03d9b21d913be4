/*
 * Holds the settings in one volatile current instance. load builds a fresh instance, fills it from
 * the file or writes the defaults out, and only then publishes it, so get() never returns a
 * half-filled object. Each key is parsed on its own through value(), so one bad entry falls back
 * to its default without touching the others. write runs only when the file is missing, to create
 * it.
 */
package dev.mc3;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;

/**
 * The runtime settings, read from {@code mc3.properties} in the loader's config folder. A missing
 * file is written with the defaults; a value that cannot be read is reported and its default kept.
 */
public final class Mc3Config {
    public static final String FILE_NAME = "mc3.properties";

    private static final String PER_CUBE = "per_cube";
    private static final String DEFERRED_BANDS = "deferred_bands";

    /**
     * volatile makes an instance published by load visible to other threads. Until load runs, this
     * holds the built-in defaults.
     */
    private static volatile Mc3Config current = new Mc3Config();

    /** Cube updates (sends and forgets) per player and tick. */
    public int maxCubeUpdatesPerTick = 64;
    /** Vertical view radius in cubes. */
    public int verticalViewDistance = 8;
    /** Radius in cubes of far terrain sent to Voxy-capable clients. */
    public int voxyViewDistance = 16;
    /**
     * The file value must be exactly true or false after trimming; anything else keeps this
     * default.
     */
    public boolean haloColumnsPrimaryBandOnly = true;
    /**
     * read accepts only per_cube or deferred_bands; any other value keeps per_cube.
     */
    private String generationMode = PER_CUBE;

    /**
     * Instances come only from the static initializer and from load.
     */
    private Mc3Config() {
    }

    public static Mc3Config get() {
        return current;
    }

    /** {@code "per_cube"} or {@code "deferred_bands"}. */
    public String generationMode() {
        return this.generationMode;
    }

    public boolean usesDeferredBands() {
        // With only two accepted values, false here means per_cube.
        return DEFERRED_BANDS.equals(this.generationMode);
    }

    /** Loads {@code <configDir>/mc3.properties} and makes it the current settings. */
    public static Mc3Config load(final Path configDir) {
        final Path file = configDir.resolve(FILE_NAME);
        final Mc3Config config = new Mc3Config();
        final Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (final IOException e) {
                Mc3.LOGGER.error("Could not read {}; using the default settings", file, e);
            }
            // read runs even after a failed load, on whatever the properties object holds; every
            // missing key keeps its default.
            config.read(properties, file);
        } else {
            // A fresh instance writes its own defaults, so the file it creates matches the
            // settings about to become current.
            config.write(properties);
            try {
                // Creates the config folder if it is missing; this is a no-op when it already
                // exists.
                Files.createDirectories(configDir);
                try (Writer writer = Files.newBufferedWriter(file)) {
                    properties.store(writer, "MC3 settings");
                }
            } catch (final IOException e) {
                // A failed write only logs a warning; the defaults still become current below.
                Mc3.LOGGER.warn("Could not write the default settings to {}", file, e);
            }
        }
        // The instance is published only after it is fully filled.
        current = config;
        return config;
    }

    private void read(final Properties properties, final Path file) {
        // Each field's current value is its fallback. Integer::valueOf throws
        // NumberFormatException, which is an IllegalArgumentException, so
        // maxCubeUpdatesPerTick=abc logs a warning and keeps 64.
        this.maxCubeUpdatesPerTick = value(properties, file, "maxCubeUpdatesPerTick", this.maxCubeUpdatesPerTick, Integer::valueOf);
        this.verticalViewDistance = value(properties, file, "verticalViewDistance", this.verticalViewDistance, Integer::valueOf);
        this.voxyViewDistance = value(properties, file, "voxyViewDistance", this.voxyViewDistance, Integer::valueOf);
        // The switch is strict: yes or TRUE throws, so the entry is ignored and true is kept.
        this.haloColumnsPrimaryBandOnly = value(properties, file, "haloColumnsPrimaryBandOnly", this.haloColumnsPrimaryBandOnly,
                raw -> switch (raw) {
                    case "true" -> true;
                    case "false" -> false;
                    default -> throw new IllegalArgumentException("expected true or false");
                });
        // Any value outside the two modes throws, so per_cube is kept and a warning is logged.
        this.generationMode = value(properties, file, "generationMode", this.generationMode, raw -> {
            if (!PER_CUBE.equals(raw) && !DEFERRED_BANDS.equals(raw)) {
                throw new IllegalArgumentException("expected " + PER_CUBE + " or " + DEFERRED_BANDS);
            }
            return raw;
        });
    }

    private void write(final Properties properties) {
        properties.setProperty("maxCubeUpdatesPerTick", Integer.toString(this.maxCubeUpdatesPerTick));
        properties.setProperty("verticalViewDistance", Integer.toString(this.verticalViewDistance));
        properties.setProperty("voxyViewDistance", Integer.toString(this.voxyViewDistance));
        properties.setProperty("haloColumnsPrimaryBandOnly", Boolean.toString(this.haloColumnsPrimaryBandOnly));
        properties.setProperty("generationMode", this.generationMode);
    }

    private static <T> T value(final Properties properties, final Path file, final String key, final T fallback,
                               final Function<String, T> parser) {
        // The value is null when the key is absent, and then the fallback is returned without a
        // warning.
        final String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            // Trimming lets "16 " parse as 16, but the warning below shows the untrimmed raw text.
            return parser.apply(raw.trim());
        } catch (final IllegalArgumentException e) {
            Mc3.LOGGER.warn("Ignoring {}={} in {} ({}); keeping {}", key, raw, file, e.getMessage(), fallback);
            return fallback;
        }
    }
}
