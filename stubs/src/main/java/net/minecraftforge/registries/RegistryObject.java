// Stand-in for Forge's RegistryObject: a registry entry, there once the registry event has created it.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<? super T> registry;
    private T value;

    RegistryObject(ResourceLocation id) {
        this(id, null);
    }

    private RegistryObject(ResourceLocation id, IForgeRegistry<? super T> registry) {
        this.id = id;
        this.registry = registry;
    }

    /** An object for the entry under the id in the registry, looked up when asked for. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, IForgeRegistry<T> registry) {
        return new RegistryObject<>(id, registry);
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The entry; throws until the registry event has created it, as Forge does. */
    @Override
    public T get() {
        return Objects.requireNonNull(find(), () -> "Registry Object not present: " + id);
    }

    @SuppressWarnings("unchecked")
    private T find() {
        // The first value found is kept and never looked up again, while Forge's object updates
        // its reference whenever the registry changes.
        if (value == null && registry != null && registry.containsKey(id)) {
            value = (T) registry.getValue(id);
        }
        return value;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}
