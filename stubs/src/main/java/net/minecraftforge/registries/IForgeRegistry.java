// Stand-in for Forge's IForgeRegistry: a registry's ids and values, looked up either way.
package net.minecraftforge.registries;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    /** The value under the id; a registry with a default (air, empty) answers it for unknown ids. */
    @Nullable
    V getValue(ResourceLocation key);

    /** The id of the value, or null when it is not registered. */
    @Nullable
    ResourceLocation getKey(V value);

    Collection<V> getValues();
}
