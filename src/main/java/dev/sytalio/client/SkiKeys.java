/*
 * Defines the free-look (left Alt) and toggle-skis (Z) key mappings and registers them on the mod
 * event bus. It also answers input queries from the other client classes, merging keyboard state
 * with Controllable buttons when that mod is present. The controller half of each query stays
 * false until init() has set controllable. Because of that guard, ControllableCompat is never
 * loaded without the mod.
 */
package dev.sytalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SkiKeys {
    private static final KeyMapping FREE_LOOK = new KeyMapping(
            "key.sytalio.free_look",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.sytalio"
    );
    private static final KeyMapping TOGGLE_SKIS = new KeyMapping(
            "key.sytalio.toggle_skis",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.sytalio"
    );

    // Whether Controllable is loaded; its classes are only touched when it is.
    private static boolean controllable;

    private SkiKeys() {}

    /**
     * Must run before the controller queries return anything but false. It also registers the
     * Controllable bindings.
     */
    public static void init() {
        controllable = ModList.get().isLoaded("controllable");
        if (controllable) ControllableCompat.register();
    }

    public static boolean freeLookDown() {
        // Either the keyboard mapping or the controller binding holding counts as held.
        return FREE_LOOK.m_90857_() || (controllable && ControllableCompat.freeLookDown());
    }

    static boolean controllerUseDown() { return controllable && ControllableCompat.useDown(); }

    static boolean controllerAttackDown() { return controllable && ControllableCompat.attackDown(); }

    // Consumes the hotkey's queued presses.
    static boolean toggleSkisPressed() {
        // Drains every queued press rather than one, so several presses in a tick still yield a
        // single true.
        boolean pressed = false;
        while (TOGGLE_SKIS.m_90859_()) pressed = true;
        return pressed;
    }

    static boolean controllerToggleSkisDown() { return controllable && ControllableCompat.toggleSkisDown(); }

    /**
     * Both mappings must be registered here to appear in the controls settings.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(FREE_LOOK);
        event.register(TOGGLE_SKIS);
    }
}
