// Stand-in for Architectury's KeyMappingRegistry (not served by the registries this project reaches):
// the key mappings the client's options hold.
package dev.architectury.registry.client.keymappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingRegistry {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingRegistry() {}

    public static void register(KeyMapping mapping) { MAPPINGS.add(mapping); }

    public static List<KeyMapping> registered() { return MAPPINGS; }
}
