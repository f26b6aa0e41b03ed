// Stand-in for Minecraft's Registry: values by id and ids by value, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /**
     * @param defaultId the id whose value {@link #m_7745_} answers for unknown ids, as the block
     *                  registry answers air; null for none
     */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Adds the value under the id; an id or value may be registered once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // This stub never freezes, so registering works at any time; Minecraft's registries throw
        // once they are frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The value under the id: the default value (or null) when there is none. */
    @Nullable
    public synchronized T m_7745_(@Nullable ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    /** The id of the value, null when it is not registered here. */
    @Nullable
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** Looks values up by key; unknown ids give nothing, not the default. */
    public HolderGetter<T> m_255303_() {
        return k -> {
            T value;
            synchronized (this) {
                value = byId.get(k.m_135782_());
            }
            return value == null ? Optional.empty() : Optional.of(Holder.m_205709_(value));
        };
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
