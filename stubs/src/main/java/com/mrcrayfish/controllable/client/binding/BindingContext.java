// Stand-in for Controllable's BindingContext: the built-in binding contexts.
package com.mrcrayfish.controllable.client.binding;

import net.minecraft.client.Minecraft;

public enum BindingContext implements IBindingContext {
    /** In the world, with no screen open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.m_91087_().f_91080_ == null;
        }
    };

    @Override
    public boolean conflicts(IBindingContext other) {
        return this == other;
    }
}
