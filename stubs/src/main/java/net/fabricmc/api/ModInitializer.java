// Stand-in for Fabric Loader's ModInitializer (not served by the registries this project reaches).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
