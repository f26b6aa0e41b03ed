// Stand-in for Minecraft's ItemProperties: the item properties item models read, registered per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    /** Gives the item the property, replacing one of the same name. */
    public static synchronized void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, property);
    }

    /** The item's property of the name, null when it has none. */
    @Nullable
    public static synchronized ClampedItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        // Only per-item properties; Minecraft also answers generic ones such as damage and
        // cooldown for any item.
        Map<ResourceLocation, ClampedItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }
}
