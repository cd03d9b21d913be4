/*
 * Hashes, and optionally dumps, the 16x16x16 block states of one configured target cube at terrain
 * stages, so column-driven and cube-driven generation can be compared. `captureColumn` and
 * `captureCube` screen calls against the target and pick a world-Y-to-source-Y mapping before
 * calling `capture`. `capture` claims a key in a concurrent set, takes a snapshot, writes an
 * optional TSV and logs the SHA-256 hash. Target and directory are read once at class
 * initialization; with no valid target, both entry points return immediately.
 */
package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.jspecify.annotations.Nullable;

/**
 * Dormant A/B capture hooks for terrain stage reconstruction.
 *
 * <p>The target cube and optional dump directory come from a JVM property,
 * falling back to an environment variable when the property is unset or blank.
 * Each driver, stage and layer is captured at most once.</p>
 */
final class TerrainStageProbe {
    /**
     * Stage ids appear in log lines and as the prefix of dump file names.
     */
    enum Stage {
        NOISE_AQUIFER("noise-aquifer"),
        SURFACE("surface"),
        CARVERS("carvers");

        private final String id;

        Stage(final String id) {
            this.id = id;
        }
    }

    /**
     * Driver ids name the dump subdirectory and fill the log's driver field.
     */
    private enum Driver {
        COLUMN("column"),
        CUBE("cube");

        private final String id;

        Driver(final String id) {
            this.id = id;
        }
    }

    /**
     * Column captures always use layer index -1, so at most one column capture happens per stage,
     * while cube captures happen once per stage per layer.
     */
    private record CaptureKey(Driver driver, Stage stage, int layerIndex) {}

    /**
     * `tsv` is null when no output directory is configured; the hash is always present.
     */
    private record Snapshot(String hash, @Nullable String tsv) {}

    static final String TARGET_PROPERTY = "mc3.terrainStageProbe";
    static final String TARGET_ENVIRONMENT = "MC3_TERRAIN_STAGE_PROBE";
    static final String DIRECTORY_PROPERTY = "mc3.terrainStageProbeDir";
    static final String DIRECTORY_ENVIRONMENT = "MC3_TERRAIN_STAGE_PROBE_DIR";

    /**
     * Both values are resolved once during class initialization, so changing the property or
     * environment afterwards has no effect.
     */
    private static final @Nullable CubePos TARGET = configuredTarget();
    private static final @Nullable Path OUTPUT_DIRECTORY = configuredOutputDirectory();
    /**
     * The concurrent set makes `add` in `capture` a once-only claim even when several threads
     * reach the same key.
     */
    private static final Set<CaptureKey> CAPTURED = ConcurrentHashMap.newKeySet();

    private TerrainStageProbe() {}

    static void captureColumn(final Stage stage, final ChunkAccess chunk) {
        final CubePos target = TARGET;
        if (target == null || !matchesColumn(chunk, target)) return;
        // Identity mapping: a column chunk holds its blocks at their world Y.
        capture(Driver.COLUMN, stage, -1, target, chunk, y -> y);
    }

    static void captureCube(final Stage stage,
                            final int layerIndex,
                            final Layer layer,
                            final int batchMinCubeY,
                            final ChunkAccess chunk) {
        final CubePos target = TARGET;
        // Besides the column, the call must come from the batch whose `terrainBatchMinCubeY`
        // matches the target's cube Y, and the layer must have generated the target's entire block
        // range.
        if (target == null || !matchesColumn(chunk, target)
            || LayeredChunkGenerator.terrainBatchMinCubeY(target.y()) != batchMinCubeY
            || !fullyOwnsTarget(layer, target)) {
            return;
        }
        // `generatorY` translates each world Y into the Y at which the layer's chunk holds that
        // block.
        capture(Driver.CUBE, stage, layerIndex, target, chunk, layer::generatorY);
    }

    private static boolean matchesColumn(final ChunkAccess chunk,
                                         final CubePos target) {
        return chunk.getPos().x() == target.chunkX()
            && chunk.getPos().z() == target.chunkZ();
    }

    private static boolean fullyOwnsTarget(final Layer layer,
                                           final CubePos target) {
        // Long arithmetic keeps `minY + height - 1` from overflowing. Example: `minY = 0`, height
        // 64 gives `generatedMax` 63, so a target spanning 48..63 is owned and one spanning 64..79
        // is not.
        final long generatedMax = (long) layer.minY() + layer.generationHeight() - 1L;
        return layer.minY() <= target.minBlockY()
            && generatedMax >= target.maxBlockY();
    }

    private static void capture(final Driver driver,
                                final Stage stage,
                                final int layerIndex,
                                final CubePos target,
                                final ChunkAccess chunk,
                                final IntUnaryOperator sourceY) {
        final CaptureKey key = new CaptureKey(driver, stage, layerIndex);
        // `add` returns false once any thread has claimed the key, so later calls for it return at
        // once.
        if (!CAPTURED.add(key)) return;
        final Snapshot snapshot = snapshot(target, chunk, sourceY);
        if (snapshot == null) {
            // On a failed snapshot the claim is released, so a later call for the same key can try
            // again.
            CAPTURED.remove(key);
            return;
        }
        final Path dump = writeSnapshot(driver, stage, target, snapshot.tsv());
        Mc3.LOGGER.info(
            "MC3-TERRAIN-STAGE driver={} stage={} cube={} layer={} hash={} "
                + "sourceMinY={} sourceHeight={} dump={}",
            driver.id, stage.id, target, layerIndex, snapshot.hash(),
            chunk.getMinY(), chunk.getHeight(),
            dump == null ? "disabled" : dump);
    }

    private static @Nullable Snapshot snapshot(final CubePos target,
                                               final ChunkAccess chunk,
                                               final IntUnaryOperator sourceY) {
        final MessageDigest digest = sha256();
        // The builder is sized for 4096 rows of roughly 48 characters, and it is created only when
        // a dump directory exists.
        final StringBuilder tsv = OUTPUT_DIRECTORY == null
            ? null : new StringBuilder(16 * 16 * 16 * 48);
        if (tsv != null) {
            tsv.append("local_x\tlocal_y\tlocal_z\tworld_x\tworld_y\tworld_z\t"
                + "state_id\tstate\n");
        }
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The Y, Z, X loop order fixes the byte order fed to the digest; column and cube hashes
        // are comparable only because both drivers share this loop.
        for (int localY = 0; localY < 16; localY++) {
            final int worldY = target.minBlockY() + localY;
            final int sampledY = sourceY.applyAsInt(worldY);
            // Any mapped Y outside the source chunk aborts the whole snapshot with null, never
            // producing a hash of a partial cube.
            if (chunk.isOutsideBuildHeight(sampledY)) {
                Mc3.LOGGER.warn("MC3-TERRAIN-STAGE target {} maps world Y {} outside "
                        + "source {}..{}", target, worldY,
                    chunk.getMinY(), chunk.getMaxY());
                return null;
            }
            for (int localZ = 0; localZ < 16; localZ++) {
                final int worldZ = target.minBlockZ() + localZ;
                for (int localX = 0; localX < 16; localX++) {
                    final int worldX = target.minBlockX() + localX;
                    final BlockState state =
                        chunk.getBlockState(pos.set(worldX, sampledY, worldZ));
                    // The registry id, not the state's text, feeds the hash, so hashes compare
                    // only across runs sharing the same state registry.
                    final int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
                    updateInt(digest, stateId);
                    if (tsv != null) {
                        tsv.append(localX).append('\t')
                            .append(localY).append('\t')
                            .append(localZ).append('\t')
                            .append(worldX).append('\t')
                            .append(worldY).append('\t')
                            .append(worldZ).append('\t')
                            .append(stateId).append('\t')
                            .append(state)
                            .append('\n');
                    }
                }
            }
        }
        return new Snapshot(HexFormat.of().formatHex(digest.digest()),
            tsv == null ? null : tsv.toString());
    }

    private static void updateInt(final MessageDigest digest, final int value) {
        // Each id contributes exactly four big-endian bytes, 16384 bytes in total for a full cube.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException("JVM does not provide SHA-256", impossible);
        }
    }

    private static @Nullable Path writeSnapshot(final Driver driver,
                                                final Stage stage,
                                                final CubePos target,
                                                final @Nullable String contents) {
        final Path root = OUTPUT_DIRECTORY;
        // Contents are null exactly when no directory was configured at snapshot time; either
        // check alone keeps the no-dump path.
        if (root == null || contents == null) return null;
        final Path directory = root.resolve(driver.id);
        // Example: stage surface for cube 3,-2,7 writes `surface-x3-y-2-z7.tsv` under the driver's
        // subdirectory.
        final Path targetFile = directory.resolve(stage.id
            + "-x" + target.x()
            + "-y" + target.y()
            + "-z" + target.z()
            + ".tsv");
        try {
            Files.createDirectories(directory);
            // `writeString` writes UTF-8 and truncates an existing file, so a repeated capture
            // replaces the earlier dump.
            Files.writeString(targetFile, contents);
            return targetFile.toAbsolutePath();
        } catch (final IOException exception) {
            // Write failures are only logged; the caller still logs the hash, with the dump shown
            // as disabled.
            Mc3.LOGGER.warn("Failed to write terrain-stage probe {}",
                targetFile, exception);
            return null;
        }
    }

    static CubePos parseTarget(final String configured) {
        // Limit -1 keeps trailing empty fields: `"1,2,"` splits into three parts and then fails in
        // `parseInt`, while `" 4, -1 ,9"` parses to 4, -1, 9 after trimming.
        final String[] coordinates = configured.split(",", -1);
        if (coordinates.length != 3) {
            throw new IllegalArgumentException(
                "terrain-stage target must be cube x,y,z, got '" + configured + "'");
        }
        try {
            return CubePos.of(
                Integer.parseInt(coordinates[0].trim()),
                Integer.parseInt(coordinates[1].trim()),
                Integer.parseInt(coordinates[2].trim()));
        } catch (final NumberFormatException exception) {
            throw new IllegalArgumentException(
                "terrain-stage target must be cube x,y,z, got '" + configured + "'",
                exception);
        }
    }

    private static @Nullable CubePos configuredTarget() {
        final String configured =
            configuredValue(TARGET_PROPERTY, TARGET_ENVIRONMENT);
        if (configured == null) return null;
        try {
            final CubePos target = parseTarget(configured);
            Mc3.LOGGER.info("MC3 terrain-stage probe armed for {}", target);
            return target;
        } catch (final IllegalArgumentException exception) {
            Mc3.LOGGER.warn("Ignoring invalid MC3 terrain-stage probe target", exception);
            return null;
        }
    }

    private static @Nullable Path configuredOutputDirectory() {
        final String configured =
            configuredValue(DIRECTORY_PROPERTY, DIRECTORY_ENVIRONMENT);
        if (configured == null) return null;
        try {
            return Path.of(configured);
        } catch (final InvalidPathException exception) {
            Mc3.LOGGER.warn("Ignoring invalid MC3 terrain-stage probe directory", exception);
            return null;
        }
    }

    private static @Nullable String configuredValue(final String property,
                                                    final String environment) {
        String value = System.getProperty(property);
        // The property wins unless it is unset or blank; otherwise the environment variable is
        // used, and a non-blank result is returned trimmed.
        if (value == null || value.isBlank()) value = System.getenv(environment);
        return value == null || value.isBlank() ? null : value.trim();
    }
}
