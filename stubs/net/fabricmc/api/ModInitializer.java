// Stand-in for Fabric's ModInitializer (the main entrypoint the loader calls).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
