// Stand-in for Forge's KeyConflictContext: the built-in key conflict contexts.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** In the world, with no screen open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            return Minecraft.m_91087_().f_91080_ == null;
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other;
    }
}
