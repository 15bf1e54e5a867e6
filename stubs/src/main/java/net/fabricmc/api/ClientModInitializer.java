// Stand-in for Fabric Loader's ClientModInitializer (not served by the registries this project reaches).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
