// Stand-in for Forge's RegisterEvent: fired on the mod bus once per registry; listeners add their entries to it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's RegisterEvent, this stub has no register(key, id, supplier) helper, so listeners
 * must fetch the registry and register on it.
 */
public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    /** The registry being filled, when its key is the one given; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> ForgeRegistry<T> getForgeRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registry.getRegistryKey()) ? (ForgeRegistry<T>) registry : null;
    }

    @Override
    public String toString() {
        return "RegisterEvent[" + registry.getRegistryKey().m_135782_() + "]";
    }
}
