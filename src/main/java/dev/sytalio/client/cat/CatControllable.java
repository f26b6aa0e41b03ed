package dev.sytalio.client.cat;

import com.mrcrayfish.controllable.client.binding.BindingRegistry;
import com.mrcrayfish.controllable.client.binding.ButtonBinding;
import com.mrcrayfish.controllable.client.binding.IBindingContext;
import com.mrcrayfish.controllable.event.ControllerEvents;

import dev.sytalio.cat.CatButtons;
import dev.sytalio.cat.CatControl;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Its own class — never loaded unless Controllable is, since it names classes it doesn't ship. */
final class CatControllable {

    /**
     * Active only while driving with no screen open. It conflicts with nothing, so these buttons
     * may overlap other bindings.
     */
    private static final IBindingContext DRIVING = new IBindingContext() {
        @Override public boolean isActive() { return driving(); }

        @Override public boolean conflicts(IBindingContext other) { return false; }
    };

    /** Pad buttons for the cat's controls, active only while driving. */
    private static final Map<CatControl, ButtonBinding> CONTROLS = new EnumMap<>(Map.of(
            CatControl.BLADE_UP, binding(10, "snowcat_blade_up"),
            CatControl.BLADE_DOWN, binding(9, "snowcat_blade_down"),
            CatControl.LOADING, binding(2, "snowcat_loading"),
            CatControl.GROOMER, binding(12, "snowcat_groomer")));

    /**
     * Kept outside CONTROLS because it is read as held, not as a press.
     */
    private static final ButtonBinding TIP = binding(11, "snowcat_tip");

    /**
     * Records button changes from the input event, so presses and holds can be read on the client
     * tick.
     */
    private static final CatButtons TAKEN = new CatButtons();

    private CatControllable() {}

    private static ButtonBinding binding(int button, String name) {
        return new ButtonBinding(button, "sytalio.button." + name, "button.categories.sytalio", DRIVING);
    }

    /** Called from {@link CatKeys#init()} under an isLoaded guard, so these classes never load without Controllable. */
    static void register() {
        CONTROLS.values().forEach(BindingRegistry.getInstance()::register);
        BindingRegistry.getInstance().register(TIP);
        // Every button change is recorded, and marked as ours while driving.
        ControllerEvents.INPUT.register((ControllerEvents.Input) (controller, button, original, pressed) ->
                TAKEN.change(button.get(), pressed, driving() && ours(button.get())));
    }

    /** Whether the control's button has a press waiting. */
    static boolean pressed(CatControl control) {
        // Every control asked for must be in CONTROLS, or get returns null.
        return TAKEN.pressed(CONTROLS.get(control).getButton());
    }

    static boolean tipHeld() {
        return TAKEN.held(TIP.getButton());
    }

    /** Driving, with no screen open. */
    private static boolean driving() {
        return Minecraft.m_91087_().f_91080_ == null && CatClient.driven() != null;
    }

    private static boolean ours(int button) {
        // Reads each binding's current button, so a rebound button still counts as ours.
        return TIP.getButton() == button || CONTROLS.values().stream().anyMatch(b -> b.getButton() == button);
    }
}
