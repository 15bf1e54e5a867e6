// Stand-in for Minecraft's Registry (the game is the host and is not served): ids to values and back.
// Only the entity type registry is used, which the game defaults: an unknown id gets the default (pig).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceLocation defaultId) { this.defaultId = defaultId; }

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** getKey(value), null when the value is not registered */
    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    /** get(id), the default value for an unknown id */
    public T m_7745_(ResourceLocation id) { return m_6612_(id).orElse(byId.get(defaultId)); }

    /** getOptional(id), empty for an unknown id */
    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
}
