// Stand-in for Minecraft's StructureStart: a structure's pieces from one chunk; saved and loaded through CompoundTag.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, 0, List.of());
    private final Structure structure;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getStringOr("id", "");
        if ("INVALID".equals(id)) return INVALID_START;
        Identifier key = Identifier.tryParse(id);
        Registry<Structure> structures = context.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Structure structure = key == null ? null : structures.getValue(key);
        if (structure == null) return null;
        ListTag children = tag.getListOrEmpty("Children");
        List<StructurePiece> pieces = new java.util.ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            CompoundTag child = children.getCompoundOrEmpty(i);
            Identifier typeId = Identifier.tryParse(child.getStringOr("id", ""));
            StructurePieceType type = typeId == null ? null : BuiltInRegistries.STRUCTURE_PIECE.getValue(typeId);
            if (type == null) return null;
            pieces.add(type.load(context, child));
        }
        // ChunkX and ChunkZ are not read back, because this stub never stores a chunk position;
        // Minecraft's start keeps the position it loads.
        return new StructureStart(structure, tag.getIntOr("references", 0), pieces);
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        Identifier id = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        if (id == null) throw new IllegalStateException("Unregistered structure " + structure);
        tag.putString("id", id.toString());
        tag.putInt("ChunkX", chunkPos.x());
        tag.putInt("ChunkZ", chunkPos.z());
        tag.putInt("references", references);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieces) children.add(piece.createTag(context));
        tag.put("Children", children);
        return tag;
    }

    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        BoundingBox first = pieces.getFirst().getBoundingBox();
        // The centre rounds differently from Minecraft's, which takes min + (max - min + 1) / 2.
        // For minX 0 and maxX 1, this stub gives 0 and Minecraft gives 1.
        BlockPos reference = new BlockPos((first.minX() + first.maxX()) / 2, first.minY(), (first.minZ() + first.maxZ()) / 2);
        // After the pieces are placed, Minecraft's start also calls the structure's afterPlace;
        // this stub does not.
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, reference);
            }
        }
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox).toList())
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }
}
