/*
 * Registers two Controllable button bindings, for free look and ski toggling, and reports whether
 * they or Controllable's own use and attack bindings are held. Other client code calls these
 * static helpers so that only this class refers to Controllable's types.
 */
package dev.sytalio.client;

import com.mrcrayfish.controllable.client.binding.BindingContext;
import com.mrcrayfish.controllable.client.binding.BindingRegistry;
import com.mrcrayfish.controllable.client.binding.ButtonBinding;
import com.mrcrayfish.controllable.client.binding.ButtonBindings;

// Referenced only behind a ModList.isLoaded("controllable") check.
final class ControllableCompat {
    private static final ButtonBinding FREE_LOOK = new ButtonBinding(-1, "sytalio.button.free_look",
            "button.categories.sytalio", BindingContext.IN_GAME);
    private static final ButtonBinding TOGGLE_SKIS = new ButtonBinding(-1, "sytalio.button.toggle_skis",
            "button.categories.sytalio", BindingContext.IN_GAME);

    private ControllableCompat() {}

    /**
     * SkiKeys.init calls this only after confirming the mod is loaded, so the bindings exist
     * before any of the queries below read them.
     */
    static void register() {
        BindingRegistry.getInstance().register(FREE_LOOK);
        BindingRegistry.getInstance().register(TOGGLE_SKIS);
    }

    static boolean freeLookDown() { return FREE_LOOK.isButtonDown(); }
    static boolean toggleSkisDown() { return TOGGLE_SKIS.isButtonDown(); }
    /**
     * These two read Controllable's built-in bindings rather than ones registered here.
     */
    static boolean useDown() { return ButtonBindings.USE_ITEM.isButtonDown(); }
    static boolean attackDown() { return ButtonBindings.ATTACK.isButtonDown(); }
}
