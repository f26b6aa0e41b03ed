// Stand-in for Forge's RegisterEvent: fired on the mod bus once per registry; listeners add their entries to it.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.getRegistryKey();
    }

    /** The registry being filled, when its key is the one given; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> ForgeRegistry<T> getForgeRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registry.getRegistryKey()) ? (ForgeRegistry<T>) registry : null;
    }

    /** Creates and registers the value under the id, if this event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> valueSupplier) {
        ForgeRegistry<T> target = getForgeRegistry(key);
        if (target != null) {
            target.register(id, valueSupplier.get());
        }
    }

    @Override
    public String toString() {
        return "RegisterEvent[" + registry.getRegistryKey().m_135782_() + "]";
    }
}
