// Stand-in for Controllable's ButtonBinding: a named controller button, held down or not.
package com.mrcrayfish.controllable.client.binding;

public class ButtonBinding {
    private int button;
    private final String descriptionKey;
    private final IBindingContext context;
    private boolean pressed;

    /**
     * The category is not kept in this stub, while Controllable's ButtonBinding stores it for its
     * settings screen.
     */
    public ButtonBinding(int button, String descriptionKey, String category, IBindingContext context) {
        this.button = button;
        this.descriptionKey = descriptionKey;
        this.context = context;
    }

    /** The controller button, -1 when unbound. */
    public int getButton() {
        return button;
    }

    public String getDescription() {
        return descriptionKey;
    }

    /** Binds the controller button, as the player does in Controllable's settings (-1 unbinds). */
    public void setButton(int button) {
        this.button = button;
    }

    /** Records the button going down or up. */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /** Held down, bound to a button, and its context active. */
    public boolean isButtonDown() {
        return pressed && button != -1 && context.isActive();
    }
}
