// Stand-in for Minecraft's LevelChunkSection: 16^3 block states and 4^3 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only a non-air block count, without the ticking block and ticking fluid counts that
 * Minecraft's section also tracks.
 */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        this.nonEmptyBlockCount = states.count(state -> !state.isAir());
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /**
     * useLocks is ignored; the method is synchronized instead of taking the container's own lock.
     */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState previous = states.getAndSet(x, y, z, state);
        if (!previous.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        PalettedContainer<Holder<Biome>> filled = biomes.recreate();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    filled.set(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
                }
            }
        }
        biomes = filled;
    }

    /** Wire form: the non-air count as a short, then each block state's id (x fastest, then z, then y) as a VarInt. */
    public void write(FriendlyByteBuf buffer) {
        // Unlike Minecraft, which writes paletted block and biome containers, no biomes are
        // written here.
        buffer.writeShort(nonEmptyBlockCount);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) buffer.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(getBlockState(x, y, z)));
            }
        }
    }

    public int getSerializedSize() {
        int size = 2;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    size += FriendlyByteBuf.getVarIntSize(Block.BLOCK_STATE_REGISTRY.getId(getBlockState(x, y, z)));
                }
            }
        }
        return size;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
