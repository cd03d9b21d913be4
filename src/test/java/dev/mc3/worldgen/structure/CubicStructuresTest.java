/*
 * Tests how structure starts are found, indexed and served in a layered cubic world. A test-only
 * structure puts one fixed slab 70 blocks above the generation floor of chunk (3, 5). The provider
 * resolves it per layer band into keyed starts with block bounds and indexes them by the cubes
 * they cross. A windowed structure manager then hands out fresh copies of those starts only for
 * its own chunk and cube range. Separate tests cover the codecs, their rejection of reversed or
 * out-of-band bounds, and the index's replace-and-remove rules.
 */
package dev.mc3.worldgen.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JavaOps;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.LayeredWorlds;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.Test;

class CubicStructuresTest {
    /**
     * The piece type is resolved once, when the class loads, and shared by every `Slab`.
     */
    private static final StructurePieceType SLAB = slabType();

    /** One slab 20 blocks wide, 70..80 blocks above the generation floor, in column (3, 5) only. */
    private static final class Tower extends Structure {
        private final Set<Holder<Biome>> biomes;

        Tower(Set<Holder<Biome>> biomes) {
            this.biomes = biomes;
        }

        @Override
        public Set<Holder<Biome>> biomes() {
            return biomes;
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            // In chunk (3, 5) the origin is block (48, floor + 70, 80), and the slab spans X 48 to
            // 68, 10 blocks of Y and Z 80 to 84.
            int y = context.heightAccessor().getMinY() + 70;
            BlockPos origin = new BlockPos(context.chunkPos().getMinBlockX(), y, context.chunkPos().getMinBlockZ());
            return Optional.of(new GenerationStub(origin, List.of(new Slab(new BoundingBox(
                    origin.getX(), y, origin.getZ(), origin.getX() + 20, y + 10, origin.getZ() + 4)))));
        }
    }

    private static final class Slab extends StructurePiece {
        Slab(BoundingBox box) {
            super(SLAB, 0, box);
        }

        Slab(CompoundTag tag) {
            super(SLAB, tag);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        }

        /**
         * The piece places no blocks, so only its bounding box matters to these tests.
         */
        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
        }
    }

    private static StructurePieceType slabType() {
        Identifier id = Identifier.fromNamespaceAndPath("mc3test", "slab");
        // Registering only when the id is absent keeps the registry to a single registration of
        // this piece type.
        if (!BuiltInRegistries.STRUCTURE_PIECE.containsKey(id)) {
            Registry.register(BuiltInRegistries.STRUCTURE_PIECE, id, (context, tag) -> new Slab(tag));
        }
        return BuiltInRegistries.STRUCTURE_PIECE.getValue(id);
    }

    @Test
    void resolvedStartIsIndexedInItsCubesAndServedOnlyAsFreshCopies() {
        MinecraftServer server = new MinecraftServer();
        LayeredChunkGenerator generator = LayeredWorlds.twoBands();
        Set<Holder<Biome>> biomes = new HashSet<>();
        // Collecting each layer's biome allows the tower in both bands, so only band height
        // decides where it fits.
        for (Layer layer : generator.layers()) {
            biomes.add(layer.generator().getBiomeSource().getNoiseBiome(0, 0, 0, null));
        }
        Tower tower = new Tower(biomes);
        Registry.register(server.registryAccess().lookupOrThrow(Registries.STRUCTURE),
                Identifier.fromNamespaceAndPath("mc3test", "tower"), tower);
        StructurePlacement onlyThree = new StructurePlacement() {
            @Override
            protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
                return chunkX == 3 && chunkZ == 5;
            }
        };
        Registry.register(server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                Identifier.fromNamespaceAndPath("mc3test", "towers"),
                new StructureSet(List.of(new StructureSet.StructureSelectionEntry(Holder.direct(tower), 1)), onlyThree));
        ServerLevel level = LayeredWorlds.level(server, generator);
        CubicStructureStartProvider provider = new CubicStructureStartProvider(generator, server.registryAccess(),
                level.getChunkSource().getGeneratorState(), null, level.dimension());

        // The lower band cannot hold a slab 70 blocks up; the upper band holds it at 512 + 70.
        List<CubicStructureStart<CubicStructureStartProvider.StructureSnapshot>> found =
                provider.startsIntersecting(new ChunkPos(3, 5), 30, 40);
        assertEquals(1, found.size());
        CubicStructureStart<CubicStructureStartProvider.StructureSnapshot> start = found.getFirst();
        assertEquals(new LayerKey(512, 639), start.key().layer());
        assertEquals(CubePos.of(3, 36, 5), start.key().originCube());
        assertEquals(new CubicStructureBounds(48, 582, 80, 68, 592, 84), start.bounds());
        assertEquals(1, provider.startsIntersecting(new ChunkPos(4, 5), 36, 37).size());
        // Cubes 0 to 35 end at Y 575, below the slab. Chunk 5 starts at X 80, past the slab's east
        // edge at 68.
        assertTrue(provider.startsIntersecting(new ChunkPos(3, 5), 0, 35).isEmpty());
        assertTrue(provider.startsIntersecting(new ChunkPos(5, 5), 36, 37).isEmpty());
        // Repeated queries reuse the resolved start instead of adding another one.
        assertEquals(1, provider.knownStartCount());

        // This window covers chunk (3, 5) and cubes 35 to 37, which include the start's cube 36.
        CubeStructureManager window = new CubeStructureManager(level, server.getWorldGenSettings().options(), null,
                provider, new ChunkPos(3, 5), 35, 37);
        StructureStart first = window.startsForStructure(SectionPos.of(new ChunkPos(3, 5), 36), tower).getFirst();
        StructureStart second = window.startsForStructure(new ChunkPos(3, 5), structure -> true).getFirst();
        // Each lookup returns a new copy, distinct both from the other lookup and from the
        // provider's stored start, but with the same bounding box.
        assertNotSame(first, second);
        assertNotSame(start.payload().start(), first);
        assertEquals(start.payload().start().getBoundingBox(), first.getBoundingBox());
        // The window serves only its own chunk, even though the start also crosses chunk (4, 5).
        assertTrue(window.startsForStructure(new ChunkPos(4, 5), structure -> true).isEmpty());
        // A window over cubes 0 to 10 does not reach cube 36, so it finds nothing.
        assertTrue(new CubeStructureManager(level, server.getWorldGenSettings().options(), null, provider,
                new ChunkPos(3, 5), 0, 10).startsForStructure(new ChunkPos(3, 5), structure -> true).isEmpty());
    }

    @Test
    void boundsAndStartCodecsRoundTripAndRejectReversedBounds() {
        CubicStructureKey key = new CubicStructureKey(Identifier.fromNamespaceAndPath("mc3test", "tower"),
                new LayerKey(512, 639), CubePos.of(3, 36, 5));
        CubicStructureStart<Integer> start = new CubicStructureStart<>(key,
                new CubicStructureBounds(48, 582, 80, 68, 592, 84), 42);
        Codec<CubicStructureStart<Integer>> codec = CubicStructureStart.codec(Codec.INT);
        Object encoded = codec.encodeStart(JavaOps.INSTANCE, start).result().orElseThrow();
        assertEquals(start, codec.parse(JavaOps.INSTANCE, encoded).result().orElseThrow());

        // Setting `min_y` to 600, above `max_y` 592, must make both the bounds codec and the start
        // codec report an error.
        Object bounds = JavaOps.INSTANCE.get(encoded, "bounds").result().orElseThrow();
        Object reversed = JavaOps.INSTANCE.mergeToMap(bounds, "min_y", JavaOps.INSTANCE.createInt(600))
                .result().orElseThrow();
        DataResult<CubicStructureBounds> decoded = CubicStructureBounds.CODEC.parse(JavaOps.INSTANCE, reversed);
        assertTrue(decoded.error().isPresent());
        Object reversedStart = JavaOps.INSTANCE.mergeToMap(encoded, "bounds", reversed).result().orElseThrow();
        assertTrue(codec.parse(JavaOps.INSTANCE, reversedStart).error().isPresent());

        // A start must stay inside its layer's band.
        assertThrows(IllegalArgumentException.class, () -> new CubicStructureStart<>(key,
                new CubicStructureBounds(48, 500, 80, 68, 592, 84), 42));
    }

    @Test
    void indexBucketsEveryCrossedColumnAndForgetsRemovedStarts() {
        CubicStructureIndex<String> index = new CubicStructureIndex<>();
        CubicStructureKey key = new CubicStructureKey(Identifier.fromNamespaceAndPath("mc3test", "wide"),
                new LayerKey(0, 63), CubePos.of(0, 0, 0));
        index.add(new CubicStructureStart<>(key, new CubicStructureBounds(0, 0, 0, 40, 20, 0), "first"));
        // Adding a start whose key is already present replaces the earlier start instead of adding
        // a second one.
        index.add(new CubicStructureStart<>(key, new CubicStructureBounds(0, 0, 0, 40, 20, 0), "second"));
        assertEquals(1, index.size());
        // Cube (2, 1, 0) covers X 32 to 47 and Y 16 to 31, which overlaps the bounds X 0 to 40 and
        // Y 0 to 20. Cube (2, 2, 0) starts at Y 32 and does not.
        assertEquals("second", index.intersecting(CubePos.of(2, 1, 0)).iterator().next().payload());
        assertFalse(index.intersecting(CubePos.of(2, 2, 0)).iterator().hasNext());
        // Removing the key clears every cube bucket the start occupied, both at its origin cube
        // and at the far cube it crossed.
        assertTrue(index.remove(key));
        assertEquals(0, index.size());
        assertFalse(index.intersecting(CubePos.of(0, 0, 0)).iterator().hasNext());
        assertFalse(index.intersecting(CubePos.of(2, 1, 0)).iterator().hasNext());
    }
}
