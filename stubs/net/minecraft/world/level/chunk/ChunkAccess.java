// Stand-in for Minecraft's ChunkAccess: sections, block entities, post-processing, structures,
// heightmaps, ticks and light flags of one column.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final UpgradeData upgradeData;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final ShortList[] postProcessing;
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresReferences = new HashMap<>();
    protected final ProtoChunkTicks<Block> blockTicks;
    protected final ProtoChunkTicks<Fluid> fluidTicks;
    protected final BlendingData blendingData;
    protected NoiseChunk noiseChunk;
    protected volatile boolean unsaved;
    private volatile boolean isLightCorrect;

    public ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor,
                       PalettedContainerFactory containerFactory, LevelChunkSection[] sections,
                       ProtoChunkTicks<Block> blockTicks, ProtoChunkTicks<Fluid> fluidTicks, BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        this.postProcessing = new ShortList[this.sections.length];
        if (sections != null) {
            if (sections.length != this.sections.length) {
                throw new IllegalArgumentException("Section count " + sections.length + " != " + this.sections.length);
            }
            System.arraycopy(sections, 0, this.sections, 0, sections.length);
        }
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(containerFactory);
        }
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
        this.blendingData = blendingData;
    }

    public abstract ChunkStatus getPersistedStatus();

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        return index < 0 || index >= sections.length ? Blocks.AIR.defaultBlockState()
                : sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Returns the previous state, or null outside the column. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        BlockState previous = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        // Writing the same state again still returns it, so Level.setBlock reports success.
        // Minecraft's LevelChunk returns null in that case.
        if (previous == state) return previous;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (previous.hasBlockEntity() && !state.hasBlockEntity()) removeBlockEntity(pos);
        markUnsaved();
        return previous;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        markUnsaved();
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public void removeBlockEntity(BlockPos pos) {
        pendingBlockEntities.remove(pos);
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public void markPosForPostprocessing(BlockPos pos) {
        getOrCreateOffsetList(postProcessing, getSectionIndex(pos.getY())).add(ProtoChunk.packOffsetCoordinates(pos));
    }

    public static ShortList getOrCreateOffsetList(ShortList[] lists, int index) {
        if (lists[index] == null) lists[index] = new ShortArrayList();
        return lists[index];
    }

    public void addPackedPostProcess(ShortList offsets, int sectionIndex) {
        getOrCreateOffsetList(postProcessing, sectionIndex).addAll(offsets);
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public BlendingData getBlendingData() {
        return blendingData;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
        markUnsaved();
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(structuresReferences);
    }

    public void setAllReferences(Map<Structure, LongSet> references) {
        structuresReferences.clear();
        structuresReferences.putAll(references);
        markUnsaved();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, key -> new Heightmap(this, key));
    }

    /** The highest block of the type's kind at the column, or minY - 1; primes the heightmap when missing. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, Set.of(type));
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int sectionY = getMinSectionY(); sectionY <= getMaxSectionY(); sectionY++) {
            getSection(getSectionIndexFromSectionY(sectionY))
                    .fillBiomesFromNoise(resolver, sampler, quartX, QuartPos.fromSection(sectionY), quartZ);
        }
    }

    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }

    public ProtoChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public ProtoChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean tryMarkSaved() {
        boolean wasUnsaved = unsaved;
        unsaved = false;
        return wasUnsaved;
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        isLightCorrect = lightCorrect;
        markUnsaved();
    }

    /** The stand-in light engine keeps no per-column sky sources, so there is nothing to seed. */
    public void initializeLightSources() {
    }
}
