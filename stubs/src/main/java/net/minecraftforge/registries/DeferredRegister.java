// Stand-in for Forge's DeferredRegister: collects a mod's entries of one registry and creates them when that registry's event fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;
    private boolean registeredToBus;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /**
     * Adds an entry {@code modid:name}; the supplier runs when the registry event fires, and the
     * returned object gives the entry from then on.
     */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent"
                    + " has been fired.");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /** Listens on the mod bus for the registry event, which creates and registers every entry. */
    public void register(IEventBus bus) {
        if (registeredToBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        registeredToBus = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    /** Creates the entries in order; each is bound at once, so later suppliers may use earlier entries. */
    private void addEntries(RegisterEvent event) {
        ForgeRegistry<T> registry = event.getForgeRegistry(registryKey);
        if (registry == null) {
            return;
        }
        seenRegisterEvent = true;
        List<Map.Entry<RegistryObject<T>, Supplier<? extends T>>> todo = new ArrayList<>(entries.entrySet());
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : todo) {
            T value = entry.getValue().get();
            if (value == null) {
                throw new NullPointerException("Registry object " + entry.getKey().getId() + " supplied null");
            }
            registry.register(entry.getKey().getId(), value);
            entry.getKey().bind(value);
        }
    }
}
