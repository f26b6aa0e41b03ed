// Stand-in for Forge's RegisterGuiOverlaysEvent: mods add HUD overlays, kept in drawing order under ids in their namespace.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();

    /** Adds the overlay on top of all others, under the id in the namespace of the mod being loaded. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        ResourceLocation key = new ResourceLocation(active == null ? "minecraft" : active.getModId(), id);
        if (overlays.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
        overlays.put(key, overlay);
    }

    /** The overlays registered, bottom first. */
    public Map<ResourceLocation, IGuiOverlay> overlays() {
        return Collections.unmodifiableMap(overlays);
    }
}
