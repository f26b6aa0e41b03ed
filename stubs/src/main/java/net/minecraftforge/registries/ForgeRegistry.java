// Stand-in for Forge's ForgeRegistry: Forge's view of a registry, reading and writing the game's own Registry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;
    private final Runnable bootstrap;

    /**
     * @param bootstrap makes sure the vanilla entries are in the registry before the first lookup
     *                  (initialises the class that registers them)
     */
    ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> registry, Runnable bootstrap) {
        this.key = key;
        this.registry = registry;
        this.bootstrap = bootstrap;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(ResourceLocation id, V value) {
        bootstrap.run();
        registry.register(id, value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        bootstrap.run();
        return registry.m_7804_(id);
    }

    @Override
    @Nullable
    public V getValue(ResourceLocation id) {
        bootstrap.run();
        return registry.m_7745_(id);
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        bootstrap.run();
        return registry.m_7981_(value);
    }

    @Override
    public Collection<V> getValues() {
        bootstrap.run();
        // Each call copies the values into a new, modifiable list, where Forge returns a read-only
        // view of its values.
        Collection<V> values = new ArrayList<>();
        registry.forEach(values::add);
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
