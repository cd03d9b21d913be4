// Stand-in for Minecraft's BiomeGenerationSettings: carvers and per-step features (none in EMPTY).
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of(), List.of());
    private final List<Holder<ConfiguredWorldCarver<?>>> carvers;
    private final List<List<Holder<PlacedFeature>>> features;

    public BiomeGenerationSettings(List<Holder<ConfiguredWorldCarver<?>>> carvers,
                                   List<List<Holder<PlacedFeature>>> features) {
        this.carvers = List.copyOf(carvers);
        this.features = List.copyOf(features);
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return carvers;
    }

    public List<List<Holder<PlacedFeature>>> features() {
        return features;
    }
}
