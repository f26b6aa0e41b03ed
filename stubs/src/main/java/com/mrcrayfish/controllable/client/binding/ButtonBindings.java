// Stand-in for Controllable's ButtonBindings: its own built-in bindings.
package com.mrcrayfish.controllable.client.binding;

/**
 * This stub has only two bindings, while Controllable's class holds many more.
 */
public final class ButtonBindings {
    /** Right trigger. */
    public static final ButtonBinding ATTACK =
            new ButtonBinding(16, "controllable.key.attack", "key.categories.gameplay", BindingContext.IN_GAME);
    /** Left trigger. */
    public static final ButtonBinding USE_ITEM =
            new ButtonBinding(15, "controllable.key.use", "key.categories.gameplay", BindingContext.IN_GAME);
}
