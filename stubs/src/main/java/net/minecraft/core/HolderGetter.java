// Stand-in for Minecraft's HolderGetter: looks registry values up by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface HolderGetter<T> {
    /** The value under the key, empty when there is none. */
    Optional<Holder<T>> m_254902_(ResourceKey<T> key);
}
