// Stand-in for Controllable's ControllerEvents: the controller input event.
package com.mrcrayfish.controllable.event;

import com.mrcrayfish.controllable.client.input.Controller;

public final class ControllerEvents {
    /** Fired for every button change of a controller. */
    public static final Event<Input> INPUT = new Event<>();

    /**
     * Posts a button change to every INPUT listener, stopping at the first that takes it; the
     * listeners may rebind the button through {@code button}.
     *
     * @return whether a listener took the input
     */
    public static boolean input(Controller controller, Value<Integer> button, int originalButton, boolean pressed) {
        for (Input listener : INPUT.listeners()) {
            if (listener.handle(controller, button, originalButton, pressed)) return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface Input {
        /** A button went down or up; returns true to take the input so nothing else sees it. */
        boolean handle(Controller controller, Value<Integer> button, int originalButton, boolean pressed);
    }
}
