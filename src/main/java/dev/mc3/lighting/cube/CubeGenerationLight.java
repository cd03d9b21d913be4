package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Light of one cube computed at generation time without the light engine. Layers are nibble
 * arrays in the vanilla {@code DataLayer} layout (index {@code y << 8 | z << 4 | x}).
 */
public final class CubeGenerationLight {
    /**
     * 4096 cells at four bits each take 2048 bytes.
     */
    private static final int LAYER_BYTES = 2048;
    /**
     * At most sixteen cubes are looked through. Anything above the band is taken as open sky.
     */
    private static final int BAND_CUBES = 16;
    private static final Direction[] FACES = Direction.values();

    private CubeGenerationLight() {
    }

    /** The block light a face neighbour holds, or null when it is not resident. */
    @FunctionalInterface
    public interface NeighbourLight {
        byte @Nullable [] faceLight(Direction face);
    }

    /** Sky light of {@code cube} under open sky above the top of the world. */
    public static Optional<byte[]> deriveSkyLight(CubePos cube, IntFunction<LevelChunkSection> band) {
        // With the world's top as ceiling, the band is sixteen cubes unless the cube lies within
        // sixteen of the top.
        return deriveSkyLight(cube, CubePos.MAX_CUBE, band);
    }

    /**
     * Sky light of {@code cube} from direct exposure through the band of up to sixteen cubes that
     * starts at the cube ({@code band.apply(i)} is cube Y {@code cube.y() + i}) and ends below
     * {@code maxCubeY + 1}. Above the band lies open sky; a column is fully lit down to its first
     * non-air block and dark from there. Empty when a section of the band is missing.
     */
    public static Optional<byte[]> deriveSkyLight(CubePos cube, int maxCubeY,
                                                  IntFunction<@Nullable LevelChunkSection> band) {
        Objects.requireNonNull(cube, "cube");
        // Computed in long so a large ceiling minus a negative cube Y cannot overflow. For
        // example, cube Y 5 under ceiling 10 gives 6 sections; under ceiling 100 it gives 16.
        int count = (int) Math.min(BAND_CUBES, (long) maxCubeY - cube.y() + 1);
        if (count < 1) {
            throw new IllegalArgumentException("Sky band ceiling " + maxCubeY + " lies below " + cube);
        }
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int index = 0; index < count; index++) {
            LevelChunkSection section = band.apply(index);
            // One missing section yields nothing rather than a partial result.
            if (section == null) {
                return Optional.empty();
            }
            sections[index] = section;
        }
        byte[] light = new byte[LAYER_BYTES];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A column blocked anywhere above the cube's own section stays at 0 throughout the
                // cube.
                if (!exposedAbove(sections, x, z)) {
                    continue;
                }
                // Walks down from the top of the cube's own section at full light until the first
                // non-air block. Below it stays dark, and nothing spreads sideways.
                for (int y = 15; y >= 0 && sections[0].getBlockState(x, y, z).isAir(); y--) {
                    set(light, index(x, y, z), 15);
                }
            }
        }
        return Optional.of(light);
    }

    /** Block light of a cube without emitters or lit neighbours. */
    public static byte[] emptyBlockLight() {
        return new byte[LAYER_BYTES];
    }

    /**
     * Block light of {@code decorated}: emitters and the light entering through each face from a
     * resident neighbour spread through air, losing one level per block.
     */
    public static byte[] solveBlockLight(CubePos cube, LevelChunkSection decorated, NeighbourLight neighbours) {
        Objects.requireNonNull(cube, "cube");
        int[] levels = new int[4096];
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        for (int index = 0; index < levels.length; index++) {
            int emission = state(decorated, index).getLightEmission();
            // Emitters are seeded at their emission whether or not they are air.
            if (emission > 0) {
                levels[index] = emission;
                queue.enqueue(index);
            }
        }
        for (Direction face : FACES) {
            byte[] neighbour = neighbours.faceLight(face);
            if (neighbour == null) {
                continue;
            }
            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < 16; b++) {
                    int index = boundaryCell(face, a, b);
                    // step wraps around, so the boundary cell's step lands on the opposite edge,
                    // which is the touching cell in the neighbour's layer. For example, facing
                    // east x 15 becomes x 0. Crossing costs one level, so a dark neighbour gives
                    // -1 and never enters.
                    int entering = get(neighbour, step(index, face)) - 1;
                    // Only air cells take entering light.
                    if (entering > levels[index] && state(decorated, index).isAir()) {
                        levels[index] = entering;
                        queue.enqueue(index);
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            int next = levels[index] - 1;
            // A cell at level 1 or below lights nothing further.
            if (next <= 0) {
                continue;
            }
            for (Direction face : FACES) {
                // Spread stops at the cube's edge instead of wrapping to the opposite side.
                if (onBoundary(index, face)) {
                    continue;
                }
                int target = step(index, face);
                // A cell is raised only to a higher level and is queued again each time it is
                // raised.
                if (levels[target] < next && state(decorated, target).isAir()) {
                    levels[target] = next;
                    queue.enqueue(target);
                }
            }
        }
        byte[] light = new byte[LAYER_BYTES];
        for (int index = 0; index < levels.length; index++) {
            set(light, index, levels[index]);
        }
        return light;
    }

    private static boolean exposedAbove(LevelChunkSection[] sections, int x, int z) {
        // Stops above index 0 because the caller scans the cube's own section.
        for (int cube = sections.length - 1; cube >= 1; cube--) {
            // An all-air section blocks nothing and is skipped without a scan.
            if (sections[cube].hasOnlyAir()) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (!sections[cube].getBlockState(x, y, z).isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static BlockState state(LevelChunkSection section, int index) {
        // Decodes the y << 8 | z << 4 | x layout. index stays below 4096, so index >> 8 stays in
        // 0..15.
        return section.getBlockState(index & 15, index >> 8, index >> 4 & 15);
    }

    /** The cell at {@code (a, b)} of the cube's boundary plane facing {@code face}. */
    private static int boundaryCell(Direction face, int a, int b) {
        // X faces put a on y and b on z. Y faces put a on x and b on z. Z faces put a on x and b
        // on y.
        int x = face.getStepX() == 0 ? a : (face.getStepX() > 0 ? 15 : 0);
        int y = face.getStepY() == 0 ? (face.getStepX() == 0 ? b : a) : (face.getStepY() > 0 ? 15 : 0);
        int z = face.getStepZ() == 0 ? b : (face.getStepZ() > 0 ? 15 : 0);
        return index(x, y, z);
    }

    private static boolean onBoundary(int index, Direction face) {
        return boundaryValue(index & 15, face.getStepX())
                || boundaryValue(index >> 8, face.getStepY())
                || boundaryValue(index >> 4 & 15, face.getStepZ());
    }

    private static boolean boundaryValue(int coordinate, int step) {
        // && binds tighter than ||, so each side tests one direction's edge.
        return step > 0 && coordinate == 15 || step < 0 && coordinate == 0;
    }

    /** The cell one step towards {@code face}; the caller wraps or bounds it. */
    private static int step(int index, Direction face) {
        // + binds tighter than &, so the sum wraps: 15 + 1 gives 0 and 0 - 1 gives 15.
        int x = (index & 15) + face.getStepX() & 15;
        int y = (index >> 8) + face.getStepY() & 15;
        int z = (index >> 4 & 15) + face.getStepZ() & 15;
        return index(x, y, z);
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    private static int get(byte[] layer, int index) {
        // Even indices use the low nibble and odd ones the high. For example, index 5 is bits 4..7
        // of byte 2. The mask drops the sign extension of the byte.
        return layer[index >> 1] >> ((index & 1) << 2) & 15;
    }

    private static void set(byte[] layer, int index, int value) {
        int shift = (index & 1) << 2;
        // Clears the nibble before writing. The value is masked to four bits.
        layer[index >> 1] = (byte) (layer[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
